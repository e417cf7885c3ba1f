/*
 * Parses an inet special file name into a Connectable: either a server that accepts clients on the
 * local port, or a lambda that opens a new client socket on each connect(). wrap adapts a Socket
 * to ReadWriteable so both kinds hand out the same stream interface.
 */
package plus.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * gawk's special file <code>/inet/tcp/LPORT/RHOST/RPORT</code>: RPORT 0 is a server on LPORT,
 * otherwise a client that connects to RHOST:RPORT.
 */
final class InetHelper {

    private InetHelper() {
    }

    static Connectable open(final String file) throws IOException {
        // Once the inet prefix is removed, tcp/8080/host/80 splits into four parts. A non-numeric
        // port makes parseInt throw NumberFormatException.
        final String[] a = IoConstants.START_WITH_INET_URL.matcher(file).replaceFirst("").split("/");
        if (4 != a.length || !"tcp".equals(a[0])) {
            throw new IllegalArgumentException(file);
        }
        final int lport = Integer.parseInt(a[1]);
        final String host = a[2];
        final int rport = Integer.parseInt(a[3]);
        // RPORT 0 selects a server, so tcp/8080/any/0 listens on 8080 and ignores the host part.
        if (0 == rport) {
            return new InetServerSocket(lport);
        }
        // Each connect() call makes a fresh socket, so the lambda can be called again after an
        // earlier connection is closed.
        return () -> {
            final Socket socket = new Socket();
            // LPORT 0 leaves the local port to the system; any other value binds the socket before
            // it connects.
            if (0 != lport) socket.bind(new InetSocketAddress(lport));
            socket.connect(new InetSocketAddress(host, rport));
            return wrap(socket);
        };
    }

    static ReadWriteable wrap(final Socket socket) {
        return new ReadWriteable() {
            @Override
            public InputStream getInputStream() throws IOException {
                return socket.getInputStream();
            }

            @Override
            public OutputStream getOutputStream() throws IOException {
                return socket.getOutputStream();
            }

            @Override
            public void close() throws IOException {
                socket.close();
            }
        };
    }
}
