/*
 * Declares asynchronous create, change, open, close, delete and list calls, both for single
 * ACDeviceTask timers and for ACDeviceGroup groups of them. Tasks are addressed by a long task id
 * and groups by a string group id. addTask and addTaskGroup hand back an ACDeviceTask or
 * ACDeviceGroup through the callback, while the other changes only report success or failure.
 */
package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;
import java.util.List;

/**
 * Cloud timer tasks that send messages to one device.
 */
public interface ACDeviceTimerMgr {
    void addTask(ACDeviceTask task, PayloadCallback<ACDeviceTask> callback);

    void modifyTask(ACDeviceTask task, VoidCallback callback);

    void openTask(long taskId, VoidCallback callback);

    void closeTask(long taskId, VoidCallback callback);

    void deleteTask(long taskId, VoidCallback callback);

    void listTasks(PayloadCallback<List<ACDeviceTask>> callback);

    void addTaskGroup(ACDeviceGroup group, PayloadCallback<ACDeviceGroup> callback);

    void modifyTaskGroup(ACDeviceGroup group, VoidCallback callback);

    void listTaskGroups(PayloadCallback<List<ACDeviceGroup>> callback);

    void getTaskGroupInfoById(String groupId, PayloadCallback<ACDeviceGroup> callback);

    void deleteTaskGroup(String groupId, VoidCallback callback);

    void openTaskGroup(String groupId, VoidCallback callback);

    void closeTaskGroup(String groupId, VoidCallback callback);
}
