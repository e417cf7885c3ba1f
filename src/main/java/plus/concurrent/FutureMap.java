/*
 * A ConcurrentHashMap whose keys all pass through arrayKey, which by default makes them strings
 * with RunHelper.toString. Null values are stored as the NUL marker and turned back into null on
 * get and remove. Subclasses such as Argument override arrayKey to use other key types.
 */
package plus.concurrent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plus.runtime.RunHelper;

public class FutureMap<K, V> extends ConcurrentHashMap<K, Object> implements ArrayAccessor<K, Object> {

	private enum Null {
		Nil;
	}

	// stands in for null values, which ConcurrentHashMap cannot hold
	private static final String NUL = "\u0080";
	private static final int initialCapacity = 19;

	public FutureMap() {
		super(initialCapacity);
	}

	/**
	 * @param initialCapacity int
	 */
	public FutureMap(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * @param copy Map
	 */
	public FutureMap(Map<K, V> copy) {
		super(copy);
	}

	private Object nil2(Object x) {
		return (NUL == x)? null: x;
	}

	@Override
	public final Object get(Object key) { return nil2(super.get(arrayKey(key))); }

	@Override
	public final Object put(@NotNull K key, @Nullable Object value) {
		Object x = (null == value)? NUL: value;
		return super.put(arrayKey(key), x);
	}

	@Override
	public final boolean containsKey(Object key) { return super.containsKey(arrayKey(key)); }

	@Override
	public final Object remove(@NotNull Object key) {
		return nil2(super.remove(arrayKey(key)));
	}

	@Override
	public Object getAt(Object key) {
		return get(key);
	}

	@Override
	public void putAt(Object key, Object value) {
		// putAt applies arrayKey and put applies it again, so arrayKey must return the same key
		// for its own output.
		put(arrayKey(key), value);
	}

	@SuppressWarnings("unchecked")
	public K arrayKey(Object key) {
		return (K) RunHelper.toString(null, key);
	}

}
