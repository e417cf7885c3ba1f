/*
 * A closeable handle that gives both an input and an output stream, which Io uses for /inet/
 * sockets.
 */
package plus.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

interface ReadWriteable extends Closeable {
        InputStream getInputStream() throws IOException;

        OutputStream getOutputStream() throws IOException;
    }
