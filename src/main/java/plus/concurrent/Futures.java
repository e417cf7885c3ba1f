/*
 * Static helpers over Future tasks and named CyclicBarriers. Task arguments may be one object, an
 * Object[], a List, or a Map whose values are used, all flattened by toArray. pair registers a
 * two-party barrier under an id. await(id) then blocks until a second thread awaits the same id,
 * and returns at once if no barrier is registered. join waits on each future or barrier in turn,
 * and getValue rethrows task failures as their deepest cause.
 */
package plus.concurrent;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BrokenBarrierException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public final class Futures {

	/**
	 * Shared by all callers, and no entry is ever removed. A barrier is cyclic, so the same id can
	 * pair again.
	 */
	private static final ConcurrentHashMap<String, CyclicBarrier> BARRIER = new ConcurrentHashMap<>();

	private static Integer await(CyclicBarrier barrier) throws InterruptedException {
		// Turns BrokenBarrierException into IllegalStateException, so callers only declare
		// InterruptedException.
		try {
			return barrier.await();
		} catch (BrokenBarrierException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @param id String
	 * @throws InterruptedException thread|barrier
	 */
	public static void await(String id) throws InterruptedException {
		CyclicBarrier lock = BARRIER.get(id);
		if (null != lock) {
			await(lock);
		}
	}

	/*
	 * 取り消したタスクが一つでもあればtrue
	 */
	public static boolean cancel(Object x) {
		// Finished or already cancelled tasks are skipped. A non-Future element throws even after
		// earlier tasks were cancelled.
		boolean rs = false;
		for (Object o: toArray(x)) {
			Future<?> task;
			if (!(o instanceof Future)) {
				throw new IllegalArgumentException(o.getClass().getName() + " " + o);
			} else if (!(task = (Future<?>) o).isDone() && !task.isCancelled() && task.cancel(true)) {
				rs = true;
			}
		}
		return rs;
	}

	public static Object getValue(Object x) throws InterruptedException {
		if (x instanceof Future) {
			try {
				return ((Future<?>) x).get();
			} catch (ExecutionException e) {
				// For example, an ExecutionException caused by an IllegalStateException rethrows
				// that IllegalStateException, while a checked root cause is wrapped in
				// RuntimeException.
				Throwable ex = e;
				while (null != ex.getCause()) {
					ex = ex.getCause();//根本の原因まで辿る
				}
				if (ex instanceof RuntimeException) {
					throw (RuntimeException) ex;
				}
				throw new RuntimeException(ex);
			}
		}
		throw new IllegalArgumentException(x.getClass().getName() + " " + x);
	}

	/**
	 * @param x Object
	 * @return boolean
	 */
	public static boolean isAlive(Object x) {
		// Returns at the first unfinished task, so later elements are not checked.
		for (Object o: toArray(x)) {
			if (!(o instanceof Future)) {
				throw new IllegalArgumentException(o.getClass().getName() + " " + o);
			} else if (!((Future<?>) o).isDone()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @param x Object
	 * @return boolean
	 * @throws InterruptedException Thread
	 */
	public static boolean join(Object x) throws InterruptedException {
		// Returns false only when the argument holds no elements.
		boolean rs = false;
		for (Object o: toArray(x)) {
			if (o instanceof Future) {
				getValue(o);
				rs = true;
			} else if (o instanceof CyclicBarrier) {
				await((CyclicBarrier) o);
				rs = true;
			} else {
				throw new IllegalArgumentException(o.getClass().getName() + " " + o);
			}
		}
		return rs;
	}

	/**
	 * CyclicBarrier
	 * @param id String
	 */
	public static void pair(String id) {
		CyclicBarrier lock = BARRIER.get(id);
		if (null == lock) {
			CyclicBarrier barrier = new CyclicBarrier(2);
			// putIfAbsent keeps the first barrier if two threads race past the null check, so both
			// pair on the same one.
			BARRIER.putIfAbsent(id, barrier);
		}
	}

	@SuppressWarnings("unchecked")
	private static Object[] toArray(Object x) {
		if (x instanceof Object[]) {
			return (Object[]) x;
		} else if (x instanceof Map) {
			return ((Map<Object, Object>) x).values().toArray();
		} else if (x instanceof List) {
			return ((List<Object>) x).toArray();
		}
		return new Object[] { x };
	}

}
