package app.encoding;

import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

/** Suppressed exceptions of each throwable, held weakly so a throwable can still be collected. */
public final class SuppressedExceptionsMap {
  private final Map<Throwable, List<Throwable>> map;

  public SuppressedExceptionsMap(int initialCapacity) {
    map = new WeakHashMap<>(initialCapacity);
  }

  /** Returns the list kept for key; with create, makes an empty one when there is none. */
  public synchronized List<Throwable> get(Throwable key, boolean create) {
    List<Throwable> list = map.get(key);
    if (list == null && create) {
      map.put(key, list = new Vector<>());
    }
    return list;
  }
}
