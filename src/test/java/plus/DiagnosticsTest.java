/*
 * Runs scripts that use the built-in assertions or contain errors, and checks what Run.plus writes
 * to standard error and which exit status it returns.
 */
package plus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Self-tests and diagnostics. */
class DiagnosticsTest {

    @Test
    void assertsSyntaxAndRuntimeErrors(@TempDir Path dir) throws Exception {
        String script = Files.writeString(dir.resolve("t.awk"),
                "BEGIN {\n  print assertEquals(1, 1), assertTrue(1)\n  print assertEquals(1, 2)\n  assertTrue(0, \"why\")\n}\n").toString();
        Run r = Run.plus("", script);
        assertEquals("1 1\n0\n", r.out);
        // A failed assert here prints 0 and reports on stderr the script line, a tab, the compared
        // values and any message in brackets, then the run goes on.
        assertEquals("3\tassertEquals 1 : 2\n4\tassertTrue [why]\n", r.err);

        Run syntax = Run.plus("", "-e", "BEGIN { print ( }");
        assertNotEquals(0, syntax.status);
        // A syntax error dumps the symbols, the source with its position [2.17], and the source
        // line again with a caret under the failing column.
        assertTrue(syntax.err.contains("## Symbols ##") && syntax.err.contains("#!/awk\nBEGIN { print ( } [2.17]\n"
                + "BEGIN { print ( }\n                  ^\n"), syntax.err);

        Run runtime = Run.plus("", "-e", "BEGIN {\n x = java.lang.Integer.parseInt(\"q\") }");
        // A Java exception at run time gives status 2 and names the evaluated node in the [line]
        // node form.
        assertEquals(2, runtime.status);
        assertTrue(runtime.err.contains("java.lang.NumberFormatException: For input string: \"q\"")
                && runtime.err.contains("[3] SymINVOKE java.lang.Integer.parseInt['q']"), runtime.err);
        assertTrue(Run.plus("", "-e", "BEGIN { nosuch(1) }").err.contains("undefined: 'nosuch'\n"));
    }

    @Test
    void fatalAssertEndsTheRun() throws Exception {
        Run r = Run.plus("", "-e", "BEGIN { assertEquals(\"a\", \"b\", \"!\"); print \"not here\" }");
        assertEquals("", r.out);
        // assertEquals with a message ends the run with an AssertionError, so "not here" is never
        // printed.
        assertTrue(r.err.startsWith("2\tassertEquals 'a' : 'b' [!]\njava.lang.AssertionError: java.lang.String"), r.err);
    }
}
