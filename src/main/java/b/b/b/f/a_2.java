package b.b.b.f;

import java.util.Set;

/**
 * Container handed in by the caller; c returns every registered instance of the given type.
 */
public interface a_2 {
  <T> Set<T> c(Class<T> type);
}
