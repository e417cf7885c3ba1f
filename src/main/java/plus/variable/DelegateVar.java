/*
 * Holds one mutable value and presents it both as a Number, through NumHelper.doubleValue, and as
 * a CharSequence, through its toString. The constructor and update both store through unwrap into
 * a volatile field.
 */
package plus.variable;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

import plus.util.NumHelper;

public class DelegateVar extends Number implements CharSequence {

	private volatile Object obj;

	public DelegateVar(Object x) {
		obj = unwrap(x);
	}

	/**
	 * Follows nested holders until a plain value remains, so obj is never a DelegateVar and equals
	 * compares the underlying values.
	 */
	private static Object unwrap(Object x) {
		if (x instanceof DelegateVar xx) {
			x = unwrap(xx.apply());
		}
		return x;
	}

	final public Object apply() {
		return obj;
	}

	@Override
	final public char charAt(int index) {
		return toString().charAt(index);
	}

	@Override
	final public double doubleValue() {
		return NumHelper.doubleValue(obj);
	}

	@Override
	final public boolean equals(Object other) {
		if (this == other) return true;
		if (null == other || getClass() != other.getClass()) return false;

		DelegateVar that = (DelegateVar) other;

		return Objects.equals(obj, that.obj);
	}

	@Override
	final public float floatValue() {
		return (float) doubleValue();
	}

	@Override
	final public int hashCode() {
		return null == obj ? 0 : obj.hashCode();
	}

	@Override
	final public int intValue() {
		// Truncates through the double view: 3.9 gives 3 and -3.9 gives -3.
		return (int) doubleValue();
	}

	@Override
	final public int length() {
		return toString().length();
	}

	@Override
	final public long longValue() {
		return (long) doubleValue();
	}

	@Override
	final public CharSequence subSequence(int start, int end) {
		return toString().subSequence(start, end);
	}

	@Override
	@NotNull
	final public String toString() {
		// A null value throws NullPointerException here and in the CharSequence methods built on
		// it.
		return obj.toString();
	}

	public Object update(Object x) {
		obj = unwrap(x);
		return obj;
	}
}
