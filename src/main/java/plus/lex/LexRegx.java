/*
 * Wraps a compiled pattern and keeps the matcher from the last find, so group reads the captures
 * of the latest match.
 */
package plus.lex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

final class LexRegx {
    private final Pattern pattern;
    private Matcher matcher;

    LexRegx(String regex) {
        this.pattern = Pattern.compile(regex);
    }

    /**
     * For a string starting with '/', scans from index 1 and returns the prefix up to the first
     * unescaped '/'. A backslash skips the next character, and brackets and parentheses are
     * counted. For "/ab/x" it returns "/ab/". An unmatched ')' outside a character class gives
     * null. The string must not be empty.
     */
    @Nullable
    public static String isNativeRegexp(String s) {
        // *** 正規表現 ***
        // 正規表現の正確なチェックは不可能なので、簡単なチェックのみ
        // ex. /a[/]/ex^Rはアウト
        if ('/' == s.charAt(0)) {
            int len = s.length() - 1;
            int inCharClass = 0;
            int inParen = 0;
            for (int ix = 0; len > ix++; ) {
                char c = s.charAt(ix);
                if ('\\' == c) {
                    ix++;
                } else if ('[' == c) {
                    inCharClass++;
                } else if (']' == c && 0 < inCharClass) {
                    inCharClass--;
                } else if ('(' == c) {
                    inParen++;
                } else if (')' == c && 0 == inCharClass) {
                    if (0 < inParen) inParen--;
                    else return null;
                } else if ('/' == c) return s.substring(0, ix + 1);
            }
        }
        return null;
    }

    /**
     * A non-string argument returns false and keeps the previous matcher.
     */
    public boolean find(Object s) {
        if (s instanceof CharSequence) {
            this.matcher = this.pattern.matcher((CharSequence) s);
            return matcher.find();
        }
        return false;
    }

    /**
     * Requires an earlier successful find.
     */
    public String group(int i) {
        assert this.matcher.groupCount() >= i;
        return this.matcher.group(i);
    }

    @Override
    public String toString() {
        return null == this.matcher ? this.pattern.toString() : this.matcher.toString();
    }
}
