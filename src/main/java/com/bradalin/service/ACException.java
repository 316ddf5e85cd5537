/*
 * Wraps an SDK or cloud failure in a checked exception that carries an int code; the constants are
 * local codes from 1985 to 1999. The code-only constructor builds the message from the code, and
 * the cause constructor uses the cause's string form. Only the three-argument constructor sets a
 * description, which toString adds when it is present.
 */
package com.bradalin.service;

/**
 * Error of an SDK call: a code (the constants below, or a cloud error code such as 3807 for an
 * offline device), a message and an optional description.
 */
public class ACException extends Exception {
    public static final int NO_NETWORK_AVAILABLE = 1985;
    public static final int INTERNET_ERROR = 1986;
    public static final int NO_WIFI_CONNECTED = 1987;
    public static final int NO_LOGIN = 1990;
    public static final int INVALID_PARAMETERS = 1991;
    public static final int CONNECTED_FIRST = 1992;
    public static final int TIMEOUT = 1993;
    public static final int CHECK_CRC_FAILURE = 1994;
    public static final int MARSHAL_ERROR = 1995;
    public static final int WRONG_PAYLOAD_FORMAT = 1996;
    public static final int ENTRY_EMPTY = 1997;
    public static final int INTERNAL_ERROR = 1999;

    private final int errorCode;
    private String description;

    public ACException(int errorCode) {
        // For example, new ACException(1993) gets the message "error 1993".
        this(errorCode, "error " + errorCode);
    }

    public ACException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ACException(int errorCode, String message, String description) {
        this(errorCode, message);
        this.description = description;
    }

    public ACException(int errorCode, Throwable cause) {
        // A null cause gives the message "null", because String.valueOf does not throw.
        super(String.valueOf(cause), cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // TIMEOUT with message "t" prints ACException{errorCode=1993, message=t}, with no
        // description part.
        return "ACException{errorCode=" + errorCode + ", message=" + getMessage()
                + (description == null ? "" : ", description=" + description) + "}";
    }
}
