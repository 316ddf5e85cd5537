// Stand-in for the vendor cloud's router (README, "Stand-ins").
package cloudstandin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for the vendor cloud's router: the services zc-account, zc-bind, zc-ota and zc-dstore
 * as the app's jobs call them (POST /{service}/v1/{method}), answered from the state it keeps:
 * accounts, verify codes, robots and their bindings, share codes.
 */
class Cloud implements HttpHandler {
    static final String ACK = "X-Zc-Ack";
    static final String ERR = "X-Zc-Err";

    static class User {
        final long id;
        final String email;
        String password;
        final String nickName;
        final Map<String, Object> profile = new LinkedHashMap<>();

        User(long id, String email, String password, String nickName) {
            this.id = id;
            this.email = email;
            this.password = password;
            this.nickName = nickName;
            profile.put("account_src", "");
        }
    }

    /**
     * A refused call: its error code and message.
     */
    static class Refused extends Exception {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Robot> robots = new LinkedHashMap<>();
    private final Map<String, String> verifyCodes = new HashMap<>();
    private final Map<String, Object[]> shareCodes = new HashMap<>();
    private long nextUserId = 1001;
    private long nextDeviceId = 1;
    private final PrintStream log;
    private final Timer timer = new Timer("ota", true);

    Cloud(PrintStream log) {
        this.log = log;
    }

    synchronized User userByEmail(String email) {
        for (User user : users.values()) {
            if (user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    synchronized Robot robotById(long deviceId) {
        for (Robot robot : robots.values()) {
            if (robot.deviceId == deviceId && robot.deviceId != 0) {
                return robot;
            }
        }
        return null;
    }

    /**
     * Binds the robot to the user as its owner.
     */
    synchronized void bind(Robot robot, User user, String name) {
        if (robot.deviceId == 0) {
            robot.deviceId = nextDeviceId++;
        }
        robot.owner = user.id;
        robot.users.clear();
        robot.users.add(user.id);
        robot.name = name == null || name.isEmpty() ? robot.physicalId : name;
        robot.joined = true;
        robot.online = true;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String[] path = exchange.getRequestURI().getPath().split("/");
            if (path.length != 4) {
                throw new Refused(404, "no such method");
            }
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = readAll(exchange.getRequestBody());
            JsonObject req = new JsonObject();
            if ("application/octet-stream".equals(contentType)) {
                String query = exchange.getRequestURI().getRawQuery();
                if (query != null) {
                    for (String pair : query.split("&")) {
                        String[] kv = pair.split("=", 2);
                        req.addProperty(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
                    }
                }
            } else if (body.length > 0) {
                req = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            }
            String subDomain = exchange.getRequestHeaders().getFirst("X-Zc-Sub-Domain");
            String userHeader = exchange.getRequestHeaders().getFirst("X-Zc-User-Id");
            boolean signed = exchange.getRequestHeaders().getFirst("X-Zc-User-Signature") != null;
            User caller;
            synchronized (this) {
                caller = signed && userHeader != null ? users.get(Long.parseLong(userHeader)) : null;
            }
            Reply reply = call(path[1], path[3], req, body, subDomain, caller);
            send(exchange, ACK, reply.attrs, reply.contentType, reply.body);
        } catch (Refused e) {
            JsonObject err = new JsonObject();
            err.addProperty("errorCode", e.code);
            err.addProperty("error", e.getMessage());
            err.addProperty("errorDescription", e.getMessage());
            send(exchange, ERR, new HashMap<String, String>(), "application/x-zc-object",
                    err.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            JsonObject err = new JsonObject();
            err.addProperty("errorCode", 3001);
            err.addProperty("error", "bad request: " + e);
            send(exchange, ERR, new HashMap<String, String>(), "application/x-zc-object",
                    err.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    static class Reply {
        final Map<String, String> attrs = new HashMap<>();
        String contentType = "application/x-zc-object";
        byte[] body;

        Reply(JsonObject object) {
            body = object.toString().getBytes(StandardCharsets.UTF_8);
        }
    }

    private Reply call(String service, String method, JsonObject req, byte[] body, String subDomain, User caller)
            throws Refused {
        switch (service) {
            case "zc-account":
                return new Reply(account(method, req, caller));
            case "zc-bind":
                if ("sendToDevice".equals(method)) {
                    return sendToDevice(req, body, subDomain, signedIn(caller));
                }
                return new Reply(bindService(method, req, subDomain, signedIn(caller)));
            case "zc-ota":
                return new Reply(ota(method, req, signedIn(caller)));
            case "zc-dstore":
                return new Reply(dstore(method, req, signedIn(caller)));
            default:
                throw new Refused(3002, "no such service " + service);
        }
    }

    private static User signedIn(User caller) throws Refused {
        if (caller == null) {
            throw new Refused(3514, "not signed in");
        }
        return caller;
    }

    private static String string(JsonObject req, String key) {
        JsonElement value = req.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private synchronized JsonObject account(String method, JsonObject req, User caller) throws Refused {
        JsonObject ans = new JsonObject();
        String account = string(req, "account");
        switch (method) {
            case "checkExist":
                ans.addProperty("exist", userByEmail(account) != null);
                return ans;
            case "sendVerifyCode":
                String code = String.format("%06d", RANDOM.nextInt(1000000));
                verifyCodes.put(account.toLowerCase(), code);
                log.println("verify code for " + account + ": " + code);
                return ans;
            case "checkVerifyCode":
                ans.addProperty("valid", codeMatches(account, string(req, "verifyCode")));
                return ans;
            case "register": {
                String email = string(req, "email");
                if (userByEmail(email) != null) {
                    throw new Refused(3502, "account already registered");
                }
                useCode(email, string(req, "verifyCode"));
                User user = new User(nextUserId++, email, string(req, "password"), string(req, "nickName"));
                users.put(user.id, user);
                return session(user);
            }
            case "login": {
                User user = userByEmail(account);
                if (user == null) {
                    throw new Refused(3501, "account not found");
                }
                if (!user.password.equals(string(req, "password"))) {
                    throw new Refused(3504, "wrong password");
                }
                return session(user);
            }
            case "resetPassword": {
                User user = userByEmail(account);
                if (user == null) {
                    throw new Refused(3501, "account not found");
                }
                useCode(account, string(req, "verifyCode"));
                user.password = string(req, "password");
                return session(user);
            }
            case "getUserProfile":
                for (Map.Entry<String, Object> entry : signedIn(caller).profile.entrySet()) {
                    ans.addProperty(entry.getKey(), String.valueOf(entry.getValue()));
                }
                return ans;
            case "setUserProfile":
                for (Map.Entry<String, JsonElement> entry : req.entrySet()) {
                    signedIn(caller).profile.put(entry.getKey(), entry.getValue().getAsString());
                }
                return ans;
            case "updateAccessToken":
                ans.addProperty("accessToken", token());
                ans.addProperty("accessTokenExpire", System.currentTimeMillis() + 3600000L);
                return ans;
            default:
                throw new Refused(3002, "no such method " + method);
        }
    }

    private boolean codeMatches(String account, String code) {
        return account != null && code != null && code.equals(verifyCodes.get(account.toLowerCase()));
    }

    private void useCode(String account, String code) throws Refused {
        if (!codeMatches(account, code)) {
            throw new Refused(3503, "wrong verify code");
        }
        verifyCodes.remove(account.toLowerCase());
    }

    private static String token() {
        return Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
    }

    private static JsonObject session(User user) {
        JsonObject ans = new JsonObject();
        long now = System.currentTimeMillis();
        ans.addProperty("userId", user.id);
        ans.addProperty("nickName", user.nickName);
        ans.addProperty("accessToken", token());
        ans.addProperty("refreshToken", token());
        ans.addProperty("accessTokenExpire", now + 3600000L);
        ans.addProperty("refreshTokenExpire", now + 30L * 24 * 3600000L);
        return ans;
    }

    private static JsonObject device(Robot robot) {
        JsonObject device = new JsonObject();
        device.addProperty("deviceId", robot.deviceId);
        device.addProperty("owner", robot.owner);
        device.addProperty("name", robot.name);
        device.addProperty("subDomainId", robot.subDomainId);
        device.addProperty("subDomainName", robot.subDomain);
        device.addProperty("aesKey", robot.aesKey);
        device.addProperty("physicalDeviceId", robot.physicalId);
        device.addProperty("status", robot.online ? 1 : 0);
        return device;
    }

    private Robot boundRobot(long deviceId, User caller) throws Refused {
        Robot robot = robotById(deviceId);
        if (robot == null || !robot.users.contains(caller.id)) {
            throw new Refused(3806, "device not bound to this user");
        }
        return robot;
    }

    private synchronized JsonObject bindService(String method, JsonObject req, String subDomain, User caller)
            throws Refused {
        JsonObject ans = new JsonObject();
        switch (method) {
            case "listDevicesExt": {
                JsonArray devices = new JsonArray();
                for (Robot robot : robots.values()) {
                    if (robot.users.contains(caller.id)) {
                        devices.add(device(robot));
                    }
                }
                ans.add("devices", devices);
                return ans;
            }
            case "isDeviceBound": {
                Robot robot = robots.get(string(req, "physicalDeviceId"));
                ans.addProperty("bound", robot != null && robot.owner != 0);
                return ans;
            }
            case "bindDevice": {
                Robot robot = robots.get(string(req, "physicalDeviceId"));
                if (robot == null || (subDomain != null && !subDomain.isEmpty() && !subDomain.equals(robot.subDomain))) {
                    throw new Refused(3801, "device not found");
                }
                if (robot.owner != 0 && robot.owner != caller.id) {
                    throw new Refused(3802, "device bound by another user");
                }
                if (!robot.joined) {
                    throw new Refused(3807, "device offline");
                }
                bind(robot, caller, string(req, "name"));
                ans.add("device", device(robot));
                log.println("robot " + robot.physicalId + " bound to " + caller.email);
                return ans;
            }
            case "unbindDevice": {
                Robot robot = boundRobot(req.get("deviceId").getAsLong(), caller);
                if (robot.owner == caller.id) {
                    robot.owner = 0;
                    robot.users.clear();
                } else {
                    robot.users.remove(caller.id);
                }
                return ans;
            }
            case "modifyDevice": {
                Robot robot = boundRobot(req.get("deviceId").getAsLong(), caller);
                if (robot.owner != caller.id) {
                    throw new Refused(3805, "only the owner may rename");
                }
                robot.name = string(req, "name");
                return ans;
            }
            case "getShareCode": {
                Robot robot = boundRobot(req.get("deviceId").getAsLong(), caller);
                long timeout = req.has("timeout") ? req.get("timeout").getAsLong() : 300;
                String code = Long.toString(Math.abs(RANDOM.nextLong()), 36).substring(0, 8).toUpperCase();
                shareCodes.put(code, new Object[]{robot, System.currentTimeMillis() + timeout * 1000});
                ans.addProperty("shareCode", code);
                return ans;
            }
            case "bindDeviceWithShareCode": {
                Object[] share = shareCodes.get(string(req, "shareCode"));
                if (share == null || (Long) share[1] < System.currentTimeMillis() || ((Robot) share[0]).owner == 0) {
                    throw new Refused(3803, "share code invalid or expired");
                }
                Robot robot = (Robot) share[0];
                if (!robot.users.contains(caller.id)) {
                    robot.users.add(caller.id);
                }
                ans.add("device", device(robot));
                return ans;
            }
            default:
                throw new Refused(3002, "no such method " + method);
        }
    }

    private Reply sendToDevice(JsonObject req, byte[] body, String subDomain, User caller) throws Refused {
        Robot robot;
        synchronized (this) {
            robot = robots.get(string(req, "physicalDeviceId"));
            if (robot == null || !robot.users.contains(caller.id)) {
                throw new Refused(3806, "device not bound to this user");
            }
            if (!robot.online) {
                throw new Refused(3807, "device offline");
            }
        }
        int code = Integer.parseInt(string(req, "messageCode"));
        byte[] answer = robot.handle(code, body);
        if (answer == null) {
            throw new Refused(3808, "device does not know message " + code);
        }
        Reply reply = new Reply(new JsonObject());
        reply.attrs.put("code", String.valueOf(code));
        reply.contentType = "application/octet-stream";
        reply.body = answer;
        return reply;
    }

    private synchronized JsonObject ota(String method, JsonObject req, User caller) throws Refused {
        final Robot robot = boundRobot(req.get("deviceId").getAsLong(), caller);
        JsonObject ans = new JsonObject();
        switch (method) {
            case "checkUpdate":
                boolean update = !robot.firmware.equals(robot.availableFirmware);
                ans.addProperty("update", update ? 1 : 0);
                if (update) {
                    ans.addProperty("currentVersion", robot.firmware);
                    ans.addProperty("targetVersion", robot.availableFirmware);
                    ans.addProperty("status", 0);
                    ans.addProperty("otaMode", 1);
                    ans.addProperty("upgradeLog", "firmware " + robot.availableFirmware);
                    ans.add("files", new JsonArray());
                }
                return ans;
            case "confirmUpdate":
                final String target = string(req, "targetVersion");
                if (!target.equals(robot.availableFirmware)) {
                    throw new Refused(3809, "no such firmware " + target);
                }
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        robot.upgrade(target);
                        log.println("robot " + robot.physicalId + " upgraded to " + target);
                    }
                }, 2000);
                return ans;
            default:
                throw new Refused(3002, "no such method " + method);
        }
    }

    private synchronized JsonObject dstore(String method, JsonObject req, User caller) throws Refused {
        if (!"scanDeviceData".equals(method)) {
            throw new Refused(3002, "no such method " + method);
        }
        Robot robot = boundRobot(req.get("deviceId").getAsLong(), caller);
        long start = req.has("startTime") ? req.get("startTime").getAsLong() : 0;
        long end = req.has("endTime") && req.get("endTime").getAsLong() > 0 ? req.get("endTime").getAsLong() : Long.MAX_VALUE;
        int limit = req.has("limit") && req.get("limit").getAsInt() > 0 ? req.get("limit").getAsInt() : Integer.MAX_VALUE;
        JsonArray objects = new JsonArray();
        List<long[]> history;
        synchronized (robot) {
            history = new ArrayList<>(robot.history);
        }
        for (long[] run : history) {
            if (run[0] >= start && run[0] <= end && objects.size() < limit) {
                JsonObject record = new JsonObject();
                record.addProperty("start_time", run[0]);
                record.addProperty("work_time", run[1]);
                record.addProperty("clean_area", run[2]);
                objects.add(record);
            }
        }
        JsonObject ans = new JsonObject();
        ans.add("objects", objects);
        return ans;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, String name, Map<String, String> attrs, String contentType,
                             byte[] body) throws IOException {
        exchange.getResponseHeaders().set("X-Zc-Msg-Name", name);
        for (Map.Entry<String, String> attr : attrs.entrySet()) {
            exchange.getResponseHeaders().set("X-Zc-Msg-Attr_" + attr.getKey(), attr.getValue());
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
