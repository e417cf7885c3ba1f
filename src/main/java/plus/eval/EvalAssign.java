/*
 * Evaluates try/catch, assignments and simple statements for Eval. tryCatch runs the body, binds
 * the caught exception to each catch clause's variable and matches it by class through the
 * imports. It runs the first matching clause, always evaluates the final block, and rethrows an
 * exception no clause matched. assignStmt converts the right-hand value according to declaration
 * kind and type, and stores it as a local, local array element or ordinary variable. simpleStmt
 * turns break, continue, exit, next, nextfile and return into the exceptions that the loops,
 * execute and the function call code catch.
 */
package plus.eval;

import plus.concurrent.AtomicNumber;
import plus.exception.BreakException;
import plus.exception.ContinueException;
import plus.exception.ExitException;
import plus.exception.NextException;
import plus.exception.ReturnException;
import plus.lex.Flags;
import plus.lex.Keyword;
import plus.lex.Node;
import plus.util.NumHelper;
import plus.variable.Frame;

/**
 * @see plus.eval.Eval
 */
abstract
class EvalAssign extends EvalInvoke {

    /**
     * Tries each catch name in order, resolved through the imports to a class, and reports whether
     * the exception is an instance of any of them.
     */
    private boolean isCatchException(final Throwable e, final String[] catchs) {
        for (final String catchName : catchs) {
            final String path = applyImport(catchName).toString();
            final Class<?> catchClass = classForName(path);
            if (catchClass.isInstance(e))
                return true;
        }
        return false;
    }

    /*package*/
    Object tryCatch(final Node.Try e) throws Throwable {
        Throwable throwable = null;
        Object result = null;

        try {
            result = eval(e.e1);
        } catch (final Exception ex) {
            boolean hasNext = true;
            for (int i = 0, len = e.e2.length; hasNext && len > i; i++) {
                final Node.Catch cat = e.e2[i];
                // The variable is bound before the class test, so it holds the exception even for
                // clauses that do not match.
                Frame._putLocalVar(cat.name, ex);
                final boolean bo = isCatchException(ex, cat.claz);
                if (bo) {
                    result = eval(cat.stmt);
                    hasNext = false;
                }
            }

            if (hasNext)
                throwable = ex;

        } finally {
            eval(e.e3);
        }

        if (exists(throwable))
            throw throwable;

        return result;
    }

    /*package*/
    Object assignStmt(final Node.Ass e) {
        final String name = e.left.name;
        final String index = mkIndex(e.left.index);
        final Object rval = eval(e.right);

        final Object dd;
        if ("=".equals(e.name)) {
            // var converts by declared type: nil becomes null, numbers are wrapped in a new
            // AtomicNumber, strings go through toString, anything else is cloned. Other '=' forms
            // strip the value, and compound operators pass it as is.
            if (Keyword.SymVAR == e.id)
                if (isNil(rval))
                    dd = null;
                else if (Flags.isNumber(e.nType))
                    dd = new AtomicNumber(NumHelper.numberValue(rval));
                else if (Flags.isString(e.nType))
                    dd = rval.toString();
                else
                    dd = _cloneAtom(rval);
            else
                dd = _strip(rval);
        } else
            dd = rval;

        // Outside the global block, an unindexed var/val declaration creates a local and stores
        // null as "". An indexed one first allocates a local array, then assigns the element.
        if (!isGlobalDef && (Keyword.SymVAL == e.id || Keyword.SymVAR == e.id)) {
            if (isNil(index)) {
                if (null == dd)
                    return Frame._putLocalVar(name, "");
                return Frame._putLocalVar(name, dd);
            }

            // then It is an array, generate it
            _VARIABLES._allocLocalArray(name, null);
        }

        return _putValue(name, index, e.name, dd);
    }

    /*package*/
    void simpleStmt(final Node.Stmt e) {
        // The argument is evaluated before dispatch, so exit and return carry it; without an
        // expression it is 0.
        final Object arg = isNil(e.e) ? 0 : eval(e.e);

        if (Keyword.SymBREAK == e.id)
            throw BreakException.THIS;

        if (Keyword.SymCONTINUE == e.id)
            throw ContinueException.THIS;

        if (Keyword.SymEXIT == e.id)
            throw new ExitException(arg);

        if (Keyword.SymNEXT == e.id)
            throw NextException.THIS;

        if (Keyword.SymNEXTFILE == e.id) {
            // nextfile advances the input first, then reuses next so execute continues reading
            // from the new FILENAME.
            nextfile();
            throw NextException.THIS;
        }

        if (Keyword.SymRETURN == e.id)
            throw new ReturnException(arg);

        throw new IllegalStateException("unmatch: " + e);
    }

}
