/*
 * Keeps one WebSocket connection to the app gateway for push updates on watched tables, and relays
 * each socket callback to a main-looper Handler so the protocol steps run on the main thread.
 * connect() builds a client through init(); onOpen posts MSG_CONNECT_SUCCESS, the handler sends
 * loginWithSign, and the login reply completes the waiting callbacks and starts the heartbeat
 * loop. watch, rewatch and unwatch send signed requests tagged with the next seqId and park their
 * callbacks under that id until a reply with the same seqId arrives. After a close or error that
 * disconnect() did not request, the socket callbacks wait a doubling delay and post
 * MSG_REWATCHING, which reconnects and sends the remembered tables again; disconnect() resets all
 * state and stops that loop.
 */
package com.bradalin.cloudservice;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bradalin.common.ACConfiguration;
import com.bradalin.common.ACHelper;
import com.bradalin.common.ACSignature;
import com.bradalin.service.ACException;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACPushMgr;
import com.bradalin.service.ACPushReceive;
import com.bradalin.service.ACPushTable;
import com.bradalin.utils.ACUtils;
import com.bradalin.utils.LogUtil;
import com.bradalin.utils.PreferencesUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;

public class ACPushManager implements ACPushMgr {
    public static final String TAG = ACPushManager.class.getSimpleName();
    /**
     * Sent as the "ver" field in the header of every request built here.
     */
    private static final String VERSION = "1.1.0";
    /**
     * Ceiling for the reconnect back-off; reconnectTime doubles from 2000 until it is no longer
     * below this, so the delays run 2000, 4000, 8000, 16000 ms and then stay at 16000.
     */
    private static final int MAX_TIME = 1000 * 16;

    /**
     * Interval between heartbeats sent to the cloud
     */
    private static final int HEARTBEAT_PERIOD = 1000 * 120;

    /**
     * Heartbeat reception timeout
     */
    private static final int HEARTBEAT_TIMEOUT = 1000 * 180;

    /**
     * Handler message codes.
     */
    private static final int MSG_CONNECT_ERROR = -1;
    private static final int MSG_CONNECT_SUCCESS = 0;
    private static final int MSG_DATA = 1;
    private static final int MSG_REWATCHING = 2;
    private static final int MSG_HEARTBEAT = 3;

    /**
     * Replaced by each init() and set to null by disconnect(); the socket callbacks compare it
     * with themselves to decide whether a reconnect is still theirs to post.
     */
    WebSocketClient client;
    /**
     * Gets each "data" push; disconnect() clears it, so it must be set again after a manual
     * disconnect.
     */
    PayloadCallback<ACPushReceive> receiver;
    /**
     * Told onConnect and onDisconnect straight from the socket callbacks, not through the handler;
     * disconnect() leaves it in place.
     */
    StatusEvent statusEvent;
    /**
     * Set just after client.connect() in connect(); completed and then nulled by the login reply
     * or MSG_CONNECT_ERROR, and reused by MSG_REWATCHING while it is still pending.
     */
    VoidCallback connectCallback;
    /**
     * Callbacks from connect() calls made while a connection attempt is already in progress; all
     * are completed with success once loginWithSign succeeds, or given its error when it fails,
     * and are then cleared.
     */
    List<VoidCallback> syncCallbacks;
    /**
     * Time of the last login success or heartbeat reply; MSG_HEARTBEAT measures HEARTBEAT_TIMEOUT
     * from it, and disconnect() sets it back to 0.
     */
    private long timestamp = 0;

    /**
     * Sleep before the next reconnect attempt; a successful onOpen and disconnect() both set it
     * back to 2000.
     */
    private int reconnectTime = 2000;//socket重新连接时间

    /**
     * Each request stores its callback under the current value, writes the same value into its
     * header and then post-increments. Example: a watch at seqId 5 stores its callback under 5,
     * sends seqId 5 and leaves the counter at 6, so a reply carrying seqId 5 finds it.
     * loginWithSign also uses up a value; disconnect() resets the counter to 0.
     */
    public int seqId = 0;
    /**
     * True from the start of a connection attempt until onOpen or disconnect(); while it is set, a
     * plain connect() call is queued in syncCallbacks.
     */
    private boolean onConnect = false;
    /**
     * True only while the socket is open, from onOpen until onClose, onError or disconnect().
     */
    private boolean isConnect = false;
    /**
     * Set by disconnect() and cleared by init(); while it is set, onClose and onError schedule no
     * reconnect.
     */
    private boolean disconnect = false;
    /**
     * Set by MSG_REWATCHING so that connect() skips the network check, the in-progress queue and
     * the already-connected early return; connect() clears it again.
     */
    private boolean reConnect = false;
    /**
     * Marks a dropped socket whose reconnect is pending; watch() still accepts calls in this
     * state, and connect() reports success at once.
     */
    private boolean isReWatching = false;

    /**
     * Guards pushTables in watch(), unwatchAll() and both rewatch loops in the handler.
     */
    private final Object lock = new Object();

    /**
     * Bound to the main looper, so every MSG_ case below, and each callback it completes, runs on
     * the main thread whatever thread posted the message.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Report to the pending connect callback once, then tear down so no automatic
                // reconnect follows.
                case MSG_CONNECT_ERROR:
                    if (connectCallback != null) {
                        connectCallback.error((ACException) msg.obj);
                    }
                    connectCallback = null;
                    failSyncCallbacks((ACException) msg.obj);
                    disconnect();
                    break;
                // The socket is open, so authenticate before any watch is answered.
                case MSG_CONNECT_SUCCESS:
                    LogUtil.d(TAG, "onConnect");
                    loginWithSign();
                    break;
                case MSG_DATA:
                    // Holds the bytes of either kind of frame, since both onMessage overloads post
                    // byte arrays.
                    byte[] message = (byte[]) msg.obj;
                    ACObject resp = new ACObject();
                    // An unreadable frame is ignored.
                    try {
                        ACObjectMarshaller.unmarshal(resp, message);
                    } catch (IOException e) {
                        break;
                    }

                    // The reply's "name" picks the branch below; names not listed are ignored.
                    String name = resp.getString("name");
                    long errCode = resp.getLong("errCode");
                    String errMsg = resp.getString("errMsg");
                    String errDesc = resp.getString("errDesc");
                    // The reply's seqId, which shadows the field; it is matched against the keys
                    // of the callback maps.
                    long seqId = resp.getLong("seqId");
                    switch (name) {
                        case "loginWithSign":
                            if (errCode == 0) {
                                LogUtil.d(TAG, seqId + ":" + "loginWithSign success");
                                if (connectCallback != null) {
                                    connectCallback.success();
                                }
                                connectCallback = null;
                                // These are the callbacks from connect() calls made while this
                                // attempt was in progress.
                                if(syncCallbacks != null && syncCallbacks.size() > 0) {
                                    for (VoidCallback callback : syncCallbacks) {
                                        callback.success();
                                    }
                                    syncCallbacks.clear();
                                }
                                // Starts the timeout window at login, so the first heartbeat check
                                // measures from here.
                                timestamp = System.currentTimeMillis();
                                // Starts the heartbeat loop, replacing one left from an earlier
                                // login; each MSG_HEARTBEAT reschedules itself until the timeout
                                // closes the socket.
                                handler.removeMessages(MSG_HEARTBEAT);
                                handler.sendEmptyMessageDelayed(MSG_HEARTBEAT, HEARTBEAT_PERIOD);
                            } else if (errCode == 3515) {
                                // The access token is refreshed on a new thread, not on the
                                // handler's thread, and login is then sent again from there;
                                // connectCallback stays pending so the next login reply completes
                                // it. If the refresh throws, MSG_CONNECT_ERROR fails the callbacks
                                // and tears down.
                                LogUtil.d(TAG, seqId + ":" + "loginWithSign failed[" + errCode + "-->" + errMsg + "(" + errDesc + ")]");
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            LogUtil.d(TAG, "updateAccessToken");
                                            AC.accountMgr().updateAccessToken();
                                            loginWithSign();
                                        } catch (ACException e) {
                                            handler.obtainMessage(MSG_CONNECT_ERROR, e).sendToTarget();
                                        }
                                    }
                                }).start();
                            } else {
                                // Any other error code fails the pending and queued connect
                                // callbacks with the server's code and message, and then
                                // disconnects.
                                LogUtil.d(TAG, seqId + ":" + "loginWithSign failed[" + errCode + "-->" + errMsg + "(" + errDesc + ")]");
                                if (connectCallback != null) {
                                    connectCallback.error(new ACException((int) errCode, errMsg, errDesc));
                                }
                                connectCallback = null;
                                failSyncCallbacks(new ACException((int) errCode, errMsg, errDesc));
                                disconnect();
                            }
                            break;

                        case "watch":
                            if (errCode == 0) {
                                LogUtil.d(TAG, seqId + ":" + "watch success");

                                // Calls the callback stored under the reply's seqId; a reply whose
                                // seqId has no entry is ignored.
                                for (int key : watchCallbacks.keySet()) {
                                    if (seqId == key) {
                                        watchCallbacks.get(key).success();
                                    }
                                }

                            } else {
                                LogUtil.d(TAG, seqId + ":" + "watch failed[" + errCode + "-->" + errMsg + "(" + errDesc + ")]");

                                for (int key : watchCallbacks.keySet()) {
                                    if (seqId == key) {
                                        watchCallbacks.get(key).error(new ACException((int) errCode, errMsg, errDesc));
                                    }
                                }
                            }
                            break;

                        case "unwatch":
                            if (errCode == 0) {
                                LogUtil.d(TAG, seqId + ":" + "unwatch success");

                                // Same seqId lookup as for watch, using the unwatch callbacks.
                                for (int key : unwatchCallbacks.keySet()) {
                                    if (seqId == key) {
                                        unwatchCallbacks.get(key).success();
                                    }
                                }

                            } else {
                                LogUtil.d(TAG, seqId + ":" + "unwatch failed[" + errCode + "-->" + errMsg + "(" + errDesc + ")]");
                                for (int key : unwatchCallbacks.keySet()) {
                                    if (seqId == key) {
                                        unwatchCallbacks.get(key).error(new ACException((int) errCode, errMsg, errDesc));
                                    }
                                }
                            }
                            break;

                        case "rewatch":
                            // The server asked for the watches again: each remembered table is
                            // sent again on the current socket, with no reconnect, and the outcome
                            // is only logged.
                            LogUtil.d(TAG, seqId + ":" + "cloud call me to rewatch");
                            synchronized (lock) {
                                for (ACPushTable pushTable : pushTables) {
                                    rewatch(pushTable, new VoidCallback() {
                                        @Override
                                        public void success() {
                                            LogUtil.d(TAG, "rewatch success");
                                        }

                                        @Override
                                        public void error(ACException exception) {
                                            LogUtil.d(TAG, "rewatch failed:" + exception.toString());
                                        }
                                    });
                                }
                            }
                            break;

                        case "data":
                            // The payload carries className, opType and data; the push is tracked
                            // as an event before it reaches the receiver, if one is set.
                            ACObject payload = resp.getACObject("payload");
                            LogUtil.d(TAG, "receive:\n" + resp.toString());

                            String className = payload.getString("className");
                            int opType = payload.getInt("opType");
                            ACObject data = payload.getACObject("data");

                            AC.sEventManager.track(new ReceiveEvent(className, opType, data.toString()));
                            if (receiver != null) {
                                ACPushReceive receive = new ACPushReceive(className, opType, data);
                                receiver.success(receive);
                            }
                            break;

                        case "heartbeat":
                            LogUtil.d(TAG, "receive heartbeat");
                            // Only a heartbeat reply moves this forward between logins, which
                            // keeps MSG_HEARTBEAT from closing the socket.
                            timestamp = System.currentTimeMillis();
                            break;
                    }
                    break;
                // Posted by onClose or onError after the back-off sleep; reConnect makes the
                // connect() below go past the checks that would otherwise return early while a
                // reconnect is pending.
                case MSG_REWATCHING:
                    LogUtil.d(TAG, "rewatching");
                    reConnect = true;
                    // A connect callback that is still waiting is carried over so its caller hears
                    // the result of this attempt.
                    if (connectCallback != null) {
                        connect(connectCallback);
                    } else {
                        // With nothing waiting, the callback sends the remembered tables again
                        // once login succeeds.
                        connect(new VoidCallback() {
                            @Override
                            public void success() {
                                synchronized (lock) {
                                    for (ACPushTable pushTable : pushTables) {
                                        rewatch(pushTable, new VoidCallback() {
                                            @Override
                                            public void success() {
                                                LogUtil.d(TAG, "rewatch success");
                                            }

                                            @Override
                                            public void error(ACException exception) {
                                                LogUtil.d(TAG, "rewatch failed:" + exception.toString());
                                            }
                                        });
                                    }
                                }
                            }

                            @Override
                            public void error(ACException exception) {
                                LogUtil.d(TAG, "connect failed:" + exception.toString());
                            }
                        });
                    }
                    break;

                case MSG_HEARTBEAT:
                    // Example: last reply at 0 s; the check at 120 s finds 120000 < 180000, so it
                    // sends a heartbeat and checks again; if no reply comes, the check at 240 s
                    // finds 240000 >= 180000 and closes. The closing branch does not reschedule,
                    // so the loop stops until the next login restarts it.
                    if (System.currentTimeMillis() - timestamp >= HEARTBEAT_TIMEOUT) {
                        LogUtil.d(TAG, "no receive heartbeat, close client[" + isConnect + "] to reconnect...");
                        if (isConnect) {
                            // Closing lets onClose see disconnect still false and schedule a
                            // reconnect; if the socket is already down, nothing is closed here.
                            client.close();
                        }
                    } else {
                        heartbeat();
                        handler.sendEmptyMessageDelayed(MSG_HEARTBEAT, HEARTBEAT_PERIOD);
                    }
                    break;
            }
        }
    };

    /**
     * Tables to send again after a reconnect: watch() appends without checking for an equal entry,
     * unwatch() removes every equal entry, and unwatchAll() and disconnect() clear it.
     */
    public List<ACPushTable> pushTables = new ArrayList<>();
    /**
     * Callbacks for watch and rewatch requests, keyed by the seqId each request was sent with;
     * disconnect() clears both maps.
     */
    Map<Integer, VoidCallback> watchCallbacks = new HashMap<>();
    Map<Integer, VoidCallback> unwatchCallbacks = new HashMap<>();

    /**
     * Checks run in this order: login state, network (skipped on reconnect), an attempt already in
     * progress (queue and return), already connected or reconnect pending (succeed at once), and
     * only then a new socket. Synchronized, so two callers cannot both start a socket.
     */
    @Override
    public synchronized void connect(VoidCallback connectCallback) {
        // Every outcome below is reported through this wrapper, which pairs the caller's callback
        // with a ConnectEvent.
        VoidEventCallback callbackWrapper = new VoidEventCallback(new ConnectEvent(), connectCallback);
        if (!AC.accountMgr().isLogin()) {
            if (callbackWrapper != null) {
                callbackWrapper.error(new ACException(ACException.NO_LOGIN, "no login"));
            }
            return;
        }

        if (!reConnect && !ACUtils.isNetworkConnected()) {
            if (callbackWrapper != null) {
                callbackWrapper.error(new ACException(ACException.NO_NETWORK_AVAILABLE, "no network available"));
            }
            return;
        }

        // A second caller during an attempt is queued rather than starting another socket; the
        // login reply or failSyncCallbacks completes it later.
        if (onConnect && !reConnect) {
            LogUtil.d(TAG, "socket now is connecting, wait until socket connected");
            if(syncCallbacks == null) {
                syncCallbacks = new ArrayList<>();
            }
            if(callbackWrapper != null) {
                syncCallbacks.add(callbackWrapper);
            }
            return;
        }
        onConnect = true;
        LogUtil.d(TAG, "isConnect:" + isConnect + " isRewatching:" + isReWatching + " reconnect:" + reConnect);
        // While connected, or while a reconnect is already scheduled, a plain call reports success
        // without opening anything.
        if (isConnect || isReWatching) {
            if (!reConnect) {
                LogUtil.d(TAG, "socket has been connected, return");
                onConnect = false;
                if (callbackWrapper != null) {
                    callbackWrapper.success();
                }
                reConnect = false;
                return;
            }
        }
        LogUtil.d(TAG, "connecting");
        // init() must run first because it builds the client that connect() opens; the
        // java_websocket connect() returns before the handshake, and its result comes back through
        // onOpen or onError.
        init();
        client.connect();
        this.connectCallback = callbackWrapper;
        reConnect = false;
    }

    /**
     * Builds a fresh client for the configured gateway address and clears the manual-disconnect
     * flag, so this client's closes may schedule reconnects again.
     */
    private void init() {
        try {
            disconnect = false;
            String host = ACConfiguration.getAppGatewayAddr();
            LogUtil.d(TAG, host);
            // Draft_17 selects the java_websocket library's RFC 6455 handshake.
            client = new WebSocketClient(new URI(host), new Draft_17()) {
                @Override
                public void onOpen(ServerHandshake serverHandshake) {
                    LogUtil.d(TAG, "onOpen");
                    if (statusEvent != null) {
                        statusEvent.onConnect();
                    }
                    // A successful open resets the back-off and ends both the in-progress and the
                    // pending-reconnect states.
                    reconnectTime = 2000;
                    onConnect = false;
                    isConnect = true;
                    isReWatching = false;
                    try {
                        // Refreshes the token if it expires within the next 5 s and the refresh
                        // token is still valid. Example: expiry at now+3000 is below now+5000, so
                        // it refreshes; a stored expiry of 0, meaning none is saved, skips the
                        // refresh.
                        final long now = System.currentTimeMillis() + 5000;
                        long permissionExpire = PreferencesUtils.getLong(AC.context, ACConfiguration.KEY_TOKEN_EXPIRE, 0);
                        long refreshTokenExpire = PreferencesUtils.getLong(AC.context, ACConfiguration.KEY_REFRESH_TOKEN_EXPIRE, 0);
                        if ((permissionExpire != 0) && (permissionExpire < now) && (refreshTokenExpire > now)) {
                            AC.accountMgr().updateAccessToken(); //检查accessToken是否过期
                        }
                        // Login is posted rather than sent here so it runs on the handler thread
                        // with the rest of the protocol.
                        handler.sendEmptyMessage(MSG_CONNECT_SUCCESS);
                    } catch (ACException e) {
                        // A failed refresh takes the same path as a failed connect: the callbacks
                        // are failed and the manager disconnects.
                        Message msg = handler.obtainMessage();
                        msg.what = MSG_CONNECT_ERROR;
                        msg.obj = e;
                        handler.sendMessage(msg);
                    }
                }

                @Override
                public void onMessage(String text) {
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_DATA;
                    // Text frames are turned into bytes so both frame kinds go through the same
                    // unmarshal step.
                    msg.obj = text.getBytes();
                    handler.sendMessage(msg);
                }

                @Override
                public void onMessage(ByteBuffer bytes) {
                    Message msg = handler.obtainMessage();
                    msg.what = MSG_DATA;
                    msg.obj = bytes.array();
                    handler.sendMessage(msg);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    LogUtil.d(TAG, "onClose:" + reason);
                    if (statusEvent != null) {
                        statusEvent.onDisconnect();
                    }
                    // A disconnect event is tracked only if the socket had been open; it carries
                    // no error only for a normal close started on this side.
                    if (isConnect) {
                        boolean succ = code == CloseFrame.NORMAL && !remote;
                        AC.sEventManager.track(new DisconnectEvent(succ ? null : new ACException(ACException.INTERNAL_ERROR)));
                    }
                    isConnect = false;
                    // Only a close that disconnect() did not request marks a reconnect as pending.
                    if(!disconnect){
                        isReWatching =true;
                    }
                    try {
                        // The wait happens on the socket's callback thread, so the reconnect
                        // message is delayed by the current back-off.
                        Thread.sleep(reconnectTime);
                    } catch (InterruptedException e) {
                    }
                    //If it is a manual close, no recall is required. A failed attempt reports onError
                    //and then onClose; once a reconnect has replaced this client, it posts no other.
                    if(!disconnect && client == this){
                        // Doubling comes after the sleep, so the first retry waits 2000 ms and the
                        // next one 4000 ms.
                        if(reconnectTime < MAX_TIME){
                            reconnectTime = reconnectTime * 2;
                        }
                        handler.sendEmptyMessage(MSG_REWATCHING);
                    }
                }

                @Override
                public void onError(Exception e) {
                    LogUtil.d(TAG, "onError:" + e.getMessage());
                    if (statusEvent != null) {
                        statusEvent.onDisconnect();
                    }
                    isConnect = false;
                    // Unlike onClose, an error marks a reconnect pending even after a manual
                    // disconnect, though the disconnect check below still posts nothing then.
                    isReWatching = true;
                    try {
                        Thread.sleep(reconnectTime);
                    } catch (InterruptedException e1) {
                    }
                    if(!disconnect && client == this){
                        if(reconnectTime < MAX_TIME){
                            reconnectTime = reconnectTime * 2;
                        }
                        handler.sendEmptyMessage(MSG_REWATCHING);
                    }

                }
            };
        } catch (URISyntaxException e) {
        }
    }

    /**
     * Authenticates the open socket with a freshly generated signature; its reply, matched by name
     * and not by seqId, decides whether connect succeeds.
     */
    public void loginWithSign() {
        LogUtil.d(TAG, seqId + ":" + "loginWithSign");
        ACObject operator = new ACObject();
        ACObject header = new ACObject();
        header.put("name", "loginWithSign");
        header.put("type", "json");
        header.put("ver", VERSION);
        // Post-increment: the header gets the current value and the counter moves on by one.
        header.put("seqId", seqId++);

        ACObject verifySign = new ACObject();
        // A new signature is made per request; the userId is read from preferences, defaulting to
        // 0 when none is stored.
        ACSignature signature = new ACHelper().genSignature();
        verifySign.put("domain", AC.majorDomain);
        verifySign.put("userId", PreferencesUtils.getLong(AC.context, ACConfiguration.KEY_USERID, 0));
        verifySign.put("timestamp", signature.getTimestamp());
        verifySign.put("timeout", signature.getTimeout());
        verifySign.put("nonce", signature.getNonce());
        verifySign.put("sign", signature.getSignature());

        ACObject payload = new ACObject();
        // Sent as a number, 120, in the login payload.
        payload.put("keepAlive", 120);

        operator.put("header", header);
        operator.put("verifySign", verifySign);
        operator.put("payload", payload);
        try {
            client.send(ACObjectMarshaller.marshal(operator));
        } catch (Exception e) {
        }
    }

    /**
     * Refuses only when the socket is neither open nor waiting to reconnect; a table accepted
     * during a pending reconnect is still recorded, so the rewatch after reconnecting includes it.
     */
    @Override
    public synchronized void watch(ACPushTable pushTable, VoidCallback callback) {
        if (!isConnect && !isReWatching) {
            callback.error(new ACException(ACException.CONNECTED_FIRST, "you should use connect first"));
            return;
        }
        LogUtil.d(TAG, seqId + ":" + "watch---className[" + pushTable.getClassName() + "], primaryKey[" + pushTable.getPrimaryKey().toString() + "]");
        synchronized (lock) {
            pushTables.add(pushTable);
        }
        VoidEventCallback callbackWrapper = new VoidEventCallback(new WatchEvent(pushTable), callback);
        // The callback is stored under the current seqId before the header line below uses that
        // same value and increments it.
        watchCallbacks.put(seqId, callbackWrapper);
        ACObject operator = new ACObject();
        ACObject header = new ACObject();
        header.put("name", "watch");
        header.put("type", "json");
        header.put("ver", VERSION);
        header.put("seqId", seqId++);

        operator.put("header", header);

        ACObject payload = new ACObject();
        payload.put("className", pushTable.getClassName());
        payload.put("primaryKey", pushTable.getPrimaryKey());
        // The opType is sent with the watch; unwatch requests carry only className and primaryKey.
        payload.put("opType", pushTable.getOpType());
        operator.put("payload", payload);

        ACObject verifySign = new ACObject();
        ACSignature signature = new ACHelper().genSignature();
        verifySign.put("domain", AC.majorDomain);
        verifySign.put("userId", PreferencesUtils.getLong(AC.context, ACConfiguration.KEY_USERID, 0));
        verifySign.put("timestamp", signature.getTimestamp());
        verifySign.put("timeout", signature.getTimeout());
        verifySign.put("nonce", signature.getNonce());
        verifySign.put("sign", signature.getSignature());

        operator.put("verifySign", verifySign);

        try {
            client.send(ACObjectMarshaller.marshal(operator));
        } catch (Exception e) {
        }
    }

    /**
     * Same request as watch() but with no connection check and no change to pushTables; used to
     * send the remembered tables again after a reconnect or on the server's request.
     */
    public void rewatch(ACPushTable pushTable, VoidCallback callback) {
        LogUtil.d(TAG, seqId + ":" + "rewatch");
        VoidEventCallback callbackWrapper = new VoidEventCallback(new WatchEvent(pushTable), callback);
        watchCallbacks.put(seqId, callbackWrapper);
        ACObject operator = new ACObject();
        ACObject header = new ACObject();
        header.put("name", "watch");
        header.put("type", "json");
        header.put("ver", VERSION);
        header.put("seqId", seqId++);

        operator.put("header", header);

        ACObject payload = new ACObject();
        payload.put("className", pushTable.getClassName());
        payload.put("primaryKey", pushTable.getPrimaryKey());
        payload.put("opType", pushTable.getOpType());
        operator.put("payload", payload);

        ACObject verifySign = new ACObject();
        ACSignature signature = new ACHelper().genSignature();
        verifySign.put("domain", AC.majorDomain);
        verifySign.put("userId", PreferencesUtils.getLong(AC.context, ACConfiguration.KEY_USERID, 0));
        verifySign.put("timestamp", signature.getTimestamp());
        verifySign.put("timeout", signature.getTimeout());
        verifySign.put("nonce", signature.getNonce());
        verifySign.put("sign", signature.getSignature());

        operator.put("verifySign", verifySign);

        try {
            client.send(ACObjectMarshaller.marshal(operator));
        } catch (Exception e) {
        }
    }

    /**
     * The table is removed locally first, so it will not be sent again even when no request can be
     * made; offline or disconnected, the callback succeeds at once.
     */
    @Override
    public synchronized void unwatch(ACPushTable pushTable, VoidCallback callback) {
        for (int i = 0; i < pushTables.size(); i++) {
            ACPushTable table = pushTables.get(i);
            if (table.equals(pushTable)) {
                LogUtil.d(TAG, "remove className[" + pushTable.getClassName() + "], payload[" + pushTable.getPrimaryKey().toString() + "]");
                pushTables.remove(table);
                // Steps back so the element shifted into this index is checked too. Example: [A,
                // B, A] with A removed gives [B, A] at i=0, then [B] at i=1.
                --i;
            }
        }
        if (!ACUtils.isNetworkConnected() || !isConnect) {
            callback.success();
            return;
        }
        LogUtil.d(TAG, seqId + ":" + "unwatch");
        VoidEventCallback callbackWrapper = new VoidEventCallback(new UnwatchEvent(pushTable), callback);
        // The reply with the same seqId completes this wrapper through the unwatch branch of the
        // handler.
        unwatchCallbacks.put(seqId, callbackWrapper);
        ACObject operator = new ACObject();
        ACObject header = new ACObject();
        header.put("name", "unwatch");
        header.put("type", "json");
        header.put("ver", VERSION);
        header.put("seqId", seqId++);

        operator.put("header", header);

        ACObject payload = new ACObject();
        payload.put("className", pushTable.getClassName());
        payload.put("primaryKey", pushTable.getPrimaryKey());
        operator.put("payload", payload);

        ACObject verifySign = new ACObject();
        ACSignature signature = new ACHelper().genSignature();
        verifySign.put("domain", AC.majorDomain);
        verifySign.put("userId", PreferencesUtils.getLong(AC.context, ACConfiguration.KEY_USERID, 0));
        verifySign.put("timestamp", signature.getTimestamp());
        verifySign.put("timeout", signature.getTimeout());
        verifySign.put("nonce", signature.getNonce());
        verifySign.put("sign", signature.getSignature());

        operator.put("verifySign", verifySign);

        try {
            client.send(ACObjectMarshaller.marshal(operator));
        } catch (Exception e) {
        }
    }

    /**
     * Sends an unwatch for each remembered table with no callbacks and no seqId tracking, stops
     * sending once the network or the socket is down, and clears the list either way.
     */
    @Override
    public void unwatchAll() {
        LogUtil.d(TAG, "unwatchAll");
        synchronized (lock) {
            for (ACPushTable pushTable : pushTables) {
                // Checked for every table, so a drop partway through leaves the rest unsent while
                // they are still cleared locally.
                if (!ACUtils.isNetworkConnected() || !isConnect) {
                    break;
                }

                LogUtil.d(TAG, seqId + ":" + "unwatch, remove className[" + pushTable.getClassName() + "], payload[" + pushTable.getPrimaryKey().toString() + "]");

                ACObject operator = new ACObject();
                ACObject header = new ACObject();
                header.put("name", "unwatch");
                header.put("type", "json");
                header.put("ver", VERSION);
                header.put("seqId", seqId++);

                operator.put("header", header);

                ACObject payload = new ACObject();
                payload.put("className", pushTable.getClassName());
                payload.put("primaryKey", pushTable.getPrimaryKey());
                operator.put("payload", payload);

                ACObject verifySign = new ACObject();
                ACSignature signature = new ACHelper().genSignature();
                verifySign.put("domain", AC.majorDomain);
                verifySign.put("userId", PreferencesUtils.getLong(AC.context, ACConfiguration.KEY_USERID, 0));
                verifySign.put("timestamp", signature.getTimestamp());
                verifySign.put("timeout", signature.getTimeout());
                verifySign.put("nonce", signature.getNonce());
                verifySign.put("sign", signature.getSignature());

                operator.put("verifySign", verifySign);

                try {
                    client.send(ACObjectMarshaller.marshal(operator));
                } catch (Exception e) {
                }
            }
            pushTables.clear();
        }
    }

    /**
     * A bare header with no seqId or signature; the server's "heartbeat" reply refreshes timestamp
     * in the handler.
     */
    public void heartbeat() {
        LogUtil.d(TAG, "heartbeat");
        ACObject object = new ACObject();
        ACObject header = new ACObject();
        header.put("name", "heartbeat");
        header.put("type", "json");
        header.put("ver", VERSION);
        object.put("header", header);
        try {
            client.send(ACObjectMarshaller.marshal(object));
        } catch (Exception e) {
        }
    }

    /**
     * Reports one error to every queued connect caller and empties the queue, so each is told
     * once.
     */
    private void failSyncCallbacks(ACException e) {
        if (syncCallbacks != null) {
            for (VoidCallback callback : syncCallbacks) {
                callback.error(e);
            }
            syncCallbacks.clear();
        }
    }

    /**
     * Only one receiver is kept; each call replaces the previous one.
     */
    @Override
    public void onReceive(PayloadCallback<ACPushReceive> receiver) {
        this.receiver = receiver;
    }

    /**
     * Sets the disconnect flag and nulls client before the socket's onClose can run, so that close
     * schedules no reconnect; it also forgets all watched tables, pending callbacks and the
     * receiver, and resets the seqId and back-off.
     */
    @Override
    public void disconnect() {
        seqId = 0;
        pushTables.clear();
        watchCallbacks.clear();
        unwatchCallbacks.clear();
        receiver = null;
        disconnect = true;
        reConnect = false;
        if (isConnect) {
            // Tracked here with no error because this close was asked for; the onClose that
            // follows finds isConnect false and tracks nothing more.
            AC.sEventManager.track(new DisconnectEvent(null));
        }
        isConnect = false;
        isReWatching = false;
        onConnect = false;
        reconnectTime = 2000;
        if (client!= null){
            client.close();
            client = null;
        }
        timestamp = 0;
    }

    /**
     * Replaces any earlier listener; disconnect() leaves it registered.
     */
    @Override
    public void dispatchStatusEvent(StatusEvent statusEvent) {
        this.statusEvent = statusEvent;
    }

    /**
     * Each event below passes the same category, its action name and an optional exception to
     * ACEvent.
     */
    private class ConnectEvent extends ACEvent {
        private ConnectEvent() {
            super("apm_app_push_table", "connect", null);
        }
    }

    private class WatchEvent extends ACEvent {
        /**
         * Records the table's class, its primary keys as text and its operation type as text in
         * the inherited data; a JSON failure only prints a stack trace, and the event is still
         * built.
         */
        private WatchEvent(ACPushTable pushTable) {
            super("apm_app_push_table", "watch", null);
            try {
                data.put("class_name", pushTable.getClassName());
                data.put("primary_keys", pushTable.getPrimaryKey().toString());
                data.put("operation_type", ACPushTable.getOpDescription(pushTable.getOpType()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class UnwatchEvent extends ACEvent {
        /**
         * Built from the table just like WatchEvent, including its operation type.
         */
        private UnwatchEvent(ACPushTable pushTable) {
            super("apm_app_push_table", "unwatch", null);
            try {
                data.put("class_name", pushTable.getClassName());
                data.put("primary_keys", pushTable.getPrimaryKey().toString());
                data.put("operation_type", ACPushTable.getOpDescription(pushTable.getOpType()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class ReceiveEvent extends ACEvent {
        /**
         * Records the class, the operation type as text and the pushed data in its text form.
         */
        private ReceiveEvent(String className, int opType, String payload) {
            super("apm_app_push_table", "recv", null);
            try {
                data.put("class_name", className);
                data.put("operation_type", ACPushTable.getOpDescription(opType));
                data.put("payload", payload);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private class DisconnectEvent extends ACEvent {
        /**
         * A null exception marks a disconnect that was asked for or closed normally.
         */
        private DisconnectEvent(ACException e) {
            super("apm_app_push_table", "disconnect", e);
        }
    }

}
