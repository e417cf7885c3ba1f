/*
 * Evaluates invocation nodes: member tests, function values, method calls and object creation,
 * each working on one evaluation of the arguments. getClassInfo resolves the target node to an
 * object and records whether it came from evaluating a variable or expression, and applyImport
 * expands a bare class name through the import lists. invokeImpl then walks a dotted target until
 * it reaches a value, a known class or a single segment.
 */
package plus.eval;

import plus.concurrent.AtomicInterface;
import plus.lex.Keyword;
import plus.lex.Node;
import plus.lex.Term;
import plus.reflect.Listener;
import plus.reflect.Reflection;

abstract class EvalInvoke extends EvalFunc {

    /**
     * Evaluates a member test, function value, method call or object creation.
     */
    Object invoke(Node.Invoke e) {

        // Arguments are evaluated once, before the node kind is dispatched.
        Object[] args = evalArgs(e.args);

        if (Keyword.SymHAS == e.id) {
            ClassInfo rr = getClassInfo(e.obj);
            return _has(rr.obj, e.name, args);

        } else if (Keyword.SyyFVal == e.id || Keyword.SyyFValFuture == e.id) {
            ClassInfo rr = getClassInfo(e.obj);

            // For reflect API
            Object x = rr.isValue ? rr.obj : null;

            // Only an evaluated target becomes the reflective receiver; a literal or
            // AtomicInterface target leaves obj null, so the function value calls the user
            // function named e.name.
            return Keyword.SyyFVal == e.id ? new Function(x, e.name, args) : new ConcurrentFunction(x, e.name, args);

        } else if (Keyword.SymINVOKE == e.id)
            return invokeImpl(e, args);

        else if (Keyword.SyyNEW == e.id) {
            ClassInfo rr = getClassInfo(e.obj);
            return Reflection.newInstance(rr.obj.toString(), args);
        }

        throw new IllegalStateException("unmatch: " + e);
    }

    private Object invokeImpl(Node.Invoke e, Object[] args) {
        Object rs = null;
        boolean hasNext = true;
        ClassInfo rr = getClassInfo(e.obj);
        String name = e.name;

        // Loops because an unresolved dotted target is split and retried; isValue never changes,
        // so a value target finishes on the first pass.
        while (hasNext) {
            String strObj = rr.obj.toString();

            if (rr.isValue) {
                // A Listener target with method name apply is called directly, with EMPTY_ARRAY
                // when there are no arguments.
                if (rr.obj instanceof Listener && "apply".equals(name))        // Support for lambda
                    rs = ((Listener) rr.obj).apply(0 == args.length ? EMPTY_ARRAY : args);

                else
                    rs = _invoke(rr.obj, name, args);

                hasNext = false;

            } else if (_has(strObj)) {
                Class<?> clazz = classForName(strObj);
                rs = _invoke(clazz, name, args);

                hasNext = false;

            } else {
                // Splits at the last dot and retries with the prefix as the target and the last
                // segment as the method name, e.g. "a.b.c" becomes target "a.b" with name "c".
                int ix = strObj.lastIndexOf('.');

                if (0 <= ix) {
                    rr.obj = strObj.substring(0, ix);
                    name = strObj.substring(ix + 1);

                } else {
                    // A single segment is first looked up as a variable with no index; if that is
                    // nil, the text itself is passed on as a class name.
                    Object clazz = _getValue(strObj, null);   // isSymbol

                    if (isNil(clazz)) {
                        clazz = strObj;   // Default is a class name
                    }
                    rs = _invoke(clazz, name, args);

                    hasNext = false;
                }
            }
        }
        return rs;
    }

    Object applyImport(Object obj) {
        if (obj instanceof String && !isNil(obj)) {
            // Matches whole trailing segments, e.g. "List" finds an entry "java.util.List"; user
            // imports are searched before the preset ones, and the first match wins.
            String claz = '.' + obj.toString();

            for (String path : sTree.userImport) if (path.endsWith(claz)) return path;
            for (String path : sTree.preImport) if (path.endsWith(claz)) return path;
            return obj;
        }

        return obj;
    }

    static class ClassInfo {
        final boolean isValue;
        /**
         * Not final, so invokeImpl can replace it with a shorter dotted prefix.
         */
        Object obj;

        ClassInfo(Object obj, boolean isValue) {
            this.obj = obj;
            this.isValue = isValue;
        }
    }

    private ClassInfo getClassInfo(Object e) {

        // AtomicInterface and literal targets are treated as names, not receivers; variables and
        // other expressions are evaluated and marked as values.
        if (e instanceof AtomicInterface)
            return new ClassInfo(e, false);

        else if (e instanceof Term.YyValue) {
            Object obj = applyImport(((Term.YyValue) e).value);
            return new ClassInfo(obj, false);

        } else if (e instanceof Node.YyVariable) {
            Node.YyVariable x = (Node.YyVariable) e;
            Object obj = applyImport(_getValue(x.name, mkIndex(x.index)));
            return new ClassInfo(obj, true);

        } else {
            Object obj = applyImport(eval(e));
            return new ClassInfo(obj, true);
        }
    }
}
