/*
 * Writes diagnostics to standard error, each prefixed by the position as [line] or [line.column];
 * a column of 0 omits the column. dumpLog also dumps the symbol table, then echoes the current
 * source line and places a caret under the column.
 */
package plus.lex;

import java.util.Arrays;
import java.util.Objects;

abstract class Lex extends Token {

    private static String space(int n) {
        char[] ca = new char[n];
        Arrays.fill(ca, ' ');
        return new String(ca);
    }

    /**
     * Null prints as empty and CR/LF become visible escapes, keeping each message on one line.
     * Tabs become single spaces so the caret under the echoed line stays aligned by character
     * count.
     */
    private static String printable(Object x) {
        return Objects.toString(x, "").replace("\r", "\\r").replace("\n", "\\n").replace("\t", " ");
    }

    void dumpLog() {
        System.err.println("------------------------------------------------------------");
        Symbols.dump();
        System.err.println(yyScriptName + " " + editLinepos() + "\n" + printable(this.yyOline) + "\n" + space(this.yyLexColumn + 1) + "^");
    }

    private String editLinepos() {
        return "[" + Advance.yyLineNumber() + (0 == this.yyLexColumn ? "" : "." + this.yyLexColumn) + "]";
    }

    @Override
    void yyINFORMATION(Object x) {
        System.err.println(editLinepos() + "\tINFO: " + printable(x));
    }

    void yyOPTIMIZE(Object x) {
        System.err.println(editLinepos() + "\tOPTIMIZE: " + printable(x));
    }

    void yyWARNING(Object x) {
        System.err.println(editLinepos() + "\tWARNING: " + printable(x));
    }
}
