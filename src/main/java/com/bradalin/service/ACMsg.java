package com.bradalin.service;

import com.bradalin.cloudservice.AC;
import com.bradalin.common.ACConfiguration;
import com.bradalin.utils.PreferencesUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 * A service message: a named ACObject with a context and an optional raw payload. A reply named
 * X-Zc-Err carries errorCode, error and errorDescription.
 */
public class ACMsg extends ACObject {
    public static final String ERR_MSG_NAME = "X-Zc-Err";

    private String name;
    private ACContext context;
    private byte[] payload;
    private InputStream streamPayload;
    /**
     * Both payload setters set this; for a stream it is the size the caller passed.
     */
    private int payloadSize;
    private String payloadFormat;

    /**
     * A message whose context is signed with the stored user, for the given sub domain.
     */
    public static ACMsg getACMsg(String subDomain) {
        ACMsg msg = new ACMsg();
        msg.setContext(subDomain);
        return msg;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ACContext getContext() {
        return context;
    }

    public void setContext(ACContext context) {
        this.context = context;
    }

    /**
     * Fills the context from AC's major domain and the stored user; the call is then signed.
     */
    public void setContext(String subDomain) {
        // A missing stored user gives user id 0.
        context = new ACContext(AC.majorDomain, subDomain,
                PreferencesUtils.getLong(AC.context, ACConfiguration.KEY_USERID, 0L));
        // majorDomainId and phoneId are copied from AC's static fields when this runs, not when
        // the message is sent.
        context.setMajorDomainId(AC.majorDomainId);
        context.setPhoneId(AC.phoneId);
        // Any non-null signature marks the call for signing, as ACContext describes.
        context.setSignature("");
    }

    public byte[] getPayload() {
        return payload;
    }

    public void setPayload(byte[] payload, String format) {
        this.payload = payload;
        this.payloadFormat = format;
        // A null payload gives size 0.
        this.payloadSize = payload == null ? 0 : payload.length;
    }

    public InputStream getStreamPayload() {
        return streamPayload;
    }

    public void setStreamPayload(InputStream streamPayload, int size) {
        this.streamPayload = streamPayload;
        this.payloadSize = size;
        // A stream replaces any byte payload, and the format becomes octet-stream whatever was set
        // before.
        this.payload = null;
        this.payloadFormat = "application/octet-stream";
    }

    public void closeStreamPayload() throws IOException {
        if (streamPayload != null) {
            streamPayload.close();
            // Nulled after closing, so a second call does nothing.
            streamPayload = null;
        }
    }

    public int getPayloadSize() {
        return payloadSize;
    }

    public String getPayloadFormat() {
        return payloadFormat;
    }

    public boolean isErr() {
        return ERR_MSG_NAME.equals(name);
    }

    /**
     * Error fields come from the body (as written) or from X-Zc-Msg-Attr headers (lower case).
     */
    public Integer getErrCode() {
        // Null for any message not named X-Zc-Err; a missing code reads as 0 through getInt.
        return isErr() ? getInt(contains("errorCode") ? "errorCode" : "errorcode") : null;
    }

    public String getErrMsg() {
        // getErrMsg and getErrDesc do not check isErr, so they read those keys on any message.
        return getString("error");
    }

    public String getErrDesc() {
        return getString(contains("errorDescription") ? "errorDescription" : "errordescription");
    }
}
