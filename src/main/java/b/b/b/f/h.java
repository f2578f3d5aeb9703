package b.b.b.f;

/**
 * Builds one object from the container it is handed.
 */
public interface h {
  Object a(a_2 container);
}
