// Stand-in for the vendor cloud's gateway (README, "Stand-ins").
package cloudstandin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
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
        conn.send(reply.toString());
    }

    /**
     * Java-WebSocket 1.3.0's server can leave a frame queued: a send from another thread sets the
     * key to read and write while the selector thread, ending a write pass on a stale ready set,
     * finds the queue empty and sets it back to read only. This daemon loop hands any connection
     * whose queue holds frames while its key lacks the write interest back to the selector.
     */
    @Override
    public void start() {
        super.start();
        CloudStandIn.daemon("gateway-writes", new Runnable() {
            @Override
            public void run() {
                while (true) {
                    for (WebSocket conn : sessions.keySet()) {
                        WebSocketImpl impl = (WebSocketImpl) conn;
                        SelectionKey key = impl.key;
                        try {
                            if (!impl.outQueue.isEmpty() && key != null
                                    && (key.interestOps() & SelectionKey.OP_WRITE) == 0) {
                                onWriteDemand(conn);
                            }
                        } catch (CancelledKeyException e) {
                            // the connection is closing
                        }
                    }
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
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
                entry.getKey().send(frame.toString());
            }
        }
    }
}
