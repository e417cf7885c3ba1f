/*
 * Checks the standalone Cat, Echo, Sort and Exec utilities, first as separate JVM processes
 * reading files or standard input, then Sort in-process through its constructor, apply, write and
 * close. Each of the four must answer --help with text starting "Usage: ".
 */
package plus.spawn;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import plus.Run;

/** The standalone utilities. */
class SpawnTest {

    @Test
    void utilitiesRunOnTheirOwn(@TempDir Path dir) throws Exception {
        String file = Files.writeString(dir.resolve("in.txt"), "a\tb\n\n\nc 3\nd 1\n").toString();
        // -n numbers every line, blank ones too.
        assertEquals("     1\ta\tb\n     2\t\n     3\t\n     4\tc 3\n     5\td 1\n", Run.java("", "plus.spawn.Cat", "-n", file).out);
        // -s squeezes the two blank lines into one, -T shows the tab as ^I, and -b numbers only
        // non-blank lines.
        assertEquals("     1\ta^Ib\n\n     2\tc 3\n     3\td 1\n", Run.java("", "plus.spawn.Cat", "-s", "-T", "-b", file).out);
        assertEquals("x\n", Run.java("x\n", "plus.spawn.Cat").out);
        assertEquals("a\tb\n", Run.java("", "plus.spawn.Echo", "-e", "a\\tb").out);
        assertEquals("x", Run.java("", "plus.spawn.Echo", "-n", "x").out);
        String keys = Files.writeString(dir.resolve("keys.txt"), "x 3\ny 1\nz 2\n").toString();
        assertEquals("y 1\nz 2\nx 3\n", Run.java("", "plus.spawn.Sort", "-k2n", keys).out);
        assertEquals("b\na\n", Run.java("a\nb\n", "plus.spawn.Sort", "-r").out);
        assertEquals("in.txt\nkeys.txt\n", Run.java("", "plus.spawn.Exec", "ls", dir.toString()).out);
        for (String name : new String[] {"Cat", "Echo", "Sort", "Exec"}) {
            assertTrue(Run.java("", "plus.spawn." + name, "--help").out.startsWith("Usage: "), name);
        }
    }

    /**
     * Arguments are split on single spaces, so each flag must be one token such as "-t:".
     */
    private static String[] sort(String args, String... lines) throws Exception {
        return new Sort(args.split(" ")).apply(lines);
    }

    @Test
    void sortKeysAndFlags() throws Exception {
        // Without n the key compares as text, so "10" sorts before "2" and "9".
        assertArrayEquals(new String[] {"y 10", "x 2", "z 9"}, sort("-k2", "z 9", "y 10", "x 2"));
        assertArrayEquals(new String[] {"x 2", "z 9", "y 10"}, sort("-k2n", "z 9", "y 10", "x 2"));
        // -g reads general numbers with exponents: 1e1 is 10, so reversed order is 10, 2.5, -3.
        assertArrayEquals(new String[] {"1e1", "2.5", "-3"}, sort("-g -r", "2.5", "1e1", "-3"));
        assertArrayEquals(new String[] {"a", "B", "c"}, sort("-f", "c", "B", "a"));
        assertArrayEquals(new String[] {"a", "b"}, sort("-u", "b", "a", "b"));
        // -b skips leading blanks in the key, so " b" sorts before "  c" even though it has fewer
        // spaces.
        assertArrayEquals(new String[] {"y: b", "x:  c"}, sort("-b -t: -k2", "x:  c", "y: b"));
        // -d compares only letters, digits and blanks, so "a-c" compares as "ac", after "ab".
        assertArrayEquals(new String[] {"ab", "a-c"}, sort("-d", "a-c", "ab"));
        assertArrayEquals(new String[] {"k:2:x", "k:1:y"}, sort("-t: -k3", "k:1:y", "k:2:x"));
        assertArrayEquals(new String[] {"2 b", "1 a"}, sort("-k1nr", "1 a", "2 b"));
        // a one-char -t is no regex; the last key at field 1 counts, with no flags of its own
        assertArrayEquals(new String[] {"c.a 1", "a.b 2"}, sort("-t. -k2", "a.b 2", "c.a 1"));
        // "a 1" and "b 1" tie on the numeric second field and are ordered by the key starting at
        // field 1.
        assertArrayEquals(new String[] {"c 0", "a 1", "b 1"}, sort("-k2,2n -k1", "b 1", "a 1", "c 0"));
        // Both lines tie on "1", so field 1 decides; "a-c" comes first because '-' sorts before
        // 'b'.
        assertArrayEquals(new String[] {"a-c x 1", "ab x 1"}, sort("-k3,3 -k1,1", "ab x 1", "a-c x 1"));
        // Lines equal on every key keep their input order; the rest of the line does not break the
        // tie.
        assertArrayEquals(new String[] {"a 2", "a 1"}, sort("-k1,1", "a 2", "a 1"));
    }

    @Test
    void sortWritesItsOutputFile(@TempDir Path dir) throws Exception {
        Path out = dir.resolve("sorted");
        // The text given to write is sorted and stored in the -o file by close; CRLF ends are
        // mapped to \n before the check.
        Sort sort = new Sort(new String[] {"-o" + out});
        sort.write("b\na\n");
        sort.close();
        assertEquals("a\nb\n", Files.readString(out).replace("\r\n", "\n"));
    }
}
