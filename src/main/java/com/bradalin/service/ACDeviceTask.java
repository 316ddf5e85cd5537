package com.bradalin.service;

/**
 * A cloud timer task: when it runs (time zone, cycle, point) and the message it sends to the device.
 */
public class ACDeviceTask {
    private long taskId;
    private String name;
    private String description;
    private String tag;
    private int status;
    private String timeZone;
    private String timeCycle;
    private String timePoint;
    private String createTime;
    private String modifyTime;
    private ACDeviceMsg deviceMsg;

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

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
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

    public ACDeviceMsg getDeviceMsg() {
        return deviceMsg;
    }

    public void setDeviceMsg(ACDeviceMsg deviceMsg) {
        this.deviceMsg = deviceMsg;
    }
}
