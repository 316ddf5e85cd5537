/*
 * A gateway request turned into JSON by Gson. The caller sets the sequence id, sub domain,
 * signature and payload, then sends toJson(). The callback stays with the object so the reply can
 * be matched to it.
 */
package com.bradalin.cloudservice;

import com.bradalin.common.ACSignature;
import com.google.gson.Gson;

/**
 * A frame sent to the gateway: sequence id, name, sub domain, the signed user and a payload.
 */
class SocketRequest {
    private int seqId;
    private final String name;
    private String subDomain;
    private long userId;
    private long timestamp;
    private long timeout;
    private String nonce;
    private String signature;
    private Object payload;
    /**
     * transient keeps the callback out of the JSON that Gson writes.
     */
    private transient BaseCallback callback;

    SocketRequest(String name) {
        this.name = name;
    }

    /**
     * The gateway's reply carries this same sequence id, and that is how it finds its request.
     */
    void setSeqId(int seqId) {
        this.seqId = seqId;
    }

    void setSubDomain(String subDomain) {
        this.subDomain = subDomain;
    }

    /**
     * The user id and every part of the signature are copied in, so the request carries one
     * consistent signed set.
     */
    void setSignature(long userId, ACSignature signature) {
        this.userId = userId;
        this.timestamp = signature.getTimestamp();
        this.timeout = signature.getTimeout();
        this.nonce = signature.getNonce();
        this.signature = signature.getSignature();
    }

    void setPayload(Object payload) {
        this.payload = payload;
    }

    BaseCallback getCallback() {
        return callback;
    }

    void setCallback(BaseCallback callback) {
        this.callback = callback;
    }

    String toJson() {
        // Fields are written under their own names, and Gson leaves out fields that are null by
        // default.
        return new Gson().toJson(this);
    }
}
