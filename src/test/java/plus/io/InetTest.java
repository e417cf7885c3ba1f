/*
 * Tests TCP special file names of the form /inet/tcp/LOCALPORT/HOST/REMOTEPORT, both through awk
 * scripts run in a child JVM and directly through InetHelper. A local port of 0 with a host and
 * remote port acts as a client, while a local port with 0/0 listens for clients. Helper code plays
 * the other side: echoServer serves one client on a background thread, and talk connects as a
 * client. A server script is itself run on a background thread, because Run.plus blocks until the
 * child exits.
 */
package plus.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

import plus.Run;

/** TCP special files. */
class InetTest {

    /** accepts one client on a free loopback port and answers its line with "echo:" line. */
    private static CompletableFuture<String> echoServer(ServerSocket server) {
        // The accept runs on the common pool, so the caller can start the awk client after this
        // returns; the future completes with the line the client sent, or fails if the socket I/O
        // fails.
        return CompletableFuture.supplyAsync(() -> {
            try (Socket s = server.accept();
                 BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                 PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
                String line = in.readLine();
                out.println("echo:" + line);
                return line;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Binding port 0 lets the system pick a port; the socket is closed again so the awk script
     * under test can bind that number itself.
     */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    void clientTalksBothWays() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<String> got = echoServer(server);
            // The script sends "ping" and reads the reply over the same connection c with |&, so
            // one socket carries both directions.
            Run r = Run.plus("", "-e", "BEGIN { c = \"/inet/tcp/0/localhost/" + server.getLocalPort() + "\"; "
                    + "print \"ping\" |& c; c |& getline x; print x; close(c) }");
            assertEquals("echo:ping\n", r.out, r.err);
            // Waiting on the future confirms the server got the line unchanged.
            assertEquals("ping", got.get());
        }
    }

    /** connects to the port, retrying while the server starts; sends the text and reads one line. */
    private static String talk(int port, String text) throws Exception {
        // Only ConnectException is retried, up to 101 times with 100 ms between, about ten seconds
        // for the child JVM to start and bind; any other failure propagates at once.
        for (int i = 0; ; i++) {
            try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port);
                 BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()))) {
                s.getOutputStream().write(text.getBytes());
                return in.readLine();
            } catch (ConnectException e) {
                if (100 < i) throw e;
                Thread.sleep(100);
            }
        }
    }

    @Test
    void serverScriptReadsLinesAndAcceptsTheNextClient() throws Exception {
        int port = freePort();
        CompletableFuture<Run> server = CompletableFuture.supplyAsync(() -> {
            try {
                // The script reads two lines from the first client, prints their join back, and
                // closes; the next |& getline on the same name then serves a second client, which
                // the second talk below checks.
                return Run.plus("", "-e", "BEGIN { s = \"/inet/tcp/" + port + "/0/0\"; getline a < s; getline b < s; "
                        + "print a \"+\" b > s; close(s); s |& getline c; print \"next:\" c |& s; close(s) }");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // talk blocks on readLine until the script prints "ping+pong", so the two clients run
        // strictly one after the other.
        assertEquals("ping+pong", talk(port, "ping\npong\n"));
        assertEquals("next:x", talk(port, "x\n"));
        assertEquals(0, server.get().status, server.get().err);
    }

    @Test
    void specialFileNames() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            echoServer(server);
            try (ReadWriteable rw = InetHelper.open("file:///inet/tcp/0/localhost/" + server.getLocalPort()).connect()) {
                rw.getOutputStream().write("x\n".getBytes());
                assertEquals("echo:x", new BufferedReader(new InputStreamReader(rw.getInputStream())).readLine());
            }
        }
        int port = freePort();
        Connectable listener = InetHelper.open("/inet/tcp/" + port + "/0/0");
        assertTrue(listener instanceof InetServerSocket);
        // connect on the listener blocks in accept, so it runs asynchronously while the socket
        // below connects.
        CompletableFuture<ReadWriteable> accepted = CompletableFuture.supplyAsync(() -> {
            try {
                return listener.connect();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port); ReadWriteable rw = accepted.get()) {
            s.getOutputStream().write("y\n".getBytes());
            assertEquals("y", new BufferedReader(new InputStreamReader(rw.getInputStream())).readLine());
        }
        // A udp name is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> InetHelper.open("/inet/udp/0/localhost/9"));
    }
}
