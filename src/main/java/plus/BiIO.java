/*
 * awk I/O built-ins: close, fflush, nextfile, getline, print, printf and sprintf, plus helpers
 * that escape backslashes and encode URLs. Every read and write goes through one shared Io pool
 * that keeps streams by name, so getline, print and close cooperate through the same open files.
 * getline also keeps the NR and FNR counters and the current field values up to date.
 */
package plus;

import java.io.Closeable;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.Nullable;

import plus.io.Io;
import plus.runtime.BuiltInVar;
import plus.runtime.RunHelper;
import plus.util.Escape;
import plus.util.NumHelper;

/**
 * awk文用のIO関数。
 */
public class BiIO extends BiBase {

    /**
     * Boxed 1 reused as the increment for NR and FNR.
     */
    private static final Integer C_INTEGER1 = 1;

    private static final Io ioPool = new Io();

    public static void close(final Object... io) throws IOException {
        // With no argument every pooled stream is closed. A Closeable is closed directly; anything
        // else is taken as the name of a pooled stream.
        if (0 < io.length) {
            for (Object x : io) {
                if (x instanceof Closeable) {
                    Io.close((Closeable) x);
                } else {
                    ioPool.close(x.toString());
                }
            }
        } else {
            ioPool.closeAll();
        }
    }

    public static void fflush(final Object... io) throws IOException {
        ioPool.fflush(io);
    }

    public static Object nextfile() {
        return ARGV.next();
    }

    public static @Nullable
    String getline(final String rid, final Object file, final Object... index) throws IOException {
        Object filename;
        if (exists(file)) {
            filename = file;
        } else {
            // With no explicit file, reading stops once ARGIND has reached ARGC, that is, once all
            // command-line inputs are used.
            if (BuiltInVar.ARGIND.intValue() >= BuiltInVar.ARGC.intValue()) {
                return null;
            } else {
                filename = BuiltInVar.FILENAME.toString();
                if (isNil(filename)) {
                    // FILENAME is still empty before the first main-input read, so the next
                    // argument is taken here.
                    filename = nextfile(); // 初回はこのタイミングでも
                }
            }
        }
        if (isNil(filename)) {
            filename = "-";
        }
        String name = filename.toString();
        // Checked before getReader opens the stream, so it tells whether this read is the first
        // from this name.
        boolean noStream = ioPool.noStream(name);
        String line = RunHelper.getlineImpl(ioPool.getReader(rid, name));
        if (null != line) {
            // A field index was given, so the line is also stored in that field.
            if (exists(index)) { // getline: $1=123
                int ix = NumHelper.intValue(index[0]);
                BuiltInVar.$.putAt(ix, line);
            }
            // Only plain main-input reads count lines. Piped reads ("|" in rid) and reads from a
            // named file leave NR and FNR unchanged. FNR restarts at 0 when a new stream was just
            // opened.
            if (!rid.contains("|") && isNil(file)) { // 行カウント
                if (noStream) {
                    BuiltInVar.FNR.put(0);
                }
                BuiltInVar.NR.calculate("+", C_INTEGER1);
                BuiltInVar.FNR.calculate("+", C_INTEGER1);
            }
            return line;
        } else {
            // At end of input the stream is closed, so a later getline on the same name opens it
            // again.
            close(name);
            return null;
        }

    } // getline

    public static int print(final String rid, final String name, final Object... args) throws IOException {
        String ors = BuiltInVar.ORS.toString();
        // With no arguments $0 is printed. Otherwise the arguments are joined with OFS, and OFMT
        // formats the numbers. ORS is added after the output filter, so it is never filtered.
        String x = 0 == args.length ? BuiltInVar.$.getAt(0).toString() : RunHelper.concat(BuiltInVar.OFS.toString(), BuiltInVar.OFMT.toString(), args);
        return ioPool.print(rid, name, Escape.outputFilter(x) + ors);
    }

    public static int _printf(final String rid, final String name, final Object... args) throws IOException {
        String x = _sprintf(args);
        // Unlike print, no ORS is added; the format string controls line endings.
        return ioPool.print(rid, name, x);
    }

    public static String _sprintf(final Object... args) {
        return Escape.outputFilter(RunHelper.sprintf(args));
    }

    /**
     * 文字列中の\を\\に置き換える。
     */
    public static Object disableEscape(Object x) {
        if (x instanceof CharSequence) {
            return x.toString().replace("\\", "\\\\");
        }
        return x;
    }

    /**
     * URLの最後のパス要素をエンコードする。エンコード済みならそのまま返す。
     */
    public static String encodeURL(final String url) {
        try {
            // Any %XX sequence marks the whole URL as already encoded.
            if (url.matches(".*%[0-9A-Fa-f]{2}.*")) {
                return url;
            }
            String domain = url.replaceFirst("/[^/]*$", "");
            String file = url.replaceFirst("^.+/", "");
            // The prefix before the last '/' is kept as it is and only the last element is
            // encoded. URLEncoder turns spaces into "+", which is replaced by "%20", so "a/b
            // c.txt" becomes "a/b%20c.txt". A literal "+" was already encoded as %2B, so the
            // replace does not touch it. Without a '/', domain would be the whole URL, so no
            // prefix is used.
            return (0 > url.indexOf('/') ? "" : domain + "/") + URLEncoder.encode(file, StandardCharsets.UTF_8).replace("+", "%20");
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
    }

}
