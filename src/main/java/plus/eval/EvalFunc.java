/*
 * Binds arguments and runs script-defined functions, dispatches a fixed set of built-in names, and
 * builds function values that can be called later. callFunction evaluates the argument nodes once,
 * then hands them to userFunction when the name is in the syntax tree's function table and to
 * builtinFunction otherwise. userFunction opens a local frame, binds passed arguments with
 * setUserCallParam, gives the remaining parameters defaults, evaluates the body and closes the
 * frame in every case. Function copies the local context when it is created and restores it before
 * each call. ConcurrentFunction also runs each call under one lock shared by every instance.
 */
package plus.eval;

import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

import plus.BiBase;
import plus.concurrent.AtomicMap;
import plus.concurrent.AtomicNumber;
import plus.exception.ReturnException;
import plus.lex.Flags;
import plus.lex.Node;
import plus.reflect.Listener;
import plus.runtime.BuiltInVar;
import plus.util.Debug;
import plus.variable.Frame;

/**
 * 处理函数初始化、调用
 */
@SuppressWarnings("unchecked")
abstract class EvalFunc extends EvalVar {
    /**
     * Static, so one lock serialises every ConcurrentFunction across all evaluators; because it is
     * reentrant, a locked call can apply another ConcurrentFunction on the same thread without
     * blocking.
     */
    private static final ReentrantLock SYNC = new ReentrantLock();

    /**
     * 将实参绑定到函数的形参
     *
     * @param fn      用户定义的函数
     * @param args    实参
     * @param vals    实参的求值
     * @return 已绑定的形参个数
     */
    private int setUserCallParam(Node.Func fn, Object[] args, Object[] vals) {
        assert args != null && vals != null;
        final int argslen = args.length;
        // Any argument to a function declared with no parameters is rejected up front, before
        // fn.parm is indexed.
        if (1 <= argslen && 0 == fn.argsLength)
            throw new IllegalArgumentException(fn.name + Debug.objectOf(args));

        // idx walks the parameters while k walks the arguments; they advance together except at a
        // varargs parameter, which consumes every remaining argument and counts as one.
        int idx = 0;
        for (int k = 0; argslen > k; ++k) {

            String id = fn.parm[idx].name;
            int typ = fn.parm[idx].nType;
            // Variadic parameter: the inner loop leaves k at argslen, so the outer loop ends after
            // this pass; e.g. parameters (a, ...rest) with 4 arguments give rest an array of 3 and
            // a return of 2.
            if (Flags.isVarArgs(typ)) {
                int i = 0;
                Object[] arr = new Object[argslen - k];
                for (; argslen > k; ++k, ++i) {
                    Object w;
                    // A by-reference element is wrapped in a Reference to the named variable and
                    // its index, so the callee can read and update the caller's variable.
                    if (Flags.isReference(typ)) {
                        assert args[k] instanceof Node.YyVariable;
                        Node.YyVariable x = (Node.YyVariable) args[k];
                        w = new Reference(x.name, mkIndex(x.index));
                    } else if (!Flags.isArray(typ)) w = vals[k];
                    else {
                        assert args[k] instanceof Node.NAME;
                        Node.NAME x = (Node.NAME) args[k];
                        // Array elements are passed by name: the argument must be a bare NAME, and
                        // the element is the caller's array allocated under that name.
                        w = _VARIABLES._allocArray(x.name);
                    }
                    arr[i] = w;
                }

                Frame._putLocalVar(id, arr);

            } else if (!Flags.isArray(typ)) Frame._putLocalVar(id, vals[k]);
            else {
                // Array parameters take the raw argument, not its evaluated value: a NAME aliases
                // the caller's array, while an AtomicMap or Object[] arrives when a Function
                // passes the same values as both args and vals.
                Object x = args[k];

                if (x instanceof Node.NAME)
                    _VARIABLES._allocLocalArray(id, ((Node.NAME) x).name);

                else if (x instanceof AtomicMap || x instanceof Object[])
                    Frame._putLocalVar(id, x);   // the array itself, from a function value

                else throw new IllegalStateException("unmatch: " + Debug.objectOf(x));
            }
            ++idx;
        }
        // The count tells setUserLocalVars where defaults begin; with no arguments it is 0 and
        // every parameter gets a default.
        return idx;
    }

    /**
     * 为未传入实参的形参设置缺省值
     *
     * @param fn 用户定义的函数
     * @param ix 起始形参下标
     */
    private void setUserLocalVars(Node.Func fn, int ix) {

        int len = fn.parm.length;
        for (int i = ix; len > i; ++i) {
            String id = fn.parm[i].name;
            int typ = fn.parm[i].nType;
            // An omitted variadic parameter becomes an empty array, and an omitted array parameter
            // gets a fresh local array with no source name.
            if (Flags.isVarArgs(typ))
                Frame._putLocalVar(id, EMPTY_ARRAY);

            else if (Flags.isArray(typ))
                _VARIABLES._allocLocalArray(id, null);

            else {
                Object w;
                // Each numeric parameter gets its own new AtomicNumber, so calls never share one
                // mutable number; string parameters start as NIL_VAR and any other type as the
                // integer ZERO.
                if (Flags.isInteger(typ) || Flags.isNumber(typ)) w = new AtomicNumber();
                else w = Flags.isString(typ) ? NIL_VAR : ZERO;

                Frame._putLocalVar(id, w);
            }
        }
    }

    /**
     * 通常的函数调用：用户自定义函数或内置函数
     *
     * @param name    函数名
     * @param args    参数
     * @return 返回值
     */
    Object callFunction(String name, Object[] args) {
        // User functions are checked first, so a script function with a built-in's name shadows
        // the built-in.
        return sTree.func.containsKey(name) ?
                userFunction(name, args, evalArgs(args)) : builtinFunction(name, args, evalArgs(args));
    }

    /**
     * 用户自定义的函数
     *
     * @param name  函数名
     * @param args  参数
     * @param vals  值
     * @return 返回值
     */
    Object userFunction(String name, Object[] args, Object[] vals) {
        // The frame must be opened before binding, since both helper calls write into the current
        // local frame.
        Frame._startLocal();

        Node.Func fn = sTree.func.get(name);
        setUserLocalVars(fn, setUserCallParam(fn, args, vals));

        Object rs;
        try {
            // A return statement surfaces as ReturnException carrying the value; falling off the
            // end yields what eval returned for the body. The finally block closes the frame even
            // when another exception propagates.
            rs = eval(fn.stmt);

        } catch (ReturnException ex) {
            rs = ex.value();
        } finally {
            Frame._endLocal();
        }
        return rs;
    }

    /**
     * 内置的函数 / 工具函数
     */
    private Object builtinFunction(String x, Object[] args, Object[] vals) {

        // INDEX with no arguments yields null instead of calling _index.
        if ("INDEX".equals(x))
            return ZERO == vals.length ? null : _index(vals);

        else if ("cat_".equals(x))
            return _cat(vals);

        else if ("double".equals(x))
            return _double(vals[0]);

        else if ("float".equals(x))
            return _float(vals[0]);

        else if ("long".equals(x))
            return _long(vals[0]);

        else if ("int".equals(x))
            return _int(vals[0]);

        else if ("gsub".equals(x)) {
            // The third argument names the target variable; preGsub may drop it, so the write-back
            // runs only when it survives, e.g. gsub(a, b, x) stores RESULT into x, while gsub(a,
            // b, $[0]) and two-argument calls skip this write-back.
            vals = preGsub(args, vals);

            int cc = gsub(vals);
            if (2 < vals.length) postGsub((Node.YyVariable) args[2]);
            return cc;

        } else if ("sub".equals(x)) {
            // Same argument handling and write-back as gsub, with sub doing the replacement.
            vals = preGsub(args, vals);

            int cc = sub(vals);
            if (2 < vals.length) postGsub((Node.YyVariable) args[2]);
            return cc;
        }

        else if ("assertEquals".equals(x))
            return assertEquals(scriptLineNumber(), vals);

        else if ("assertTrue".equals(x))
            return assertTrue(scriptLineNumber(), vals);

        // For an unknown name, the sorted set of user function names is printed to standard error
        // before the call fails.
        System.err.println(new TreeSet(sTree.func.keySet()));
        throw new IllegalArgumentException("undefined: '" + x + '\'');
    }

    /**
     * <ul>  1. 捕捉$[0]
     *       2. 确认目标是变量；目标为$[0]时去掉第三个参数
     * </ul>
     */
    private Object[] preGsub(Object[] args, Object[] vals) {

        // Only a call with a third argument has a target to check, and a target that is not a
        // variable is rejected.
        if (2 < args.length) {
            Node.YyVariable x;

            if (!(args[2] instanceof Node.YyVariable))
                throw new IllegalArgumentException("Target must be a variable. " + args[2] + " " + args[2].getClass());
            x = (Node.YyVariable) args[2];

            // A $[0] target is matched by its text form and trimmed from the values, so the
            // caller's length test is false and the write-back is skipped.
            if ("$[0]".equals(x.toString()))
                return Arrays.copyOf(vals, 2);
        }
        return vals;
    }

    /**
     * Write the result back into the target variable
     */
    private void postGsub(Node.YyVariable e) {
        // The replaced text is read from the RESULT built-in and assigned with a plain '=' to the
        // target, whose index expressions are evaluated again here.
        String result = BuiltInVar.RESULT.toString();
        _putValue(e.name, mkIndex(e.index), "=", result);
    }

    /**
     * Reference to a variable or an element of it
     */
    protected static class Reference extends Listener {
        private final String name;
        private final String index;
        private Object value;

        Reference(String name, String index) {
            this.name = name;
            this.index = index;
            // The value is captured at construction; apply returns this cached copy, and only
            // update refreshes it, with whatever _putRefValue returns.
            value = _getRefValue(name, index);
        }

        @Override
        public Object apply(Object... x) {
            return value;
        }

        @Override
        public Object update(Object x) {
            value = _putRefValue(name, index, x);
            return value;
        }

        @Override
        public String toString() {
            return name + '[' + index + "] " + value;
        }
    }

    /**
     * <pre>
     * 函数值：obj 为 null 时调用用户函数，否则反射调用 obj 的方法
     * </pre>
     */
    protected class Function extends Listener {
        /**
         * Copy of the local variables at creation time; each apply reinstates it through
         * _startNewContext, which gives the function its closure.
         */
        private final AtomicMap closure;
        private final Object obj;
        private final String name;
        private final Object[] args;

        Function(Object obj, String name, Object[] args) {
            this.obj = obj;
            this.name = name;
            // Shallow copy of the default arguments, used by call and whenever apply receives
            // none.
            this.args = args.clone();
            closure = Frame._cloneLocalContext();
        }

        @Override
        public Object apply(Object... callArgs) {
            // An empty call falls back to the stored arguments. With no receiver, the user
            // function gets the same array as both nodes and values, which is why setUserCallParam
            // accepts AtomicMap and Object[] for array parameters; otherwise the method is invoked
            // by reflection on obj.
            Object[] arr = ZERO != callArgs.length ? callArgs : args;
            Frame._startNewContext(closure);

            return null == obj ? userFunction(name, arr, arr) :   // Same arguments
                    BiBase._invoke(obj, name, arr);
        }

        @Override
        public Object call() {
            return apply(args);
        }

        /**
         * strip everything up to and including the last '$'
         */
        @Override
        public String getName() {
            // The greedy match runs to the last '$', e.g. "Outer$inner" becomes "inner"; a name
            // without '$' is returned unchanged.
            return name.replaceFirst("^.*[$]", "");
        }

        @Override
        public String toString() {
            return name;
        }

    }

    /**
     * 在全局锁下执行的函数值
     */
    protected class ConcurrentFunction extends Function {

        ConcurrentFunction(Object obj, String name, Object[] args) {
            super(obj, name, args);
        }

        @Override
        public Object apply(Object... callArgs) {
            // The lock covers the whole apply, including the context switch and the call; call()
            // dispatches here too, so it is locked as well.
            SYNC.lock();
            try {
                return super.apply(callArgs);
            } finally {
                SYNC.unlock();
            }
        }
    }
}
