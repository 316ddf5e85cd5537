package com.bradalin.common;

/**
 * What signs a call: a timestamp (seconds), how long it is valid (seconds), a nonce, and the
 * signature over them.
 */
public class ACSignature {
    /**
     * Both values are in seconds, so the call is valid from timestamp until timestamp plus
     * timeout; the signature covers them together with the nonce.
     */
    private final long timestamp;
    private final long timeout;
    private final String nonce;
    private final String signature;

    public ACSignature(long timestamp, long timeout, String nonce, String signature) {
        this.timestamp = timestamp;
        this.timeout = timeout;
        this.nonce = nonce;
        this.signature = signature;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getTimeout() {
        return timeout;
    }

    public String getNonce() {
        return nonce;
    }

    public String getSignature() {
        return signature;
    }
}
