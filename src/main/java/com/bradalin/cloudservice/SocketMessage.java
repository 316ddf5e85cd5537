package com.bradalin.cloudservice;

import com.bradalin.service.ACException;

/**
 * A frame from the gateway, read with Gson: a reply to the request with the same sequence id, or
 * pushed data. The payload is a JSON string.
 */
class SocketMessage {
    /**
     * Gson fills these fields by name, so their names must match the frame's JSON keys.
     */
    private int seqId;
    private String name;
    private int errCode;
    private String error;
    private String subDomain;
    private String payload;

    int getSeqId() {
        return seqId;
    }

    String getName() {
        return name;
    }

    int getErrCode() {
        return errCode;
    }

    /**
     * A new exception is built on each call from the code and text.
     */
    ACException getError() {
        return new ACException(errCode, error);
    }

    String getSubDomain() {
        return subDomain;
    }

    String getPayload() {
        return payload;
    }
}
