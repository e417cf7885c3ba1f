/*
 * Checks record and field handling through Run.plus: FILENAME, FNR and NR across files; -v, -F and
 * operand assignments; and field assignment rebuilding $0 with OFS. It also covers paragraph and
 * regex record separators, range patterns, next, exit and nextfile.
 */
package plus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Records, fields and patterns. */
class RecordsTest {

    @Test
    void recordsFieldsAndOperands(@TempDir Path dir) throws Exception {
        String f1 = Files.writeString(dir.resolve("f1"), "a:1\nb:2\n").toString();
        String f2 = Files.writeString(dir.resolve("f2"), "c:3\n").toString();
        // FNR restarts at 1 for f2 while NR goes on to 3, and -v v=b is set before the first
        // record.
        assertEquals(f1 + " 1 1 b\n" + f1 + " 2 2 b\n" + f2 + " 1 3 b\n",
                Run.plus("", "-e", "{ print FILENAME, FNR, NR, v }", "-v", "v=b", f1, f2).out);
        // An operand v=N takes effect before the next file. After --, the - operand reads standard
        // input, giving 2 9 between f1 and f2.
        assertEquals("1 1\n1 2\n2 9\n3 3\n",
                Run.plus("s:9\n", "-e", "{ print v, $2 }", "-F:", "v=1", f1, "v=2", "--", "-", "v=3", f2).out);
        // --field-separator and --assign act like -F and -v, and -D p=q sets a Java system
        // property that the script reads.
        assertEquals("x 2 q\n", Run.plus("x:y\n", "-e", "{ print $1, NF, java.lang.System.getProperty(\"p\") }",
                "--field-separator=:", "--assign=w=1", "-D", "p=q").out);
        // With no operands the input comes from standard input, through the - that
        // BiAccessor._newArgs adds.
        assertEquals("2 b\n", Run.plus("a b\n", "-e", "{ print NR + 1, $2 }").out);
    }

    @Test
    void assignedFieldsRebuildTheRecordWithOfs() throws Exception {
        // Assigning one field rebuilds $0 with the default OFS, a blank.
        assertEquals("a X c\n", Run.plus("a b c\n", "-e", "{ $2 = \"X\"; print }").out);
        assertEquals("a-b-c\n", Run.plus("a b c\n", "-e", "BEGIN { OFS = \"-\" } { $1 = $1; print }").out);
        // Lowering NF drops the trailing fields from the rebuilt record.
        assertEquals("a b\n", Run.plus("a b c\n", "-e", "{ NF = 2; print }").out);
    }

    @Test
    void standardInputEndsWithParagraphAndRegexRs() throws Exception {
        // An empty RS makes blank lines separate records.
        assertEquals("1: a\n2: b\n", Run.plus("a\n\nb\n", "-e", "BEGIN { RS = \"\" } { print NR\": \"$0 }").out);
        // The last record keeps its newline, since RS is ; and the input does not end with one.
        assertEquals("[a][b][c\n]", Run.plus("a;b;c", "-e", "BEGIN { RS = \";\"; ORS = \"\" } { print \"[\" $0 \"]\" }").out);
        // RT holds the text that matched the regex RS for each record.
        assertEquals("<x|,>\n<y|;>\n", Run.plus("x,y;", "-e", "BEGIN { RS = \"[,;]\" } NR < 3 { print \"<\" $0 \"|\" RT \">\" }").out);
    }

    @Test
    void patternsRangesNextAndExit() throws Exception {
        String in = "1\n2\n3\n4\n5\n6\n";
        // A range prints from the record where the first pattern holds through the one where the
        // second holds.
        assertEquals("2\n3\n", Run.plus(in, "-e", "NR==2, NR==3").out);
        assertEquals("2\n3\n4\n", Run.plus(in, "-e", "/2/, /4/").out);
        assertEquals("5\n6\n", Run.plus(in, "-e", "$1 > 4").out);
        // a range that opens and closes on one record, and one that never closes
        assertEquals("one 3\nopen 5\nopen 6\n",
                Run.plus(in, "-e", "NR==3, NR==3 { print \"one\", $0 } NR==5, 0 { print \"open\", $0 }").out);
        // next skips the later rules for 2, exit 5 still runs END, and the status stays 5 because
        // END does not exit again.
        Run r = Run.plus(in, "-e", "$1 == 2 { next } { print } $1 == 4 { exit 5 } END { print \"end\" }");
        assertEquals("1\n3\n4\nend\n", r.out);
        assertEquals(5, r.status);
        // exit inside END sets the status on its own.
        assertEquals(4, Run.plus(in, "-e", "END { exit 4 }").status);
    }

    @Test
    void nextfileGoesOnWithTheNextOperand(@TempDir Path dir) throws Exception {
        String f1 = Files.writeString(dir.resolve("f1"), "a\nb\n").toString();
        String f2 = Files.writeString(dir.resolve("f2"), "c\n").toString();
        // nextfile at FNR 2 skips b and goes on with f2.
        assertEquals("a\nc\n", Run.plus("", "-e", "FNR == 2 { nextfile } { print }", f1, f2).out);
    }
}
