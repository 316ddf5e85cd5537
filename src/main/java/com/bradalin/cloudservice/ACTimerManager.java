package com.bradalin.cloudservice;

import com.bradalin.service.ACTimerMgr;

import java.util.TimeZone;

/**
 * The former timer tasks, in a time zone (no call of it is used).
 */
class ACTimerManager implements ACTimerMgr {
    private final TimeZone timeZone;

    /**
     * Takes the default time zone at the moment the manager is built.
     */
    ACTimerManager() {
        this(TimeZone.getDefault());
    }

    ACTimerManager(TimeZone timeZone) {
        this.timeZone = timeZone;
    }
}
