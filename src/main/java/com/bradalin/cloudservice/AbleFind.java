/*
 * Finds devices on the local network. A broadcast task sends a find-device request carrying this
 * app's major domain id, and a listen task passes incoming messages to onReceive. onReceive parses
 * find-device replies and forwards those from a matching domain to the receiver. execute and
 * cancel start and stop both tasks together.
 */
package com.bradalin.cloudservice;

import com.bradalin.service.ACDeviceFind;
import com.bradalin.service.Receiver;
import com.bradalin.utils.LocalUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

public class AbleFind implements Receiver<LocalMessage> {

    private final ListenTask listenTask;
    private final BroadcastTask broadcastTask;
    protected final Receiver<ACDeviceFind> receiver;

    public AbleFind(int timeout_ms, int interval_ms, Receiver<ACDeviceFind> receiver){
        this.listenTask = new ListenTask(timeout_ms,interval_ms,this);
        // Eight bytes in big-endian order, with the major domain id in the upper six and zeros in
        // the sub-domain bytes; for example a majorDomainId of 1 gives 00 00 00 00 00 01 00 00.
        byte[] payload = ByteBuffer.allocate(8).putLong(AC.majorDomainId << 16).array();
        LocalMessage localMessage = new LocalMessage(ACDeviceLocalManager.REQUEST_FIND_DEVICE,payload);
        this.broadcastTask = new BroadcastTask(timeout_ms,interval_ms,localMessage);
        this.receiver = receiver;
    }

    /**
     * Reads a reply as a 4-byte IPv4 address. For version 1, a 16-byte device id, 6 major-domain
     * bytes and 2 sub-domain bytes follow. For other versions the domain bytes come first, then
     * four mode bytes when version exceeds 4, then the rest as the device id. It returns null when
     * the domain does not match.
     */
    static ACDeviceFind parseFindDevice(byte[] deviceInfo,byte version){
        ByteBuffer byteBuffer = ByteBuffer.wrap(deviceInfo);
        byte[] addr = LocalUtils.iterateBytes(byteBuffer, 4);
        String ipAddress = "";
        try {
            // If the bytes cannot be turned into an address, ipAddress stays empty and parsing
            // goes on.
            ipAddress = InetAddress.getByAddress(addr).getHostAddress();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        int lanMode = 0;
        int securityMode = -1;
        String physicalDeviceId;
        long majorDomainId;
        long subDomainId;
        byte[] majorDomain;
        byte[] subDomain;

        if (version == 1) {
            physicalDeviceId = new String(LocalUtils.iterateBytes(byteBuffer,16));
            majorDomain = LocalUtils.iterateBytes(byteBuffer, 6);
            subDomain = LocalUtils.iterateBytes(byteBuffer, 2);
        }else{
            majorDomain = LocalUtils.iterateBytes(byteBuffer, 6);
            subDomain = LocalUtils.iterateBytes(byteBuffer, 2);
            if (version > 4) {
                lanMode = byteBuffer.get();
                securityMode = byteBuffer.get();
                // The last two of the four mode bytes are read only to move past them.
                byteBuffer.get();
                byteBuffer.get();
            }
            physicalDeviceId = new String(LocalUtils.iterateBytes(byteBuffer,byteBuffer.remaining()));
        }
        majorDomainId = LocalUtils.parseLong(majorDomain);
        subDomainId = LocalUtils.parseLong(subDomain);
        if (isValid(majorDomainId)) {
            return new ACDeviceFind(subDomainId,ipAddress,physicalDeviceId,lanMode,securityMode);
        }else{
            return null;
        }
    }

    static boolean isValid(long majorDomainId){
        // A major domain of 0 is accepted as well as this app's own.
        return majorDomainId == 0 || majorDomainId == AC.majorDomainId;
    }

    /**
     * Listening is started before broadcasting, and both tasks report to the same callback.
     */
    public void execute(VoidCallback callback){
        listenTask.execute(callback);
        broadcastTask.execute(callback);
    }

    @Override
    public void onReceive(LocalMessage message) {
        if (message.msgCode == ACDeviceLocalManager.RESPONSE_FIND_DEVICE) {
            ACDeviceFind localDevice = parseFindDevice(message.payload, message.version);
            if(localDevice != null && receiver != null){
                receiver.onReceive(localDevice);
            }
        }
    }

    public void cancel(){
        listenTask.cancel();
        broadcastTask.cancel();
    }
}
