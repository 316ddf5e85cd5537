/*
 * Holds a group id, a display name and a list of tasks of one ACTask subtype, all set once in the
 * constructor.
 */
package com.bradalin.service;

import java.util.List;

/**
 * A named group of timer tasks.
 */
public class ACTaskGroup<T extends ACTask> {
    private final String groupId;
    private final String groupName;
    private final List<T> tasks;

    public ACTaskGroup(String groupId, String groupName, List<T> tasks) {
        this.groupId = groupId;
        this.groupName = groupName;
        // The list is kept by reference, so getTasks returns the caller's own list and later
        // changes to it show through.
        this.tasks = tasks;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public List<T> getTasks() {
        return tasks;
    }
}
