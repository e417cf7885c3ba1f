/*
 * Implements the script's comparison operators. compareTo picks a case from the operator's last
 * character, covering regex match, identity, numeric order, membership and type tests. It falls
 * back to text comparison under the CONVFMT and IGNORECASE built-in variables. compareIn tests key
 * or index presence, compareToPattern keeps open range patterns in a caller-owned map, and
 * boolValue converts a value to a truth value.
 */
package plus.util;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import plus.runtime.BuiltInVar;
import plus.runtime.RegExp;
import plus.runtime.RunHelper;

/**
 * Plusscript 比較演算関係ユーティリティ。
 */
public final class Compare {
	private Compare() {
	}
/** in 演算
 * @param array Array or List or Map
 * @param vx index
 * @return array contains index
 */
	public static boolean compareIn(final Object array, final Object vx) {
		final int iz;

		if (array instanceof Map) {
			// Map keys are looked up by the string form of vx, so a numeric 1 finds the key "1".
			final CharSequence ix = RunHelper.toString(null, vx);

			return (((Map<?, ?>) array).containsKey(ix));
		} else if (0 <= (iz = NumHelper.intValue(vx))) {
			if (array instanceof List) {
				// In a CopyOnWriteArrayList, a slot holding null counts as absent.
				if (array instanceof CopyOnWriteArrayList) {
					return (iz < ((List<?>) array).size() && null != ((List<?>) array).get(iz));
				} else {
					return (iz < ((List<?>) array).size());
				}
			}
			if (array instanceof Object[]) {
				return (iz < ((Object[]) array).length);
			}
			if (array instanceof int[]) {
				return (iz < ((int[]) array).length);
			}

			if (array instanceof double[]) {
				return (iz < ((double[]) array).length);
			}
			if (array instanceof float[]) {
				return (iz < ((float[]) array).length);
			}
			if (array instanceof long[]) {
				return (iz < ((long[]) array).length);
			}
			if (array instanceof char[]) {
				return (iz < ((char[]) array).length);
			}
			if (array instanceof short[]) {
				return (iz < ((short[]) array).length);
			}
			if (array instanceof byte[]) {
				return (iz < ((byte[]) array).length);
			}
			if (array instanceof boolean[]) {
				return (iz < ((boolean[]) array).length);
			}
		}
		// Reached for a negative index or a container that is neither a Map, a List nor an array,
		// for example a String.
		throw new IllegalArgumentException((array.getClass()) + " " + array);
	}
/** 比較演算
 * @param op 比較演算子
 * @param x 式
 * @param y 式
 * @return 真値
 */
	public static boolean compareTo(final String op, final Object x, final Object y) {
		final int oplen = op.length();
		// "~" and "!~" end in '~'; "==", "!=", "<=", ">=", "===" and "!==" end in '='; "<" and ">"
		// take the numeric case; everything else, such as "in", goes to default.
		switch (op.charAt(oplen - 1)) {
		case '~': {
/* **************** pattern */
			final String s1 = RunHelper.toString(null, x);
			final String s2 = RunHelper.toString(null, y);
			final boolean bo = RegExp.compile(s2).matcher(s1).find();
			return (('!' == op.charAt(0)) != bo);
		}
		case '=': /* < > ! = */
			// Only three-character operators compare references; two-character ones fall through
			// into the numeric case.
			if (3 == oplen) {
				/* === !== は同一性の比較 */
				final boolean bo = (x == y);
				return (('!' == op.charAt(0)) !=  bo);
			}
		case '>':
		case '<': {
/* **************** number */
			if (x instanceof Number) {
				if (y instanceof Number) {
					return compareToImpl(op, Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue()));
				} else if (null == y) {
					return compareToImpl(op, Double.compare(((Number) x).doubleValue(), 0));
				}
/* compareText へ */
			} else if (null == x) {
				if (y instanceof Number) {
					return compareToImpl(op, Double.compare(0,((Number) y).doubleValue()));
				}
/* compareText へ */
			}
			break;
		}
		default:
/* **************** in */
			if ("in".equals(op)) {
				return compareIn(y, x);
			}
/* **************** is/instanceof */
			if ("is".equals(op) || "instanceof".equals(op)) {
				// A null y means Object, so any non-null x passes and a null x fails.
				final Class<?> clazz = (null == y) ? Object.class : (y instanceof Class) ? (Class<?>) y : y.getClass();
				return clazz.isInstance(x);
			}
			// An unknown operator still reaches text comparison and then makes compareToImpl throw
			// IllegalArgumentException.
			break;
		}
/* **************** text */
		final CharSequence convfmt = BuiltInVar.CONVFMT.toString();
		final String s1 = RunHelper.toString(convfmt, x);
		final String s2 = RunHelper.toString(convfmt, y);
		final int ignoreCase = BuiltInVar.IGNORECASE.intValue();
		return compareToImpl(op, 0 == ignoreCase ? s1.compareTo(s2) : s1.compareToIgnoreCase(s2));
	}

	/**
	 * Maps the sign of a comparison result to the operator's first character, with length telling
	 * ">" from ">=" and "<" from "<=".
	 */
	private static boolean compareToImpl(final String op, final int x) {
		switch (op.charAt(0)) {
		case '=':
			return 0 == x;
		case '!':
			return 0 != x;
		case '>':
			return (1 == op.length()) ? (x > 0) : (x >= 0);
		case '<':
			return (1 == op.length()) ? (x < 0) : (x <= 0);
		default:
			break;
		}
		throw new IllegalArgumentException(op + " " + x);
	}
/** 論理パターン
 * @param patterns 非負巡回番号マップ
 * @param id 巡回番号
 * @param start 開始
 * @param end   終了
 * @return 範囲内ならば true
 */
	public static boolean compareToPattern(final Map<String, Object> patterns, final String id, final boolean start, final boolean end) {
		// A present id means the range is open: an end closes it and that record still counts as
		// inside. A start with end on the same record matches once and leaves nothing open; for
		// example, start then two plain records then end gives true four times.
		if (patterns.containsKey(id)) {
			if (end) {
				patterns.remove(id);
			}
			return true;
		} else if (start) {
			if (!end) {
				patterns.put(id, Boolean.TRUE);
			}
			return true;
		} else {
			return false;
		}
	}
/** 論理値
 * @param x オブジェクト
 * @return 真偽値
 */
	public static boolean boolValue(final Object x) {
		if (x instanceof Boolean) {
			return ((Boolean) x);
		} else if (x instanceof Number) {
			return 0 != ((Number) x).doubleValue();
		} else if ("true".equals(x)) {
			return true;
		} else if ("false".equals(x)) {
			return false;
		} else if (x instanceof CharSequence) {
			return 0 != NumHelper.doubleValue(x);
		} else {
			return false;
		}
	}
}
