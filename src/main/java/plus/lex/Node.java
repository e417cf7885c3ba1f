/*
 * Defines the syntax-tree nodes that the parser builds. Root records whether a node counts as an
 * expression, along with the lexer's line number at the moment the node is built. Abstract bases
 * group the nodes into calls, no-ops, statements, variables and typed values. Concrete subclasses
 * hold their operands as plain Objects or Object arrays, so a child may be another node, a term or
 * a nested list. Most subclasses override toString to give a bracketed debug form. Node itself
 * only carries string constants and mkString, and it cannot be instantiated.
 */
package plus.lex;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"ClassNameSameAsAncestorName", "CallToPrintStackTrace", "ClassHasNoToStringMethod"})
public final class Node {
    public static final String CONCAT_OP = "cat_";
    // Operator name given to B00l nodes that turn a non-boolean expression into a truth value;
    // ParseHelper.genCompare builds such nodes with it.
    public static final String BOOL_OP = "?";
    public static final String NOT_OP = "!";
    public static final String NUMBER_OP = "NUMBER";
    public static final String INDEX_OP = "INDEX";

    // Node serves only as a namespace for the nested node classes and the shared constants.
    private Node() {
    }

    // Prints an array element by element through Arrays.toString instead of the identity form that
    // Object.toString gives. Any other value uses its own toString, so a null x throws
    // NullPointerException.
    public static String mkString(Object x) {
        return x instanceof Object[] ? Arrays.toString((Object[]) x) : x.toString();
    }

    // Common base of every node; its two fields are fixed when the node is constructed.
    public abstract static class Root {
        /**
         * True for call, no-op, variable and value nodes and false for statements; each abstract
         * subclass constructor passes the fixed value.
         */
        public final boolean isEexpression;
        public final int linenumber;

        Root(boolean b) {
            isEexpression = b;
            // Reads the lexer's current line number, so a node carries the line being scanned at
            // the point the parser builds it.
            linenumber = Advance.yyLineNumber();
        }
    }

    // Base for call-like nodes: args holds the parsed argument expressions and nType is the type
    // flag of the result (Getline passes Flags.T03INT).
    public abstract static class YyCall extends Root {
        public final Keyword id;
        public final String name;
        public final Object[] args;
        public final int nType;

        YyCall(Keyword x, @NotNull String name, @NotNull Object[] args, int ntype) {
            super(true);
            this.id = x;
            this.name = name;
            this.args = args;
            this.nType = ntype;
        }
    }

    // Base for nodes that only carry raw text in value; they are marked as expressions like calls
    // and variables.
    public abstract static class YyNop extends Root {
        public final String value;

        YyNop(String val) {
            super(true);
            this.value = val;
        }
    }

    // Base for statements. id is the statement keyword, fixed by most subclasses; For, ForIn, If,
    // While and Stmt take it from the caller.
    public abstract static class YyStatement extends Root {
        public final Keyword id;

        YyStatement(Keyword x) {
            super(false);
            this.id = x;
        }
    }

    // Base for variable references. index holds subscript expressions, and an empty array means a
    // plain name. name is not final, so it can be reassigned after construction.
    public abstract static class YyVariable extends Root {
        public final Keyword id;
        public String name;
        public final Object[] index;

        YyVariable(Keyword x, @NotNull String name, Object[] idx) {
            super(true);
            this.id = x;
            this.name = name;
            this.index = idx;
        }

        @Override
        public String toString() {
            // An empty index prints only the name; otherwise the index list is appended, so name
            // "a" with index [1, 2] prints "a[1, 2]".
            return 0 == index.length ? name : (name + Arrays.toString(index));
        }
    }

    // Base for operator nodes with a result type: name is the operator text and nType the type
    // flag set by the subclass (T02BOOL for B00l and Comp, T01NUM for Calc and IncDec).
    public abstract static class YyeValue extends Root {
        public final String name;
        public final int nType;

        YyeValue(@NotNull String name, int type) {
            super(true);
            this.name = name;
            this.nType = type;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    // Annotation text node. toString returns the raw text unchanged.
    public static class Annotation extends YyNop {
        public Annotation(String val) {
            super(val);
        }

        @Override
        public final String toString() {
            return value;
        }
    }

    // Comment text node. It has no toString override, so it prints in the default Object form.
    public static class Comment extends YyNop {
        public Comment(String val) {
            super(val);
        }
    }

    // Subscripted element tagged SyyARRAY. Unlike YyVariable.toString, it always appends the index
    // list, so an empty index prints as the name followed by "[]".
    public static class Arr extends YyVariable {
        public Arr(String name, Object[] idx) {
            super(Keyword.SyyARRAY, name, idx);
        }

        public final String toString() {
            return (this.name + Arrays.toString(this.index));
        }
    }

    // Assignment statement. left is the target, right the assigned expression and name the
    // operator text passed as op; for example, keyword X, a, "=" and 1 print as "(X a = 1)".
    public static class Ass extends YyStatement {
        public final int nType;
        public final String sType;
        public final YyVariable left;
        public final Object right;
        public String name;

        public Ass(Keyword id, String op, YyVariable left, Object right, int ntype, String stype) {
            super(id);
            this.name = op;
            this.left = left;
            this.right = right;
            this.nType = ntype;
            this.sType = stype;
        }

        public final String toString() {
            return "(" + id + " " + left + " " + name + " " + right + ")";
        }
    }

    // Wraps a single expression in a boolean conversion named by name. It uses mkString so that an
    // array operand prints its elements.
    public static class B00l extends YyeValue {
        public final Object expr;

        public B00l(String name, Object exp) {
            super(name, Flags.T02BOOL);
            expr = exp;
        }

        public final String toString() {
            return name + "(" + mkString(expr) + ")";
        }
    }

    // Binary comparison with a boolean result. genCompare builds one named "~" that matches a
    // regex operand against the record reference $0.
    public static class Comp extends YyeValue {
        public final Object left;
        public final Object right;

        public Comp(String name, Object left, Object right) {
            super(name, Flags.T02BOOL);
            this.left = left;
            this.right = right;
        }

        public final String toString() {
            return "(" + left + " " + name + " " + right + ")";
        }
    }

    // Plain call tagged SyyCALL; it prints as the name followed by the bracketed argument list.
    public static class Call extends YyCall {
        public Call(String name, Object[] args, int ntype) {
            super(Keyword.SyyCALL, name, args, ntype);
        }

        public final String toString() {
            return name + Arrays.toString(args);
        }
    }

    // Binary arithmetic with a numeric result. toString expands array operands element by element,
    // the same way mkString does.
    public static class Calc extends YyeValue {
        public final Object left;
        public final Object right;

        public Calc(String name, Object left, Object right) {
            super(name, Flags.T01NUM);
            this.left = left;
            this.right = right;
        }

        public final String toString() {
            return "(" + (left instanceof Object[] ? Arrays.toString((Object[]) left) : left) + " " + name + " "
                    + (right instanceof Object[] ? Arrays.toString((Object[]) right) : right) + ")";
        }
    }

    // Catch clause holding a name, the list of class names and the handler body statements; it is
    // always tagged SymCATCH.
    public static class Catch extends YyStatement {
        public final String name;
        public final String[] claz;
        public final Object[] stmt;

        public Catch(@NotNull String name, String[] claz, Object[] statement) {
            super(Keyword.SymCATCH);
            this.name = name;
            this.claz = claz;
            this.stmt = statement;
        }

        public final String toString() {
            return "catch " + Arrays.toString(claz) + Arrays.toString(stmt);
        }
    }

    // Delete statement whose target is a variable or element node.
    public static class Del extends YyStatement {
        public final YyVariable e;

        public Del(YyVariable expr) {
            super(Keyword.SymDELETE);
            this.e = expr;
        }

        public final String toString() {
            return "delete(" + e + ")";
        }
    }

    // Function definition with its parameters, argument count, declared type (as a flag and as
    // text), collected comment and annotation lines, and body statements; it is always tagged
    // SyyFN.
    public static class Func extends YyStatement {
        public final String name;
        public final FnP[] parm;
        public final int argsLength;
        public final String sType;
        public final int nType;
        public final String[] comment;
        public final String[] annotation;
        public final Object[] stmt;

        public Func(@NotNull String name, FnP[] param, int length, int ntype, String stype, String[] comm, String[] anno, Object[] statement) {
            super(Keyword.SyyFN);
            this.name = name;
            this.parm = param;
            this.argsLength = length;
            this.nType = ntype;
            this.sType = stype;
            this.comment = comm;
            this.annotation = anno;
            this.stmt = statement;
        }

        public final String toString() {
            return name + "(" + Arrays.toString(parm) + "," + argsLength + "," + nType + "," + Arrays.toString(stmt) + ")";
        }
    }

    public static class FnI extends YyStatement {
        public final String name;

        public FnI(@NotNull String fullname) {
            super(Keyword.SyyFNI);
            this.name = fullname;
        }

        public final String toString() {
            return name;
        }
    }

    // Function parameter. toString prints sType, or the hex form of nType when sType is empty, so
    // name x with nType 16 and sType "" prints "x:10". A null sType throws here.
    public static class FnP extends YyStatement {
        public final String name;
        public final String sType;
        public final int nType;

        public FnP(@NotNull String name, int ntype, String stype) {
            super(Keyword.SyyFNP);
            this.name = name;
            this.nType = ntype;
            this.sType = stype;
        }

        @Override
        public final String toString() {
            return name + ":" + (sType.isEmpty() ? Integer.toHexString(nType) : sType);
        }
    }

    // Three-expression loop: initialiser, condition, step, then body. id is supplied by the
    // caller.
    public static class For extends YyStatement {
        public final Object e1;
        public final Object e2;
        public final Object e3;
        public final Object[] stmt;

        public For(Keyword x, Object expr1, Object expr2, Object expr3, Object[] statement) {
            super(x);
            this.e1 = expr1;
            this.e2 = expr2;
            this.e3 = expr3;
            this.stmt = statement;
        }

        public final String toString() {
            return id + "((" + e1 + ";" + e2 + ";" + e3 + ")" + Arrays.toString(stmt) + ")";
        }
    }

    // Loop over a collection expression e2 that binds the variable e1 on each pass of the body.
    public static class ForIn extends YyStatement {
        public final YyVariable e1;
        public final Object e2;
        public final Object[] stmt;

        public ForIn(Keyword x, YyVariable expr1, Object expr2, Object[] statement) {
            super(x);
            this.e1 = expr1;
            this.e2 = expr2;
            this.stmt = statement;
        }

        public final String toString() {
            return id + "((" + e1 + " in " + e2 + ")" + Arrays.toString(stmt) + ")";
        }
    }

    // Getline call typed T03INT. Without arguments it uses DEFAULT_ARGS, a single $0 element node,
    // and that array is shared by every Getline built without arguments. rid and filename hold the
    // redirection parts.
    public static class Getline extends YyCall {
        private static final Object[] DEFAULT_ARGS = {new Arr("$", new Integer[]{0})};
        public final String rid;
        public final Object filename;

        public Getline(Object[] args, String rId, Object file) {
            super(Keyword.SyyCALL, "getline", 0 == args.length ? DEFAULT_ARGS : args, Flags.T03INT);
            rid = rId;
            filename = file;
        }

        @Override
        public final String toString() {
            return name + "(" + Arrays.toString(args) + ": '" + rid + "'" + filename + ")";
        }
    }

    // Conditional with branch lists left and right. toString prints "if(c)" for SymIF and "(c)?"
    // for any other keyword, so the same class also renders the conditional-expression form.
    public static class If extends YyStatement {
        public final Object cc;
        public final Object[] left;
        public final Object[] right;

        public If(Keyword x, Object c, Object[] left, Object[] right) {
            super(x);
            this.cc = c;
            this.left = left;
            this.right = right;
        }

        public final String toString() {
            String w = Keyword.SymIF == this.id ? ("if(" + this.cc + ")") : ("(" + this.cc + ")?");
            return (w + Arrays.toString(this.left) + "," + Arrays.toString(this.right));
        }
    }

    // Increment or decrement named by name, applied to expr, with a numeric result.
    public static class IncDec extends YyeValue {
        public final Object expr;

        public IncDec(String name, Object exp) {
            super(name, Flags.T01NUM);
            expr = exp;
        }

        public final String toString() {
            return name + "(" + expr + ")";
        }
    }

    // Call on a receiver obj, which may be an array and is then printed element by element.
    // isMethod and sType are stored as given.
    public static class Invoke extends YyCall {
        public final Object obj;
        public final boolean isMethod;
        public final String sType;

        public Invoke(Keyword kind, Object o, String name, Object[] args, int ntype, String stype, boolean isMethod) {
            super(kind, name, args, ntype);
            this.obj = o;
            this.sType = stype;
            this.isMethod = isMethod;
        }

        @Override
        public final String toString() {
            Object x = (obj instanceof Object[]) ? Arrays.toString((Object[]) obj) : obj;
            return (this.id + " " + x + "." + this.name + Arrays.toString(this.args));
        }
    }

    // Plain name with no subscripts. Every instance shares one empty index array, and toString
    // prints the bare name.
    public static class NAME extends YyVariable {
        private static final Object[] EMPTY_INDEX = new Object[0];

        public NAME(Keyword type, String name) {
            super(type, name, EMPTY_INDEX);
        }

        @Override
        public final String toString() {
            return this.name;
        }
    }

    // Output statement tagged SyyCALL like a call, but isEexpression is false because it extends
    // YyStatement. rid and filename hold the redirection parts.
    public static class Print extends YyStatement {
        public final String name;
        public final Object[] args;
        public final String rid;
        public final Object filename;

        public Print(@NotNull String name, Object[] args, String rId, Object fileName) {
            super(Keyword.SyyCALL);
            this.name = name;
            this.args = args;
            this.rid = rId;
            this.filename = fileName;
        }

        @Override
        public final String toString() {
            return name + "(" + Arrays.toString(args) + ": `" + rid + "`" + filename + ")";
        }
    }

    // General statement carrying one expression; toString prints the enum constant name of id,
    // then the expression.
    public static class Stmt extends YyStatement {
        public final Object e;
        public final int nType;

        public Stmt(Keyword x, Object expr, int ntype) {
            super(x);
            this.e = expr;
            this.nType = ntype;
        }

        public final String toString() {
            return this.id.name() + " " + this.e;
        }
    }

    // Throw statement carrying the thrown expression.
    public static class Throw extends YyStatement {
        public final Object expr;

        public Throw(Object expr) {
            super(Keyword.SymTHROW);
            this.expr = expr;
        }

        public final String toString() {
            return "throw(" + expr + ")";
        }
    }

    // Try statement with three parts in order: the body statements, the catch clauses, and a
    // trailing statement list.
    public static class Try extends YyStatement {
        public final Object[] e1;
        public final Catch[] e2;
        public final Object[] e3;

        public Try(Object[] ex1, Catch[] ex2, Object[] ex3) {
            super(Keyword.SymTRY);
            this.e1 = ex1;
            this.e2 = ex2;
            this.e3 = ex3;
        }

        public final String toString() {
            return "try(" + Arrays.toString(e1) + Arrays.toString(e2) + Arrays.toString(e3) + ")";
        }
    }

    // Loop with condition cc and body stmt; id comes from the caller.
    public static class While extends YyStatement {
        public final Object cc;
        public final Object[] stmt;

        public While(Keyword x, Object c, Object[] statement) {
            super(x);
            this.cc = c;
            this.stmt = statement;
        }

        public final String toString() {
            return id + "(" + cc + "," + Arrays.toString(stmt) + ")";
        }
    }
}
