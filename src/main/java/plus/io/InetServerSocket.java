package plus.io;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * A server on a local port; each connect() accepts the next client.
 */
final class InetServerSocket implements Connectable {

    private final ServerSocket server;

    InetServerSocket(final int port) throws IOException {
        // Binds at construction, so a port in use fails at open.
        server = new ServerSocket(port);
    }

    @Override
    public ReadWriteable connect() throws IOException {
        // Blocks until a client connects.
        return InetHelper.wrap(server.accept());
    }
}
