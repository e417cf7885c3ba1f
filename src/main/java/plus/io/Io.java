/*
 * Keeps per-instance pools of readers and writers keyed by file name, and opens each on first use.
 * Names that start with /inet/ go through openInet, which shares server connections across threads
 * but keeps each thread's socket in a thread-local map. A "|" redirection opens a command, and any
 * other name opens a device. close(String...) and closeAll release entries, but the special names
 * keep their pool slot after closing.
 */
package plus.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class Io {

    public static final String STDIN = "/dev/stdin";
    public static final String STDOUT = "/dev/stdout";
    public static final String STDERR = "/dev/stderr";
    public static final String STDNUL = "/dev/null";
    /**
     * Success code returned by close, fflush and print; print returns -1 when a write fails.
     */
    private static final int CRET_ZERO = 0;
    /**
     * Each thread has its own map, so a socket opened on one thread is not seen by close or
     * openInet on another.
     */
    private static final ThreadLocal<Map<String, ReadWriteable>> INET_SOCKETS = new ThreadLocal<Map<String, ReadWriteable>>() {
        @Override
        protected Map<String, ReadWriteable> initialValue() {
            return new ConcurrentHashMap<>();
        }
    };
    /**
     * Only the keys are tested; the empty values are never read.
     */
    private static final Map<String, String> SPECIAL_FILES = new HashMap<>();

    static {
        SPECIAL_FILES.put("-", "");
        SPECIAL_FILES.put(STDNUL, "");
        SPECIAL_FILES.put(STDERR, "");
        SPECIAL_FILES.put(STDIN, "");
        SPECIAL_FILES.put(STDOUT, "");
    }

    /**
     * PrintStream and PrintWriter arguments are skipped, so the writers that getWriter builds over
     * System.out and System.err are never closed. It keeps going after a failure and rethrows only
     * the first IOException once every argument has been tried.
     */
    public static void close(Closeable... io) throws IOException {
        IOException error = null;
        for (Closeable x : io) {
            try {
                boolean isSystemIO = x instanceof PrintStream || x instanceof PrintWriter;
                if (!isSystemIO) {
                    x.close();
                }
            } catch (IOException e) {
                if (null == error) {
                    error = e;
                }
            }
        }
        if (null != error) {
            throw error;
        }
    }

    private final ConcurrentHashMap<String, Connectable> inetConnects = new ConcurrentHashMap<>();

    private final Map<String, TextReader> inputPool = new ConcurrentHashMap<>();
    private final ReentrantLock SYNC = new ReentrantLock();
    private final Map<String, Writer> outputPool = new ConcurrentHashMap<>();

    /**
     * Checks the output pool, then the input pool, then this thread's sockets. A name that is also
     * a socket of this thread skips the first two branches, so the socket is closed and removed
     * from all three maps. Names not found anywhere are ignored.
     */
    public int close(String... io) throws IOException {
        IOException error = null;
        for (String x : io) {
            try {
                if (outputPool.containsKey(x) && !INET_SOCKETS.get().containsKey(x)) {
                    close(outputPool.get(x));
                    // Special names stay pooled, so a later getReader or getWriter for them
                    // returns the same object.
                    if (!SPECIAL_FILES.containsKey(x)) {
                        outputPool.remove(x);
                    }
                } else if (inputPool.containsKey(x) && !INET_SOCKETS.get().containsKey(x)) {
                    close(inputPool.get(x));
                    if (!SPECIAL_FILES.containsKey(x)) {
                        inputPool.remove(x);
                    }
                } else if (INET_SOCKETS.get().containsKey(x)) {
                    close(INET_SOCKETS.get().get(x));
                    INET_SOCKETS.get().remove(x);
                    outputPool.remove(x);
                    inputPool.remove(x);
                }
            } catch (IOException e) {
                if (null == error) {
                    error = e;
                }
            }
        }
        if (null != error) {
            throw error;
        }
        return CRET_ZERO;
    }

    /**
     * The keys are copied first because close(String...) removes entries while it runs. The maps
     * are then cleared, which also drops the special names that close leaves in place, the shared
     * server connections and this thread's sockets.
     */
    public void closeAll() throws IOException {
        final List<String> list = new ArrayList<>(inputPool.keySet());
        list.addAll(outputPool.keySet());
        String[] a = list.toArray(new String[0]);
        close(a);
        inputPool.clear();
        outputPool.clear();
        inetConnects.clear();
        INET_SOCKETS.get().clear();
    }

    /**
     * With no arguments it flushes System.out and System.err. A single argument whose string is
     * empty flushes every pooled writer. Otherwise it flushes the writer pooled under each
     * argument's string and skips names that have no writer.
     */
    public int fflush(Object[] files) throws IOException {
        if (0 == files.length) {
            System.out.flush();
            System.err.flush();
        } else if (1 == files.length && files[0].toString().isEmpty()) {
            for (Writer out : outputPool.values()) {
                if (null != out) {
                    out.flush();
                }
            }
        } else {
            for (Object o : files) {
                final Writer out = outputPool.get(String.valueOf(o));
                if (null != out) {
                    out.flush();
                }
            }
        }
        return CRET_ZERO;
    }

    /**
     * A "|" rid treats file as a command whose output is read. For example, getReader("<", "-")
     * recurses with STDIN, which pools a reader over System.in under "/dev/stdin". That same
     * object is then also pooled under "-".
     */
    public TextReader getReader(String rid, final String file) throws IOException {
        TextReader in = inputPool.get(file);
        if (null == in && IoConstants.START_WITH_INET_URL.matcher(file).find()) {
            final ReadWriteable handle = openInet(file);
            in = new TextReader(handle.getInputStream());
            inputPool.put(file, in);
        }
        if (null == in) {
            if (STDIN.equals(file)) {
                in = new TextReader(System.in);
            } else if (file.isEmpty() || "-".equals(file)) {
                in = getReader(rid, STDIN);
            } else {
                if ("|".equals(rid)) {
                    in = new TextReader(Command.processReader(file));
                } else {
                    in = new TextReader(Device.openInput(file));
                }
            }
            inputPool.put(file, in);
        }
        return in;
    }

    /**
     * Works like getReader, but for /inet/ names the stream is wrapped with the charset from
     * Device.getCharset. The console PrintWriters are built without autoflush, so print flushes
     * them explicitly.
     */
    Writer getWriter(final String rid, final String file) throws IOException {
        Writer out = outputPool.get(file);
        if (IoConstants.START_WITH_INET_URL.matcher(file).find()) {
            final ReadWriteable handle = openInet(file);
            final String charset = Device.getCharset(file);
            out = new OutputStreamWriter(handle.getOutputStream(), charset);
            outputPool.put(file, out);
        }
        if (null == out) {
            if (Io.STDOUT.equals(file)) {
                out = new PrintWriter(System.out);
            } else if (STDERR.equals(file)) {
                out = new PrintWriter(System.err);
            } else if (file.isEmpty() || "-".equals(file)) {
                // An empty name or "-" shares the STDOUT writer, which is pooled under both names.
                out = getWriter("", STDOUT);
            } else {
                if ("|".equals(rid)) {
                    out = Command.processWriter(file);
                } else {
                    out = Device.openOutput(rid, file);
                }
            }
            outputPool.put(file, out);
        }
        return out;
    }

    public boolean noStream(final String io) {
        return !inputPool.containsKey(io) && !outputPool.containsKey(io);
    }

    /**
     * SYNC serializes the lookup so two threads cannot both open the same server, and putIfAbsent
     * keeps the first one stored. Connections other than servers are not kept, so a thread with no
     * socket for them opens a new one.
     */
    private ReadWriteable openInet(String file) throws IOException {
        SYNC.lock();
        Connectable conn;
        try {
            ReadWriteable socs = INET_SOCKETS.get().get(file);
            if (null != socs) {
                return socs;
            }
            conn = inetConnects.get(file);
            if (null == conn) {
                conn = InetHelper.open(file);
                // only server sockets are kept for reuse
                if (conn instanceof InetServerSocket) {
                    Connectable conx = inetConnects.putIfAbsent(file, conn);
                    if (null != conx) {
                        conn = conx;
                    }
                }
            }
        } finally {
            SYNC.unlock();
        }
        // connect() runs after the lock is released, so a slow connect does not stall other
        // threads' lookups. The result is stored per thread for reuse by that thread.
        final ReadWriteable socs = conn.connect();
        INET_SOCKETS.get().put(file, socs);
        return socs;
    }

    /**
     * A failure in write or flush is reported on stderr and gives -1, but a failure while opening
     * the writer propagates as an IOException.
     */
    public int print(final String rid, final String file, final String value) throws IOException {
        final Writer out = getWriter(rid, file);
        try {
            out.write(value);
            out.flush();
            return CRET_ZERO;
        } catch (IOException e) {
            System.err.println("plus.Io.print: " + e.getMessage());
        }
        return -1;
    }

}
