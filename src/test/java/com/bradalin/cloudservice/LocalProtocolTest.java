/*
 * Tests the SDK's encoding layers with no network. ACObjectMarshaller must round trip a message
 * body. SecuritySession and HttpSecuritySession must encrypt and decrypt LocalMessage frames with
 * and without a key, and refuse broken frames with INTERNAL_ERROR. The discovery parsers
 * AbleLinkingFind and AbleFind must turn reply frames into ACDeviceFind results and drop replies
 * from another major domain. The helpers at the end build these reply frames by hand, byte by
 * byte.
 */
package com.bradalin.cloudservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.bradalin.service.ACDeviceFind;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.bradalin.service.Receiver;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SDK's own formats: service message bodies and local (LAN) messages.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalProtocolTest {
    /**
     * Sixteen characters, so a 16-byte key.
     */
    private static final String AES_KEY = "0123456789abcdef";

    @Test
    public void marshalledMessageKeepsNestedObjectsAndLists() throws Exception {
        ACMsg msg = new ACMsg();
        msg.put("deviceId", 6462L).put("name", "robot").put("bound", true).put("ratio", 0.5)
                .put("profile", new ACObject().put("account_src", "lidl"))
                .put("devices", Arrays.asList(new ACObject().put("deviceId", 1L), new ACObject().put("deviceId", 2L)));

        ACMsg back = new ACMsg();
        ACObjectMarshaller.unmarshal(back, ACObjectMarshaller.marshal(msg));

        assertEquals(6462L, back.getLong("deviceId"));
        // The exact class is asserted, so the number must come back as a Long and not only be
        // readable through getLong.
        assertEquals(Long.class, back.get("deviceId").getClass());
        assertEquals("robot", back.getString("name"));
        assertEquals(true, back.getBoolean("bound"));
        assertEquals(0.5, (Double) back.get("ratio"), 0.0);
        assertEquals("lidl", back.getACObject("profile").getString("account_src"));
        List<ACObject> devices = back.getList("devices");
        assertEquals(2, devices.size());
        assertEquals(2L, devices.get(1).getLong("deviceId"));
    }

    @Test
    public void localMessagesRoundTripWithAndWithoutKey() throws Exception {
        byte[] payload = {0x41, 0, 7, (byte) 0xFF};
        // A null key takes the unkeyed path. Separate SecuritySession objects encrypt and decrypt,
        // so decryption can't rely on state kept by the encrypting session.
        for (String key : new String[]{null, AES_KEY}) {
            LocalMessage back = new SecuritySession(key).decrypt(new SecuritySession(key).encrypt(new LocalMessage(0x41, payload)));
            assertEquals(0x41, back.msgCode);
            assertArrayEquals(payload, back.payload);

            HttpSecuritySession http = new HttpSecuritySession(key);
            back = http.decrypt(http.encrypt(new LocalMessage(200, payload)));
            assertEquals(200, back.msgCode);
            assertArrayEquals(payload, back.payload);
        }
    }

    @Test
    public void localMessageArrivingInPiecesIsReadWhole() throws Exception {
        byte[] payload = {0x41, 0, 7, (byte) 0xFF};
        final byte[] sent = new SecuritySession(AES_KEY).encrypt(new LocalMessage(0x41, payload));
        // Hands out one byte per read, so decrypt must keep reading until the frame is complete.
        // The & 0xFF maps the byte 0xFF to 255; without it the value would be -1 and look like the
        // end of the stream.
        InputStream byteByByte = new InputStream() {
            int next;

            @Override
            public int read() {
                return next < sent.length ? sent[next++] & 0xFF : -1;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // InputStream's default read(byte[], int, int) calls read() up to len times, so
                // capping len at 1 returns one byte per call.
                return super.read(b, off, Math.min(len, 1));
            }
        };
        assertArrayEquals(payload, new SecuritySession(AES_KEY).decrypt(byteByByte).payload);
    }

    @Test
    public void brokenLocalMessagesAreRefused() throws Exception {
        byte[] http = new HttpSecuritySession(null).encrypt(new LocalMessage(0x41, new byte[]{1, 2, 3}));
        // XOR with 0x55 always changes the last byte, so the frame is no longer what was
        // encrypted.
        http[http.length - 1] ^= 0x55;
        assertRefused(http, true);
        // A three-byte frame, too short to be whole.
        assertRefused(new byte[]{0, 1, 0}, false);
        // the length field promises more content than the datagram holds
        assertRefused(new byte[]{0, 9, 0, 0, 1, 0x41, 0, 0}, false);
    }

    /**
     * Both decrypt paths must fail with ACException INTERNAL_ERROR. fail throws an AssertionError,
     * which the catch does not take, so an accepted frame ends the test as failed.
     */
    private static void assertRefused(byte[] content, boolean http) throws Exception {
        try {
            if (http) {
                new HttpSecuritySession(null).decrypt(content);
            } else {
                SecuritySession.decrypt(content, null);
            }
            fail("accepted " + Arrays.toString(content));
        } catch (ACException e) {
            assertEquals(ACException.INTERNAL_ERROR, e.getErrorCode());
        }
    }

    @Test
    public void foundDevicesAreParsedAndForeignDomainsIgnored() throws Exception {
        // Set directly, with no AC.init, so both parsers compare reply domains against 5101.
        AC.majorDomainId = 5101;
        final List<ACDeviceFind> found = new ArrayList<>();
        Receiver<ACDeviceFind> receiver = new Receiver<ACDeviceFind>() {
            @Override
            public void onReceive(ACDeviceFind device) {
                found.add(device);
            }
        };
        AbleLinkingFind linking = new AbleLinkingFind(1000, 500, receiver);
        // The second reply names major domain 9999 and must be dropped, so only one linking result
        // is kept.
        linking.onReceive(message(3, 27, link(5101, 6462, "ROBOT6462")));
        linking.onReceive(message(3, 27, link(9999, 6462, "FOREIGN")));
        AbleFind find = new AbleFind(1000, 500, receiver);
        byte[] info = ByteBuffer.allocate(16 + 7).put(new byte[]{127, 0, 0, 1})
                .put(domains(5101, 77)).put(new byte[]{1, 0, 0, 0}).put("ROBOT77".getBytes()).array();
        find.onReceive(message(5, 31, info));

        assertEquals(2, found.size());
        assertEquals(6462, found.get(0).getSubDomainId());
        assertEquals("ROBOT6462", found.get(0).getPhysicalDeviceId());
        assertEquals(77, found.get(1).getSubDomainId());
        assertEquals("ROBOT77", found.get(1).getPhysicalDeviceId());
        assertEquals("127.0.0.1", found.get(1).getIp());
        assertEquals(1, found.get(1).getLanMode());
        // A 12-byte payload whose major domain is 9999 parses to null.
        assertNull(AbleFind.parseFindDevice(ByteBuffer.allocate(12).put(new byte[4]).put(domains(9999, 77)).array(), (byte) 2));
    }

    /**
     * 6 bytes major domain id, 2 bytes sub domain id.
     */
    private static byte[] domains(long major, long sub) {
        // putLong writes eight big-endian bytes. Offset 2, length 6 keeps the low six bytes of
        // major, and offset 6, length 2 keeps the low two of sub, so 77 becomes 00 4D. Higher bits
        // are cut off.
        return ByteBuffer.allocate(8).put(ByteBuffer.allocate(8).putLong(major).array(), 2, 6)
                .put(ByteBuffer.allocate(8).putLong(sub).array(), 6, 2).array();
    }

    private static byte[] link(long major, long sub, String physicalId) {
        // Sized by the char count, which matches getBytes only for ASCII ids such as "ROBOT6462".
        return ByteBuffer.allocate(8 + physicalId.length()).put(domains(major, sub)).put(physicalId.getBytes()).array();
    }

    private static LocalMessage message(int version, int code, byte[] payload) throws ACException {
        // Header of a version byte, a code byte and a big-endian short length, then the payload.
        // For example, link(5101, 6462, "ROBOT6462") is 17 bytes, giving a 21-byte frame with
        // length 17.
        return LocalMessage.fromBytes(ByteBuffer.allocate(4 + payload.length).put((byte) version).put((byte) code)
                .putShort((short) payload.length).put(payload).array());
    }
}
