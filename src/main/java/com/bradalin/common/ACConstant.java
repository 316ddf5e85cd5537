package com.bradalin.common;

import com.bradalin.service.ACDeviceFind;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * State shared across the SDK.
 */
public class ACConstant {
    /**
     * The devices last found on the local network.
     */
    public static final List<ACDeviceFind> deviceFinds = new CopyOnWriteArrayList<>();
}
