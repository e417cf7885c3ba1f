/*
 * Value objects for the literal factors the lexer produces. Each YyValue holds the source text, a
 * type code and a value. Its subclasses fix the type and render the literal back in source form
 * through toString.
 */
package plus.lex;

import java.util.regex.Pattern;

import plus.util.Escape;

/**
 * scalar factor types.
 */
public final class Term {

	/** number constant zero. */
	public static final NUMBER NUMBER_ZERO;

	static {
		// "0" matches the integer pattern and fits an int, so this constant is typed T03INT.
		NUMBER_ZERO = new NUMBER("0", 0);
	}

	private Term() {
	}

	public static class BOXING extends YyValue {

		public BOXING(final String x) {
			super(x, Flags.T11ANY, x);
		}

		public final String toString() {
			return id;
		}
	}

	public static class NUMBER extends YyValue {
		private static final Pattern RX_INTEGER_NUMBER = Pattern.compile("^[-+]?\\d+$");

		/**
		 * number factor with its source text and value.
		 */
		public NUMBER(final String x, final Number e) {
			super(x, getType(x, e), e);
		}

		private static int getType(final String x, final Number e) {
			// Hex, binary, fractional or exponent text is always double; integer text is int if
			// the value fits, else long if exact, else double. For example, "0x1F" is double, and
			// for "3000000000" intValue differs but longValue matches, which gives T04LONG.
			if (!RX_INTEGER_NUMBER.matcher(x).matches()) {
				return Flags.T06DBL;
			} else if (e.doubleValue() - e.intValue() == 0) {
				return Flags.T03INT;
			} else if (e.doubleValue() - e.longValue() == 0) {
				return Flags.T04LONG;
			}
			return Flags.T06DBL;
		}

		/** the double value. */
		public final double doubleValue() {
			// The cast holds because the constructor stores the Number it was given.
			return ((Number) value).doubleValue();
		}

		public final String toString() {
			return id;
		}
	}

	/**
	 * REGEXP factor.
	 */
	public static class REGEXP extends YyValue {

		public REGEXP(final String x) {
			// The stored value has double quotes escaped, while id keeps the raw pattern text for
			// toString.
			super(x, Flags.T08REGX, Escape.encodeString(x, "\""));
		}

		/**
		 * regexp literal form of the value.
		 */
		public final String toString() {
			return "/" + Escape.nopFilter(id) + "/";
		}
	}

	/**
	 * string literal factor.
	 */
	public static class STRING extends YyValue {

		public STRING(final String x) {
			super(x, Flags.T07STR, x);
		}

		/**
		 * single quoted form of the value.
		 */
		public final String toString() {
			return "'" + Escape.encodeString(id, "\\'") + "'";
		}
	}

	public static class YyValue {
		public final String id;
		public final int nType;
		public final Object value;

		YyValue(final String x, final int typ, final Object val) {
			id = x;
			nType = typ;
			value = val;
		}
	}
}
