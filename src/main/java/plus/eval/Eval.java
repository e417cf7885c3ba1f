/*
 * Interprets a parsed syntax tree with begin, main and end blocks. execute resets the built-in
 * variables and the frame stack, defines the true and false globals, and allocates the declared
 * globals before running the global block. It then runs begin, runs the main statements once per
 * input record across the input files, and finally runs end. eval dispatches on node type. Nested
 * arrays run as sequences and yield their last element, literals return themselves, expression
 * nodes go to yyeValue and statement nodes go to yyStatement. break, continue, next and exit
 * travel as exceptions, which the loops and execute catch.
 */
package plus.eval;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plus.concurrent.AtomicNumber;
import plus.exception.BreakException;
import plus.exception.ContinueException;
import plus.exception.ExitException;
import plus.exception.NextException;
import plus.lex.Flags;
import plus.lex.Keyword;
import plus.lex.Node;
import plus.lex.Parser;
import plus.lex.Term;
import plus.runtime.BuiltInVar;
import plus.util.Debug;
import plus.util.NumHelper;
import plus.variable.Frame;

/**
 * Evaluates the syntax tree.
 */
public final
class Eval extends EvalAssign {

    /**
     * When GLOBALS holds this key, an exit value is stored under it instead of becoming the
     * returned exit code.
     */
    public final static String AWK_PLUS_FOR_ANDROID = "AWK˜plus for Android";

    /**
     * Matches operator names made only of digits; those comparisons go to _p2p.
     */
    private final static Pattern RX_INT_NUMBER = Pattern.compile("^\\d+$");
    /**
     * Boxed 1 used to increment NR and FNR after each record.
     */
    private final static Integer C_INTEGER1 = Integer.valueOf(1);

    /**
     * Static, so the 'as' warning is printed at most once per process, across every Eval instance.
     */
    private static boolean appliedAsMessage;


    public
    Eval(final Parser.SyntaxTree tree) {
        this.sTree = tree;
    }

    public
    int execute(final String[] args) throws Throwable {
        // Built-in variables and frames are reset before globals are defined, so values from an
        // earlier run do not leak into this one.
        BuiltInVar.reInitialize();
        // initialize the frame stack
        Frame.cleanup();
        _GLOBALS("false", Boolean.FALSE);
        _GLOBALS("true",  Boolean.TRUE);

        // initialize the globals variables value
        isGlobalDef = true;
        for (final Map.Entry<String, Integer> entry : sTree.globalValues.entrySet()) {
            final String k = entry.getKey();
            if (Flags.isArray(entry.getValue()))
                _VARIABLES._allocArray(k);
            else
                _putValue(k, null, "=", 0);
        }
        if (exists(sTree.global))
            eval(sTree.global);
        isGlobalDef = false;

        // initialize the built-in variables, fields
        _newArgs(args, null);

        // outer structure of code
        int exitCode = 0;
        try {
            try {
                // A do/while(false) block, used so that break can skip input reading while still
                // reaching the end block and close().
                do {

                    if (0 != sTree.begin.length) {
                        Frame._startBlockContext();
                        eval(sTree.begin);
                    }


                    // With no main and no end statements, no input is read at all.
                    if (0 == sTree.main.length && 0 == sTree.end.length)
                        break;


                    // ARGIND 0 means no input file has been opened yet, so the first one is
                    // opened; otherwise reading continues with the current FILENAME.
                    Object file = 0 == BuiltInVar.ARGIND.intValue()?
                                    nextfile() :
                                    BuiltInVar.FILENAME.get();

                    // main
                    Frame._startBlockContext();

                    while (exists(file)) {
                        BuiltInVar.FNR.put(0);
                        // Reads records from the current file until getline returns null; FNR was
                        // reset to 0 just above for each new file.
                        while (null != getline("", file, 0)) {
                            BuiltInVar.NR.calculate("+", C_INTEGER1);
                            BuiltInVar.FNR.calculate("+", C_INTEGER1);
                            try {
                                for (final Object statement : sTree.main)
                                    eval(statement);
                            } catch (final NextException e) {
                                // continue with the current input file
                                file = BuiltInVar.FILENAME.get();
                            }
                        }
                        file = nextfile();
                    }
                } while (false);

            } catch (final ExitException e) {
                if (Frame.GLOBALS.containsKey(AWK_PLUS_FOR_ANDROID))
                    Frame.GLOBALS.put(AWK_PLUS_FOR_ANDROID, e.value);
                else
                    exitCode = e.value();
            }

            // end
            if (0 != sTree.end.length) {
                Frame._startBlockContext();
                eval(sTree.end);
            }
        } catch (final ExitException e) {
            if (Frame.GLOBALS.containsKey(AWK_PLUS_FOR_ANDROID))
                Frame.GLOBALS.put(AWK_PLUS_FOR_ANDROID, e.value);
            else
                exitCode = e.value();
        } catch (final Throwable e) {
            // Walks to the innermost cause, prints it with the logging snapshot, and returns exit
            // code 2.
            Throwable cause = e;
            for (;;) {
                final Throwable t = cause.getCause();
                if (null == t)  break;
                cause = t;
            }
            cause.printStackTrace();
            System.err.println(logging.snap());
            exitCode = 2;
        } finally {
            // Runs on every path, including exit and errors.
            close();
        }

        return exitCode;
    }

    @Override
    @Nullable
    /*package*/
    Object eval(final Object ee) {
        try {
            Object e = ee;
            // Flattens sequences. For [a, b, c], a is evaluated, then [b, c] is processed, b is
            // evaluated, and c is left as the node whose value is returned. An empty array is
            // returned unchanged.
            while (e instanceof Object[]) {
                final Object[] arr = (Object[]) e;
                int len = arr.length;

                if (1 == len) {
                    e = arr[0];

                } else if (1 < len) {
                    eval(arr[0]);
                    e = Arrays.copyOfRange(arr, 1, arr.length);

                } else // 0 == len
                    return arr;

            } // while

            if (e instanceof CharSequence || e instanceof Number || e instanceof Boolean)
                return e;

            if (e instanceof Term.YyValue)
                return ((Term.YyValue) e).value;

            if (!(e instanceof Node.Root))
                throw new IllegalStateException("unmatch: " + Debug.objectOf(e));

            logging.log((Node.Root) e);


            /*
             * DSL
             */

            if (e instanceof Node.YyVariable) {
                final Node.YyVariable variable = ((Node.YyVariable) e);
                final String name = variable.name;
                // A bare name that matches a defined function is called with no arguments rather
                // than read as a variable.
                if (variable instanceof Node.NAME && sTree.func.containsKey(name))
                    return callFunction(name, EMPTY_ARRAY);

                return _getValue(name, mkIndex(variable.index));

            }

            if (e instanceof Node.YyeValue)
                return yyeValue((Node.YyeValue) e);


            /*
             * `Statement`
             */

            if (e instanceof Node.YyStatement)
                return yyStatement((Node.YyStatement) e);

            if (e instanceof Node.Call) {
                final Node.Call call = ((Node.Call) e);
                return callFunction(call.name, call.args);
            }

            if (e instanceof Node.Invoke)
                return invoke((Node.Invoke) e);


            /*
             * `Get A Line`
             */

            if (e instanceof Node.Getline) {
                final Node.Getline getline = (Node.Getline) e;
                final String file = "" + eval(getline.filename);
                // The first argument is the target variable, possibly indexed.
                final Node.YyVariable vv = (Node.YyVariable) getline.args[0];
                final String index = mkIndex(vv.index);

                final String line;
                // A "$" target reads into the record or the field given by index. Any other target
                // reads a line and assigns it, and 1 is returned if a line was read, else 0.
                if ("$".equals(vv.name) )
                    line = getline(getline.rid, file, index);
                else {
                    line = getline(getline.rid, file);
                    _putValue(vv.name, index, "=", line);
                }
                return null == line ? 0 : 1;
            }

            if (e instanceof Node.YyNop)
                return 0;

            throw new IllegalStateException("unmatch: " + Debug.objectOf(e));

        } catch (final RuntimeException ex) {
            throw ex;
        } catch (final Throwable ex) {
            throw new RuntimeException(ex);
        }
    }

    private
    Object yyeValue(final Node.YyeValue e) {
        final String name = e.name;

        if (e instanceof Node.B00l) {
            final Node.B00l b00l = ((Node.B00l) e);
            final boolean bo = _if(eval(b00l.expr));
            // For "!" this yields !bo; for any other name it yields bo.
            return "!".equals(name) != bo;
        }

        if (e instanceof Node.Comp) {
            final Node.Comp comp = ((Node.Comp) e);
            // 'is' resolves the right side through the imports and tests the left value's type.
            // 'as' warns once and evaluates to 0.
            if ("is".equals(name) || "as".equals(name)) {
                final Object left = eval(comp.left);
                final Object right = applyImport(comp.right.toString());
                if ("is".equals(name))
                    return _is(left, right.toString());

                if (! appliedAsMessage) {
                    appliedAsMessage = true;
                    System.err.println(" 'as'(forced cast) is not supported by the interpreter.");
                }
                return 0;
            }

            // A call-shaped left side such as (i, j) in arr joins its arguments into one index
            // key.
            if ("in".equals(name) && comp.left instanceof Node.Call) {
                final Node.Call call = ((Node.Call) comp.left);
                return _in(eval(comp.right), mkIndex(call.args));
            }

            final boolean bo;
            // || and && short-circuit, because Java's operators are used directly.
            if (name.matches("[|]{1,2}"))
                bo = _if(eval(comp.left)) || _if(eval(comp.right));
            else if (name.matches("&{1,2}"))
                bo = _if(eval(comp.left)) && _if(eval(comp.right));
            else if (RX_INT_NUMBER.matcher(name).find())
                bo = _p2p(name, eval(comp.left), eval(comp.right));
            else if ("in".equals(name))
                bo = _in(eval(comp.right), eval(comp.left));
            else
                bo = _if(name, eval(comp.left), eval(comp.right));
            return bo;
        }

        if (e instanceof Node.IncDec) {
            final Node.IncDec incDec = ((Node.IncDec) e);
            // NUMBER converts its operand to a double and normalises it to a numeric value.
            if ("NUMBER".equals(name)) // 'number' is virtual operator
                return NumHelper.normalise(NumHelper.doubleValue( eval(incDec.expr) ));

            final Node.YyVariable a = (Node.YyVariable) incDec.expr;
            // Increment and decrement pass the operator name and a step of 1 to _putValue, which
            // returns the result of the update.
            return _putValue(a.name, mkIndex(a.index), name, 1);
        }

        if (e instanceof Node.Calc) {
            final Node.Calc calc = ((Node.Calc) e);
            return AtomicNumber.calculate(name,
                    eval(calc.left),
                    eval(calc.right));
        }

        throw new IllegalStateException("unmatch: " + Debug.objectOf(e));
    }

    private
    Object yyStatement(final Node.YyStatement e) throws Throwable {
        final Keyword id = e.id;

        if (e instanceof Node.Ass)
            return assignStmt((Node.Ass) e);

        if (e instanceof Node.If) {
            final Node.If ifNode = ((Node.If) e);
            final Object bo = (_if( eval(ifNode.cc) ) ? eval(ifNode.left) : eval(ifNode.right));
            // A plain if statement yields 0, while other If forms yield the value of the branch
            // taken.
            return Keyword.SymIF == id ? 0 : bo;
        }

        if (e instanceof Node.Stmt) {
            simpleStmt((Node.Stmt) e);
            return 0;
        }

        // for & while
        if (e instanceof Node.ForIn) {
            final Node.ForIn forIn = ((Node.ForIn) e);
            final Iterator<?> jIte = iterator(eval(forIn.e2));

            // For var/val loop variables, the variable is declared first so the per-item
            // assignment below goes to a local.
            if (Keyword.SymVAL == forIn.e1.id || Keyword.SymVAR == forIn.e1.id)
                // declare the loop variable
                assignStmt(new Node.Ass(Keyword.SymVAR, "=", forIn.e1, "", Flags.T11ANY, ""));

            int loopEnd = 0;
            // break ends the loop, and continue just moves on to the next item.
            while (0 == loopEnd && jIte.hasNext()) {
                final Object k = jIte.next();
                try {
                    _putValue(forIn.e1.name, null, "=", eval(k));
                    eval(forIn.stmt);
                } catch (final BreakException ex) {
                    loopEnd = 1;
                } catch (final ContinueException ex) {
                }
            }
            return 0;
        }

        if (e instanceof Node.For) {
            final Node.For forNode = ((Node.For) e);
            eval(forNode.e1);

            boolean is1st = true;
            int loopEnd = 0;
            while (0 == loopEnd) {
                try {
                    // The step expression is skipped before the first test, so continue still runs
                    // the step and then the condition.
                    if (is1st)
                        is1st = false;
                    else
                        eval(forNode.e3);

                    if (_if( eval(forNode.e2) ))
                        eval(forNode.stmt);
                    else
                        loopEnd = 1;
                } catch (final BreakException ex) {
                    loopEnd = 1;
                } catch (final ContinueException ex) {
                }
            }

            return 0;
        }

        if (e instanceof Node.While) {
            final Node.While whileNode = ((Node.While) e);
            // do-while forms run the body before the first condition check.
            final boolean isDO = (Keyword.SymDO == id || Keyword.SyyBDO == id);

            int loopEnd = 0;
            while (0 == loopEnd) {
                if (! isDO && ! _if( eval(whileNode.cc) ))
                    break;

                try {
                    eval(whileNode.stmt);
                } catch (final BreakException ex) {
                    loopEnd = 1;
                } catch (final ContinueException ex) {
                }

                // For do-while, the condition is checked after the body, unless break already
                // ended the loop.
                if (0 == loopEnd && isDO)
                    loopEnd = (_if( eval(whileNode.cc) ) ? 0 : 1);
            }

            return 0;
        }


        /*
         * Other syntax
         */

        if (e instanceof Node.Del) {
            final Node.Del delNode = ((Node.Del) e);
            final String idx = mkIndex(delNode.e.index);
            // Deleting an element of "$" sets that field to an empty string instead of removing
            // it.
            if ("$".equals(delNode.e.name) )
                BuiltInVar.$.putAt(idx, "");
            else
                _VARIABLES._remove(delNode.e.name, idx);
            return 0;
        }

        if (e instanceof Node.Print) {
            final Node.Print printNode = ((Node.Print) e);
            final String file = Objects.toString(eval(printNode.filename), "");
            final Object[] vals = evalArgs(printNode.args);
            if ("print".equals(printNode.name))
                return print(printNode.rid, file, vals);

            return _printf(printNode.rid, file, vals);
        }

        if (e instanceof Node.Try)
            return tryCatch((Node.Try) e);

        if (e instanceof Node.Throw) {
            final Object o = eval(((Node.Throw) e).expr);
            // Only Throwable values are thrown; any other value makes the statement a no-op
            // returning 0.
            if (o instanceof Throwable)
                throw (Throwable) o;

            return 0;
        }

        if (e instanceof Node.FnI)
            return 0;


        throw new IllegalStateException("unmatch: " + Debug.objectOf(e));
    }


    private static
    class Nil implements CharSequence {
        @Override public int length() { return 0; }
        @Override public char charAt(final int index) { return (char) 0; }
        @Override @NotNull public CharSequence subSequence(final int start, final int end) { return ""; }
        @Override @NotNull public String toString() { return ""; }
    }

}
