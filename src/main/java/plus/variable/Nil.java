/*
 * Shared empty character sequence: length zero, an empty string form, and charAt returns the zero
 * char for any index instead of throwing.
 */
package plus.variable;

import org.jetbrains.annotations.NotNull;

public class Nil implements CharSequence {

	public static final Nil nil = new Nil();

	@Override
	public int length() {
		return 0;
	}

	@Override
	public char charAt(int index) {
		return (char) 0;
	}

	@NotNull
	@Override
	public CharSequence subSequence(int start, int end) {
		return "";
	}

	@NotNull
	@Override
	public String toString() {
		return "";
	}
}
