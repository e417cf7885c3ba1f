/*
 * Static built-in functions that awk scripts call: random numbers, time, string and
 * regular-expression helpers, array sorting, math, and the underscore-prefixed helpers for
 * concatenation, conditions, reflection, membership and subscript building. Most methods convert
 * their arguments and hand the work to RunHelper, RegExp, Compare, NumHelper or Reflection. The
 * generator and its seed are static state shared by rand and srand, so a call to srand changes
 * what every later rand call returns. asort and asorti both fill their target through asortImpl,
 * which rewrites it with keys "1" to "n".
 */
package plus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import plus.reflect.Reflection;
import plus.runtime.BuiltInVar;
import plus.runtime.RegExp;
import plus.runtime.RunHelper;
import plus.util.Compare;
import plus.util.NumHelper;

/**
 * awk文用の関数。
 */
public class BiBase extends BiAccessor {

    /**
     * Seed last given to srand. It starts at 0.0, so the first srand call returns 0.0 as the old
     * seed.
     */
    private static double randomSeed;

    private static Random random = new Random(); // srandで作り直す

    public static double rand() {
        return random.nextDouble();
    }

    public static double srand(final Object... x) {
        double oldseed = randomSeed;
        // With no argument the current time in seconds becomes the seed. The cast on the next line
        // drops the fraction, so 3.7 and 3.2 both seed the generator with 3.
        randomSeed = 0 == x.length ? systime() : NumHelper.doubleValue(x[0]);
        random = new Random((long) randomSeed);
        return oldseed;
    }

    public static double systime() {
        // Seconds since the epoch, keeping the milliseconds as a fraction; 1500 ms gives 1.5.
        return 0.001 * System.currentTimeMillis();
    }

    public static String strftime(final Object... x) {
        if (1 > x.length) {
            return new Date().toString();
        } else {
            // The optional second argument is a time in seconds, turned into milliseconds; 1.5
            // becomes 1500. Without it the current time is formatted.
            long timestamp = 1 < x.length ? (long) (NumHelper.numberValue(x[1]).doubleValue() * 1000.0) : System.currentTimeMillis();
            return RunHelper.strftime(x[0].toString(), timestamp);
        }
    }

    public static int system(final String x) {
        return RunHelper.system(x);
    }

    public static int length(final Object... args) {
        if (isNil(args)) {
            // With no argument the length of the whole record $0 is returned.
            return BuiltInVar.$.getAt(0).toString().length();
        } else {
            return RunHelper.length(args[0]);
        }
    }

    public static int gsub(final Object... args) {
        return RegExp.gsub(args);
    }

    public static int sub(final Object... args) {
        return RegExp.sub(args);
    }

    public static int match(final Object s, final Object r) {
        return RegExp.match(s, r);
    }

    public static int split(final Object... x) {
        String s = x[0].toString();
        @SuppressWarnings("unchecked")
        Map<String, Object> a = (Map<String, Object>) x[1];
        String r = 2 < x.length ? x[2].toString() : null;
        return RunHelper.split(s, a, r);
    }

    public static int asort(final Object... a) {
        // every value stays; numbers come first, in numeric order, then strings
        List<Object> src = new ArrayList<>(((Map<String, Object>) a[0]).values());
        src.sort((x, y) -> x instanceof Number && y instanceof Number
                ? Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue())
                : x instanceof Number ? -1 : y instanceof Number ? 1 : x.toString().compareTo(y.toString()));
        return asortImpl(src, a);
    }

    public static int asorti(final Object... a) {
        // Keys are sorted as strings in a TreeSet, so "10" comes before "2".
        Set<?> src = new TreeSet<>(((Map<String, Object>) a[0]).keySet());
        return asortImpl(src, a);
    }

    /**
     * Writes the elements of source, in iteration order, into the target map under keys "1", "2"
     * and so on, and returns how many there were. The target is a[1] if given, else a[0] itself.
     * Clearing a[0] is possible only because both callers first copy its values or keys into
     * source.
     */
    private static int asortImpl(final Collection<?> source, final Object... a) {
        @SuppressWarnings("unchecked")
        Map<String, Object> dest = 2 > a.length ? (Map<String, Object>) a[0] : (Map<String, Object>) a[1];
        dest.clear();
        int i = 0;
        for (Object x : source) {
            i++;
            dest.put(Integer.toString(i), x);
        }
        return source.size();
    }

    public static int abs(final int x) {
        return Math.abs(x);
    }

    public static double abs(final Number x) {
        return Math.abs(x.doubleValue());
    }

    public static double atan2(final Number y, final Number x) {
        return Math.atan2(y.doubleValue(), x.doubleValue());
    }

    public static double cos(final Number x) {
        return Math.cos(x.doubleValue());
    }

    public static double exp(final Number x) {
        return Math.exp(x.doubleValue());
    }

    public static double log(final Number x) {
        return Math.log(x.doubleValue());
    }

    public static double sin(final Number x) {
        return Math.sin(x.doubleValue());
    }

    public static double sqrt(final Number x) {
        return Math.sqrt(x.doubleValue());
    }

    public static String _cat(final Object... args) {
        return RunHelper.concat("", null, args);
    }

    public static boolean _if(final Object x) {
        return Compare.boolValue(x);
    }

    public static boolean _if(final String op, final Object left, final Object right) {
        return Compare.compareTo(op, left, right);
    }

    public static boolean _has(final String name) {
        return Reflection.hasClass(name);
    }

    public static boolean _has(final Object x, final String name, final Object... args) {
        return Reflection.has(x, name, args);
    }

    public static boolean _in(final Object arr, final Object... key) {
        // For a map the keys are joined into one subscript; for anything else only the first key
        // is used, as a number.
        if (arr instanceof Map) {
            return Compare.compareIn(arr, _index(key));
        } else {
            return Compare.compareIn(arr, NumHelper.numberValue(key[0]));
        }
    }

    public static boolean _in(final Map<?, ?> arr, final Number key) {
        // The key is checked both as the normalised number and as its text, so an entry stored
        // under 1 or under "1" is found either way.
        Number x = NumHelper.normalise(key);
        return arr.containsKey(x) || arr.containsKey(x.toString());
    }

    public static String _index(final Object... index) {
        if (isNil(index)) {
            // An empty subscript list gives the empty string.
            return ""; // 空配列エラーは境界チェックで
        } else if (1 == index.length && index[0] instanceof Number) {
            Number num = NumHelper.normalise((Number) index[0]);
            // A single number that normalises to an Integer or Long is used as its plain decimal
            // text. Every other case joins the parts with SUBSEP.
            if (num instanceof Integer || num instanceof Long) {
                return num.toString();
            }
        }
        return RunHelper.concat(BuiltInVar.SUBSEP.toString(), null, index);
    }

    public static Object _invoke(final Object x, final String name, final Object... args) {
        return Reflection.invoke(x, name, args);
    }

    public static boolean _is(final Object x, final String claz) {
        Class<?> type = classForName(claz);
        return type.isInstance(x);
    }

    public static Class<?> classForName(final Object x) {
        return Reflection.classForName(x);
    }

    /**
     * Map input yields its keys, as in an awk for-in loop. Any type not listed throws with the
     * class name as the message.
     */
    public static Iterator<?> iterator(final Object a) {
        if (a instanceof Iterator) {
            return (Iterator<?>) a;
        } else if (a instanceof Object[]) {
            return Arrays.asList((Object[]) a).iterator();
        } else if (a instanceof Collection) {
            return ((Collection<?>) a).iterator();
        } else if (a instanceof Map) {
            return ((Map<?, ?>) a).keySet().iterator();
        } else {
            throw new IllegalStateException(a.getClass().getName());
        }
    }

    /**
     * テスト用。
     */
    public static boolean assertEquals(final int lineNumber, final Object... a) {
        // On failure both values are printed to standard error. Strings are shown in quotes so
        // that blanks at either end can be seen.
        boolean bo = _if("==", a[0], a[1]);
        if (!bo) {
            Object expect = a[0] instanceof String ? "'" + a[0] + "'" : a[0];
            Object actual = a[1] instanceof String ? "'" + a[1] + "'" : a[1];
            Object[] info = Arrays.copyOfRange(a, 2, a.length);
            String x = (isNil(info) ? "" : " " + Arrays.toString(info));
            System.err.println(lineNumber + "\tassertEquals " + expect + " : " + actual + x);
            // A first extra argument of "!" turns a failed check into an AssertionError instead of
            // just a report.
            if (exists(info) && info[0].equals("!")) {
                throw new AssertionError(a[1].getClass().getName());
            }
        }
        return bo;
    }

    public static boolean assertTrue(final int lineNumber, final Object... a) {
        Object condition = a[0];
        boolean bo;
        if (condition instanceof Boolean) {
            bo = (Boolean) condition;
        } else if (condition instanceof Number) {
            // A number is true only if its long value is nonzero, so 0.5 truncates to 0 and counts
            // as false. Any other type is false.
            bo = 0L != ((Number) condition).longValue();
        } else {
            bo = false;
        }
        if (!bo) {
            Object[] info = Arrays.copyOfRange(a, 1, a.length);
            String x = (isNil(info) ? "" : " " + Arrays.toString(info));
            System.err.println(lineNumber + "\tassertTrue" + x);
            if (exists(info) && info[0].equals("!")) {
                throw new AssertionError(condition.getClass().getName());
            }
        }
        return bo;
    }

}
