/*
 * A FutureMap with Object keys and values. It starts at capacity 19 or as a copy of a given map.
 */
package plus.concurrent;

import java.util.Map;

public class AtomicMap extends FutureMap<Object, Object> {

	private static final int initialCapacity = 19;

	public AtomicMap() {
		super(initialCapacity);
	}

	/**
	 * @param copy Map
	 */
	public AtomicMap(Map<Object, Object> copy) {
		super(copy);
	}

}
