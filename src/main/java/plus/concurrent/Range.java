/*
 * Iterates integers from start towards end, inclusive, by step. The object is its own iterator and
 * is used up once. hasNext claims the next value by advancing the shared counter and queues it;
 * next hands out a queued value first, or else claims one directly. Since the counter is atomic,
 * concurrent consumers each get distinct values.
 */
package plus.concurrent;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Range implements Iterable<Integer>, Iterator<Integer> {

	private final AtomicInteger atom;
	private final int endValue;
	private final int stepValue;
	private final Queue<Integer> queue = new ConcurrentLinkedQueue<>();

	public Range(Number startValue, Number endValue, Number stepValue) {
		super();
		this.atom = new AtomicInteger(startValue.intValue());
		this.endValue = endValue.intValue();
		this.stepValue = stepValue.intValue();
	}

	@Nullable
	private Integer getNext() {
		// addAndGet minus the step gives the value before the add. It counts while
		// step*(end-value) is at least 0. For example 1..5 by 2 yields 1, 3, 5, then 7 gives
		// 2*(5-7) = -4 and stops. A step of 0 never stops.
		int value = atom.addAndGet(stepValue) - stepValue;
		return (0 <= stepValue * (endValue - value))? value: null;
	}

	@Override
	public boolean hasNext() {
		Integer x = getNext();
		// Each true result queues one value, so repeated calls queue several for later next calls.
		return (null != x) && queue.add(x);
	}

	@NotNull
	@Override
	public Iterator<Integer> iterator() {
		return this;
	}

	@Override
	public Integer next() {
		Integer x = queue.poll();
		if (null == x) {
			if (null == (x = getNext())) {
				throw new NoSuchElementException();
			}
		}
		return x;
	}

	@Deprecated
	@Override
	public void remove() {
		throw new IllegalStateException();
	}

}
