package plus.runtime;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import plus.reflect.Cache;

public final class RegExp
{
    /**
     * Argument positions, and the 1-based offset used for RSTART.
     */
    private static final int C_INTEGER0 = 0;
    private static final int C_INTEGER1 = 1;
    private static final int REGX_DOTALL_FLAG = Pattern.DOTALL;

    /**
     * dealing only with \t \f \r \n
     * @param string regex
     * @return Parsed regex
     */
    private static String simpleDecode(String string)
    {
        // Only \t, \f, \r and \n are turned into their characters. Every other escape keeps its
        // backslash so the regex engine still sees it, e.g. "\." stays "\.".
        int i = 0;
        char c;
        StringBuilder sb = new StringBuilder();
        while (i < string.length())
        {
            // A backslash in the last position has nothing to escape, so it is copied as is.
            if ('\\' == (c = string.charAt(i++)) && i < string.length())
            {
                c = string.charAt(i++);
                if      ('t' == c) sb.append('\t');
                else if ('f' == c) sb.append('\f');
                else if ('r' == c) sb.append('\r');
                else if ('n' == c) sb.append('\n');
                else
                {
                    sb.append('\\').append(c);
                }
            }
            else sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Group 1 is a run of backslashes followed by "&", with the backslashes alone in group 2.
     * Group 3 is one or more backslashes followed by a digit from 1 to 9.
     */
    private static final Pattern RX_REPLACE = Pattern.compile("(([\\\\]*)[&])|([\\\\]+[1-9])");

    /**
     * sub.
     * <br><pre>sub(regexp, replacement [, target])</pre>
     * <br>Replaces the first match of the regular expression regexp in target with replacement.
     * <br>If target is not specified, $0 is used.
     * <br>{@code &} in the replacement represents the portion of the target string that matches regexp.
     * <br>In the replacement text, the sequence \{@code &} produces a literal {@code &}.
     * <br>The resulting string is stored in RESULT.
     *
     * @see #gsub(Object...)
     * @param args [String|Pattern Regex], [Object replacement], [Object target]
     * @return int result
     */
    public static int sub(Object... args)
    {
        // At least two arguments are required.
        String regex = objectsToString(args[C_INTEGER0], "");
        String replace = objectsToString(args[C_INTEGER1], "");
        // With no target, $0 is both the input and the place the result is written back to.
        String source = 3 > args.length ? BuiltInVar.$.getAt(C_INTEGER0).toString()
                : objectsToString(args[2], "");
        regex = simpleDecode(regex);
        replace = simpleDecode(replace);
        // The target is decoded too, so a literal backslash-t in the data becomes a tab in the
        // result.
        source = simpleDecode(source);
        // Only replacements containing "&" or a backslash need rewriting per match.
        boolean hasReplaceGroup = 0 <= replace.indexOf('&') || 0 <= replace.indexOf('\\');
        // "$" is escaped so Matcher takes it literally rather than as a group reference, e.g.
        // "a$1" becomes "a\$1".
        String replaceGroup = 0 <= replace.indexOf('$') ? replace.replace("$", "\\$") : replace;
        int count = 0;
        Matcher matcher = compile(regex).matcher(source);
        if (matcher.find())
        {
            if (hasReplaceGroup) replace = subreplace(matcher.group(), replaceGroup);
            else                 replace = replaceGroup;
            source = matcher.replaceFirst(replace);
            count = 1;
        }
        // $0 is rewritten only when something was replaced and no target was given.
        if (0 < count && 3 > args.length)
        {
            BuiltInVar.$.putAt(C_INTEGER0, source);
            BuiltInVar.NF.intValue();
        }
        // RESULT is set even when nothing matched; it then holds the decoded target.
        BuiltInVar.RESULT.put(source);
        return count;
    }

    /**
     * gsub.
     * <br><pre>gsub(regexp, replacement [, target])</pre>
     * <br>Replaces all matches of the regular expression regexp in target with replacement.
     * <br>If target is not specified, $0 is used.
     * <br>{@code &} in the replacement represents the portion of the target string that matches regexp.
     * <br>In the replacement text, the sequence \{@code &} produces a literal {@code &}.
     * <br>The resulting string is stored in RESULT.
     *
     * @see #sub(Object...)
     * @param args [String|Pattern Regex], [Object replacement], [Object target]
     * @return int result
     */
    public static int gsub(Object... args)
    {
        String regex = objectsToString(args[C_INTEGER0], "");
        String replace = objectsToString(args[C_INTEGER1], "");
        String source = 3 > args.length ? BuiltInVar.$.getAt(C_INTEGER0).toString()
                : objectsToString(args[2], "");
        regex = simpleDecode(regex);
        replace = simpleDecode(replace);
        source = simpleDecode(source);
        boolean hasReplaceGroup = 0 <= replace.indexOf('&') || 0 <= replace.indexOf('\\');
        String replaceGroup = 0 <= replace.indexOf('$') ? replace.replace("$", "\\$") : replace;
        StringBuilder sb = new StringBuilder();
        Matcher matcher = compile(regex).matcher(objectsToString(source, ""));
        int count = 0;
        while (matcher.find())
        {
            if (hasReplaceGroup) replace = subreplace(matcher.group(), replaceGroup);
            else                 replace = replaceGroup;
            matcher.appendReplacement(sb, replace);
            count++;
        }
        // Adds the text after the last match. With no match at all, this is the whole target.
        String result = matcher.appendTail(sb).toString();
        if (0 < count && 3 > args.length)
        {
            BuiltInVar.$.putAt(C_INTEGER0, result);
            BuiltInVar.NF.intValue();
        }
        BuiltInVar.RESULT.put(result);
        return count;
    }

    /**
     * Searches the string str for the first match of the regular expression regex
     * and sets RSTART and RLENGTH.
     *
     * @see BuiltInVar#IGNORECASE
     * @param str String to be inspected
     * @param substr regex String or Regex string
     *
     * @return int index 1-based, 0 if there is no match
     */
    public static int match(Object str, Object substr)
    {
        String string = objectsToString(str, "");
        String regex = objectsToString(substr, "");
        string = simpleDecode(string);
        regex = simpleDecode(regex);
        Matcher m = compile(regex).matcher(string);
        int rstart = 0;
        int rlength = 0;
        if (m.find())
        {
            // Converts to 1-based. For match("foobar", "ob") the match starts at index 2, giving
            // RSTART 3 and RLENGTH 2.
            rstart = C_INTEGER1 + m.start();
            rlength = m.end() - m.start();
        }
        // Both are written on every call, so a failed match leaves 0 and 0.
        BuiltInVar.RSTART.put(rstart);
        BuiltInVar.RLENGTH.put(rlength);
        return rstart;
    }

    /**
     * Turns an awk replacement into a Matcher replacement. Plain backslashes are doubled so they
     * come out literally.
     */
    private static String subreplace(CharSequence matched, String replaced)
    {
        int lastMatched = 0;
        StringBuilder sb = new StringBuilder();
        Matcher matcher = RX_REPLACE.matcher(replaced);
        while (matcher.find(lastMatched))
        {
            String str = replaced.substring(lastMatched, matcher.start());
            // a backslash is doubled, but not the one that quotes a $
            str = 0 > str.indexOf('\\') ? str : str.replaceAll("\\\\(?![$])", "\\\\\\\\");
            sb.append(str);
            if (null != matcher.group(1))
            {
                // An even token length means an odd number of backslashes before "&". For "\&"
                // (length 2) the token is kept as is, and Matcher then emits a literal "&".
                if (0 == (matcher.end() - matcher.start()&1))
                {
                    sb.append(matcher.group());
                }
                else
                {
                    // the matched text is inserted literally
                    sb.append(matcher.group(2)).append(Matcher.quoteReplacement(matched.toString()));
                }
            }
            else sb.append(matcher.group(3));
            // The next search starts after this token, so the text between tokens is copied
            // exactly once.
            lastMatched = matcher.end();
        }
        if (lastMatched < replaced.length())
        {
            String str = replaced.substring(lastMatched);
            str = 0 > str.indexOf('\\') ? str : str.replaceAll("\\\\(?![$])", "\\\\\\\\");
            sb.append(str);
        }
        return sb.toString();
    }

    /**
     * regex pattern compile.
     * <br>Compiled patterns are kept in Cache.REGEXP and reused.
     * <br>REGX_DOTALL_FLAG is always added to the flags.
     *
     * @see java.util.regex.Pattern#DOTALL
     * @param regex  规则表达式
     * @param flags 局部标识
     * @return 返回正则表达式对象
     */
    public static Pattern compile(String regex, int flags)
    {
        // DOTALL is always on, so "." also matches line breaks inside a record.
        flags|= REGX_DOTALL_FLAG;
        // Flags are part of the key, so the same regex with and without CASE_INSENSITIVE is cached
        // separately, e.g. "32,a.b" and "34,a.b".
        String key = flags + "," + regex;
        Pattern re = Cache.REGEXP.get(key);
        if (null == re)
        {
            // An invalid regex throws PatternSyntaxException here, and nothing is cached for it.
            re = Pattern.compile(regex, flags);
            Cache.REGEXP.put(key, re);
        }
        return re;
    }

    /**
     * regex pattern compile, case-insensitive when IGNORECASE is nonzero.
     * <br>Compiled patterns are kept in Cache.REGEXP and reused.
     *
     * @see BuiltInVar#IGNORECASE
     * @see java.util.regex.Pattern#DOTALL
     * @param regex 规则表达式
     * @return 返回正则表达式对象
     */
    public static Pattern compile(String regex)
    {
        // IGNORECASE is read on every call, so a change affects the next compile.
        int ignorecase = BuiltInVar.IGNORECASE.intValue();
        int flags = 0 == ignorecase ? 0 : Pattern.CASE_INSENSITIVE;
        return compile(regex, flags);
    }

    private static String objectsToString(Object object, String undefinedValue)
    {
        return object != null ? object.toString() : undefinedValue;
    }

}
