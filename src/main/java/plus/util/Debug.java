/*
 * Builds debug text for a value: null as null, arrays recursively in brackets, and anything else
 * as its simple class name and toString.
 */
package plus.util;

/**
 * Plusscript デバッグ表示ユーティリティ。
 */
public final class Debug {
	private Debug() {
	}
/** クラス名と値の表示 (配列は要素ごと)
 * @param x オブジェクト
 * @return 表示文字列
 */
	public static String objectOf(final Object x) {
		if (null == x) {
			return "null";
		} else if (x instanceof Object[]) {
			final StringBuilder sb = new StringBuilder("[");
			for (final Object o : (Object[]) x) {
				// The length is 1 only before the first element, so no comma precedes it: an array
				// of 1 and "a" gives [Integer(1), String(a)].
				sb.append(1 == sb.length() ? "" : ", ").append(objectOf(o));
			}
			return sb.append(']').toString();
		}
		return x.getClass().getSimpleName() + "(" + x + ")";
	}
}
