/*
 * Holds the routing, identity, tracing and signing values of one service call in mutable fields.
 * The constructor sets only the domains and the user, storing the numeric user id as its decimal
 * string. Timestamp, nonce and signature are filled afterwards through setters. traceId,
 * traceStartTime, timeout and methodVersion have getters but no setter, so in a context built by
 * this constructor they read null.
 */
package com.bradalin.service;

/**
 * The context a service call carries as X-Zc-* headers. A null signature means an unsigned call;
 * ACServiceClient signs a call whose signature is set.
 */
public class ACContext {
    private String majorDomain;
    /**
     * Boxed, so it stays null until setMajorDomainId is called.
     */
    private Long majorDomainId;
    private String subDomain;
    private String userId;
    private String accessMode;
    private String traceId;
    private String traceStartTime;
    /**
     * Timestamp and timeout are kept as strings, the form they take as header values.
     */
    private String timestamp;
    private String timeout;
    private String nonce;
    /**
     * null leaves the call unsigned; any non-null value marks the call for signing.
     */
    private String signature;
    private Integer methodVersion;
    private String phoneId;

    public ACContext(String majorDomain, String subDomain, long userId) {
        this.majorDomain = majorDomain;
        this.subDomain = subDomain;
        // A user id of 0, which ACMsg passes when no user is stored, becomes the string "0" rather
        // than null.
        this.userId = String.valueOf(userId);
    }

    public String getMajorDomain() {
        return majorDomain;
    }

    public Long getMajorDomainId() {
        return majorDomainId;
    }

    public void setMajorDomainId(Long majorDomainId) {
        this.majorDomainId = majorDomainId;
    }

    public String getSubDomain() {
        return subDomain;
    }

    public String getUserId() {
        return userId;
    }

    public String getAccessMode() {
        return accessMode;
    }

    public void setAccessMode(String accessMode) {
        this.accessMode = accessMode;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getTraceStartTime() {
        return traceStartTime;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getTimeout() {
        return timeout;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public Integer getMethodVersion() {
        return methodVersion;
    }

    public String getPhoneId() {
        return phoneId;
    }

    public void setPhoneId(String phoneId) {
        this.phoneId = phoneId;
    }
}
