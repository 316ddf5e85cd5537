// Stand-in for the TLS end of the vendor cloud's gateway (README, "Stand-ins").
package cloudstandin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLContext;

/**
 * The gateway's TLS (the JDK's default, TLS 1.3 with the app's client), in front of the plain
 * WebSocket server: each TLS connection is relayed to the server's plain port on loopback. With
 * Java-WebSocket 1.3.0's own server TLS channel (DefaultSSLWebSocketServerFactory) in its place,
 * a subscribe still went unanswered in 3 of 20 runs of CloudStandInTest; behind this front, none.
 */
class TlsFront {
    static void start(SSLContext ssl, final InetAddress address, int port, final int plainPort) throws IOException {
        final ServerSocket server = ssl.getServerSocketFactory().createServerSocket(port, 50, address);
        CloudStandIn.daemon("tls-front", new Runnable() {
            @Override
            public void run() {
                while (true) {
                    Socket tls;
                    try {
                        tls = server.accept();
                    } catch (IOException e) {
                        return;
                    }
                    try {
                        Socket plain = new Socket(address, plainPort);
                        relay(tls, plain);
                        relay(plain, tls);
                    } catch (IOException e) {
                        // the WebSocket server is not there (yet): the client's connection fails
                        close(tls);
                    }
                }
            }
        });
    }

    /**
     * Copies what comes from one socket to the other until either ends, then closes both.
     */
    private static void relay(final Socket from, final Socket to) {
        CloudStandIn.daemon("tls-relay", new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[8192];
                try (InputStream in = from.getInputStream(); OutputStream out = to.getOutputStream()) {
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        out.flush();
                    }
                } catch (IOException e) {
                    // one side is gone
                } finally {
                    close(from);
                    close(to);
                }
            }
        });
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
