package com.bradalin.service;

/**
 * Push notifications.
 */
public interface ACNotificationMgr {
}
