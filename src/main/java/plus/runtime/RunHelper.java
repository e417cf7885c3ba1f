package plus.runtime;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UnknownFormatConversionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

import plus.io.Command;
import plus.io.IoHelper;
import plus.io.TextReader;
import plus.spawn.system.UtilInterface;
import plus.util.NumHelper;

public final class RunHelper
{
    private static final int CSTAT_ABEND_CODE = 128;
    private static final int CSTAT_CANCEL_CODE = 129;
    private static final String[] EMPTY_STRING_ARRAY = new String[0];
    private static final boolean IS_WINDOWS = "\r\n".equals(System.getProperty("line.separator"));

    /** regex grouping : 2. argument index */
    private static final int REGX_GRP2_ARGUMENTINDEX = 2;
    /** regex grouping : 3. c flags */
    private static final int REGX_GRP3_FLAGS         = 3;
    /** regex grouping : 4. %xn data type */
    private static final int REGX_GRP4_CONVERSION    = 4;

    /**
     * Mantissa with exponent sign, and exponent digits of a formatted number.
     */
    private static final Pattern RX_SPRINTF_EXPONENTIAL = Pattern.compile("(.+e[-+])(\\d+)$");

    private static final Pattern RX_SPRINTF_FORMAT
                    // 1.%%      2.[1$]     3.flags    4.conversion
                    = Pattern.compile("(%%)|%(?:(\\d*)\\$)?([^a-zA-Z]*)([a-zA-Z])");

    private static final Pattern RX_SPRINTF_G = Pattern.compile("\\.?0+$");

    /**
     * Decimal number ending in zeros, e.g. d.ddd000
     */
    private static final Pattern RX_SPRINTF_ZTERMINATE_DECIMAL = Pattern.compile("\\d\\.\\d*0+$");

    /** 分割字符串正则. */
    private static final Pattern RX_SYSTEM_SPLIT = Pattern.compile("\\s+");

    /**
     * Concatenates the arguments, separated by ofs.
     *
     * @param ofs  OFS
     * @param mcFmt CONVFMT or OFMT
     * @param args obj array
     * @return concat String
     */
    public static String concat(CharSequence ofs, CharSequence mcFmt, Object[] args)
    {
        CharSequence cf = null == mcFmt ? BuiltInVar.CONVFMT.toString() : mcFmt;
        StringBuilder sb = new StringBuilder();
        for (Object obj : args)
        {
            sb.append(toString(cf, obj)).append(ofs);
        }
        sb.setLength(sb.length() - ofs.length());
        return sb.toString();
    }


    /**
     * getline imp. rs=RS
     * <br>format: get rt=RT
     *
     * @param context BufferedReader Context
     * @return currentRecord
     * @throws IOException IOException
     */
    @Nullable
    public static synchronized String getlineImpl(TextReader context) throws IOException
    {
        String rs = BuiltInVar.RS.toString();
        String record = context.readLine(rs);
        if (null != record)
        {
            BuiltInVar.RT.put(context.getRT());
        }
        return record;
    }

    /**
     * indexOf
     *
     * @param str     String
     * @param subStr String
     * @return int index, base 1
     */
    public static int indexOf(CharSequence str, CharSequence subStr)
    {
        String string = toString(null, str);
        String sub = Objects.toString(subStr, "");
        int ignorecase = BuiltInVar.IGNORECASE.intValue();
        int index = 0 == ignorecase ? string.indexOf(sub) : string.toLowerCase().indexOf(sub.toLowerCase());
        return 1 + index;
    }

    /**
     * @param str NIL or String or Assoc
     * @return elems length
     */
    @SuppressWarnings("unchecked")
    public static int length(Object str)
    {
        int len = 0;
        if (str instanceof Object[])       len = ((Object[]) str).length;
        else if (str instanceof Map)       len = ((Map<?, ?>) str).size();
        else if (str instanceof CharSequence) len = ((CharSequence) str).length();
        else if (str instanceof Number) len = toString(null, str).length();
        else if (str instanceof List)      len = ((List<?>) str).size() - 1;
        else if (str instanceof Collection)len = ((Collection<?>) str).size();
        else if (str instanceof Iterator)
        {
            Iterator<Object> it = (Iterator) str;
            while (it.hasNext())
            {
                ++len;
                it.next();
            }
        }
        else if (str instanceof Enumeration)
        {
            Enumeration<Object> it = (Enumeration<Object>) str;
            while (it.hasMoreElements())
            {
                ++len;
                it.nextElement();
            }
        }
        else if (null != str) len = str.toString().length();
        return len;
    }


    /**
     * Convert newline to ORS
     *
     * @param line input line
     * @param ors OUTPUT
     * @return output
     */
    public static String replaceNL2ORS(String line, String ors)
    {
        return line.replaceAll("\r\n|\r|\n", ors);
    }

    /**
     * 此方法导致当前执行的线程休眠（暂时停止执行）指定的秒数
     *
     * @param timeout the length of time to sleep in seconds.
     * @return 0:Normal, 1:Interrupted
     */
    public static int sleep(double timeout)
    {
        if (!Thread.currentThread().isInterrupted())
        {
            double millisecond = timeout * 1000.0;
            long millis = (long) millisecond;
            int nanos = (int) ((millisecond - millis) * 1E06);
            try
            {
                if (0 == nanos) Thread.sleep(millis);
                else            Thread.sleep(millis, nanos);
                return 0;
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
        return 1;
    }

    /**
     * 拆分一个字符串 by separators.
     *
     * @param str    string to split
     * @param result split array
     * @param separators separator
     * @return fields
     */
    public static int split(String str, Map<String, Object> result, String... separators)
    {
        String fs = 0 == separators.length ? null : separators[0];
        result.clear();
        String[] arr = split2Array(str, fs);
        int len = arr.length;
        // awk arrays start from 1
        for (int i = 0; len > i; i++) result.put(Integer.toString(i + 1), NumHelper.toStringNumber(arr[i]));
        return len;
    }

    /**
     * 拆分一个字符串，默认按 FS 分割.
     *
     * @param str         string to split
     * @param fieldSep split separator
     * @return Object array
     */
    public static String[] split2Array(String str, String fieldSep)
    {
        if (null != str && 0 < str.length())
        {
            String separator = fieldSep;
            if (fieldSep == null)
            {
                separator = BuiltInVar.FS.toString();
                if (" ".equals(separator))
                {
                    separator = "\\s+";
                    str = str.trim();
                }
            }
            if (separator.isEmpty())
            {
                // Make a break after each character, so split by ""
                int i = str.length();
                String[] strs = new String[i];
                while (0 <= --i) strs[i] = Character.toString(str.charAt(i));
                return strs;
            }

            String endToken = "\u0000\u0001\u0002\u0003";
            str += endToken;

            String regex = 1 < separator.length() ? separator
                    : 0 <= "[]\\".indexOf(separator.charAt(0)) ? '[' + "\\" + separator + ']'
                    : '[' + separator + ']';
            Matcher matcher = RegExp.compile(regex).matcher(str);

            List<String> list = new ArrayList<>();
            int j;
            for (j = 0; matcher.find(j); j = matcher.end())
            {
                list.add(str.subSequence(j, matcher.start()).toString());
            }
            if (j < str.length()) list.add(str.subSequence(j, str.length()).toString());
            else list.add("");
            // drop trailing empty fields and the end token
            j = list.size() - 1;
            while (j >= 0)
            {
                String lastItem = list.get(j);
                if (lastItem.isEmpty())
                {
                    list.remove(j--);
                    continue;
                }
                if (lastItem.endsWith(endToken))
                {
                    lastItem = lastItem.substring(0, lastItem.length() - endToken.length());
                    if (lastItem.isEmpty()) list.remove(j);
                    else list.set(j, lastItem);
                }
                break;
            }
            return list.toArray(EMPTY_STRING_ARRAY);
        }
        return EMPTY_STRING_ARRAY;
    }

    /**
     * Advanced format.
     *
     * @see java.util.Formatter
     *
     * @param fmts the format string
     * @return formatted string
     */
    public static String sprintf(Object... fmts)
    {
        int aglen = fmts.length;
        if (0 == aglen) return "";

        // regex
        int i = 0;
        Matcher m;
        StringBuilder sb = new StringBuilder();
        String fm, fmt, convfmt=null, ss;
        fmt = fmts[0].toString();
        m = RX_SPRINTF_FORMAT.matcher(fmt);
        int sp = 0;

        while (m.find())
        {
            sb.append(fmt, sp, m.start()); // source text
            if (null != m.group(1)) sb.append('%');  // %%
            else
            {
                Object arg;
                ++i;
                int ix = null == m.group(REGX_GRP2_ARGUMENTINDEX) ? i : NumHelper.intValue(m.group(REGX_GRP2_ARGUMENTINDEX));
                arg = 0 < ix && aglen > ix ? fmts[ix] : "";
                fm = "%" + m.group(REGX_GRP3_FLAGS) + m.group(REGX_GRP4_CONVERSION);
                char conv = Character.toLowerCase(m.group(REGX_GRP4_CONVERSION).charAt(0));
                try
                {
                    /* handle a,e,f,g,d,o,x or c,s */
                    if (0 <= "aefgdox".indexOf(conv))
                    {
                        double dd = NumHelper.doubleValue(arg);
                        if (0 <= "dox".indexOf(conv))
                        {
                            // integer conversions take a long
                            long ll = (long) dd;
                            ss = String.format(fm, ll);
                        }
                        else
                        {
                            String ww = String.format(fm, dd);
                            if (IS_WINDOWS && 0 <= "efg".indexOf(conv))
                            {
                                Matcher me = RX_SPRINTF_EXPONENTIAL.matcher(ww);
                                if (me.find())
                                {
                                    ww = me.group(1) + "0" + me.group(2);
                                }
                            }
                            if ('g' == conv && RX_SPRINTF_ZTERMINATE_DECIMAL.matcher(ww).find())
                            {
                                ww = RX_SPRINTF_G.matcher(ww).replaceFirst("");
                            }
                            ss = ww;
                        }
                    }
                    else if (0 <= "cs".indexOf(conv))
                    {
                        if (null==convfmt) convfmt = BuiltInVar.CONVFMT.toString();
                        String cs = RunHelper.toString(convfmt, arg);
                        if ('c' == conv && arg instanceof Number)
                        {
                            cs = String.valueOf((char) ((Number) arg).intValue());
                        }
                        else if ('c' == conv)
                        {
                            cs = cs.substring(0, Math.min(1, cs.length()));
                        }
                        ss = String.format(fm.replace('c', 's'), cs);
                    }
                    else
                    {   // other conversions such as %b %h
                        ss = String.format(fm, arg);
                    }
                    sb.append(ss);
                }
                catch (UnknownFormatConversionException e)
                {
                    System.err.println("INFO: sprintf('" + m.group() + "','"+arg+"')");
                    throw e;
                }
            }
            sp = m.end();
        }

        if (sp < fmt.length()) sb.append(fmt.substring(sp));
        return sb.toString();
    }

    /**
     * Current locale timestamp to string.
     *
     * @see java.text.SimpleDateFormat
     *
     * @param fmt    date format String
     * @param mtime timestamp
     * @return formatted String
     */
    public static String strftime(String fmt, long mtime)
    {
        Date date = new Date(mtime);
        try
        {
            return new SimpleDateFormat(fmt).format(date);
        }
        catch (IllegalArgumentException e)
        {
            return date.toString();
        }
    }

    /**
     * substr(V,N,M) function
     *
     * @param str     string
     * @param  pos start,1 based
     * @param length range length
     * @return newstr substr
     */
    public static String substr(CharSequence str, int pos, int length)
    {
        int strLen = str.length();
        int start = 0 >= pos ? 0 : strLen < pos ? strLen : pos - 1;
        int sublen = 0 >= length ? 0 : Math.min(strLen - start, length);
        return 0 > strLen - sublen - start ? "" : str.subSequence(start, start + sublen).toString();
    }

    /**
     * system impl. <br>
     * eq. cmd &lt; /dev/stdin > /dev/stdout. <br>
     * cmd &lt; /dev/stdin. <br>
     * cmd > /dev/stdout. <br>
     * cmd. <br>
     *
     * @param command command string
     * @return exitValue
     */
    public static int system(String command)
    {
        int rc;
        String cmd = command.trim();
        if (cmd.isEmpty())
        {
            System.out.flush();
            System.err.flush();
            return 0;
        }
        else
        {
            String[] arr = RX_SYSTEM_SPLIT.split(cmd);
            if ("exit".equals(arr[0]))
            {
                return 1 >= arr.length ? 0 : NumHelper.intValue(arr[1]);
            }
            else if ("sleep".equals(arr[0]))
            {
                if (1 < arr.length) return sleep(NumHelper.doubleValue(arr[1]));
                else                return 0;
            }
            else
            {
                rc = CSTAT_ABEND_CODE;
                try
                {
                    UtilInterface process = (UtilInterface) Command.processWriter(cmd);
                    try
                    {
                        if (process.hasInput())
                        {   // copy input
                            IoHelper.copyline("/dev/stdin", (Writer) process);
                        }
                    }
                    finally
                    {
                        process.close();
                    }
                    rc = process.exitValue();
                }
                catch (InterruptedIOException e)
                {
                    System.err.println("system: " + e + ": `" + cmd + "`");
                    rc = CSTAT_CANCEL_CODE;
                }
                catch (IOException e)
                {
                    System.err.println("system: " + e + ": `" + cmd + "`");
                    e.printStackTrace();
                }
                return rc;
            }
        }
    }

    /**
     * toString(CharSequence convfmt, Object value).
     * <br>String returns itself, integral numbers their digits, other numbers are formatted with convfmt, Boolean true returns "1", false returns "0".
     *
     * @param convfmt CONVFMT or null
     * @param value Object value
     * @return the string representation of the Object. If Object is null, then the empty string is returned
     */
    public static String toString(CharSequence convfmt, Object value)
    {
        if (value instanceof String) return (String) value;
        if (value instanceof Number)
        {
            Number num = NumHelper.normalise((Number) value);
            if (num instanceof Integer || num instanceof Long)
            {
                return num.toString();
            }
            CharSequence fmt = null == convfmt ? BuiltInVar.CONVFMT.toString() : convfmt;
            return sprintf(fmt, value);
        }
        if (value instanceof Boolean) return ((Boolean)value) ?"1":"0";
        return null == value ? "" : value.toString();
    }

}
