/*
 * Runs an external command as a child process and acts as a writer onto its standard input.
 * getWriter starts the process and two pumping threads. One copies the child's standard output,
 * decoded to characters, into the given writer; the other copies its standard error bytes to
 * System.err. close must be called to finish: it ends the child's input, waits for the exit code,
 * stops the pumps and closes the output writer.
 */
package plus.spawn;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

import plus.io.Io;
import plus.io.IoHelper;
import plus.spawn.system.UtilInterface;

/**
 * Spawn Process.
 */
public final class Exec extends OutputStreamWriter implements UtilInterface {
    private static final int CSTAT_UNDEF_CODE = 256;
    private static final int DEFAULT_BYTE_BUFFER_SIZE = 8192;
    private static final int DEFAULT_CHAR_BUFFER_SIZE = 4096;
    private static final String USAGE = "Usage: Exec command";
    private static final long WAIT_TIME = 500L;
    private final Writer out;
    private final Process process;
    private final InputStream[] readers;
    private final Thread[] tasks;
    /**
     * Stays 256 until close records the child's exit code, so exitValue reports 256 before that or
     * when the wait was interrupted.
     */
    private volatile int statuscode = CSTAT_UNDEF_CODE;

    private Exec(Process proc, Writer output) {
        super(proc.getOutputStream());
        process = proc;
        InputStream ot = proc.getInputStream();
        InputStream er = proc.getErrorStream();
        readers = new InputStream[]{ot, er};
        tasks = new Thread[]{new Thread(new Tout(ot, output)),
            new Thread(new Terr(er))};
        out = output;
    }

    public static Exec getWriter(List<String> command, Writer output) throws IOException {
        // Logs the command to standard error, with tabs shown as \t.
        System.err.println("`" + command.toString().replace("\t", "\\t"));
        ProcessBuilder pb = new ProcessBuilder(command);
        Process proc = pb.start();
        Exec me = new Exec(proc, output);
        // The pumps start right after the process, so the child's output pipes are drained while
        // input is still being written.
        me.start();
        return me;
    }

    public static void main(String[] args) throws IOException {
        if ((0 != args.length) && args[0].startsWith("--help")) {
            System.out.println(USAGE);
        } else {
            UtilInterface me = getWriter(Arrays.asList(args), new OutputStreamWriter(System.out));
            if (me.hasInput()) {
                IoHelper.copyline("/dev/stdin", (Writer) me);
            }
            me.close();
        }
    }

    @Override // UtilInterface
    public void close() throws IOException {
        try {
            // Closing this writer closes the child's standard input first; a child reading until
            // end of input would otherwise never exit, and waitFor would not return.
            super.close();
            statuscode = process.waitFor();
            // Each pump gets up to 500 ms to drain what the child left.
            join(WAIT_TIME);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before converting to InterruptedIOException, which
            // fits the IOException signature.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException(e.getMessage());
        } finally {
            try {
                // The pipe streams are closed so that pumps still reading can stop, letting the
                // unlimited join(0) return before the output writer is closed.
                process.destroy();
                Io.close(readers);
                join(0);
            } catch (InterruptedException de) {
                Thread.currentThread().interrupt();
            } finally {
                Io.close(out);
                System.err.flush();
            }
        }
    }

    @Override // UtilInterface
    public int exitValue() {
        return statuscode;
    }

    @Override // UtilInterface
    public boolean hasInput() {
        return false;
    }

    private void join(long millis) throws InterruptedException {
        for (Thread x: tasks) {
            if (x.isAlive()) x.join(millis);
        }
    }

    void start() {
        tasks[0].start();
        tasks[1].start();
    }

    private static class Terr implements Runnable {
        private final byte[] buf = new byte[DEFAULT_BYTE_BUFFER_SIZE];
        private final InputStream in;

        Terr(InputStream input) {
            in = input;
        }

        @Override
        @SuppressWarnings({"CallToThreadDumpStack", "SleepWhileInLoop"})
        public synchronized void run() {
            try {
                int len = 0;
                // read returns -1 at end of stream, which ends the loop; a read of zero bytes
                // writes nothing.
                while (0 <= len) {
                    len = in.read(buf);
                    if (0 < len) {
                        System.err.write(buf, 0, len);
                    }
                }
            } catch (IOException e) {
                System.err.println("\t Process.err: " + e);
            }
        }
    }

    private static class Tout implements Runnable {
        private final char[] buf = new char[DEFAULT_CHAR_BUFFER_SIZE];
        private final Reader in;
        private final Writer out;

        Tout(InputStream input, Writer output) {
            in = new InputStreamReader(input);
            out = output;
        }

        @Override
        @SuppressWarnings("CallToThreadDumpStack")
        public synchronized void run() {
            try {
                int len = 0;
                while (0 <= len) {
                    len = in.read(buf);
                    if (0 < len) {
                        out.write(buf, 0, len);
                        // Each chunk is flushed so the child's output appears as it arrives.
                        out.flush();
                    }
                }
            } catch (IOException e) {
                System.err.println("\t Process.out: " + e);
            }
        }
    }
}
