package plus.concurrent;

import org.jetbrains.annotations.NotNull;

/**
 * Zero-length sequence. Every character read gives '\0' and every slice is empty, whatever the
 * index.
 */
public class Nil implements CharSequence {

	public static final String NIL = "\\\u00FF|";

	public static final Nil nil = new Nil();

	/**
	 * @return 0
	 */
	@Override
	public int length() {
		return 0;
	}

	/**
	 * @param index int
	 * @return '\0'
	 */
	@Override
	public char charAt(int index) {
		return '\0';
	}

	/**
	 * @param start int
	 * @param end int
	 * @return ""
	 */
	@Override
	public @NotNull CharSequence subSequence(int start, int end) {
		return "";
	}

	/**
	 * @return ""
	 */
	@Override
	public @NotNull String toString() {
		return "";
	}

}
