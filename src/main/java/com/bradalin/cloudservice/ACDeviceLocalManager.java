/*
 * Handles communication with devices on the local network. It finds devices through AbleFind and
 * sends request/response messages over UDP, TCP or HTTP, chosen by each found device's LAN mode.
 * It also provisions wifi through broadcast UDP, probes link quality, and runs a subscription loop
 * that tracks devices pushing status. Two handler threads split the work: one runs the periodic
 * subscribe and watch tasks, the other runs the blocking receive loop. Found devices, watchers,
 * receivers and observers live in shared lists, and ACConstant.deviceFinds is the global device
 * list. Registering the first data receiver sets subscribed and starts all three tasks; removing
 * the last one clears the flag, and each loop exits on its next check.
 */
package com.bradalin.cloudservice;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.bradalin.common.ACConstant;
import com.bradalin.service.ACDeviceFind;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACDeviceSecurityMode;
import com.bradalin.service.ACException;
import com.bradalin.service.ACWifiInfo;
import com.bradalin.service.Receiver;
import com.bradalin.utils.ACUtils;
import com.bradalin.utils.LocalUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**bradalin 局域网管理类.
 * 该类提供设备局域网发现及局域网控制,
 */
public class ACDeviceLocalManager {
    static final int DEFAULT_TIMEOUT_MS = 2000;
    static final int DEFAULT_INTERVAL_MS = 500;
    /**
     * Sent to devices in the subscribe payload after conversion to whole seconds, so 2000 ms goes
     * out as 2.
     */
    static final long DEVICE_PUSH_INTERVAL_MS = 2000;

    private static final int PCT_STATE_CONNECT_CLOUD = 6;
    /**
     * Used as a destination for wifi provisioning; sendDeviceByUdp also treats it as "accept a
     * reply from any sender".
     */
    private static final String HOST_BROADCAST = "255.255.255.255";

    private static final int REQUEST_GET_WIFI = 0x01;
    private static final int REQUEST_SET_WIFI = 0x02;
    static final int REQUEST_DEVICE_STATUS = 0x03;
    static final int REQUEST_FIND_DEVICE = 0x1e;

    static final int DEVICE__BC_PLAIN_RECEIVER = 7689;  //设备的广播接收端口
    static final int MOBILE__BC_PLAIN_RECEIVER = 8689;  //收app广播数据的端口
    private static final int DEVICE__UC_SECURE_RECEIVER = 6689; //设备接收非广播数据的端口
    static final int MOBILE__STATUS_RECEIVER = 6691; //App获取设备状态的接收端口
    /**
     * Local port that sendDeviceByUdp binds to wait for replies to unicast and AP requests.
     */
    private static final int MOBILE__UC_SECURE_RECEIVER = 6690;
    /**
     * Local port that the receive loop binds to get status pushed by subscribed devices.
     */
    private static final int MOBILE__BC_SECURE_RECEIVER = 8690;
    //定时刷新局域网设备时间常量
    static final int DEVICE_REPORT_DURATION_MS = (int) TimeUnit.SECONDS.toMillis(60);
    /**
     * Period of both the subscribe broadcast and the watch check. A watcher silent longer than
     * this triggers an early resubscribe.
     */
    private static final long SUBSCRIBE_INTERVAL_MS = 5000;

    /**
     * Message code of the subscribe broadcast built in subscribeTask.
     */
    private static final int REQUEST_SUBSCRIBE_DEVICE = 0x29;
    static final int RESPONSE_FIND_DEVICE = 0x1f;
    @Deprecated
    static final int RESPONSE_DEVICE_LINK = 0x1b;


    /**
     * Used as the log tag and as the name of the control handler thread.
     */
    public static final String TAG = ACDeviceLocalManager.class.getSimpleName();

    //局域网异步接口主线程
    private final Handler handler;
    //局域网udp数据接收线程
    private final Handler receiveDataHandler;

    // 当前局域网是否订阅设备接收
    private boolean subscribed;
    // 给设备订阅接收使用; the lists are read and changed from several threads
    private List<LocalDeviceWatcher> deviceWatchers = new CopyOnWriteArrayList<>();
    // 局域网设备数据监听者
    private List<AC.LocalDataReceiver> dataReceivers = new CopyOnWriteArrayList<>();
    // 局域网设备监听者
    private List<AC.LocalDeviceObserver> deviceObservers = new CopyOnWriteArrayList<>();

    //当前的局域网设备查找
    private AbleFind ableFind;

    //接收局域网设备数据线程
    private Runnable receiveDataTask = new Runnable() {
        // Runs on the receiveDataHandler thread and stays inside its while loop for as long as
        // subscribed is true, so that thread does nothing else meanwhile.
        @Override
        public void run() {
            DatagramSocket socket = null;
            try {
                // Binds a fixed port. If the port is taken, the IOException ends the task at once
                // and no pushed data is received.
                socket = new DatagramSocket(MOBILE__BC_SECURE_RECEIVER);
                // The one-second receive timeout lets the loop recheck subscribed, so an
                // unregister stops it within about a second.
                socket.setSoTimeout(1000);
                // One 512-byte buffer is reused for every packet. A longer datagram is cut to 512
                // bytes by DatagramSocket.
                byte[] buf = new byte[512];
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                while (subscribed){
                    try {
                        socket.receive(packet);
                        // Copies only the received length, because getData returns the whole
                        // reused buffer, which may still hold bytes from a longer earlier packet.
                        byte[] packetBuf = ByteBuffer.allocate(packet.getLength()).put(packet.getData(), 0, packet.getLength()).array();
                        // Pushed status is decrypted without a per-device key.
                        LocalMessage msg = SecuritySession.decrypt(packetBuf, null);
                        // Only message codes of 200 and up carry device status here. The payload
                        // needs at least the 16-byte header that the length byte is read from.
                        if (msg.msgCode >= 200 && msg.payload != null && msg.payload.length >= 16) {
                            ByteBuffer buffer = ByteBuffer.wrap(msg.payload);
                            // 设备信息长度 = 16 字节头 + 第16字节给出的可变部分长度
                            int deviceLength = (msg.payload[15] & 0xFF) + 16;
                            // Drops packets whose declared device block runs past the payload. For
                            // example, a 40-byte payload with byte 15 equal to 30 gives 46 > 40
                            // and is skipped.
                            if (deviceLength > buffer.remaining()) {
                                continue;
                            }
                            byte[] deviceBuffer = new byte[deviceLength];
                            buffer.get(deviceBuffer);
                            // Whatever follows the device block becomes the content handed to
                            // receivers, tagged with the original message code.
                            ACDeviceMsg deviceMsg = new ACDeviceMsg(msg.msgCode, LocalUtils.iterateBytes(buffer, buffer.remaining()));
                            ACDeviceFind device = AbleFind.parseFindDevice(deviceBuffer, msg.version);
                            if (device != null) {
                                // The global list and the watcher are refreshed before receivers
                                // are told, so a receiver sees the device as current.
                                updateDevices(device);
                                for (AC.LocalDataReceiver receiver : dataReceivers) {
                                    receiver.onDataReceive(device.getSubDomainId(), device.getPhysicalDeviceId(), deviceMsg);
                                }
                            }
                        }
                    }catch (SocketTimeoutException e){

                    } catch (ACException e) {
                        Log.d(TAG, e.getMessage());
                    } catch (GeneralSecurityException e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                // Reached when the socket cannot be created, or on any receive IOException other
                // than a timeout; either way the loop ends.
                e.printStackTrace();
            } finally {
                if(null != socket) {
                    socket.close();
                }
            }
        }
    };

    //不断给局域网设备发送订阅接收状态的线程
    private Runnable subscribeTask = new Runnable() {
        // Runs on the control handler. Each run broadcasts one subscribe request and then
        // schedules itself again while subscribed.
        @Override
        public void run() {
            // Drops any pending copy of this task. An immediate post from watchTask therefore
            // replaces the delayed run instead of starting a second cycle.
            ACDeviceLocalManager.this.handler.removeCallbacks(this);
            if(subscribed) {
                DatagramSocket socket = null;
                try {
                    // Eight bytes as four big-endian shorts: AC.majorDomainId, the constant 2, the
                    // report duration in seconds (60) and the push interval in seconds (2).
                    byte[] payload = ByteBuffer.allocate(8)
                            .putShort((short) AC.majorDomainId)
                            .putShort((short) 2)
                            .putShort((short) (TimeUnit.MILLISECONDS.toSeconds(DEVICE_REPORT_DURATION_MS)))
                            .putShort((short) (TimeUnit.MILLISECONDS.toSeconds(DEVICE_PUSH_INTERVAL_MS)))
                            .array();
                    LocalMessage localMessage = new LocalMessage(REQUEST_SUBSCRIBE_DEVICE, payload);
                    byte[] buf = localMessage.toBytes();
                    // The packet is built by LocalUtils.formatBroadcast and addressed to the
                    // device's plain broadcast port 7689.
                    DatagramPacket packet = LocalUtils.formatBroadcast(buf, DEVICE__BC_PLAIN_RECEIVER);
                    // The socket is created unbound; send binds it to an ephemeral port, and it is
                    // closed after this one packet.
                    socket = new DatagramSocket(null);
                    socket.send(packet);
                } catch (IOException e) {
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
                // Rescheduling happens even after a failed send, so send errors are simply retried
                // five seconds later.
                ACDeviceLocalManager.this.handler.postDelayed(this, SUBSCRIBE_INTERVAL_MS);
            }
        }
    };

    //监听局域网设备状态的线程
    private Runnable watchTask = new Runnable() {
        // Runs on the same handler as subscribeTask, so the two never overlap. It ages each
        // watcher by the time since its last pushed packet.
        @Override
        public void run() {
            ACDeviceLocalManager.this.handler.removeCallbacks(this);
            if (subscribed) {
                List<LocalDeviceWatcher> removes = new ArrayList<>();
                boolean is_not_subscribed = false;
                for (LocalDeviceWatcher watcher : deviceWatchers) {
                    // The age is measured from the last updateDevices call for that device, which
                    // happens on each valid pushed packet.
                    long diff = System.currentTimeMillis() - watcher.lastRecord;
                    // Two thresholds: a watcher silent for more than 10 s is dropped and reported
                    // offline, and one silent for more than 5 s asks for a resubscribe. For
                    // example, 7 s triggers a resubscribe and 12 s drops the device.
                    if (diff > 10000L) {
                        removes.add(watcher);
                    } else if (diff > SUBSCRIBE_INTERVAL_MS) {
                        is_not_subscribed = true;
                    }
                }
                if (removes.size() > 0) {
                    // Removals are collected first and applied after the loop, then passed in one
                    // batch to removeDevices.
                    removeDevices(removes);
                }
                if (is_not_subscribed) {
                    // Posting subscribeTask now makes its removeCallbacks cancel the pending
                    // delayed run, so the five-second cadence restarts from this moment.
                    ACDeviceLocalManager.this.handler.post(subscribeTask);
                }
                ACDeviceLocalManager.this.handler.postDelayed(this, SUBSCRIBE_INTERVAL_MS);
            }
        }
    };

    /**
     * Starts both handler threads immediately, so each instance owns two running threads from
     * construction.
     */
    ACDeviceLocalManager() {
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        // subscribeTask and watchTask both post here, and the looper runs them one after another.
        handler = new Handler(handlerThread.getLooper());

        HandlerThread dataHandlerThread = new HandlerThread("ReceiveLocalData");
        dataHandlerThread.start();
        // A separate thread is needed because receiveDataTask blocks in its loop and would
        // otherwise starve the periodic tasks.
        receiveDataHandler = new Handler(dataHandlerThread.getLooper());
    }

    /**给局域网设备发送数据.
     * 设备的局域网通信方式取决于设备的固件配置。
     * 如果设备支持局域网并且局域网是激活状态，则使用该接口可以往设备发送数据，
     * 设备同样返回数据给手机端，这里不对发送的数据进行任何封装，只是数据透传。
     * 该接口使用范围：finddevice后。如果在激活状态没有配置成功且不能请求findDevice的情况下，则不能使用该接口。
     * @param physicalDeviceId:   设备id.
     * @param msg:          发送给设备的数据.
     * @param timeout_ms    超时毫秒.
     * @param callback    发送数据的回调.
     */
   void sendToDevice(final String physicalDeviceId, final ACDeviceMsg msg, final int timeout_ms, PayloadCallback<ACDeviceMsg> callback) {
        // All outcomes except the ACException catch report through this wrapper, which pairs the
        // callback with a LAN control event for this device and message.
        final PayloadEventCallback<ACDeviceMsg> callbackWrapper = new PayloadEventCallback<>(
                new ControlEvent("LAN", null, physicalDeviceId, msg), callback);

        // Fails fast on the caller thread when wifi is down, before searching the device list.
        if (!ACUtils.isWifiConnected()) {
            callbackWrapper.error(new ACException(ACException.NO_WIFI_CONNECTED, "no wifi connected"));
            return;
        }
        final LocalMessage localMessage = new LocalMessage(msg.getCode(), msg.getContent());
        // Linear search of the global list filled by findDevice and the receive loop; only the
        // first entry with a matching id is used.
        for (ACDeviceFind deviceFind : ACConstant.deviceFinds){
            if (deviceFind.getPhysicalDeviceId().equals(physicalDeviceId)){
                try{
                    ACDeviceSecurityMode mode;
                    // A security mode of -1 in the found device means the message's own mode is
                    // used. Otherwise the value is read as an enum ordinal; for example, 1 selects
                    // values()[1].
                    if (deviceFind.getSecurityMode() == -1) {
                        mode = msg.getSecurityMode();
                    } else {
                        mode = ACDeviceSecurityMode.values()[deviceFind.getSecurityMode()];
                    }
                    ACBindManager bindManager = (ACBindManager)AC.bindMgr();
                    // The key is looked up per device and mode. An ACException from the lookup
                    // skips the send and goes to the catch below.
                    String aesKey = bindManager.getAESKey(deviceFind.getPhysicalDeviceId(), mode);
                    // send returns at once; the reply or error arrives later on the worker thread
                    // that send starts.
                    send(deviceFind, aesKey, localMessage, timeout_ms, new PayloadCallback<LocalMessage>() {
                        @Override
                        public void success(LocalMessage localMessage) {
                            callbackWrapper.success(new ACDeviceMsg(localMessage.msgCode, localMessage.payload));
                        }

                        @Override
                        public void error(ACException e) {
                            callbackWrapper.error(e);
                        }
                    });
                }catch(ACException e){
                   callback.error(e);
                }
                // Returns after the first matching device whether or not key lookup succeeded, so
                // the not-found error is reached only when no entry matches.
                return;
            }
        }
        callbackWrapper.error(new ACException(ACException.ENTRY_EMPTY, "physicalDeviceId[" + physicalDeviceId + "] not found on local network"));
    }

    /**
     * Starts one new thread per request and picks the transport by the device's LAN mode: 1 is
     * UDP, 0 is TCP and 2 is HTTP. Each transport method blocks on that thread and calls the
     * callback itself.
     */
    private void send(final ACDeviceFind deviceFind, final String aesKey, final LocalMessage localMessage,
                      final int timeout_ms, final PayloadCallback<LocalMessage> callback) {
        new Thread() {
            @Override
            public void run() {
                switch (deviceFind.getLanMode()) {
                    case 1: // UDP
                        sendDeviceByUdp(deviceFind.getIp(), localMessage, aesKey, timeout_ms, MOBILE__UC_SECURE_RECEIVER, callback);
                        break;
                    case 0: // TCP
                        sendDeviceByTcp(deviceFind.getIp(), localMessage, aesKey, timeout_ms, callback);
                        break;
                    case 2: // HTTP
                        sendDeviceByHttp(deviceFind.getIp(), localMessage, aesKey, timeout_ms, callback);
                        break;
                }
            }
        }.start();
    }

    /**查找当前wifi局域网内激活局域网的所有设备.
     * 查找结束后，结果会同时保存到全局的局域网设备列表中。
     * @param timeout_ms     超时的毫秒
     * @param interval_ms    探测包的间隔，超时时间至少为其两倍
     * @param callback      查找设备的回调
     */
    void findDevice(int timeout_ms, int interval_ms, final PayloadCallback<List<ACDeviceFind>> callback) {
        // Checked on the caller thread and thrown, not reported through the callback. For example,
        // 2000/500 passes, but 2000/1500 throws because 2000 < 3000.
        if (timeout_ms < (interval_ms * 2)) {
            throw new IllegalArgumentException("Timeout should be twice bigger than interval");
        }
        // Cancels any search already running, since ableFind holds only one search at a time.
        stopFind();
        // The set collapses repeat replies from the same device according to ACDeviceFind's equals
        // and hashCode.
        final Set<ACDeviceFind> deviceFindSet = new HashSet<>();
        ableFind = new AbleFind(timeout_ms, interval_ms, new Receiver<ACDeviceFind>() {
            @Override
            public void onReceive(ACDeviceFind localNode) {
                deviceFindSet.add(localNode);
            }
        });
        ableFind.execute(new VoidCallback() {
            @Override
            public void success() {
                // The global list is replaced as a whole, so devices that did not answer in this
                // round drop out of it.
                stopFind();
                ACConstant.deviceFinds.clear();
                ACConstant.deviceFinds.addAll(deviceFindSet);
                callback.success(new ArrayList<ACDeviceFind>(deviceFindSet));
            }

            @Override
            public void error(ACException e) {
                stopFind();
                ACConstant.deviceFinds.clear();
                ACConstant.deviceFinds.addAll(deviceFindSet);
                callback.success(new ArrayList<ACDeviceFind>(deviceFindSet));
            }
        });
    }

    /**查找当前局域网配置wifi中的设备,该接口和findDevice接口的区别是当找到第一个符合条件的设备的时候就返回。
     * @param timeout_ms        超时的毫秒
     * @param interval_ms       探测包的间隔
     * @param callback         查找设备的回调
     */
    void findLinkingDevice(int timeout_ms, int interval_ms, final PayloadCallback<ACDeviceFind> callback) {
        // Unlike findDevice, this has no timeout-versus-interval check. The first device reported
        // ends the search.
        stopFind();
        ableFind = new AbleLinkingFind(timeout_ms, interval_ms, new Receiver<ACDeviceFind>() {
            @Override
            public void onReceive(ACDeviceFind localNode) {
                // The search is stopped before the device is delivered, so later replies are not
                // reported.
                stopFind();
                callback.success(localNode);
            }
        });
        ableFind.execute(new VoidCallback() {
            @Override
            public void success() {
                stopFind();
            }

            @Override
            public void error(ACException e) {
                stopFind();
                callback.error(e);
            }
        });
    }

    /**停止局域网查找。
     *如果不想查找了，可以调用该接口。
     */
    void stopFind() {
        // Does nothing before the first search. The field keeps the last search object after it is
        // cancelled.
        if(ableFind != null) {
            ableFind.cancel();
        }
    }

    /** 配置设备前通过该接口从设备热点获取wifi列表。
     * @param timeout_ms        超时的毫秒
     * @param callback         查找热点的回调
     */
    public void getWifiFromAP(final int timeout_ms, final PayloadCallback<List<ACWifiInfo>> callback) {
        // Runs on a new thread because sendDeviceByUdp blocks until a reply arrives or the timeout
        // passes.
        new Thread() {
            @Override
            public void run() {
                // An AP request carries no payload and is encrypted with a null key.
                LocalMessage msg = new LocalMessage(REQUEST_GET_WIFI, null);

                // Because the target is the broadcast address, the first reply from any host that
                // decrypts is accepted.
                sendDeviceByUdp(HOST_BROADCAST, msg, null, timeout_ms, MOBILE__UC_SECURE_RECEIVER, new PayloadCallback<LocalMessage>() {
                    @Override
                    public void success(LocalMessage msg) {
                        if (msg.msgCode != REQUEST_GET_WIFI) {
                            callback.error(new ACException(ACException.INTERNAL_ERROR, "Unknown response from AP"));
                        } else {
                            ByteBuffer byteBuffer = ByteBuffer.wrap(msg.payload);
                            // Reply layout: a count byte, then per network an SSID length byte, an
                            // unsigned RSSI byte and the SSID bytes. For example, [2, 4, 200,
                            // 'h','o','m','e', 3, 180, 'l','a','b'] gives two entries.
                            int wifiNumber = byteBuffer.get() & 0xFF;
                            List<ACWifiInfo> wifiInfos = new ArrayList<>();

                            for(int i = 0; i < wifiNumber; i++) {
                                int ssidLen = byteBuffer.get() & 0xFF;  // unsigned
                                int rssi = byteBuffer.get() & 0xFF;
                                byte[] name = new byte[ssidLen];
                                byteBuffer.get(name);
                                // Decoded with the platform default charset. trim strips trailing
                                // padding such as NUL bytes and spaces.
                                String ssid = new String(name).trim();
                                wifiInfos.add(new ACWifiInfo(ssid, rssi));
                            }
                            callback.success(wifiInfos);
                        }
                    }

                    @Override
                    public void error(ACException e) {
                        callback.error(e);
                    }
                });
            }
        }.start();
    }

    /** 通过该接口设置设备wifi.
     * @param ssid 局域网wifi
     * @param password 局域网wifi密码
     * @param timeout_ms 超时的毫秒
     * @param callback   配置结果回调
     */
    public void setWifiToAP(String ssid, String password, final int timeout_ms, final VoidCallback callback) {
        // A fixed 64-byte block: SSID in bytes 0–31 and password in bytes 32–63, each padded with
        // zeros.
        byte[] wifiConfig = new byte[64];
        // Lengths are checked in encoded bytes, so multibyte characters count more than once
        // toward the 32-byte limit.
        byte[] ssidBytes = ssid.getBytes();
        byte[] passwordBytes = password.getBytes();
        // each field holds 32 bytes
        if (ssidBytes.length > 32 || passwordBytes.length > 32) {
            // This error is reported on the caller thread, before any thread is started.
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "ssid or password too long"));
            return;
        }
        System.arraycopy(ssidBytes, 0, wifiConfig, 0, ssidBytes.length);
        System.arraycopy(passwordBytes, 0, wifiConfig, 32, passwordBytes.length);
        final LocalMessage msg = new LocalMessage(REQUEST_SET_WIFI, wifiConfig);
        new Thread() {
            @Override
            public void run() {
                sendDeviceByUdp(HOST_BROADCAST, msg, null, timeout_ms, MOBILE__UC_SECURE_RECEIVER, new PayloadCallback<LocalMessage>() {
                    @Override
                    public void success(LocalMessage msg) {
                        byte[] content = msg.payload;
                        // Success needs the echoed request code, a payload of at least 4 bytes and
                        // a first byte of 0; anything else is reported as a failed config.
                        if(msg.msgCode != REQUEST_SET_WIFI || content.length < 4 || content[0] != 0) {
                            callback.error(new ACException(ACException.INTERNAL_ERROR, "Fail to config device AP"));
                        } else {
                            callback.success();
                        }
                    }

                    @Override
                    public void error(ACException e) {
                        callback.error(e);
                    }
                });
            }
        }.start();
    }

    /**直接发送数据给局域网设备.
     * 当设备是tcp协议时，通过该接口可以直接给局域网设备发送数据
     * @param ip 设备ip
     * @param localMessage 发送给设备的数据
     * @param aesKey 数据通信加密的key
     * @param timeout_ms 超时的毫秒
     * @param callback 返回的消息回调
     */
    private void sendDeviceByTcp(String ip, LocalMessage localMessage, String aesKey, int timeout_ms,
                                 PayloadCallback<LocalMessage> callback) {
        // Blocks the calling worker thread. It connects to port 9689 on the device and exchanges
        // exactly one encrypted message each way.
        Socket socket = new Socket();
        try {
            SecuritySession sec = new SecuritySession(aesKey);
            InetSocketAddress deviceSocketAddress = new InetSocketAddress(ip, 9689);
            // The same timeout bounds both the connect and each read of the reply.
            socket.connect(deviceSocketAddress, timeout_ms);
            socket.setSoTimeout(timeout_ms);
            OutputStream os = socket.getOutputStream();
            os.write(sec.encrypt(localMessage));
            os.flush();
            // The reply is decrypted straight from the socket stream, so the read ends once one
            // message has been parsed.
            callback.success(sec.decrypt(socket.getInputStream()));
        } catch (IOException | GeneralSecurityException e) {
            callback.error(new ACException(ACException.INTERNAL_ERROR, e));
        } catch (ACException e) {
            callback.error(e);
        }finally {
            try {
                // Closing in finally frees the socket on every path, including connect failures.
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**查询当前局域网设备的信号强度。.
     * @param deviceFindList 指定局域网匹配的设备信息列表
     * @param timeout_ms 超时的毫秒
     * @param callback   查询结果回调，从返回的 List<ACDeviceFind>可以获取局域网设备的信号强度信息
     */
    public void getLocalDeviceWifiLinkQuality(List<ACDeviceFind> deviceFindList, final int timeout_ms, PayloadCallback<List<ACDeviceFind>> callback){
        // Runs on the caller's thread and may block for up to timeout_ms. It sends one status
        // request to each listed device, then gathers replies by sender IP.
        DatagramSocket socket = null;
        HashMap<String,ACDeviceFind> devicesByIp =new HashMap<>();
        List<ACDeviceFind> deviceFindDetailList = new ArrayList<>();
        if (deviceFindList == null || deviceFindList.size() == 0){
            callback.error(new ACException(ACException.INTERNAL_ERROR, "no localDevice"));
            return;
        }
        try {
            SecuritySession sec = new SecuritySession(null);
            socket = new DatagramSocket(null);
            // Address reuse is set before bind so that port 6691 can be bound while another socket
            // still holds it.
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(MOBILE__STATUS_RECEIVER));
            // The receive timeout is capped at one second so the deadline is rechecked. For
            // example, timeout 3000 gives 1000 and timeout 500 gives 500.
            socket.setSoTimeout(Math.min(1000, timeout_ms));
            LocalMessage deviceStatusRequest = new LocalMessage(REQUEST_DEVICE_STATUS, null);
            // One encrypted request, with no key, is built once and sent to every device on its
            // unicast port.
            byte[] payload = sec.encrypt(deviceStatusRequest);
            for(ACDeviceFind localDeviceBean:deviceFindList){
                DatagramPacket packet = new DatagramPacket(payload, payload.length,
                        InetAddress.getByName(localDeviceBean.getIp()), DEVICE__UC_SECURE_RECEIVER);
                socket.send(packet);
            }
            byte[] buf = new byte[0x7800];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            long begin = System.currentTimeMillis();
            while (System.currentTimeMillis() - begin < timeout_ms) {
                try {
                    socket.receive(packet);
                    byte[] buffer = ByteBuffer.allocate(packet.getLength()).put(packet.getData(), 0, packet.getLength()).array();
                    LocalMessage msg = sec.decrypt(buffer);
                    // The first payload byte is read as an unsigned quality from 0 to 255 and
                    // stored on the matching device objects.
                    int quality = ByteBuffer.wrap(msg.payload).get() & 0xFF;
                    String ip = packet.getAddress().getHostAddress();
                    // Every list entry with the sender's IP is updated, but the map keyed by IP
                    // keeps only the last one.
                    for(int i=0;i<deviceFindList.size();i++){
                        if (ip.equals(deviceFindList.get(i).getIp())){
                            ACDeviceFind localDeviceBean = deviceFindList.get(i);
                            localDeviceBean.setLinkQuality(quality);
                            devicesByIp.put(ip,deviceFindList.get(i));
                        }
                    }
                    // Returns early once every list entry has an IP in the map. If two entries
                    // share an IP the map stays smaller, and the method waits the full timeout.
                    if (devicesByIp.size() == deviceFindList.size()){
                        for (Map.Entry<String, ACDeviceFind> entry : devicesByIp.entrySet()) {
                            deviceFindDetailList.add(entry.getValue());
                        }
                       callback.success(deviceFindDetailList);
                        return;
                    }
                } catch (SocketTimeoutException e) {
                } catch (GeneralSecurityException e) {
                } catch (ACException e) {
                    e.printStackTrace();
                }
            }
            // After the deadline, the devices that did answer are returned through success, so the
            // list may be partial or empty.
            for (Map.Entry<String, ACDeviceFind> entry : devicesByIp.entrySet()) {
                deviceFindDetailList.add(entry.getValue());
            }
            callback.success(deviceFindDetailList);
        } catch (IOException | GeneralSecurityException e) {
            callback.error(new ACException(ACException.INTERNAL_ERROR, e));
        }finally {
            if (null != socket) {
                socket.close();
            }
        }

    }

    /**通过udp直接发送局域网数据给设备，并等待第一个匹配的应答.
     * @param ip 设备ip
     * @param localMessage 发送给设备的数据
     * @param aesKey 数据通信加密的key
     * @param timeout_ms 超时的毫秒
     * @param port 本地接收应答的端口
     * @param callback 返回的消息回调
     */
    void sendDeviceByUdp(String ip, LocalMessage localMessage, String aesKey, int timeout_ms, int port,
                         PayloadCallback<LocalMessage> callback) {
        // Blocking: it sends one encrypted datagram to the device's unicast port 6689, then waits
        // for one accepted reply on the given local port.
        DatagramSocket socket = null;
        try {
            SecuritySession sec = new SecuritySession(aesKey);
            socket = new DatagramSocket(null);

            // Reuse is set before bind so that a fixed local port can be bound again soon after an
            // earlier call closed it.
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(port));
            // Capping the wait at one second lets the loop recheck the overall deadline even when
            // no packet arrives.
            socket.setSoTimeout(Math.min(1000, timeout_ms));

            byte[] payload = sec.encrypt(localMessage);
            DatagramPacket packet = new DatagramPacket(payload, payload.length, InetAddress.getByName(ip),
                    DEVICE__UC_SECURE_RECEIVER);
            socket.send(packet);
            byte[] buf = new byte[0x7800];
            packet = new DatagramPacket(buf, buf.length);
            long begin = System.currentTimeMillis();
            while (System.currentTimeMillis() - begin < timeout_ms) {
                try {
                    socket.receive(packet);
                    byte[] buffer = ByteBuffer.allocate(packet.getLength()).put(packet.getData(), 0, packet.getLength()).array();
                    LocalMessage result = sec.decrypt(buffer);
                    String host = packet.getAddress().getHostAddress();
                    // A unicast request accepts only replies from the target IP; other senders are
                    // ignored and the wait goes on. A broadcast request accepts the first reply
                    // that decrypts.
                    if (ip.equals(HOST_BROADCAST) || ip.equals(host)) {
                        callback.success(result);
                        return;
                    }
                } catch (SocketTimeoutException e) {
                } catch (GeneralSecurityException e) {
                } catch (ACException e) {
                    e.printStackTrace();
                }
            }
            // Reached only when the deadline passes without an accepted reply. Undecryptable or
            // unmatched packets keep the loop waiting.
            callback.error(new ACException(ACException.INTERNAL_ERROR, "Local response timeout"));
        } catch (IOException | GeneralSecurityException e) {
            callback.error(new ACException(ACException.INTERNAL_ERROR, e));
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    /**直接发送数据给局域网设备.
     * 当设备是http协议时，通过该接口可以直接给局域网设备发送数据
     * @param ip 设备ip
     * @param localMessage 发送给设备的数据
     * @param aesKey 数据通信加密的key
     * @param timeout_ms 超时的毫秒
     * @param callback 返回的消息回调
     */
    private void sendDeviceByHttp(String ip, LocalMessage localMessage, String aesKey, int timeout_ms,
                                  PayloadCallback<LocalMessage> callback) {
        // Sends one encrypted body to port 9200 on the device and decrypts the whole response body
        // as one message.
        try {
            HttpSecuritySession sec = new HttpSecuritySession(aesKey);
            byte[] encryptData = sec.encrypt(localMessage);
            String url = "http://" + ip + ":9200/appGetLanData";
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(timeout_ms);
            connection.setReadTimeout(timeout_ms);
            // Enabling output makes HttpURLConnection send the request as a POST once the output
            // stream is used.
            connection.setDoOutput(true);
            connection.connect();
            OutputStream out = connection.getOutputStream();
            out.write(encryptData);
            out.flush();
            out.close();
            // Any status other than 200 is reported with the HTTP status as the error code, and
            // the body is not read.
            int code = connection.getResponseCode();
            if (code == 200) {
                // read to the end: the body can come in pieces, with or without a length
                InputStream in = connection.getInputStream();
                byte[] received = ACUtils.inToBytes(in);
                in.close();
                callback.success(sec.decrypt(received));
            } else {
                callback.error(new ACException(code, "Http error"));
            }
        } catch (ACException e) {
            callback.error(e);
        } catch (IOException | GeneralSecurityException e) {
            callback.error(new ACException(ACException.INTERNAL_ERROR, e));
        }
    }

    /**注册局域网接受数据的回调
     * 该回调获取到的数据主要和设备定时的上报状态有关。
     * @param receiver 局域网设备数据回调
     */
    public void registerLocalDataReceiver(AC.LocalDataReceiver receiver) {
        dataReceivers.add(receiver);
        // Only the first registration starts the receive loop, the subscribe broadcast and the
        // watch task; later receivers just join the list.
        if (!subscribed) {
            subscribed = true;
            receiveDataHandler.post(receiveDataTask);
            handler.post(subscribeTask);
            handler.post(watchTask);
        }
    }

    /**反注册局域网接受数据的回调
     * @param receiver 局域网设备数据回调
     */
    public void unregisterLocalDataReceiver(AC.LocalDataReceiver receiver) {
        dataReceivers.remove(receiver);
        // Clearing the flag stops the loops on their next check: about a second for the receive
        // loop, and the next run for the handler tasks. Clearing the watchers means the next
        // subscription starts with no known devices.
        if(dataReceivers.size() == 0) {
            subscribed = false;
            deviceWatchers.clear();
        }
    }

    //局域网设备监听者.用来监听局域网设备心跳,判断设备是否存活
    private class LocalDeviceWatcher {
        /**
         * Stamps the creation time, so a new watcher starts with an age of zero.
         */
        public LocalDeviceWatcher(ACDeviceFind device) {
            update(device);
        }

        public ACDeviceFind device;
        /**
         * watchTask compares this time with the clock to decide on resubscribing or removal.
         */
        private long lastRecord;

        /**
         * Replaces the stored device with the latest parsed one, so its IP and fields follow the
         * newest packet.
         */
        public void update(ACDeviceFind device) {
            this.device = device;
            this.lastRecord = System.currentTimeMillis();
        }
    }

    //移除局域网设备监听者。该队列间隔心跳未定时刷新的队列将删除，同时通知局域网设备监听回调
    private void removeDevices(List<LocalDeviceWatcher> removes) {
        // For each stale watcher, drops the watcher and the first global entry with the same id,
        // then tells observers the device went offline.
        for (LocalDeviceWatcher watcher : removes) {
            deviceWatchers.remove(watcher);
            for (int i = 0; i < ACConstant.deviceFinds.size(); i++){
                String physicalDeviceId = ACConstant.deviceFinds.get(i).getPhysicalDeviceId();
                if (physicalDeviceId.equals(watcher.device.getPhysicalDeviceId())){
                    ACConstant.deviceFinds.remove(i);
                    break;
                }
            }
            for (AC.LocalDeviceObserver observer : deviceObservers) {
                observer.onDeviceChanged(watcher.device, false);
            }
        }
    }

    //更新全局局域网设备列表，并刷新或新建对应的设备监听者
    private void updateDevices(ACDeviceFind localDevice) {
        // Every global entry with the same id gets the new IP. The device is added only when no
        // entry matched.
        boolean ip_updated = false;
        for (ACDeviceFind device : ACConstant.deviceFinds) {
            if (device.getPhysicalDeviceId().equals(localDevice.getPhysicalDeviceId())) {
                device.setIp(localDevice.getIp());
                ip_updated = true;
            }
        }
        if (!ip_updated) {
            ACConstant.deviceFinds.add(localDevice);
        }
        // Without a subscription only the global list is kept up to date; no watchers are created
        // and observers are not told.
        if (!subscribed) return;
        int size = deviceWatchers.size();
        for (int i = 0; i < size; i++) {
            LocalDeviceWatcher watcher = deviceWatchers.get(i);
            // An already known device only refreshes its watcher time and returns, so observers
            // are told once per appearance and not on every packet.
            if (watcher.device.getPhysicalDeviceId().equals(localDevice.getPhysicalDeviceId())) {
                watcher.update(localDevice);
                return;
            }
        }
        //新设备：添加监听者并通知设备上线
        deviceWatchers.add(new LocalDeviceWatcher(localDevice));
        for (AC.LocalDeviceObserver observer : deviceObservers) {
            observer.onDeviceChanged(localDevice, true);
        }
    }

    /**
     * 注册局域网设备发现的回调
     * @param observer 局域网广播的设备对应的回调。
     */
    public void registerLocalDeviceObserver(AC.LocalDeviceObserver observer) {
        // Observers get true from updateDevices when a new device first pushes status, and false
        // from removeDevices when it goes silent.
        deviceObservers.add(observer);
    }

    /**反注册局域网设备发现的回调
     * @param observer 局域网广播的设备对应的回调。
     */
    public void unregisterLocalDeviceObserver(AC.LocalDeviceObserver observer) {
        deviceObservers.remove(observer);
    }
}
