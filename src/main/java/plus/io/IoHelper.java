package plus.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * <p>
 * The <code>IoHelper</code> class provides helper methods for copying and
 * writing text.
 */
public final class IoHelper {

    private IoHelper() {
    }

    /**
     * copy contents <code>input</code> to <code>output</code>
     *
     * @param input
     * @param output
     * @throws IOException
     */
    public static void copy(final String input, final Writer output) throws IOException {
        // Bulk copy is used only when output is not a PrintWriter and input is not standard input.
        // Otherwise lines are copied with a flush after each one, so console output shows up
        // promptly.
        if (!(output instanceof PrintWriter) && !Io.STDIN.equals(input) && !"-".equals(input)) {
            char[] buf = new char[IoConstants.DEFAULT_CHAR_BUFFER_SIZE];
            int len;
            Reader in = Device.openInput(input);
            try {
                // read returns -1 only at end of input; zero-length reads are skipped.
                while (0 <= (len = in.read(buf))) {
                    if (0 < len) {
                        output.write(buf, 0, len);
                    }
                }
                output.flush();
            } finally {
                // The input is closed even when writing fails.
                Io.close(in);
            }
        } else {
            copyline(input, output);
        }
    }

    /**
     * copy <code>input</code> to <code>output</code> line by line, flushing after each line
     *
     * @param input
     * @param output
     * @throws IOException
     */
    public static void copyline(final String input, final Writer output) throws IOException {
        final BufferedReader in = new BufferedReader(Device.openInput(input), IoConstants.DEFAULT_BYTE_BUFFER_SIZE);
        try {
            // readLine strips each terminator and writeln appends the platform separator, so
            // "\r\n" input comes out with the platform separator.
            for (String x = in.readLine(); null != x; x = in.readLine()) {
                writeln(output, x, true);
            }
        } finally {
            Io.close(in);
        }
    }

    /**
     * write x line for value
     *
     * @param out An <code>Writer</code>
     * @param x   The x
     * @throws IOException
     */
    public static void writeln(final Writer out, final CharSequence x) throws IOException {
        // PrintWriter targets flush after every line; other writers leave flushing to the caller.
        writeln(out, x, out instanceof PrintWriter);
    }

    /**
     * write x line for value
     *
     * @param out       An <code>Writer</code>
     * @param x         The x
     * @param autoFlush If the line should automatically flush
     * @throws IOException
     */
    public static void writeln(final Writer out, final CharSequence x, final boolean autoFlush) throws IOException {
        // A StringBuilder argument is appended to in place, so the caller's builder gains the
        // separator.
        StringBuilder sb = (x instanceof StringBuilder) ? (StringBuilder) x : new StringBuilder(x);
        out.write(sb.append(IoConstants.PLATFORM_LINE_SEPARATOR).toString());
        if (autoFlush) {
            out.flush();
        }
    }
}
