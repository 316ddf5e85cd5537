package com.bradalin.cloudservice;

import com.bradalin.service.ACNotificationMgr;

/**
 * Push notifications (no call of it is used).
 */
class ACNotificationManager implements ACNotificationMgr {
}
