// Stand-in for the vendor cloud's gateway (README, "Stand-ins").
package cloudstandin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.Framedata;
import org.java_websocket.framing.FramedataImpl1;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the vendor cloud's gateway: a WebSocket server (behind TlsFront) that answers
 * loginWithSign, heartbeat, subscribe and unSubscribe frames, and pushes a robot's zc-property
 * data ("deviceData") to each signed-in connection that subscribed it.
 */
class Gateway extends WebSocketServer {
    private static class Session {
        long userId;
        /**
         * Each subscribed topic with the user whose signed frame subscribed it.
         */
        final Map<String, Long> topics = new ConcurrentHashMap<>();
    }

    private final Cloud cloud;
    private final Map<WebSocket, Session> sessions = new ConcurrentHashMap<>();

    Gateway(InetSocketAddress address, Cloud cloud) {
        super(address);
        this.cloud = cloud;
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        sessions.put(conn, new Session());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        sessions.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn != null) {
            sessions.remove(conn);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Session session = sessions.get(conn);
        JsonObject req = JsonParser.parseString(message).getAsJsonObject();
        String name = req.get("name").getAsString();
        int errCode = 0;
        String error = null;
        switch (name) {
            case "loginWithSign":
                long userId = req.get("userId").getAsLong();
                synchronized (cloud) {
                    if (cloud.users.containsKey(userId)) {
                        session.userId = userId;
                    } else {
                        errCode = 3514;
                        error = "not signed in";
                    }
                }
                break;
            case "heartbeat":
                break;
            case "subscribe":
            case "unSubscribe":
                JsonElement payload = req.get("payload");
                long subscriber = req.get("userId").getAsLong();
                boolean known;
                synchronized (cloud) {
                    known = cloud.users.containsKey(subscriber);
                }
                if (session.userId == 0 || !known || payload == null || !payload.isJsonObject()) {
                    errCode = 3514;
                    error = "not signed in";
                    break;
                }
                String topic = payload.getAsJsonObject().get("type").getAsString() + "/"
                        + payload.getAsJsonObject().get("key").getAsString();
                if (name.equals("subscribe")) {
                    session.topics.put(topic, subscriber);
                } else {
                    session.topics.remove(topic);
                }
                break;
            default:
                errCode = 3002;
                error = "no such frame " + name;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("seqId", req.get("seqId").getAsInt());
        reply.addProperty("name", name);
        reply.addProperty("errCode", errCode);
        reply.addProperty("error", error);
        if (req.has("subDomain")) {
            reply.add("subDomain", req.get("subDomain"));
        }
        send(conn, reply.toString());
    }

    /**
     * Sends a frame and a ping behind it: the app's WebSocket client (Java-WebSocket 1.3.0) may
     * keep the last TLS record it has read undecoded until more data arrives, and the ping is
     * that data.
     */
    private static void send(WebSocket conn, String frame) {
        conn.send(frame);
        FramedataImpl1 ping = new FramedataImpl1(Framedata.Opcode.PING);
        ping.setFin(true);
        conn.sendFrame(ping);
    }

    /**
     * Pushes the robot's properties to the connections of its users that subscribed them.
     */
    void push(Robot robot) {
        String topic = "zc-property/" + robot.deviceId;
        JsonObject data = new JsonObject();
        data.addProperty("type", "zc-property");
        data.addProperty("key", String.valueOf(robot.deviceId));
        data.addProperty("value", robot.property());
        JsonObject frame = new JsonObject();
        frame.addProperty("seqId", -1);
        frame.addProperty("name", "deviceData");
        frame.addProperty("errCode", 0);
        frame.addProperty("subDomain", robot.subDomain);
        frame.addProperty("payload", data.toString());
        for (Map.Entry<WebSocket, Session> entry : sessions.entrySet()) {
            Session session = entry.getValue();
            Long subscriber = session.topics.get(topic);
            if (subscriber != null && robot.users.contains(subscriber)) {
                send(entry.getKey(), frame.toString());
            }
        }
    }
}
