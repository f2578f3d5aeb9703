package b.b.b.g;

/**
 * Handed in by the caller of b.b.b.j.a_2.
 */
public interface c_2 {
}
