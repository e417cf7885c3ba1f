/*
 * Runs awk scripts in a child JVM to check output redirection, getline forms, device names and
 * external commands piped to and from print and getline. Command.split and Device are also called
 * directly to check command-line parsing and how special names and file URLs open streams.
 */
package plus.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Year;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import plus.Run;

/** I/O and commands in pipelines. */
class IoTest {


    @Test
    void filesAndGetline(@TempDir Path dir) throws Exception {
        // Backslashes become slashes so a Windows path can sit inside an awk string literal
        // without being read as escapes.
        String out = dir.resolve("out.txt").toString().replace("\\", "/");
        assertEquals("read x\nread y\n", Run.awk("", "BEGIN { f = \"" + out + "\"; print \"x\" > f; print \"y\" >> f; close(f); "
                + "while ((getline line < f) > 0) print \"read\", line }"));
        assertEquals("x\ny\n", Files.readString(Path.of(out)));
        // "-" as a getline source reads the child's stdin, here "in", and system returns the
        // command's exit status, here 3; only the start of stderr is checked.
        Run r = Run.plus("in\n", "-e", "BEGIN { printf \"e\\n\" > \"/dev/stderr\"; printf \"o\\n\" > \"/dev/stdout\"; "
                + "print \"n\" > \"/dev/null\"; getline l < \"-\"; print l; fflush(); print system(\"exit 3\") }");
        assertEquals("o\nin\n3\n", r.out);
        assertTrue(r.err.startsWith("e\n"), r.err);
    }

    @Test
    void getlineForms() throws Exception {
        // Trace for the first record: a = "l1 1"; plain getline replaces $0 and bumps NR, giving
        // "l2 2"; getline v sets only v and NR, giving "v=l3 3"; the command getline sets $0 to "p
        // q", so $2 is "q"; getline w sets w to "r s".
        assertEquals("l1 1|l2 2|v=l3 3|q|r s\n", Run.awk("l1\nl2\nl3\n", "NR == 1 { a = $0 \" \" NR; getline; b = $0 \" \" NR; "
                + "getline v; c = \"v=\" v \" \" NR; \"echo p q\" | getline; d = $2; \"echo r s\" | getline w; "
                + "print a \"|\" b \"|\" c \"|\" d \"|\" w }"));
    }

    @Test
    void commandsInPipelines() throws Exception {
        assertEquals("a\nb\nc\ndone\nHI\n", Run.awk("", "BEGIN { print \"b\\na\\nc\" | \"sort\"; close(\"sort\"); print \"done\"; "
                + "print \"hi\" | \"tr a-z A-Z\"; close(\"tr a-z A-Z\") }"));
        // Without close, the sorted lines appear only when the pipe is closed at exit, after
        // "first".
        assertEquals("first\nb\na\n", Run.awk("", "BEGIN { print \"b\\na\" | \"sort -r\"; print \"first\" }"));
        assertEquals("     1\tx\n", Run.awk("", "BEGIN { print \"x\" | \"cat -n\" }"));
        assertEquals(Year.now() + "\n", Run.awk("", "BEGIN { \"date +yyyy\" | getline y; print y }"));
        // The command's output goes straight to stdout before r is printed; echo -e turns \n into
        // a newline so sort gets two lines.
        assertEquals("a\nb\n0\n", Run.awk("", "BEGIN { r = system(\"echo -e 'b\\na' | sort\"); print r }"));
    }

    @Test
    void commandLineSplitting() {
        // Quotes group words and are removed, a | inside quotes stays part of the argument, and a
        // run of spaces separates words only once.
        assertEquals(List.of(List.of("echo", "a b", "c d"), List.of("sort", "-t|", "-r")),
                Command.split("echo 'a b' \"c d\" | sort '-t|'  -r"));
    }

    @Test
    void deviceSpecialNames(@TempDir Path dir) throws Exception {
        // /dev/null reads as empty, returning -1 at once.
        assertEquals(-1, Device.openInput("/dev/null").read());
        Writer w = Device.openOutput(">", "/dev/stdout");
        assertTrue(w instanceof PrintWriter);
        Device.openOutput(">", "/dev/null").append("gone").close();
        Path f = dir.resolve("f.txt");
        try (Writer out = Device.openOutput(">", "file://" + f)) {
            out.write("é1\n");
        }
        try (Writer out = Device.openOutput(">>", f.toString())) {
            out.write("2\n");
        }
        try (BufferedReader in = new BufferedReader(Device.openInput("file://" + f))) {
            assertEquals("é1", in.readLine());
            assertEquals("2", in.readLine());
        }
    }
}
