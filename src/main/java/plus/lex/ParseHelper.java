/*
 * Provides parsing helpers on top of TypeHelper. It turns a parsed term or variable into a
 * class-name box, turns any expression into a boolean test, and reads comma-separated expression
 * lists. The list readers work on the shared current token tok through eat and the abstract
 * expression supplied by subclasses.
 */
package plus.lex;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings({"InstanceMethodNamingConvention", "ClassNameSameAsAncestorName"})
abstract class ParseHelper extends TypeHelper {
    // Reference to field $0, used as the left side when a bare regex becomes a match.
    private static final Node.Arr RECORD_ZERO = new Node.Arr("$", new Object[]{Term.NUMBER_ZERO});
    // A token that starts with one of these characters ends an expression list, so commalist
    // returns an empty array for it.
    private static final LexRegx rxENDLIST = new LexRegx("^[<|>;)}\n]");

    // Same lookup as classNameOrNull, but throws IllegalStateException when no name can be taken.
    static Term.BOXING className(final Object e)
    {
        final Term.BOXING x = classNameOrNull(e);
        if (null != x) {
            return x;
        }
        throw new IllegalStateException("unmatch: want Class Name");
    }

    @Nullable
    static Term.BOXING classNameOrNull(final Object e) {
        if (e instanceof Term.YyValue) {
            return new Term.BOXING(((Term.YyValue) e).value.toString());
        }
        if (e instanceof Node.YyVariable) {
            return new Term.BOXING(((Node.YyVariable) e).name);
        }
        return null;
    }
    // The type is read from e before unwrapping and masked with T14X512M. A boolean passes through
    // unwrapped, a regex becomes the match (~) against $0, and any other type is wrapped in a B00l
    // test.
    static Object genCompare(final Object e) {
        Object x = Type.unWrapList(e);
        int typ = Type.getNodeType(e) & Flags.T14X512M;
        if (Flags.T02BOOL == typ) {
            return x;
        }
        if (Flags.T08REGX == typ) {
            return new Node.Comp("~", RECORD_ZERO, x);
        }
        return new Node.B00l(Node.BOOL_OP, x);
    }

    // For "f()" the current token is ")", so the result is empty. Otherwise one expression is read
    // first, then one more after each comma.
    final Object[] commalist() {
        final Collection<Object> buf = new ArrayList<>();
        if (!rxENDLIST.find(tok)) {
            buf.add(expression());
            while (",".equals(tok)) {
                eat(tok);
                buf.add(expression());
            }
        }
        return buf.toArray();
    }

    abstract Object expression();

    // Lets an argument list appear with or without surrounding parentheses.
    final Object[] optparenlist() {
        return "(".equals(tok) ? parenlist() : commalist();
    }

    // eat enforces the opening and closing parentheses around the list.
    final Object[] parenlist() {
        eat("(");
        Object[] e = commalist();
        eat(")");
        return e;
    }
}
