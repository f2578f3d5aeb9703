package b.b.b.k;

/**
 * The type c_2 implements.
 */
public interface f {
}
