/*
 * Holds lexer operator tables: a set of the word operators "as", "is" and "in", checked by
 * isOperator, and a rewrite map that changeOperator uses to turn "<>" into "!=". Any spelling that
 * is not mapped is returned unchanged.
 */
package plus.lex;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public final class Operator {
    private Operator() {
    }

    public static final String YY_AS = "as";
    private static final Map<String, String> CHANGE_OPERATOR = new HashMap<>();
    public static final String YY_OPIN = "in";
    public static final String YY_IS = "is";
    private static final Collection<String> OPERATORS = new HashSet<>();

    static {
        OPERATORS.add(YY_AS);
        OPERATORS.add(YY_IS);
        OPERATORS.add(YY_OPIN);
        CHANGE_OPERATOR.put("<>", "!=");
    }

    /**
     * "<>" becomes "!=", while any other input such as "==" comes back as given.
     */
    public static String changeOperator(String x) {
        String s = CHANGE_OPERATOR.get(x);
        return null == s ? x : s;
    }

    public static boolean isOperator(String x) {
        return OPERATORS.contains(x);
    }
}
