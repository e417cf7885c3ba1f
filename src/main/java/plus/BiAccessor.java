/*
 * Holds the interpreter's shared runtime state (the variable frame, range-pattern state keyed by
 * id, and the command-line argument list) and converts script values to numbers and booleans.
 * _newArgs clears every range state, rebuilds ARGV and publishes it to the built-in ARGV variable.
 * _p2p hands RANGES to Compare, so a range's state outlives a single call.
 */
package plus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import plus.concurrent.Argument;
import plus.runtime.BuiltInVar;
import plus.util.Compare;
import plus.util.NumHelper;
import plus.variable.Frame;

/**
 * 変数・引数へのアクセスと型変換。
 */
public class BiAccessor {

    /** 変数の格納先。 */
    protected static final Frame _VARIABLES = Frame.getInstance();

    /** 範囲パターン (p1, p2) の状態。 */
    private static final Map<String, Object> RANGES = new ConcurrentHashMap<>();

    /** コマンドライン引数。 */
    protected static Argument ARGV;

    /**
     * 引数を設定する。ファイル引数がなければ標準入力 <code>-</code> を加える。
     */
    public static void _newArgs(final String[] args, final Object owner) {
        // Clearing here means no range-pattern state from an earlier argument list carries over
        // into the new one.
        RANGES.clear();
        ARGV = new Argument(args, owner);
        boolean hasFile = false;
        // Element 0 is skipped. An operand counts as a file when it is non-empty and does not
        // match the assignment pattern, so for operands v=1 and data only data sets hasFile.
        for (int i = 1; ARGV.size() > i; i++) {
            String x = ARGV.getAt(i).toString();
            hasFile |= !x.isEmpty() && !Argument.rxASSIGN_PAT.matcher(x).find();
        }
        if (!hasFile) {
            // With only assignments such as v=1, this appends "-" at index size(), so input still
            // comes from standard input. ARGC is refreshed only here because only this branch
            // grows ARGV.
            ARGV.putAt(ARGV.size(), "-");
            BuiltInVar.ARGC.put(ARGV.size());
        }
        BuiltInVar.ARGV.put(ARGV);
    }

    /** 大域変数に代入する。 */
    public static void _GLOBALS(final String name, final Object value) {
        Frame.GLOBALS.put(name, value);
    }

    /** null、空文字列、空配列なら true。 */
    public static boolean isNil(final Object x) {
        // A zero-length array counts as nil too, so exists returns false for null, "" and new
        // Object[0].
        return null == x || (x instanceof CharSequence && 0 == ((CharSequence) x).length())
                || (x instanceof Object[] && 0 == ((Object[]) x).length);
    }

    public static boolean exists(final Object x) {
        return !isNil(x);
    }

    public static double _double(final Object x) {
        return NumHelper.doubleValue(x);
    }

    public static float _float(final Object x) {
        return (float) NumHelper.doubleValue(x);
    }

    public static long _long(final Object x) {
        // This goes through double and the cast truncates toward zero: 3.9 gives 3 and -3.9 gives
        // -3.
        return (long) NumHelper.doubleValue(x);
    }

    public static int _int(final Object x) {
        return NumHelper.intValue(x);
    }

    /** 範囲パターン p1, p2 の判定。 */
    public static boolean _p2p(final String id, final Object start, final Object end) {
        // Both ends are turned into booleans before the state for id is looked up, so each range
        // pattern needs its own id.
        return Compare.compareToPattern(RANGES, id, Compare.boolValue(start), Compare.boolValue(end));
    }
}
