/*
 * Stores interpreter variables in three scopes: one shared global map and, per thread, a local map
 * and a closure map, each with a stack of saved copies. _getAt reads local, then closure, then
 * globals; _putAt creates unknown names in globals; the reference accessors look only in closure
 * and globals. _startLocal and _endLocal must be called in pairs, pushing and then popping copies
 * of both maps. Writes that land in the closure are copied into the saved frames so they survive
 * the pop.
 */
package plus.variable;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import plus.concurrent.AtomicMap;
import plus.concurrent.AtomicNumber;
import plus.eval.EvalVar;
import plus.util.NumHelper;

public final class Frame {

	static public Frame getInstance() {
		return singleton;
	}

	final private static Frame singleton = new Frame();

	private Frame() {
	}

	private final static String EMPTY_VALUE = null;

	public final static AtomicMap GLOBALS = new AtomicMap();


	private final static ThreadLocal<AtomicMap> CLOSURE = ThreadLocal.withInitial(AtomicMap::new);

	private final static ThreadLocal<AtomicMap> LOCAL = ThreadLocal.withInitial(AtomicMap::new);

	private final static ThreadLocal<ArrayList<AtomicMap>> CLOSURESTACK = ThreadLocal.withInitial(ArrayList::new);

	private final static ThreadLocal<ArrayList<AtomicMap>> LOCALSTACK = ThreadLocal.withInitial(ArrayList::new);

	public static void cleanup() {
		CLOSURE.get().clear();
		LOCAL.get().clear();
		CLOSURESTACK.get().clear();
		LOCALSTACK.get().clear();

	}

	/**
	 * Both locks belong to the one shared instance, so value accesses from all threads run one at
	 * a time, as do reference accesses, but the two groups do not exclude each other.
	 */
	final private ReentrantLock varLock = new ReentrantLock();
	final private ReentrantLock refVarLock = new ReentrantLock();

	// Returns the first map that holds the name, or the fallback if none does.
	private static AtomicMap find(String name, AtomicMap fallback, AtomicMap... maps) {
		for (AtomicMap map : maps) {
			if (map.containsKey(name)) return map;
		}
		return fallback;
	}

	/**
	 * A name holding a non-map value is replaced by a fresh empty array, so asking for an array
	 * always yields a map.
	 */
	private static Map<?, ?> getArray(final String name, AtomicMap frame) {
		Object x = frame.get(name);
		if (x instanceof Map) {
			return (Map<?, ?>) x;
		}
		// one atomic step, so that two threads keep the same array
		return (Map<?, ?>) frame.compute(name, (k, v) -> v instanceof Map ? v : new AtomicMap());
	}

	// Propagates a changed closure value into the nearest saved local and closure frames.
	private static void updateStack(String name, Object x) {
		// Index 0 is the most recent push, so in each stack only the innermost saved frame that
		// already holds the name is updated; a null value throws NullPointerException.
		if (null == x) throw new NullPointerException(name);
		for (AtomicMap map : LOCALSTACK.get()) {
			if (null != map.replace(name, x)) break;
		}
		for (AtomicMap map : CLOSURESTACK.get()) {
			if (null != map.replace(name, x)) break;
		}
	}

	private static Object calculate(AtomicMap frame, Object index, String op, Object value) {
		String k = (String) frame.arrayKey(index);
		if ("=".equals(op)) {
			frame.put(k, value);
			return value;
		}
		// Compound operators start from 0 when the element is unset or empty, so "+=" with 5 on a
		// missing key works on a new zero; a plain number is first swapped for an AtomicNumber
		// copy stored back in the map.
		Object x = frame.get(k);
		if (x == null || x.equals("")) x = 0;
		if (x instanceof Number && value instanceof Number) {
			if (!(x instanceof AtomicNumber)) {
				x = EvalVar._cloneAtom(x);
				frame.put(k, x);
			}
			return ((AtomicNumber) x).calculate(op, value);
		}
		throw new IllegalArgumentException(x + " " + op + " " + value);
	}

	public static Object _putLocalVar(String name, Object value) {
		Object x = modValue(value);
		LOCAL.get().put(name, x);
		return value;
	}

	private static Object modValue(Object value) {
		return value;
	}

	private static Object modGet(Map<?, ?> map, Object index) {
		if (map.containsKey(index)) {
			return map.get(index);
		}
		return null;
	}

	public static AtomicMap _cloneLocalContext() {
		return new AtomicMap(LOCAL.get());
	}

	/**
	 * Restores both maps from the copies pushed by the matching _startLocal; with nothing pushed,
	 * remove(0) throws IndexOutOfBoundsException.
	 */
	public static void _endLocal() {
		AtomicMap closure = CLOSURE.get();
		closure.clear();
		closure.putAll(
						CLOSURESTACK.get().remove(0));
		AtomicMap local = LOCAL.get();
		local.clear();
		local.putAll(
						LOCALSTACK.get().remove(0));
	}

	public static void _startBlockContext() {
		CLOSURE.get().clear();
		CLOSURESTACK.get().clear();
		LOCAL.get().clear();
		LOCALSTACK.get().clear();
	}

	public static void _startNewContext(AtomicMap context) {

		CLOSURE.get().putAll(context);
	}

	/**
	 * Saves the caller's closure and locals, makes the caller's locals visible as closure
	 * variables, then starts with empty locals.
	 */
	public static void _startLocal() {
		AtomicMap closure = CLOSURE.get();
		CLOSURESTACK.get().add(0, new AtomicMap(closure));
		AtomicMap local = LOCAL.get();
		closure.putAll(local);
		LOCALSTACK.get().add(0, new AtomicMap(local));
		local.clear();
	}

	public Map<?, ?> _allocArray(final String name) {
		AtomicMap frame = find(name, GLOBALS, LOCAL.get(), CLOSURE.get());
		assert null != frame;
		return getArray(name, frame);
	}

	/**
	 * With oldkey, the new local name shares the array found under oldkey, so element writes show
	 * through both names; otherwise it gets a fresh empty array.
	 */
	public void _allocLocalArray(final String name, String oldkey) {
		Map<?, ?> arr = null != oldkey ? _allocArray(oldkey) : new AtomicMap();
		LOCAL.get().put(name, arr);
	}

	public Object _getAt(final String name, final Object index) {
		varLock.lock();
		try {
			Object x = null;
			AtomicMap frame = find(name, null, LOCAL.get(), CLOSURE.get(), GLOBALS);
			if (null != frame) {
				x = modGet(frame, name);
				if (null != index) {
					// Plain Java arrays are indexed by the integer value of the index; reading
					// past the end gives EMPTY_VALUE, which is null.
					if (x instanceof Object[]) {
						Object[] arr = (Object[]) x;
						int ix = NumHelper.intValue(index);
						x = arr.length > ix ? arr[ix] : EMPTY_VALUE;
					} else {
						// A scalar under this name is turned into an empty array before the
						// element is looked up.
						if (!(x instanceof AtomicMap)) {
							x = _allocArray(name);
						}
						Map<?, ?> arr = (Map<?, ?>) x;
						// For the name "$" a missing element reads as EMPTY_VALUE; other names
						// fall back to the map's own get.
						if (arr.containsKey(index)) {
							x = modGet(arr, index);
						} else x = "$".equals(name) ? EMPTY_VALUE : arr.get(index);
					}
				}
			}
			return x;
		} finally {
			varLock.unlock();
		}
	}

	public Object _putAt(final String op, String name, Object index, Object value) {
		varLock.lock();
		try {
			AtomicMap closure = CLOSURE.get();
			AtomicMap frame = find(name, GLOBALS, LOCAL.get(), closure);
			if (null == frame) throw new IllegalStateException("NoSuchVariableException: " + name);
			Object x;
			if (null != index) {
				Object arr = frame.getAt(name);
				if (!(arr instanceof AtomicMap)) {
					arr = _allocArray(name);
				}
				x = calculate((AtomicMap) arr, index, op, value);
			} else if ("=".equals(op) && !frame.containsKey(name)) {
				// A plain assignment to a name absent from the chosen frame stores the value
				// directly, without going through calculate.
				Object val = modValue(value);
				frame.put(name, val);
				x = value;
			} else {
				x = calculate(frame, name, op, value);
			}
			// When the variable lives in the closure, its new value, or the whole array after an
			// indexed write, is pushed into the saved stacks.
			if (closure == frame) {
				assert null != x;
				updateStack(name, frame.get(name));
			}
			return x;
		} finally {
			varLock.unlock();
		}
	}

	public Object _getRefVar(String name, Object index) {
		refVarLock.lock();
		try {
			AtomicMap closure = CLOSURE.get();
			AtomicMap frame = find(name, null, closure, GLOBALS);
			if (null == frame) throw new IllegalStateException("NoSuchVariableException: " + name);
			Object x;
			if (null != index) {
				Map<?, ?> arr = getArray(name, frame);
				x = arr.get(index);
			} else {
				x = frame.getAt(name);
			}
			return x;
		} finally {
			refVarLock.unlock();
		}
	}

	public Object _putRefVar(String name, Object index, Object value) {
		refVarLock.lock();
		try {
			AtomicMap closure = CLOSURE.get();
			AtomicMap frame = find(name, null, closure, GLOBALS);
			if (null == frame) throw new IllegalStateException("NoSuchVariableException: " + name);
			Object x;
			if (null != index) {
				Map<Object, Object> arr = (Map<Object, Object>) getArray(name, frame);
				// Map.put returns the previous value, so this reports what was overwritten, or
				// null for a new element.
				x = arr.put(index, value);
			} else {
				x = frame.put(name, value);
				if (closure == frame) {
					assert null != x;
					updateStack(name, value);
				}
			}
			return x;
		} finally {
			refVarLock.unlock();
		}
	}

	public void _remove(String name, Object index) {
		// Without an index the whole array is emptied; a scalar under this name is first replaced
		// by an array.
		Map<?, ?> arr = _allocArray(name);
		if (null != index) {
			arr.remove(index);
		} else {
			arr.clear();
		}
	}
}
