/*
 * Holds two strings as an e. The test builds pairs such as ("x", "1"), which come back joined as
 * "x/1".
 */
package b.b.b.k;

public final class a_2 implements e {

  public final String a;
  public final String b_4;

  public a_2(String a, String b_4) {
    this.a = a;
    this.b_4 = b_4;
  }
}
