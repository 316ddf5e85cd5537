/*
 * Holds the shared fields of a cloud timer task as plain mutable properties, for subclasses such
 * as ACDeviceTask to extend. The schedule is three strings (time zone, cycle and point), stored as
 * given with no parsing or checking here. status, createTime and modifyTime have setters but no
 * getters in this class.
 */
package com.bradalin.service;

/**
 * A cloud timer task: its name, state and when it runs (time zone, cycle, point). What it does is
 * the subclass's.
 */
public abstract class ACTask {
    /**
     * Stays 0 until setTaskId is called; ACDeviceTimerMgr addresses open, close and delete by this
     * id.
     */
    private long taskId;
    private String name;
    private String description;
    /**
     * A plain int with no named values in this class, so setStatus accepts any number.
     */
    private int status;
    private String timeZone;
    private String timeCycle;
    private String timePoint;
    private String createTime;
    private String modifyTime;

    public long getTaskId() {
        return taskId;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getTimeCycle() {
        return timeCycle;
    }

    public void setTimeCycle(String timeCycle) {
        this.timeCycle = timeCycle;
    }

    public String getTimePoint() {
        return timePoint;
    }

    public void setTimePoint(String timePoint) {
        this.timePoint = timePoint;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }
}
