/*
 * Read and write by an untyped key, as FutureMap, AtomicNumber and Record implement it.
 */
package plus.concurrent;

public interface ArrayAccessor<K, V> {

	V getAt(Object key);

	void putAt(Object key, V value);

}
