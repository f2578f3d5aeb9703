/*
 * Builds one joined string from the given entries at construction and keeps it alongside the
 * provider.
 */
package b.b.b.k;

import java.util.Iterator;
import java.util.Set;

public class c_2 implements f {

  public final String a;
  public final d b;

  /**
   * Casts each entry to a_2 and writes its a, a slash and its b_4, with single spaces between
   * entries. For example, ("x","1") and ("y","2") give "x/1 y/2", and an empty set gives "". The
   * order is the set's iteration order.
   */
  public static String a(Set<e> libraries) {
    StringBuilder sb = new StringBuilder();

    for (Iterator<e> it = libraries.iterator(); it.hasNext(); ) {
      e library = it.next();
      sb.append(((a_2) library).a).append('/').append(((a_2) library).b_4);
      if (it.hasNext()) {
        sb.append(' ');
      }
    }

    return sb.toString();
  }

  public c_2(Set<e> libraries, d provider) {
    this.a = a(libraries);
    this.b = provider;
  }
}
