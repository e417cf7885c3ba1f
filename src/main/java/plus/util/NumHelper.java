/*
 * Converts script values to numbers. parseNumberImpl recognises hex (0x), binary (0b),
 * leading-zero octal and decimal prefixes; it returns a Long for the radix forms and a Double for
 * decimal. numberValue, doubleValue and intValue coerce any object through it. normalise narrows
 * whole values to Integer or Long, and matchNumber with toStringNumber decide whether a whole text
 * is a decimal number.
 */
package plus.util;

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Plusscript 計算関係ユーティリティ。
 */
public final class NumHelper {
	private static final Integer C_INTEGER0 = 0;
	private static final Integer C_INTEGER1 = 1;
	private static final int TO_BIN = 2;
	private static final int TO_OCT = 8;
	private static final int TO_HEX = 16;
	/**
	 * Group 1 is the number, an optional d/f/l suffix is discarded, and group 2 holds whatever
	 * text follows.
	 */
	private static final Pattern RX_DECIMAL_NUMBER = Pattern.compile("^([-+]?(?:\\d+[.]?\\d*|\\d+[.]|[.]\\d+)(?:[eE][-+]?\\d+)?)[dflDFL]?(.*)");
	private static final Pattern RX_HEX_NUMBER = Pattern.compile("^0[Xx]([0-9a-fA-F]+)(.*)");
	private static final Pattern RX_OCT_NUMBER = Pattern.compile("^0([0-7]+)(.*)");
	private static final Pattern RX_BIN_NUMBER = Pattern.compile("^0[Bb]([01]+)(.*)");
	private static final Pattern RX_HAS_NUMBER = Pattern.compile("\\d+");
	private static final Pattern RX_NUMBER = Pattern.compile("^([-+]?\\d*[.]?\\d*(?:[eE][-+]?\\d+)?)$");
/**
 * 数値ですか？
 * @param x 表示
 * @return 数値ですか？
 */
	public static boolean matchNumber(final String x) {
		// RX_NUMBER alone also accepts "", "." and "+", so a digit is required too; "1e5" passes,
		// while "0x10" and "1.5abc" fail.
		return RX_HAS_NUMBER.matcher(x).find() && RX_NUMBER.matcher(x).find();
	}
/**
 * 数値に変換
 * @param x 表示
 * @return 変換単位数値
 */
	public static Number parseNumber(final CharSequence x) {
		// Lenient parsing falls back to 0 and never yields null.
		return Objects.requireNonNull(parseNumberImpl(x, false));
	}
/**
 * 数値に変換, 完全に変換出来なければ null
 * @param x 表示
 * @return 変換単位数値
 */
	public static Number parseNumberFull(final CharSequence x) {
		return parseNumberImpl(x, true);
	}

	private static Number parseNumberImpl(final CharSequence x, final boolean isFull) {
		Matcher m;
		if (0 < x.length()) {
			// Radix forms need a leading 0. "012" is octal 10, "0" and "08" fall through to
			// decimal, and "07.5" gives 7 leniently but 7.5 in full mode. A digit run too long for
			// a long makes Long.parseLong throw NumberFormatException.
			if ('0' == x.charAt(0)) {
				m = RX_HEX_NUMBER.matcher(x);
				if (m.find() && (!isFull || m.group(2).isEmpty())) {
					return Long.parseLong(m.group(1), TO_HEX);
				}
				m = RX_BIN_NUMBER.matcher(x);
				if (m.find() && (!isFull || m.group(2).isEmpty())) {
					return Long.parseLong(m.group(1), TO_BIN);
				}
				m = RX_OCT_NUMBER.matcher(x);
				if (m.find() && (!isFull || m.group(2).isEmpty())) {
					return Long.parseLong(m.group(1), TO_OCT);
				}
			}
				m = RX_DECIMAL_NUMBER.matcher(x);
				if (m.find() && (!isFull || m.group(2).isEmpty())) {
					return Double.parseDouble(m.group(1));
				}
		}
		// Lenient mode accepts a numeric prefix, so "12abc" gives 12.0. Empty or non-numeric text
		// gives Integer 0, or null in full mode.
		return isFull ? null : C_INTEGER0;
	}
/**
 * 数量に変換出来れば数量、変換出来無ければ文字列表現
 * @param v 表示
 * @return 表示文字列
 */
	public static Object toStringNumber(final Object v) {
		// Null becomes "", and only decimal text converts, so "3.0" gives Integer 3 but "0x10"
		// stays a string.
		final String x = Objects.toString(v, "");
		if (matchNumber(x)) {
			try {
				return NumHelper.normalise(Double.parseDouble(x));
			} catch (NumberFormatException e) {
				// 変換出来無ければ文字列のまま返す
			}
		}
		return x;
	}
/** 表現算術
 * @param x 表現
 * @return 実行値
 */
	public static int intValue(final Object x) {
		// Truncates toward zero, so "2.9" gives 2 and "-2.9" gives -2.
		return (int) doubleValue(x);
	}
/** 表現算術
 * @param x 表現
 * @return 実行値
 */
	public static double doubleValue(final Object x) {
		return (x instanceof Number) ? ((Number) x).doubleValue() : numberValue(x).doubleValue();
	}
/** 表現記数
 * @param x 表現
 * @return 記数値
 */
	public static Number numberValue(final Object x) {
		Number xx;
		// Null gives 0, Boolean gives 1 or 0, a Number is normalised, and anything else is parsed
		// leniently from its string form.
		return 
			(null == x) ? C_INTEGER0 :
			(!(x instanceof Boolean)) ? ((x instanceof Number) ? normalise((Number) x) : ((null == (xx = parseNumberImpl(x.toString(), false))) ? C_INTEGER0 : normalise(xx))) :
			((Boolean) x) ? C_INTEGER1 : C_INTEGER0;
	}
/** 正規化(但しInfinity,NaNは不定)
 * @param d 実数
 * @return 整数
 */
	public static Number normalise(final double d) {
		final long ll = (long) d;
		final int ii = (int) d;
		// A fractional part keeps the Double, as with 2.5. A value such as 5e9, beyond int range,
		// gives a Long because the int cast saturates. 3.0 gives Integer 3.
		if (0 != d - ll) {
			return d;
		}
		if (0 != ll - ii) {
			return ll;
		}
		return ii;
	}
/** 正規化(但しInfinity,NaNは不定)
 * @param number 数値
 * @return 整数
 */
	@NotNull public static Number normalise(final Number number) {
		return NumHelper.normalise(number.doubleValue());
	}
}
