/*
 * An input stream that is always at end, so every read returns -1 and close does nothing; it is
 * shared through THIS.
 */
package plus.io;

import java.io.InputStream;

public final class NullInputStream extends InputStream {

    public static final NullInputStream THIS = new NullInputStream();

    private NullInputStream() {
    }

    @Override
    public void close() {
    }

    @Override
    public int read() {
        return -1;
    }
}
