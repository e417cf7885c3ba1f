package plus.io;

import java.io.IOException;

/**
 * A source of connections, such as a TCP client or server.
 */
interface Connectable {
    /**
     * For a server each call waits for the next client; each call yields a new stream pair.
     */
    ReadWriteable connect() throws IOException;
}
