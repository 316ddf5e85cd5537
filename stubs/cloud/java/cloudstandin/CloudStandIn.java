// Stand-in for the vendor cloud and its robots (README, "Stand-ins").
package cloudstandin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the vendor cloud and the robots it commands, for the app's tests and tries. One
 * program, listening on 127.0.0.1 only: the router (HTTPS, port 9005), the gateway (WSS, port
 * 9006) and the robots' Wi-Fi pairing (UDP, port 7681 or the property smartlink.port, where the
 * smart-link stand-in sends the credentials). It prints what an e-mail would carry (verify codes) and reads commands on its
 * standard input, one a line, each answered with "ok ..." or "error ...":
 * <pre>
 * bind ACCOUNT PHYSICAL_ID      the robot joins Wi-Fi and is bound to the account
 * set PHYSICAL_ID FIELD VALUE   work_pattern, battery, error or online (0/1)
 * firmware PHYSICAL_ID VERSION  newer firmware for the robot is published
 * clean PHYSICAL_ID SECONDS     a cleaning run of that length ends now
 * profile ACCOUNT KEY VALUE     sets a field of the account's profile
 * show PHYSICAL_ID              prints "state {...}"
 * quit
 * </pre>
 * Options: --keystore FILE (PKCS12, password changeit), --major-domain-id ID, --robot
 * PHYSICAL_ID:SUB_DOMAIN:SUB_DOMAIN_ID (repeatable; default robot6462:ilifex785ai:6462).
 */
public class CloudStandIn {
    static final int ROUTER_PORT = 9005;
    static final int GATEWAY_PORT = 9006;
    /**
     * The gateway's plain WebSocket port, reached only through its TLS front.
     */
    static final int GATEWAY_PLAIN_PORT = 9016;
    static final int SMARTLINK_PORT = Integer.getInteger("smartlink.port", 7681);
    static final int APP_LINK_PORT = 8689;

    private final Cloud cloud;
    private final PrintStream out;
    private long majorDomainId = 5101;
    private Gateway gateway;

    CloudStandIn(PrintStream out) {
        this.out = out;
        this.cloud = new Cloud(out);
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        CloudStandIn standIn = new CloudStandIn(out);
        String keystore = "target/tls/server.p12";
        boolean robotGiven = false;
        for (int i = 0; i < args.length; i += 2) {
            switch (args[i]) {
                case "--keystore":
                    keystore = args[i + 1];
                    break;
                case "--major-domain-id":
                    standIn.majorDomainId = Long.parseLong(args[i + 1]);
                    break;
                case "--robot":
                    standIn.addRobot(args[i + 1]);
                    robotGiven = true;
                    break;
                default:
                    throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (!robotGiven) {
            standIn.addRobot("robot6462:ilifex785ai:6462");
        }
        standIn.start(keystore);
        standIn.commands(System.in);
        System.exit(0);
    }

    private void addRobot(String spec) {
        String[] parts = spec.split(":");
        Robot robot = new Robot(parts[0], parts[1], Long.parseLong(parts[2]), new Robot.Listener() {
            @Override
            public void changed(Robot robot) {
                if (gateway != null) {
                    gateway.push(robot);
                }
            }
        });
        cloud.robots.put(robot.physicalId, robot);
    }

    private void start(String keystore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        HttpsServer router = HttpsServer.create(new InetSocketAddress(loopback, ROUTER_PORT), 0);
        router.setHttpsConfigurator(new HttpsConfigurator(ssl));
        router.createContext("/", cloud);
        router.setExecutor(Executors.newCachedThreadPool());
        router.start();

        gateway = new Gateway(new InetSocketAddress(loopback, GATEWAY_PLAIN_PORT), cloud);
        gateway.start();
        TlsFront.start(ssl, loopback, GATEWAY_PORT, GATEWAY_PLAIN_PORT);

        final DatagramSocket pairing = new DatagramSocket(new InetSocketAddress(loopback, SMARTLINK_PORT));
        daemon("pairing", new Runnable() {
            @Override
            public void run() {
                pairing(pairing);
            }
        });
        out.println("listening router https://127.0.0.1:" + ROUTER_PORT + " gateway wss://127.0.0.1:" + GATEWAY_PORT
                + " pairing udp 127.0.0.1:" + SMARTLINK_PORT);
    }

    /**
     * Runs the task on a daemon thread, so that it ends with the program.
     */
    static void daemon(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * A robot not yet bound takes the Wi-Fi credentials, answers with its MAC and announces itself
     * to the app a few times (local message 27: major domain id, sub domain id, physical id).
     */
    private void pairing(DatagramSocket socket) {
        byte[] buffer = new byte[512];
        while (true) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String[] credentials = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).split("\n", 2);
                Robot robot = null;
                synchronized (cloud) {
                    for (Robot candidate : cloud.robots.values()) {
                        if (candidate.owner == 0) {
                            robot = candidate;
                            break;
                        }
                    }
                    if (robot == null) {
                        continue;
                    }
                    robot.joined = true;
                    robot.online = true;
                }
                byte[] mac = robot.physicalId.getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(mac, mac.length, packet.getSocketAddress()));
                out.println("robot " + robot.physicalId + " joined Wi-Fi " + credentials[0]);
                announce(robot);
            } catch (IOException e) {
                return;
            }
        }
    }

    private void announce(Robot robot) throws IOException {
        byte[] id = robot.physicalId.getBytes(StandardCharsets.UTF_8);
        byte[] major = ByteBuffer.allocate(8).putLong(majorDomainId).array();
        byte[] sub = ByteBuffer.allocate(8).putLong(robot.subDomainId).array();
        byte[] payload = ByteBuffer.allocate(8 + id.length).put(major, 2, 6).put(sub, 6, 2).put(id).array();
        byte[] message = ByteBuffer.allocate(4 + payload.length).put((byte) 3).put((byte) 27)
                .putShort((short) payload.length).put(payload).array();
        try (DatagramSocket socket = new DatagramSocket()) {
            for (int i = 0; i < 5; i++) {
                socket.send(new DatagramPacket(message, message.length, InetAddress.getByName("127.0.0.1"), APP_LINK_PORT));
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void commands(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("quit")) {
                return;
            }
            try {
                out.println(command(words) + " " + line.trim());
            } catch (RuntimeException e) {
                out.println("error " + line.trim() + ": " + e.getMessage());
            }
        }
    }

    private String command(String[] words) {
        switch (words[0]) {
            case "bind":
                cloud.bind(robot(words[2]), user(words[1]), null);
                return "ok";
            case "set":
                Robot robot = robot(words[1]);
                int value = Integer.parseInt(words[3]);
                synchronized (robot) {
                    switch (words[2]) {
                        case "work_pattern":
                            // reports the change itself
                            robot.setWorkPattern(value);
                            return "ok";
                        case "battery":
                            robot.battery = value;
                            break;
                        case "error":
                            robot.error = value;
                            break;
                        case "online":
                            robot.online = value != 0;
                            break;
                        default:
                            throw new IllegalArgumentException("no field " + words[2]);
                    }
                }
                robot.changed();
                return "ok";
            case "firmware":
                robot(words[1]).availableFirmware = words[2];
                return "ok";
            case "clean":
                robot(words[1]).clean(Long.parseLong(words[2]));
                return "ok";
            case "profile":
                synchronized (cloud) {
                    user(words[1]).profile.put(words[2], words[3]);
                }
                return "ok";
            case "show":
                out.println("state " + robot(words[1]).describe());
                return "ok";
            default:
                throw new IllegalArgumentException("unknown command");
        }
    }

    private Robot robot(String physicalId) {
        Robot robot = cloud.robots.get(physicalId);
        if (robot == null) {
            throw new IllegalArgumentException("no robot " + physicalId);
        }
        return robot;
    }

    private Cloud.User user(String account) {
        Cloud.User user = cloud.userByEmail(account);
        if (user == null) {
            throw new IllegalArgumentException("no account " + account);
        }
        return user;
    }
}
