/*
 * Keeps one WebSocket connection to the app gateway, logs in over it, and routes incoming JSON
 * frames by name either to the callback of the matching request or to the class, device and custom
 * data receivers. Outgoing frames carry the stored user id and a fresh signature, get a sequence
 * id, and are remembered until a reply with that id arrives. Connection state lives in a small
 * state machine read and written through synchronized getState and setState; the socket callbacks
 * move it. A main-looper Handler drives both the heartbeat chain and delayed reconnects with a
 * doubling backoff. Subscriptions made before login wait in a pending queue that is flushed after
 * a successful login, before the connection listeners are told.
 */
package com.bradalin.cloudservice;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bradalin.common.ACConfiguration;
import com.bradalin.common.ACHelper;
import com.bradalin.common.ACSignature;
import com.bradalin.service.ACException;
import com.bradalin.service.ClassData;
import com.bradalin.service.Receiver;
import com.bradalin.service.Topic;
import com.bradalin.service.TopicData;
import com.bradalin.utils.LogUtil;
import com.bradalin.utils.PreferencesUtils;
import com.google.gson.Gson;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.client.DefaultSSLWebSocketClientFactory;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

public class ACSocketManager {
    private static final String TAG = "ACSocketManager";

    private static final String FRAME_LOGIN = "loginWithSign";
    private static final String FRAME_HEARTBEAT = "heartbeat";
    private static final String FRAME_SUBSCRIBE = "subscribe";
    private static final String FRAME_UNSUBSCRIBE = "unSubscribe";

    /**
     * Two minutes; login also sends it to the server as keepAlive in seconds, which is 120.
     */
    private static final long HEARTBEAT_PERIOD_MS = TimeUnit.MINUTES.toMillis(2);
    /**
     * 1.5 periods is 180000 ms: a heartbeat tick treats the link as dead once no successful
     * heartbeat or login reply has come for three minutes.
     */
    private static final long HEARTBEAT_TIMEOUT_MS = (long) (HEARTBEAT_PERIOD_MS * 1.5);

    /**
     * Backoff bounds: successive reconnects are scheduled after 0, 2, 4, 8 and 16 seconds, then
     * stay at 16 seconds.
     */
    private static final long BASE_RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(2);
    private static final long MAX_RETRY_DELAY_MS = TimeUnit.SECONDS.toMillis(16);

    /**
     * Error code of a successful reply frame; it shares the value 0 with MSG_HEARTBEAT, but that
     * constant is only used as a Handler message code.
     */
    private static final int NO_ERROR = 0;
    private static final int MSG_HEARTBEAT = 0;
    private static final int MSG_RECONNECT = 1;

    private WebSocketClient mSocketClient;
    /**
     * Delay for the next scheduled reconnect, where zero means the next attempt runs at once; it
     * goes back to zero on a successful open and in disconnect.
     */
    private long mRetryDelay = 0L;
    /**
     * Wall-clock time of the last successful heartbeat reply, or of the login, which each
     * heartbeat tick checks against the timeout.
     */
    private long mLastHeartBeatResponse;

    private Receiver<ClassData> mClassDataReceiver; // 类数据
    private Receiver<TopicData> mDeviceDataReceiver; // 设备数据
    private Receiver<TopicData> mCustomDataReceiver; // 自定义数据
    /**
     * disconnect reports its exception here and then clears the field.
     */
    private VoidCallback mConnectionCallback;

    /**
     * Connecting lasts through the handshake, Connected from onOpen until the login reply, and
     * Logined after a successful login; Disconnected is the state a reconnect attempt requires.
     */
    private enum State {
        Connecting,
        Connected,
        Disconnected,
        Logined
    }

    private State mState = State.Disconnected;

    /**
     * Only the synchronized sendRequest increments it, and no shown code resets it, so ids keep
     * rising across reconnects.
     */
    private int mFrameSeqId = 0;

    /**
     * Sent requests waiting for a reply, keyed by sequence id; pollRequest removes an entry when
     * its reply arrives.
     */
    private Map<Integer, SocketRequest> mRequestQueue = new ConcurrentHashMap<>();
    /**
     * Subscriptions made before login, keyed by insertion count (0, 1, 2, ...); handleLogin sends
     * and then clears them.
     */
    private Map<Integer, SocketRequest> mPendingRequestQueue = new ConcurrentHashMap<>();

    /**
     * Built on the main looper, so heartbeat ticks, reconnect attempts and the posted receiver and
     * callback deliveries all run on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HEARTBEAT:
                    // On a timeout the chain is not re-armed here; connectInternal cancels old
                    // ticks and the next successful login starts a new chain.
                    if (System.currentTimeMillis() - mLastHeartBeatResponse > HEARTBEAT_TIMEOUT_MS) {
                        // restart connection
                        setState(State.Disconnected);
                        reconnect();
                    } else {
                        // continue heart beat
                        sendRequest(buildRequest(FRAME_HEARTBEAT, null, null, null));
                        // Each tick schedules the next one, so a single chain runs for each login.
                        mHandler.sendEmptyMessageDelayed(MSG_HEARTBEAT, HEARTBEAT_PERIOD_MS);
                    }
                    break;
                case MSG_RECONNECT:
                    // Re-checked when the delayed message fires, because another path may have
                    // started a connection in the meantime.
                    if (getState() == State.Disconnected) {
                        connectInternal();
                    }
                    break;
            }
        }
    };

    /**
     * Each successful login calls every listener in the order they were added.
     */
    private List<ConnectionListener> mConnectionListeners = new ArrayList<>();

    interface ConnectionListener {
        void onLogin();
    }

    private String getGatewayAddress() {
        return ACConfiguration.getAppGatewayAddr();
    }

    /**
     * The user id falls back to 0 when none is stored, and a new signature is generated for every
     * request, including each heartbeat.
     */
    private SocketRequest buildRequest(String func, String subDomain, Object payload, VoidCallback callback) {
        SocketRequest request = new SocketRequest(func);

        if (subDomain != null) {
            request.setSubDomain(subDomain);
        }

        long userId = PreferencesUtils.getLong(AC.context, ACConfiguration.KEY_USERID, 0L);
        ACSignature signature = new ACHelper().genSignature();

        request.setSignature(userId, signature);
        request.setPayload(payload);
        request.setCallback(callback);

        return request;
    }

    /**
     * Synchronized so that taking an id and registering the request happen together across the
     * socket thread and the main thread. The request is stored before it is sent, so even a fast
     * reply finds it.
     */
    private synchronized void sendRequest(SocketRequest request) {
        int id = mFrameSeqId++;
        request.setSeqId(id);
        mRequestQueue.put(id, request);
        String json = request.toJson();
        LogUtil.d(TAG, "send request: " + json);
        mSocketClient.send(json);
    }

    /**
     * Returns null for pushed frames or unknown ids; removal ensures each reply matches at most
     * once.
     */
    private SocketRequest pollRequest(int seqId) {
        SocketRequest request = mRequestQueue.get(seqId);
        mRequestQueue.remove(seqId);
        return request;
    }

    /**
     * try to connect if it disconnected
     */
    void tryConnect() {
        if (getState() == State.Disconnected) {
            connectInternal();
        }
    }

    /**
     * setState returns false when the state is already Connecting, so a second call while
     * connecting does nothing. resetConnection closes the previous client and cancels pending
     * heartbeat and reconnect messages before a new client is created.
     */
    private void connectInternal() {
        if (setState(State.Connecting)) {
            LogUtil.d(TAG, "connect");
            resetConnection();

            URI url;
            try {
                url = new URI(getGatewayAddress());
            } catch (URISyntaxException ex) {
                // A bad gateway address goes through disconnect, which reports the error and
                // schedules no retry.
                disconnect(ex);
                return;
            }

            mSocketClient = new WebSocketClient(url, new Draft_17()) {
                @Override
                public void onOpen(ServerHandshake handshakedata) {
                    LogUtil.d(TAG, toString());
                    LogUtil.d(TAG, "onOpen: " + handshakedata.getContent());
                    // The state has to be Connected before login(), which sends only in that
                    // state; the backoff restarts from zero after a successful open.
                    setState(State.Connected);
                    mRetryDelay = 0;
                    login();
                }

                @Override
                public void onMessage(String message) {
                    LogUtil.d(TAG, toString());
                    LogUtil.d(TAG, "onMessage: " + message);
                    handleMessage(message);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    LogUtil.d(TAG, toString());
                    LogUtil.d(TAG, "onClose: code(" + code + ") reason(" + reason + ") remote(" + remote + ")");
                    // Only an abnormal close code leads to a reconnect; a NORMAL close leaves the
                    // state and schedule as they are.
                    if (code != CloseFrame.NORMAL) {
                        setState(State.Disconnected);
                        reconnect();
                    }
                }

                @Override
                public void onError(Exception ex) {
                    WebSocket.READYSTATE readyState = getReadyState();
                    LogUtil.d(TAG, toString());
                    LogUtil.d(TAG, "onError: readyState(" + readyState + ") exception(" + ex.getClass() + ") message(" + ex.getMessage() + ")");
                    // still connecting
                    if (readyState == WebSocket.READYSTATE.NOT_YET_CONNECTED) {
                        setState(State.Disconnected);
                        reconnect();
                    }
                }
            };

            // Passing null key and trust managers makes the TLS context use the platform defaults.
            SSLContext sc = null;
            try {
                sc = SSLContext.getInstance("TLS");
                sc.init(null, null, new SecureRandom());
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            }
            mSocketClient.setWebSocketFactory(new DefaultSSLWebSocketClientFactory(sc));

            mSocketClient.connect();
        }
    }

    /**
     * The hasMessages check keeps onClose, onError and heartbeat failures from stacking several
     * reconnects. The current delay is used, then grown: at 8000 ms the attempt waits 8 s and the
     * delay becomes 16000, which stays as it is from then on.
     */
    private void reconnect() {
        if (!mHandler.hasMessages(MSG_RECONNECT)) {
            mHandler.sendEmptyMessageDelayed(MSG_RECONNECT, mRetryDelay);
            if (mRetryDelay == 0) {
                mRetryDelay = BASE_RETRY_DELAY_MS;
            } else if (mRetryDelay < MAX_RETRY_DELAY_MS) {
                mRetryDelay = mRetryDelay * 2;
            }
        }
    }

    /**
     * Heartbeat ticks are cancelled before the old socket is closed, and any scheduled reconnect
     * is cancelled after it, so the caller decides what happens next.
     */
    private void resetConnection() {
        mHandler.removeMessages(MSG_HEARTBEAT);

        if (mSocketClient != null) {
            mSocketClient.close();
        }
        mHandler.removeMessages(MSG_RECONNECT);
    }

    /**
     * Frames are parsed on the socket thread; data is delivered on the main thread, and the
     * receiver field is read at delivery time, so a receiver cleared in between drops the data.
     */
    private void handleMessage(String message) {
        final Gson gson = new Gson();
        final SocketMessage socketMessage = gson.fromJson(message, SocketMessage.class);
        SocketRequest request = pollRequest(socketMessage.getSeqId());

        BaseCallback callback = null;
        if (request != null) {
            callback = request.getCallback();
        }

        final String name = socketMessage.getName();
        final int errCode = socketMessage.getErrCode();
        LogUtil.d(TAG, "handleMessage: name(" + name + ") errCode(" + errCode + ") callback(" + callback + ")");

        switch (name) {
            case FRAME_LOGIN:
                // Login requests in this file are built without a callback, so this is normally
                // null.
                handleLogin(socketMessage, (VoidCallback) callback);
                break;
            case FRAME_HEARTBEAT:
                handleHeartbeat(socketMessage);
                break;
            // Pushed data has no matching request; frames with a non-zero errCode are dropped
            // without notice.
            case "classData":
                if (errCode == NO_ERROR) {
                    final ClassData classData = gson.fromJson(socketMessage.getPayload(), ClassData.class);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mClassDataReceiver != null) {
                                mClassDataReceiver.onReceive(classData);
                            }
                        }
                    });
                }
                break;
            case "deviceData":
                if (errCode == NO_ERROR) {
                    final TopicData topicData = gson.fromJson(socketMessage.getPayload(), TopicData.class);
                    // The sub-domain comes from the frame envelope, not from the payload, so it is
                    // copied onto the decoded data.
                    topicData.setSubDomain(socketMessage.getSubDomain());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mDeviceDataReceiver != null) {
                                mDeviceDataReceiver.onReceive(topicData);
                            }
                        }
                    });
                }
                break;
            case "customData":
                if (socketMessage.getErrCode() == NO_ERROR) {
                    final TopicData topicData = gson.fromJson(socketMessage.getPayload(), TopicData.class);
                    topicData.setSubDomain(socketMessage.getSubDomain());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCustomDataReceiver != null) {
                                mCustomDataReceiver.onReceive(topicData);
                            }
                        }
                    });
                }
                break;
            case FRAME_SUBSCRIBE:
            case FRAME_UNSUBSCRIBE:
            // Subscribe, unsubscribe and any other name complete the matched callback: success on
            // errCode 0, else error. A callback that is not a VoidCallback is cast to
            // PayloadCallback and given null.
            default:
                if (callback != null) {
                    final BaseCallback cb = callback;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (errCode == NO_ERROR) {
                                if (cb instanceof VoidCallback) {
                                    ((VoidCallback) cb).success();
                                } else {
                                    ((PayloadCallback) cb).success(null);
                                }
                            } else {
                                cb.error(socketMessage.getError());
                            }
                        }
                    });
                }
                break;
        }
    }

    /**
     * A failed heartbeat marks the link broken and triggers a reconnect; the new connection
     * replaces the heartbeat chain.
     */
    private void handleHeartbeat(SocketMessage message) {
        if (message.getErrCode() == NO_ERROR) {
            mLastHeartBeatResponse = System.currentTimeMillis();
        } else {
            setState(State.Disconnected);
            reconnect();
        }
    }

    /**
     * On success the heartbeat baseline is set to now, so the first tick, one period later, does
     * not count as a timeout.
     */
    private void handleLogin(SocketMessage message, VoidCallback callback) {
        switch (message.getErrCode()) {
            case NO_ERROR:
                setState(State.Logined);

                if (callback != null) {
                    callback.success();
                }

                // heart beating
                mLastHeartBeatResponse = System.currentTimeMillis();
                mHandler.sendEmptyMessageDelayed(MSG_HEARTBEAT, HEARTBEAT_PERIOD_MS);

                // Each pending request gets a fresh sequence id from sendRequest. The state is
                // already Logined, so new subscriptions go straight out instead of joining this
                // queue.
                for (SocketRequest req : mPendingRequestQueue.values()) {
                    sendRequest(req);
                }
                mPendingRequestQueue.clear();

                for (ConnectionListener listener : mConnectionListeners) {
                    listener.onLogin();
                }
                break;
            // An expired token is refreshed and the login sent again on the same socket.
            case 3515: // token过期
                // If the token refresh throws, the connection is ended; otherwise login() sends
                // again, since the state is still Connected.
                try {
                    LogUtil.d(TAG, "updateAccessToken");
                    // update token
                    AC.accountMgr().updateAccessToken();
                    login();
                } catch (ACException ex) {
                    disconnect(ex);
                }
                break;
            default:
                // Any other code ends the connection through disconnect, which schedules no retry.
                disconnect(message.getError());
                break;
        }
    }

    /**
     * Sends only in the Connected state, so nothing is sent on a closed socket and a second login
     * after Logined is skipped.
     */
    private void login() {
        if (getState() == State.Connected) {
            HashMap<String, Object> payload = new HashMap<>();
            payload.put("keepAlive", TimeUnit.MILLISECONDS.toSeconds(HEARTBEAT_PERIOD_MS));
            sendRequest(buildRequest(FRAME_LOGIN, null, payload, null));
        }
    }

    /**
     * Acts only on a real change to Disconnected; a repeated call does nothing. Paths that set
     * Disconnected before calling reconnect skip this and the callback report.
     */
    private void disconnect(Exception ex) {
        if (setState(State.Disconnected)) {
            String exceptionInfo = "";
            if (ex == null) {
                exceptionInfo = "exception(null)";
            } else {
                exceptionInfo = "exception(" + ex.getClass() + ") message(" + ex.getMessage() + ")";
            }
            LogUtil.d(TAG, "disconnect " + exceptionInfo);

            mRetryDelay = 0;
            resetConnection();

            if (mConnectionCallback != null && ex != null) {
                // The callback takes only ACException, so any other exception is wrapped as
                // INTERNAL_ERROR.
                if (!(ex instanceof ACException)) {
                    ex = new ACException(ACException.INTERNAL_ERROR, ex);
                }
                mConnectionCallback.error((ACException) ex);
            }
            mConnectionCallback = null; // cleanup
        }
    }

    void setClassDataReceiver(Receiver<ClassData> receiver) {
        mClassDataReceiver = receiver;
    }

    void setDeviceDataReceiver(Receiver<TopicData> receiver) {
        mDeviceDataReceiver = receiver;
    }

    void setCustomDataReceiver(Receiver<TopicData> receiver) {
        mCustomDataReceiver = receiver;
    }

    /**
     * Before login the request waits in the pending queue; for example, the first two early
     * subscriptions get keys 0 and 1.
     */
    void subscribe(Topic topic, VoidCallback callback) {
        SocketRequest request = buildRequest(FRAME_SUBSCRIBE, topic.subDomain, topic, callback);
        if (getState() != State.Logined) {
            mPendingRequestQueue.put(mPendingRequestQueue.size(), request);
        } else {
            sendRequest(request);
        }
    }

    /**
     * Sent at once in any state, unlike subscribe.
     */
    void unSubscribe(Topic topic, VoidCallback callback) {
        SocketRequest request = buildRequest(FRAME_UNSUBSCRIBE, topic.subDomain, topic, callback);
        sendRequest(request);
    }

    boolean isLogined() {
        return getState() == State.Logined;
    }

    /**
     * Returns true only when the state changes; for example, Connecting to Connecting returns
     * false, which stops connectInternal and disconnect from running twice.
     */
    private synchronized boolean setState(State state) {
        boolean res = (mState != state);
        mState = state;
        return res;
    }

    private synchronized State getState() {
        return mState;
    }

    /**
     * handleLogin goes through the list in this order.
     */
    void addConnectionListener(ConnectionListener listener) {
        mConnectionListeners.add(listener);
    }
}
