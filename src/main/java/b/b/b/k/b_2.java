/*
 * Shared single instance that returns a new c_2 built from container.c(e.class) and d.b().
 */
package b.b.b.k;

import b.b.b.f.h;

public final class b_2 implements h {

  public static final b_2 a = new b_2();

  @Override
  public Object a(b.b.b.f.a_2 container) {
    return new c_2(container.c(e.class), d.b());
  }
}
