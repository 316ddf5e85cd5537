// Stand-in for the radio part of the smart-link jars (README, "Stand-ins").
package smartlink.standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;

/**
 * Stand-in for the radio part of the vendors' smart-link libraries (hiflying, mxchip, realtek):
 * sends the Wi-Fi SSID and password by UDP to the robot stand-in on the loopback address until
 * the robot answers, the time runs out or it is stopped. Nothing goes to any other address.
 * Datagram: "SSID\nPASSWORD" in UTF-8; the robot answers with its MAC address. The port is 7681,
 * or the system property smartlink.port.
 */
public class LoopbackLink {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final int INTERVAL_MS = 200;

    public interface Listener {
        void onLinked(String ip, String mac);

        void onTimeOut();
    }

    private volatile boolean stopped;

    public static int port() {
        return Integer.getInteger("smartlink.port", 7681);
    }

    public void start(final String ssid, final String password, final long timeoutMs, final Listener listener) {
        stopped = false;
        new Thread("LoopbackLink") {
            @Override
            public void run() {
                byte[] data = (ssid + "\n" + password).getBytes(UTF8);
                long end = System.currentTimeMillis() + timeoutMs;
                try (DatagramSocket socket = new DatagramSocket()) {
                    socket.setSoTimeout(INTERVAL_MS);
                    byte[] buffer = new byte[64];
                    while (!stopped && System.currentTimeMillis() < end) {
                        socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port()));
                        try {
                            DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                            socket.receive(answer);
                            if (!stopped) {
                                listener.onLinked(answer.getAddress().getHostAddress(),
                                        new String(answer.getData(), 0, answer.getLength(), UTF8));
                            }
                            return;
                        } catch (SocketTimeoutException e) {
                            // no answer yet: send again
                        }
                    }
                } catch (IOException e) {
                    // the loopback socket failed: ends as a time-out
                }
                if (!stopped) {
                    listener.onTimeOut();
                }
            }
        }.start();
    }

    public void stop() {
        stopped = true;
    }
}
