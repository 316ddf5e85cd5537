package com.bradalin.service;

import java.util.List;

/**
 * A named group of user timer tasks.
 */
public class ACUserGroup {
    private final String groupId;
    private final String groupName;
    private final List<ACUserTask> tasks;

    public ACUserGroup(String groupId, String groupName, List<ACUserTask> tasks) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.tasks = tasks;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public List<ACUserTask> getTasks() {
        return tasks;
    }
}
