/*
 * Maps a script's file name to a Reader or Writer. "-" and the names held in Io for standard
 * input, output, error and the null device go to the process streams or the null streams. Any
 * other name is opened as a file, with the FILE_URL prefix removed. The charset depends on whether
 * the name matches the inet URL pattern.
 */
package plus.io;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;

/**
 * Opens files and the special files /dev/stdin, /dev/stdout, /dev/stderr, /dev/null and <code>-</code>.
 */
public final class Device {

    private static final String FILE_URL = IoConstants.SCHEME_URL_FILE + "://";

    private Device() {
    }

    /**
     * the charset of <code>file</code>: the platform's for sockets, UTF-8 for files.
     */
    public static String getCharset(final String file) {
        return IoConstants.START_WITH_INET_URL.matcher(file).find()
                ? IoConstants.CHARSET_DEFAULT_NAME : IoConstants.CHARSET_UTF8_NAME;
    }

    private static String path(final String file) {
        // The prefix is cut once and the rest is used as a plain path; a name without it is used
        // unchanged.
        return file.startsWith(FILE_URL) ? file.substring(FILE_URL.length()) : file;
    }

    public static Reader openInput(final String file) throws IOException {
        // Both "-" and the standard-input name wrap System.in with the platform charset, not the
        // UTF-8 used for files.
        if ("-".equals(file) || Io.STDIN.equals(file)) {
            return new InputStreamReader(System.in);
        } else if (Io.STDNUL.equals(file)) {
            return new InputStreamReader(NullInputStream.THIS);
        }
        return new InputStreamReader(new FileInputStream(path(file)), getCharset(file));
    }

    /**
     * @param rid <code>&gt;&gt;</code> appends, otherwise the file is created or truncated
     */
    public static Writer openOutput(final String rid, final String file) throws IOException {
        // The PrintWriter over System.out has no autoflush, so output stays buffered until it is
        // flushed.
        if ("-".equals(file) || Io.STDOUT.equals(file)) {
            return new PrintWriter(System.out);
        } else if (Io.STDERR.equals(file)) {
            return new PrintWriter(System.err);
        } else if (Io.STDNUL.equals(file)) {
            return new OutputStreamWriter(NullOutputStream.THIS);
        }
        // The append flag is true only for the exact string ">>"; any other rid, including ">",
        // truncates the file.
        return new OutputStreamWriter(new FileOutputStream(path(file), ">>".equals(rid)), getCharset(file));
    }
}
