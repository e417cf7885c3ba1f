/*
 * Provides string escaping helpers. encodeString turns raw text into backslash-escaped form for a
 * chosen set of quote characters. outputFilter decodes C-style backslash escapes, plus \e, hex,
 * Unicode and octal, back into characters. toHexString gives a per-character debug dump. The
 * constants supply the digit widths and radixes used while decoding.
 */
package plus.util;

import org.jetbrains.annotations.NotNull;

/**
 * Plusscript 文字列エスケープ関係ユーティリティ。
 */
public final class Escape {
	private static final int C_OCT_BITWIDTH = 3;
	private static final int C_HEX_BITWIDTH = 4;
	private static final int C_OCT_STRING_MAXLENGTH = 3;
	private static final int C_HEX_STRING_MAXLENGTH = 2;
	private static final int C_UNICODE_STRING_MAXLENGTH = 4;
	/**
	 * These are the radixes 8 and 16 derived from the 3-bit and 4-bit digit widths.
	 */
	private static final int TO_OCT = (1 << C_OCT_BITWIDTH);
	private static final int TO_HEX = (1 << C_HEX_BITWIDTH);

	private static class Nil implements CharSequence {
		public int length(){ return 0; }
		public char charAt(final int index){ return 0; }
		@NotNull public CharSequence subSequence(final int start, final int end){ return ""; }
		@NotNull public String toString(){ return ""; }
	}
	private enum Empty {
		EMPTY;
		@NotNull public String toString() { return ""; }
	}

	/** hex表現
	 * @param s 文字列
	 * @return 文字一覧に続き 16進表現
	 */
		public static String toHexString(final Object s) {
			if (s != null) {
				final StringBuilder sb = new StringBuilder();
				final String x = s.toString();
				for (int i = 0; i < x.length(); i++) {
					final char c = x.charAt(i);
					// Each character appears as itself, a colon and its uppercase hex code, so
					// "AB" gives "A:41 B:42".
					sb.append(c).append(':').append(Integer.toHexString(c).toUpperCase()).append(' ');
				}
				// 末尾の空白を取り除く
				if (0 < sb.length()) {
					sb.setLength(sb.length() - 1);
				}
				return sb.toString();
			}
			return "null";
		}
	/* **************** encode */
	/** 文字列エンコード
	 * @param x 文字列
	 * @param escape エスケープする引用符
	 * @return 引用文字列
	 */
		public static String encodeString(final String x, final String escape) {
			final int len = x.length();
			final StringBuilder sb = new StringBuilder(len + 19);
			// Keeps only the quote characters that escape does not request; a backslash before one
			// of these is dropped when encoding.
			final StringBuilder ign = new StringBuilder("/'\"");
			for (int i = 0; i < escape.length(); i++) {
				final char c = escape.charAt(i);
				final int ix = ign.indexOf(String.valueOf(c));
				if (0 <= ix) {
					ign.deleteCharAt(ix);
				}
			}
			final String ignore = ign.toString();
			for (int p = 0; len > p; ) {
				final char c = x.charAt(p++);
				switch (c) {
				case '\r':
					// A CR directly before an LF is dropped, so "\r\n" encodes as the single "\n".
					if ((x.length() > p) && ('\n' == x.charAt(p))) {
						break;
					} else {
						sb.append("\\r");
						break;
					}
				case '\n':
					sb.append("\\n");
					break;
				case '\t':
					sb.append("\\t");
					break;
				case '/':
				case '\'':
				case '"':
					if (0 <= escape.indexOf(c)) {
						sb.append('\\');
					}
					sb.append(c);
					break;
				case '\\':
					final char next = len > p ? x.charAt(p++) : c; // a lone \ at the end is kept as \\
					// For example, with escape "\"" the input \' becomes ', while \n (backslash
					// then n) is kept as written.
					if (0 > ignore.indexOf(next)) {
					sb.append(c);
					}
					sb.append(next);
					// When escape lists a backslash, a doubled backslash gains two more, so two
					// input backslashes become four.
					if (('\\' == next) && (0 <= escape.indexOf('\\'))) {
						sb.append("\\\\");
					}
					break;
				default:
					sb.append(c);
					break;
				}
			}
			return sb.toString();
		}
	/* **************** decode */
	/** 文字列デコード
	 * @param s 文字列
	 * @return デコード済み文字列
	 */
		public static String outputFilter(final CharSequence s) {
			final int len = s.length();
			final StringBuilder sb = new StringBuilder(len + 19);
			for (int p = 0; len > p; ) {
				char c = s.charAt(p++);
				// A backslash that is the final character is copied unchanged.
				if (('\\' == c) && (len > p)) {
				switch (c = s.charAt(p++)) {
				case 'U':
				case 'u':  { /* 4桁 */
					if (len > p) {
						c = 0;
						int k;
						for (int i = C_UNICODE_STRING_MAXLENGTH - 1; (0 <= i) && (len > p) && (0 <= (k = Character.digit(s.charAt(p), TO_HEX))); i--, p++) {
							c = (char) ((c << C_HEX_BITWIDTH) | k);
						}
					}
					break;
				}
				case 'X':
				case 'x':  { /* 2桁 */
					if (len > p) {
						c = 0;
						int k;
						for (int i = C_HEX_STRING_MAXLENGTH - 1; (0 <= i) && (len > p) && (0 <= (k = Character.digit(s.charAt(p), TO_HEX))); i--, p++) {
							c = (char) ((c << C_HEX_BITWIDTH) | k);
						}
					}
					break;
				}
				case '\\':
				case '\'':
				case '"':
					break;
				case 'a':
					c = '\007';
					break;
				case 'b':
					c = '\010';
					break;
				case 'v':
					c = '\013';
					break;
				case 'f':
					c = '\014';
					break;
				case 't':
					c = '\011';
					break;
				case 'n':
					c = '\012';
					break;
				case 'r':
					c = '\015';
					break;
				case 'e':
					c = '\033';
					break;
				default:  { /* 3桁 */
					int k;
					// A non-octal character keeps its backslash, so "\q" and "\8" pass through
					// unchanged.
					if (0 > (k = Character.digit(c, TO_OCT))) {
						sb.append('\\');
					} else {
						c = (char) k;
						// The first octal digit is already in c, so at most two more are read:
						// "\101" gives 1, then 8, then 65, which is 'A'.
						for (int i = C_OCT_STRING_MAXLENGTH - 2; (0 <= i) && (len > p) && (0 <= (k = Character.digit(s.charAt(p), TO_OCT))); i--, p++) {
							c = (char) ((c << C_OCT_BITWIDTH) | k);
						}
					}
					break;
				}
				}
				}
				sb.append(c);
			}
			return sb.toString();
		}
		/** ダミー
		 * @param x 文字列
		 * @return 文字列
		 */
		public static String nopFilter(final String x) {
			return x;
		}
}
