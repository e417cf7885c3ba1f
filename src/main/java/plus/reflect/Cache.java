/*
 * Keeps five process-wide concurrent lookup tables, one per kind of reflective lookup; get casts
 * each stored value unchecked to whatever type the caller asks for.
 */
package plus.reflect;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum Cache {
  CLASS(new ConcurrentHashMap<>()),
  CONSTRUCTOR(new ConcurrentHashMap<>()),
  FIELD(new ConcurrentHashMap<>()),
  METHOD(new ConcurrentHashMap<>()),
  REGEXP(new ConcurrentHashMap<>());

  private final Map<?, ?> map;

  Cache(final Map<?, ?> cache) {
    map = cache;
  }

  @SuppressWarnings("unchecked")
  public <T> T get(final Object key) {
    // ConcurrentHashMap rejects null keys, so a null key yields null here without touching the
    // map.
    return null == key ? null : (T) map.get(key);
  }

  @SuppressWarnings("unchecked")
  public <T> void put(final Object key, final T value) {
    ((Map<Object, Object>) map).put(key, value);
  }
}
