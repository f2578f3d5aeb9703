package b.b.b.k;

/**
 * A library's name and version; a_2 is its one kind.
 */
public interface e {
}
