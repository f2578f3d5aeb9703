package b.b.b.k;

public class d {

  private static final d a = new d();

  /**
   * One shared instance.
   */
  public static d b() {
    return a;
  }
}
