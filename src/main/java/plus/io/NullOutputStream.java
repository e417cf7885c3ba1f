/*
 * An output stream that discards every byte; flush and close do nothing, so the shared THIS stays
 * usable after close.
 */
package plus.io;

import java.io.OutputStream;

public final class NullOutputStream extends OutputStream {

    public static final NullOutputStream THIS = new NullOutputStream();

    private NullOutputStream() {
    }

    @Override
    public void close() {
    }

    @Override
    public void flush() {
    }

    @Override
    public void write(int b) {
    }
}
