package com.bradalin.service;

import java.util.List;

/**
 * A named group of device timer tasks.
 */
public class ACDeviceGroup extends ACTaskGroup<ACDeviceTask> {
    /**
     * Only binds ACTaskGroup's task type to ACDeviceTask and adds nothing else.
     */
    public ACDeviceGroup(String groupId, String groupName, List<ACDeviceTask> tasks) {
        super(groupId, groupName, tasks);
    }
}
