package plus.io;

import java.io.InterruptedIOException;
import java.io.Reader;
import java.io.Writer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * A writer that passes the written chars through a queue to its paired reader,
 * for handing text from one thread to another.
 */
final class PipedWriter extends Writer {
    final static char[] EMPTY_CHAR_ARRAY = new char[0];
    private final static int INITIAL_INPUT_BUFFERSIZE = 4096;
    /**
     * Milliseconds between checks of the closed flag while the reader waits for data.
     */
    private final static long WAIT_TIME = 10L;
    private final LinkedBlockingQueue<char[]> queue = new LinkedBlockingQueue<>();
    private final Reader reader = new PipedReader();
    private volatile boolean hasClose;
    /**
     * Grows to the largest read length requested and never shrinks. It is volatile because the
     * reader thread sets it and the writer thread reads it.
     */
    private volatile int inputBufferSize = INITIAL_INPUT_BUFFERSIZE;

    /**
     * Marks the pipe as closed; the reader returns end of input once the queue is empty.
     */
    @Override
    public void close() {
        // Chunks already queued are still delivered after close.
        hasClose = true;
    }

    /**
     * Writing to the pipeline has nothing to do
     *
     * @see java.io.Writer#flush()
     */
    @Override
    public void flush() {
    }

    /**
     * Gets the <code>Reader</code> reading from this PipedWriter
     *
     * @return <code>Reader</code> object
     */
    public Reader getReader() {
        return reader;
    }

    /**
     * Method to read data buffer char array
     *
     * @param maxlength the maxlength
     * @return the buffer
     * @throws InterruptedIOException the interrupted i/o exception
     */
    char[] readBuffer(int maxlength) throws InterruptedIOException {
        if (maxlength > inputBufferSize) {
            inputBufferSize = maxlength;
        }
        // Waits until data arrives or the pipe is closed. An interrupt marks the pipe closed and
        // restores the thread's interrupt flag.
        char[] arr = queue.poll();
        while (!hasClose && null == arr) {
            try {
                arr = queue.poll(WAIT_TIME, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                hasClose = true;
                Thread.currentThread().interrupt();
                throw new InterruptedIOException(e.getMessage());
            }
        }
        // null means the pipe is closed and drained, and the reader then returns -1.
        return null == arr ? queue.poll() : arr; // what was offered just before close
    }

    /**
     * Writing of a char array occurs here
     *
     * @see java.io.Writer#write(char[], int, int)
     */
    @Override
    public void write(@NotNull char[] cbuf, int off, int len) {
        // Chunks are copies, so the caller may reuse cbuf. With a chunk size of 4096, writing
        // 10000 chars queues 4096, 4096 and 1808; len 0 queues nothing.
        int xoff = off, x;
        for (int xlen = len; xlen > 0; xlen -= x) {
            x = Math.min(inputBufferSize, xlen);
            final char[] arr = new char[x];
            System.arraycopy(cbuf, xoff, arr, 0, x);
            queue.offer(arr);
            xoff += x;
        }
    }

    /**
     * <code>PipedReader</code> is the reader working with <code>PipedWriter</code>
     */
    final class PipedReader extends Reader {
        /**
         * Holds what is left of the current chunk. Empty means fetch the next one; null means end
         * of input, and every later read returns -1.
         */
        private char[] buffer = EMPTY_CHAR_ARRAY;

        /**
         * Nothing to do here
         */
        @Override
        public void close() {
        }

        /**
         * Read a char array from <code>PipedWriter</code>
         *
         * @see java.io.Reader#read(char[], int, int)
         */
        @Override
        public synchronized int read(@NotNull char[] cbuf, int off, int len) throws InterruptedIOException {
            char[] buf = buffer;
            while (null != buf && 0 == buf.length) {
                buf = readBuffer(len);
            }
            if (null != buf) {
                int xlen = buf.length, x = Math.min(xlen, len);
                System.arraycopy(buf, 0, cbuf, off, x);
                final char[] arr;
                // A 100-char chunk read with len 30 copies 30 chars and keeps 70 for the next
                // read.
                if ((xlen -= x) > 0) {
                    arr = new char[xlen];
                    System.arraycopy(buf, x, arr, 0, xlen);
                } else {
                    arr = EMPTY_CHAR_ARRAY;
                }
                buffer = arr;
                return x;
            }
            buffer = null;
            return -1;
        }

    }
}
