/*
 * Runs the command line through Run.plus and checks the usage text, -e programs, and exit
 * statuses. It also checks script files found directly or through -sp, library functions loaded
 * through -lib, and the error for a missing script.
 */
package plus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Usage, inline programs and script files. */
class PlusTest {

    @Test
    void usageWithoutArguments() throws Exception {
        Run r = Run.plus("");
        assertEquals(0, r.status);
        assertTrue(r.out.startsWith("AWK~Plus [Script] [Options] [Args]\nOptions:\n"), r.out);
        assertTrue(r.out.endsWith("AWK~plus Ver.2.1\n"), r.out);
    }

    @Test
    void inlineProgramAndExitStatus() throws Exception {
        assertEquals("hello 6\n", Run.plus("", "-e", "BEGIN { x = 3; print \"hello\", x * 2 }").out);
        // exit 3 in BEGIN becomes the process status.
        assertEquals(3, Run.plus("", "-e", "BEGIN { exit 3 }").status);
        // program text given as the script, without -e
        assertEquals("end 1\n", Run.plus("a\n", "END { print \"end\", NR }").out);
    }

    @Test
    void scriptFilesSourcePathAndLib(@TempDir Path dir) throws Exception {
        Files.writeString(dir.resolve("prog.awk"), "BEGIN { print ARGC, ARGV[1], ARGV[2] }\n");
        // ARGC is 3 because ARGV holds one entry ahead of the operands a and b.
        assertEquals("3 a b\n", Run.plus("", dir.resolve("prog.awk").toString(), "a", "b").out);
        // -sp gives the directory in which the bare name prog.awk is looked up.
        assertEquals("3 a b\n", Run.plus("", "-sp", dir.toString(), "prog.awk", "a", "b").out);

        Path lib = Files.createDirectories(dir.resolve("lib"));
        for (String name : new String[] {"import.awk", "predefJ.awk"}) {
            // The lib files are copied from a path relative to the working directory, so the test
            // expects to run at the project root.
            Files.copy(Path.of("lib", name), lib.resolve(name));
        }
        Files.writeString(lib.resolve("user.awk"), "function greet(s) { return \"hi \" s }\n");
        // greet comes from user.awk in the lib directory, while length stays the built-in.
        Run r = Run.plus("", "-lib", dir.toString(), "-e", "BEGIN { print greet(\"you\"), length(\"abc\") }");
        assertEquals("hi you 3\n", r.out, r.err);

        Run missing = Run.plus("", dir.resolve("nosuch.awk").toString());
        // A missing script ends with a nonzero status and an IllegalArgumentException that names
        // its path.
        assertTrue(0 != missing.status && missing.err.contains("IllegalArgumentException: " + dir.resolve("nosuch.awk")), missing.err);
    }
}
