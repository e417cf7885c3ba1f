package plus.eval;

import org.jetbrains.annotations.Nullable;

import plus.BiIO;
import plus.concurrent.AtomicNumber;
import plus.lex.Parser;
import plus.runtime.BuiltInVar;
import plus.util.NumHelper;

/**
 * Handling variables and constants
 */
public abstract class EvalVar extends BiIO {
    static final int NORMAL_RETURN = 0;
    /**
     * The int 0, used both for length checks and as a boxed default value.
     */
    static final int ZERO = NORMAL_RETURN;

    static final String NIL_VAR = "";
    static final Object[] EMPTY_ARRAY = {};

    static final Log logging = new Log();
    static int scriptLineNumber() { return logging.getLineNumber(); }

    Parser.SyntaxTree sTree;
    boolean isGlobalDef;

    @Nullable
    abstract Object eval(Object obj);

    static Object _getValue(final String name, final Object index) {

        BuiltInVar x = BuiltInVar.forName(name);
        // A built-in variable shadows any user variable with the same name.
        if (exists(x)) return x.getAt(index);

        return _VARIABLES._getAt(name, index);
    }

    /** @see plus.variable.Frame */
    static Object _putValue(final String name, Object index, String op, Object val) {

        BuiltInVar x = BuiltInVar.forName(name);

        // Without an index, a built-in applies op through calculate. With an index, op is ignored
        // and the value is stored as is.
        if (exists(x))
            if (isNil(index)) return x.calculate(op, val);

            else {
                x.putAt(index, val);
                return val;
            }

        return _VARIABLES._putAt(op, name, index, val);
    }

    /**
     * @see plus.variable.Frame
     */
    static Object _getRefValue(String id, Object index) {
        BuiltInVar x = BuiltInVar.forName(id);

        if (exists(x)) return x.getAt(index);

        return _VARIABLES._getRefVar(id, index);
    }

    /**
     * @see plus.variable.Frame
     */
    static Object _putRefValue(String id, Object index, Object value) {
        BuiltInVar x = BuiltInVar.forName(id);

        if (exists(x)) {
            x.putAt(index, value);
            return value;
        }
        return _VARIABLES._putRefVar(id, index, value);
    }

    /**
     * Wraps a number into a new AtomicNumber; other values are returned as is.
     */
    public static Object _cloneAtom(final Object e) {
        // A fresh AtomicNumber, so later mutation does not alias the source number.
        return e instanceof Number ?
                new AtomicNumber((Number) e) : e;
    }

    /**
     * Normalises numbers; other values are returned as is.
     */
    static Object _strip(final Object e) {
        return e instanceof Number ?
                NumHelper.normalise((Number) e) : e;
    }

    /**
     * Evaluates each argument, normalising numeric results
     *
     * @param nodes    参数
     * @return 参数的值
     * @see plus.variable.Frame
     */
    Object[] evalArgs(Object[] nodes) {
        Object[] arr = new Object[nodes.length];
        // Arguments are evaluated right to left, which matters when they have side effects.
        for (int i = nodes.length; --i >= 0; ) arr[i] = _strip(eval(nodes[i]));
        return arr;
    }

    /**
     * @param indexArgs map indexArgs
     * @return index key, or null when there are no index arguments
     */
    String mkIndex(Object[] indexArgs) {
        // A null key means a scalar access. Several index arguments are combined by _index into
        // one key.
        return isNil(indexArgs) ? null : _index(evalArgs(indexArgs));
    }
}
