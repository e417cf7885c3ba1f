/*
 * Holds a number as a Double in an AtomicReference and updates it without locks. calculate(op,
 * arg) turns the operand into a double and applies the operator picked by the string's first
 * character. It does this in a compare-and-set retry loop, then returns the new value, adjusted
 * for the post-increment forms. Named methods such as plus, next and xor wrap calculate and return
 * this. Reads pass the stored Double through NumHelper.normalise. getAt and putAt treat the
 * number's text as a character string.
 */
package plus.concurrent;

import java.util.concurrent.atomic.AtomicReference;

import org.jetbrains.annotations.NotNull;

import plus.util.NumHelper;

/**
 * 数値・配列用AtomicNumber
 */
public class AtomicNumber extends Number implements AtomicInterface, ArrayAccessor<Object, Object> {

	/**
	 * The unit operand for next and previous; '~' ignores it.
	 */
	private static final Double DoubleOne = 1D;

	private final AtomicReference<Double> atom = new AtomicReference<>();

	public AtomicNumber() {
		super();
		atom.set(0D);
	}

	/**
	 * @param x double
	 */
	public AtomicNumber(double x) {
		super();
		atom.set(x);
	}

	/**
	 * @param x Number
	 */
	public AtomicNumber(Number x) {
		this(x.doubleValue());
	}

	/*
	 * 演算子の先頭文字で演算を選ぶ
	 */
	private static double calculate(String op, double x, double y) {
		// Only "**" and ">>>" look past the first character, so "+", "+=" and "++" all add.
		// Bitwise operators truncate to long and shift counts to int. For example "<<" with 1 and
		// 3 gives 8, and "**" with 2 and 3 gives 8.
		switch (op.charAt(0)) {
		case '+': return x + y;
		case '-': return x - y;
		case '*':
			if (op.startsWith("**")) {
				return Math.pow(x, y);
			}
			return x * y;
		case '/': return x / y;
		case '%': return x % y;
		case '&': return (long) x & (long) y;
		case '|': return (long) x | (long) y;
		case '^': return (long) x ^ (long) y;
		case '~': return ~ (long) x;
		case '<': return (long) x << (int) y;
		case '>':
			if (op.startsWith(">>>")) {
				return (long) x >>> (int) y;
			}
			return (long) x >> (int) y;
		case '=': return y;//代入
		default:
			throw new IllegalArgumentException(x + " " + op + " " + y);
		}
	}

	public static Number calculate(String op, Object left, Object right) {
		return new AtomicNumber(calculate(op, NumHelper.doubleValue(left), NumHelper.doubleValue(right)));
	}

	public static double postIncDec(String op, double d) {
		// "+-" and "-+" encode post-increment and post-decrement. With value 5 and op "+-" by 1, 6
		// is stored and 5 is returned.
		if ("+-".equals(op)) {
			return d - 1D;
		} else if ("-+".equals(op)) {
			return d + 1D;
		}
		return d;
	}

	@Override
	public double calculate(String op, Object arg) {
		double y = NumHelper.doubleValue(arg);
		// Assignment skips the loop because the result does not depend on the current value.
		if ('=' == op.charAt(0)) {
			this.setAtom(y);
			return y;
		}
		Double x;
		double value;
		do {
			x = atom.get();
			value = calculate(op, x.doubleValue(), y);
		} while (!atom.compareAndSet(x, value));//途中で他から更新されていれば再計算
		return postIncDec(op, value);
	}

	@Override
	public Object getAtom() {
		return NumHelper.normalise(atom.get());
	}

	/**
	 * @param value Object
	 */
	@Override
	public void setAtom(Object value) {
		atom.set(NumHelper.doubleValue(value));
	}

	@Override
	public final double doubleValue() {
		return NumHelper.doubleValue(getAtom());
	}

	@Override
	public final float floatValue() {
		return (float) doubleValue();
	}

	@Override
	public final int intValue() {
		return (int) doubleValue();
	}

	@Override
	public final long longValue() {
		return (long) doubleValue();
	}

	@SuppressWarnings("NullableProblems")
	@Override
	public String toString() {
		return getAtom().toString();
	}

	/*
	 * @see java.lang.Double#compare
	 */
	public int compareTo(@NotNull Object x) {
		// Double.compare makes NaN equal to NaN and ranks 0.0 above -0.0; equals follows this.
		return Double.compare(NumHelper.doubleValue(getAtom()), NumHelper.doubleValue(x));
	}

	@Override
	public boolean equals(Object x) {
		return 0 == compareTo(x);
	}

	@Override
	public Character getAt(Object key) {
		// The index selects a character of the text form; an out-of-range index throws
		// StringIndexOutOfBoundsException.
		return toString().charAt(NumHelper.intValue(key));
	}

	@Override
	public synchronized void putAt(Object key, Object value) {
		// Inserts the value's text at position p, or deletes the character at p when that text is
		// empty. The result must parse as a double, or NumberFormatException is thrown.
		int p = NumHelper.intValue(key);
		String x = value.toString();
		final StringBuilder sb = new StringBuilder(toString());
		if (!x.isEmpty()) {
			sb.insert(p, x);
		} else {
			sb.deleteCharAt(p);
		}
		setAtom(Double.parseDouble(sb.toString()));
	}

	public Number next() {
		// "++" gets no post adjustment, so this acts as a pre-increment.
		calculate("++", AtomicNumber.DoubleOne);
		return this;
	}

	public Number previous() {
		calculate("--", AtomicNumber.DoubleOne);
		return this;
	}

	public Number plus(Object value) {
		calculate("+", value);
		return this;
	}

	public Number minus(Object value) {
		calculate("-", value);
		return this;
	}

	public Number multiply(Object value) {
		calculate("*", value);
		return this;
	}

	public Number div(Object value) {
		calculate("/", value);
		return this;
	}

	public Number mod(Number value) {
		calculate("%", value);
		return this;
	}

	public Number power(Number value) {
		calculate("**", value);
		return this;
	}

	public Number leftShift(Number value) {
		calculate("<<", value);
		return this;
	}

	public Number rightShift(Number value) {
		calculate(">>", value);
		return this;
	}

	public Number rightShiftUnsigned(Number value) {
		calculate(">>>", value);
		return this;
	}

	public Number and(Number value) {
		calculate("&", value);
		return this;
	}

	public Number or(Number value) {
		calculate("|", value);
		return this;
	}

	public Number xor(Number value) {
		calculate("^", value);
		return this;
	}

	public Number bitwiseNegate() {
		calculate("~", AtomicNumber.DoubleOne);
		return this;
	}

}
