/*
 * A blocking queue of ints, numbers and strings that is also a closable channel and offers a
 * Writer whose writes are queued as strings. Producers call append or write through getWriter, and
 * consumers call apply or the typed readers, which poll until an element arrives or the queue is
 * both closed and empty. Closing only sets a volatile flag, so elements queued before close are
 * still delivered. Once the queue is drained after close, readers get null or a sentinel value.
 */
package plus.concurrent;

import java.io.InterruptedIOException;
import java.io.Writer;
import java.nio.channels.Channel;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import plus.util.NumHelper;

public final
class SimpleQueue extends LinkedBlockingQueue<Object> implements Channel {

    /**
     * Poll timeout for each attempt, kept short so a consumer notices close() within about a
     * millisecond.
     */
    private static final long WAIT_MILLIS = 1;

    private final transient Writer writer = new TWriter();
    private volatile boolean isClose;


    public
    void append(final int x) {
        super.offer(x);
    }

    public
    void append(final Number x) {
        super.offer(NumHelper.normalise(x));
    }

    public
    void append(final String x) {
        super.offer(x);
    }

    @SuppressWarnings("unchecked")
    public
    <E> E apply() throws InterruptedIOException {
        E rs = null;
        try {
            // Keeps polling while open, and after close until empty, so queued items drain before
            // null is returned.
            while (null == rs && (isOpen() || !super.isEmpty())) {
                rs = (E) super.poll(WAIT_MILLIS, TimeUnit.MILLISECONDS);
            }
        } catch (final InterruptedException e) {
            // Restores the interrupt flag before rethrowing as an IO exception, so callers up the
            // stack still see the interruption.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException(e.getMessage());
        }
        return rs;
    }

    public
    double doubleValue() throws InterruptedIOException {
        final Object x = apply();
        // -Double.MAX_VALUE marks end of input; intValue uses Integer.MIN_VALUE and getValue uses
        // null.
        return null == x? -Double.MAX_VALUE : NumHelper.doubleValue(x);
    }
    @Nullable
    public
    String getValue() throws InterruptedIOException {
        final Object x = apply();
        return null == x? null : x.toString();
    }

    public
    int intValue() throws InterruptedIOException {
        final Object x = apply();
        return null == x? Integer.MIN_VALUE : NumHelper.intValue(x);
    }

    public
    Writer getWriter() {
        return writer;
    }

    @Override
    public
    boolean isOpen() {
        return !isClose;
    }

    @Override
    public
    void close() {
        isClose = true;
    }

    private
    class TWriter extends Writer {

        @Override
        public
        void close() {
            SimpleQueue.this.close();
        }

        @Override
        public
        void flush() {
            // nop
        }

        @Override
        public
        void write(final @NotNull char[] buf, final int off, final int len) {
            // Each write call becomes one queued string, so a reader gets chunks as they were
            // written, not lines.
            SimpleQueue.this.append(String.valueOf(buf, off, len));
        }

        @Override
        public
        void write(final @NotNull String x) {
            SimpleQueue.this.append(x);
        }

    }

}
