/*
 * Declares cloud timer operations on single user tasks, addressed by a long task id, and on task
 * groups, addressed by a String group id; every method returns nothing and reports its outcome
 * through the callback passed to it.
 */
package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;
import java.util.List;

/**
 * Cloud timer tasks that call services for the user.
 */
public interface ACUserTimerMgr {
    /**
     * The callback receives an ACUserTask, so an add reports back a task object and not only
     * success.
     */
    void addTask(ACUserTask task, PayloadCallback<ACUserTask> callback);

    void modifyTask(ACUserTask task, VoidCallback callback);

    void openTask(long taskId, VoidCallback callback);

    void closeTask(long taskId, VoidCallback callback);

    void deleteTask(long taskId, VoidCallback callback);

    void listTasks(PayloadCallback<List<ACUserTask>> callback);

    void addTaskGroup(ACUserGroup group, PayloadCallback<ACUserGroup> callback);

    void modifyTaskGroup(ACUserGroup group, VoidCallback callback);

    void listTaskGroups(PayloadCallback<List<ACUserGroup>> callback);

    void getTaskGroup(String groupId, PayloadCallback<ACUserGroup> callback);

    void deleteTaskGroup(String groupId, VoidCallback callback);

    void openTaskGroup(String groupId, VoidCallback callback);

    void closeTaskGroup(String groupId, VoidCallback callback);
}
