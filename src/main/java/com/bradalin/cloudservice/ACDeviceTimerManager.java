/*
 * Wraps the cloud timer service for one device. Each public method checks login (and sometimes its
 * arguments), builds a named ACMsg, marshals it into its own JSON payload and passes it to sendReq
 * with the caller's callback. Most methods first wrap that callback with an ACTaskEvent naming the
 * action, the target id and name, and whether one task or a group is meant; the list methods and
 * getTaskGroupInfoById use the callback unwrapped. Four private converters map ACDeviceTask
 * objects to request ACObjects and reply ACObjects back to tasks. They share the deviceId and
 * fallback timeZone fixed at construction.
 */
package com.bradalin.cloudservice;

import android.util.Base64;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACDeviceGroup;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACDeviceTask;
import com.bradalin.service.ACDeviceTimerMgr;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

/**
 * 设备端定时管理器，可以添加、修改、删除、开启、关闭定时任务，详细请参考ACDeviceTask<br><br>
 * 请首先登录，登录成功后才可以进行各项操作。<br>
 * @see ACDeviceTask
 */
public class ACDeviceTimerManager extends ACBaseManager implements ACDeviceTimerMgr {

    /**
     * Owner of every task and group this manager handles. It is written into each outgoing device
     * command and sent as ownerId when listing.
     */
    private long deviceId;
    /**
     * Fallback zone, sent as its ID whenever a task has no time zone of its own.
     */
    private TimeZone timeZone;

    /**
     * Captures the default zone once, when the manager is built.
     */
    public ACDeviceTimerManager(long deviceId) {
        this(deviceId, TimeZone.getDefault());
    }

    public ACDeviceTimerManager(long deviceId, TimeZone timeZone) {
        // Passes the timer service name and version from ACConfiguration to the base manager,
        // which provides sendReq.
        super(ACConfiguration.TIMER_SERVICE_NAME, ACConfiguration.TIMER_SERVICE_VERSION, false);
        this.deviceId = deviceId;
        this.timeZone = timeZone;
    }


    /**
     * 添加设备端定时计划任务
     * @param task 要添加的任务
     * @param callback 添加结果回调函数
     */
    @Override
    public void addTask(final ACDeviceTask task, PayloadCallback<ACDeviceTask> callback) {
        // The wrapper is built before the login check, so even a NO_LOGIN failure is reported
        // through it along with the create event. The event uses the id the caller's task holds at
        // this point, before any reply.
        final PayloadCallback<ACDeviceTask> callbackWrapper = new PayloadEventCallback<>(new ACTaskEvent("create", String.valueOf(task.getTaskId()), "device", task.getName(), "single"), callback);
        if (!AC.accountMgr().isLogin()) {
            callbackWrapper.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        // Fields are put into the message first, then the whole message is marshalled into its own
        // JSON payload, so every put has to come before setPayload.
        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("addCloudTask");
        // getObjFromTask fills in deviceId and the fallback time zone. task.getDeviceMsg() must be
        // non-null for the conversion to succeed.
        msg.put("task", getObjFromTask(task));
        try {
            msg.setPayload(ACObjectMarshaller.marshal(msg),"text/json");
        } catch (IOException e) {
        }
        // The listener form of sendReq is used because the reply carries the created task, and the
        // caller receives that task instead of the one passed in.
        sendReq(msg, callbackWrapper, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                try {
                    // The JSON payload is parsed back into the reply message so that msg.get can
                    // read its fields.
                    ACObjectMarshaller.unmarshal(msg, msg.getPayload());
                    // Only an IOException from unmarshalling becomes MARSHAL_ERROR. getTaskFromObj
                    // expects the reply's task to carry id, timeRule and command.
                    ACDeviceTask task = getTaskFromObj(msg.get("task"));
                    callbackWrapper.success(task);
                } catch (IOException e) {
                    callbackWrapper.error(new ACException(ACException.MARSHAL_ERROR, e.toString()));
                }
            }
        });
    }

    /**
     * 修改设备端定时任务。
     * @param task 要修改的任务
     * @param callback 修改结果回调函数
     */
    @Override
    public void modifyTask(ACDeviceTask task, VoidCallback callback) {
        // The task is identified by taskId, and its body is rebuilt from every field of the
        // caller's task in the same way as addTask.
        final VoidCallback callbackWrapper = new VoidEventCallback(new ACTaskEvent("modify", String.valueOf(task.getTaskId()), "device", task.getName(), "single"), callback);
        if (!AC.accountMgr().isLogin()) {
            callbackWrapper.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("updateCloudTask");
        msg.put("taskId", task.getTaskId());
        msg.put("task", getObjFromTask(task));
        try {
            msg.setPayload(ACObjectMarshaller.marshal(msg),"text/json");
        } catch (IOException e) {
        }
        // No listener is passed, since a VoidCallback has no result to fill in.
        sendReq(msg, callbackWrapper);
    }

    /**
     * 开启定时任务。
     * @param taskId 任务ID
     * @param callback 开启结果回调函数
     */
    @Override
    public void openTask(long taskId, VoidCallback callback) {
        // Unlike closeTask and deleteTask, the id is checked before login. A taskId of 0 or below
        // therefore fails with INVALID_PARAMETERS even when logged out.
        final VoidCallback callbackWrapper = new VoidEventCallback(new ACTaskEvent("start", String.valueOf(taskId), "device", null, "single"),  callback);
        if (taskId <= 0) {
            callbackWrapper.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callbackWrapper.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("enableCloudTask");
        msg.put("taskId", taskId);
        try {
            msg.setPayload(ACObjectMarshaller.marshal(msg),"text/json");
        } catch (IOException e) {
        }
        sendReq(msg, callbackWrapper);
    }

    /**
     * 关闭设备端定时任务。
     * @param taskId 任务ID
     * @param callback 关闭回调结果函数
     */
    @Override
    public void closeTask(long taskId, VoidCallback callback) {
        // Mirrors openTask, using the disableCloudTask name and a stop event.
        final VoidCallback callbackWrapper = new VoidEventCallback(new ACTaskEvent("stop", String.valueOf(taskId), "device", null, "single"), callback);
        if (!AC.accountMgr().isLogin()) {
            callbackWrapper.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("disableCloudTask");
        msg.put("taskId", taskId);
        try {
            msg.setPayload(ACObjectMarshaller.marshal(msg),"text/json");
        } catch (IOException e) {
        }
        sendReq(msg, callbackWrapper);
    }

    /**
     * 删除设备端定时任务
     * @param taskId 任务ID
     * @param callback 删除结果回调函数
     */
    @Override
    public void deleteTask(long taskId, VoidCallback callback) {
        // The event is built from the id alone; no task name is known here, so its name slot is
        // null.
        final VoidCallback callbackWrapper = new VoidEventCallback(new ACTaskEvent("delete", String.valueOf(taskId), "device", null, "single"), callback);
        if (!AC.accountMgr().isLogin()) {
            callbackWrapper.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("delCloudTask");
        msg.put("taskId", taskId);
        try {
            msg.setPayload(ACObjectMarshaller.marshal(msg),"text/json");
        } catch (IOException e) {
        }
        sendReq(msg, callbackWrapper);
    }

    /**
     * 查询设备端定时任务列表
     * @param callback 查询结果回调函数
     */
    @Override
    public void listTasks(PayloadCallback<List<ACDeviceTask>> callback) {
        // The callback is used unwrapped, so no task event accompanies a list, and NO_LOGIN goes
        // straight to the caller.
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("listCloudTasksByOwner");
        // Tasks are listed by owner: ownerType 1 paired with this manager's deviceId, the same
        // pair listTaskGroups sends.
        msg.put("ownerType", 1);
        msg.put("ownerId", deviceId);
        try {
            msg.setPayload(ACObjectMarshaller.marshal(msg),"text/json");
        } catch (IOException e) {
        }
        sendReq(msg, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                try {
                    ACObjectMarshaller.unmarshal(msg, msg.getPayload());
                    // getTasksFromObjs turns a missing tasks field into an empty list. A device
                    // with no tasks therefore yields success with an empty list, not null.
                    List<ACObject> tasks = msg.get("tasks");
                    callback.success(getTasksFromObjs(tasks));
                } catch (IOException e) {
                    callback.error(new ACException(ACException.MARSHAL_ERROR, e.toString()));
                }
            }
        });
    }

    /**
     * 添加设备端定时计划组(要保证组里面必须有添加的计划)
     * @param group 设备端定时计划组，要添加的组名称
     * @param callback 添加结果回调函数
     */
    @Override
    public void addTaskGroup(ACDeviceGroup group, PayloadCallback<ACDeviceGroup> callback) {
        // group must be non-null here, since its id and name are read while building the event.
        final PayloadCallback<ACDeviceGroup> callbackWrapper = new PayloadEventCallback<>(new ACTaskEvent("create", group.getGroupId(), "device", group.getGroupName(), "group"), callback);
        if (!AC.accountMgr().isLogin()) {
            callbackWrapper.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        // This check comes after login, so a logged-out caller sees NO_LOGIN even for an empty
        // group. A group with no tasks is refused before any request is made.
        if (group.getTasks() == null || group.getTasks().size() <= 0) {
            callbackWrapper.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("addTaskGroup");
        // Only the tasks and the name are sent; the group id is read from the reply below.
        msg.put("tasks", getObjsFromTasks(group.getTasks()));
        msg.put("groupName", group.getGroupName());
        try {
            msg.setPayload(ACObjectMarshaller.marshal(msg),"text/json");
        } catch (IOException e) {
        }
        sendReq(msg, callbackWrapper, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                try {
                    ACObjectMarshaller.unmarshal(msg, msg.getPayload());
                } catch (IOException e) {
                    callbackWrapper.error(new ACException(ACException.MARSHAL_ERROR, e.toString()));
                    return;
                }
                // The reply's group object must be present. Its id, name and tasks build the group
                // handed to the caller, so the returned group carries the ids from the reply.
                ACObject groupObj = msg.get("group");
                String groupId = groupObj.get("id");
                String groupName = groupObj.get("name");
                List<ACObject> tasks = groupObj.get("tasks");
                ACDeviceGroup group= new ACDeviceGroup(groupId, groupName, getTasksFromObjs(tasks));
                callbackWrapper.success(group);
            }
        });
    }

    /**
     * 修改定时计划组
     * @param group 定时计划组
     * @param callback 修改结果回调函数
     */
    @Override
    public void modifyTaskGroup(ACDeviceGroup group, VoidCallback callback) {
        // The event is built null-safely because group is only checked for null after the login
        // test below.
        final VoidCallback callbackWrapper = new VoidEventCallback(new ACTaskEvent("modify", group == null ? null : group.getGroupId(), "device", group == null ? null : group.getGroupName(), "group"), callback);
        if (!AC.accountMgr().isLogin()) {
            callbackWrapper.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        // A group id to target and at least one task are required. The id, the full task list and
        // the name are sent together.
        if (group == null || group.getGroupId() == null || group.getTasks() == null || group.getTasks().size() <= 0) {
            callbackWrapper.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("updateTaskGroup");
        msg.put("groupId", group.getGroupId());
        msg.put("tasks", getObjsFromTasks(group.getTasks()));
        msg.put("groupName", group.getGroupName());
        try {
            msg.setPayload(ACObjectMarshaller.marshal(msg),"text/json");
        } catch (IOException e) {
        }
        sendReq(msg, callbackWrapper);
    }

    /**
     * 获取设备端定时计划组列表
     * @param callback 查询结果回调函数
     */
    @Override
    public void listTaskGroups(PayloadCallback<List<ACDeviceGroup>> callback) {
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        // deviceId is checked here but not in listTasks, so a manager built with id 0 fails here
        // with INVALID_PARAMETERS before any request.
        if (deviceId <= 0) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("listTaskGroups");
        msg.put("ownerId", deviceId);
        msg.put("ownerType", 1);
        try {
            msg.setPayload(ACObjectMarshaller.marshal(msg),"text/json");
        } catch (IOException e) {
        }
        sendReq(msg, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                try {
                    ACObjectMarshaller.unmarshal(msg, msg.getPayload());
                } catch (IOException e) {
                    callback.error(new ACException(ACException.MARSHAL_ERROR, e.toString()));
                    return;
                }
                // A missing groups field yields an empty list. Each entry becomes an ACDeviceGroup
                // whose tasks pass through getTasksFromObjs, so a group without tasks gets an
                // empty task list.
                List<ACObject> result= msg.get("groups");
                List<ACDeviceGroup> groups = new ArrayList<>();
                if (result != null) {
                    for (ACObject obj : result) {
                        String groupId = obj.get("id");
                        String groupName = obj.get("name");
                        List<ACObject> tasks = obj.get("tasks");
                        ACDeviceGroup group = new ACDeviceGroup(groupId, groupName, getTasksFromObjs(tasks));
                        groups.add(group);
                    }
                }
                callback.success(groups);
            }
        });
    }

    /**
     * 获取设备端定时计划组详细信息
     * @param groupId 计划组ID
     * @param callback 查询结果回调函数
     */
    @Override
    public void getTaskGroupInfoById(String groupId, PayloadCallback<ACDeviceGroup> callback) {
        // No argument check is made: groupId is sent as given, and the callback is not wrapped in
        // an event.
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("getTaskGroup");
        msg.put("groupId", groupId);
        try {
            msg.setPayload(ACObjectMarshaller.marshal(msg),"text/json");
        } catch (IOException e) {
        }
        sendReq(msg, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg msg) {
                try {
                    ACObjectMarshaller.unmarshal(msg, msg.getPayload());
                } catch (IOException e) {
                    callback.error(new ACException(ACException.MARSHAL_ERROR, e.toString()));
                    return;
                }
                // The reply must contain a group object; its fields are read the same way as in
                // addTaskGroup and listTaskGroups.
                ACObject obj = msg.get("group");
                String groupId = obj.get("id");
                String groupName = obj.get("name");
                List<ACObject> tasks = obj.get("tasks");
                ACDeviceGroup group =  new ACDeviceGroup(groupId, groupName, getTasksFromObjs(tasks));
                callback.success(group);
            }
        });
    }

    /**
     * 删除设备端定时计划组
     * @param groupId 计划组ID
     * @param callback 删除结果回调函数
     */
    @Override
    public void deleteTaskGroup(String groupId, VoidCallback callback) {
        // Group actions name their target by its string id and tag the event as group rather than
        // single.
        final VoidCallback callbackWrapper = new VoidEventCallback(new ACTaskEvent("delete", groupId, "device", null, "group"), callback);
        if (!AC.accountMgr().isLogin()) {
            callbackWrapper.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("delTaskGroup");
        msg.put("groupId", groupId);
        try {
            msg.setPayload(ACObjectMarshaller.marshal(msg),"text/json");
        } catch (IOException e) {
        }
        sendReq(msg, callbackWrapper);
    }

    /**
     * 开启设备端定时计划组。
     * @param groupId 计划组ID
     * @param callback 开启结果回调函数
     */
    @Override
    public void openTaskGroup(String groupId, VoidCallback callback) {
        // Group counterpart of openTask, but with no id check before login.
        final VoidCallback callbackWrapper = new VoidEventCallback(new ACTaskEvent("start", groupId, "device", null, "group"), callback);
        if (!AC.accountMgr().isLogin()) {
            callbackWrapper.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("enableTaskGroup");
        msg.put("groupId", groupId);
        try {
            msg.setPayload(ACObjectMarshaller.marshal(msg), "text/json");
        } catch (IOException e) {
        }
        sendReq(msg, callbackWrapper);
    }

    /**
     * 关闭设备端定时计划组。
     * @param groupId 计划组ID
     * @param callback 关闭结果回调函数
     */
    @Override
    public void closeTaskGroup(String groupId, VoidCallback callback) {
        // Group counterpart of closeTask, built the same way as openTaskGroup with a stop event.
        final VoidCallback callbackWrapper = new VoidEventCallback(new ACTaskEvent("stop", groupId, "device", null, "group"), callback);
        if (!AC.accountMgr().isLogin()) {
            callbackWrapper.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg msg = ACMsg.getACMsg("");
        msg.setName("disableTaskGroup");
        msg.put("groupId", groupId);
        try {
            msg.setPayload(ACObjectMarshaller.marshal(msg), "text/json");
        } catch (IOException e) {
        }
        sendReq(msg, callbackWrapper);
    }

    /**
     * Builds the request form of one task. Name, desc and tag sit at the top level; timeRule holds
     * zone, cycle and point. The command object's deviceCmd holds this manager's deviceId, the
     * message code as a decimal string and the content bytes.
     */
    private ACObject getObjFromTask(ACDeviceTask task) {
        ACObject taskObj = new ACObject();
        taskObj.put("name", task.getName());
        taskObj.put("desc", task.getDescription());
        taskObj.put("tag", task.getTag());
        ACObject time = new ACObject();
        // The task's own zone wins; otherwise the manager's zone ID is used. For example, a
        // manager built with TimeZone.getTimeZone("Asia/Shanghai") sends "Asia/Shanghai" for a
        // task whose zone is null, but "UTC" for a task that set "UTC".
        if (task.getTimeZone() != null) {
            time.put("timeZone", task.getTimeZone());
        } else {
            time.put("timeZone", timeZone.getID());
        }
        time.put("timeCycle", task.getTimeCycle());
        time.put("timePoint", task.getTimePoint());
        taskObj.put("timeRule", time);

        ACObject command = new ACObject();
        command.put("name", "device-command");
        ACObject deviceCmdObj = new ACObject();
        deviceCmdObj.put("deviceId", deviceId);
        // The code is sent as a string, so code 68 becomes "68", and the readers below parse it
        // back with Integer.valueOf.
        deviceCmdObj.put("code", String.valueOf(task.getDeviceMsg().getCode()));
        // The content is put as raw bytes. Replies deliver this field as a Base64 string, which
        // the readers below decode.
        deviceCmdObj.put("binary", task.getDeviceMsg().getContent());
        command.put("deviceCmd", deviceCmdObj);
        taskObj.put("command", command);

        return taskObj;
    }


    /**
     * Inverse of getObjFromTask for one task taken from a reply. The id must be a boxed Long for
     * the cast to unbox. timeRule and command must be present, and the command name must be
     * non-null.
     */
    private ACDeviceTask getTaskFromObj(ACObject taskObj) {
        ACDeviceTask task = new ACDeviceTask();
        long taskId = (long) taskObj.get("id");
        String name = taskObj.get("name");
        String desc = taskObj.get("desc");
        String tag = taskObj.get("tag");
        // status is read with getLong and narrowed to int for the task.
        long status = taskObj.getLong("status");
        task.setTaskId(taskId);
        task.setName(name);
        task.setDescription(desc);
        task.setTag(tag);
        task.setStatus((int) status);

        ACObject time = taskObj.get("timeRule");
        String timeZone = time.get("timeZone");
        String timeCycle = time.get("timeCycle");
        String timePoint = time.get("timePoint");
        task.setTimeZone(timeZone);
        task.setTimeCycle(timeCycle);
        task.setTimePoint(timePoint);

        ACObject commandObj = taskObj.get("command");
        String commandName = commandObj.get("name");
        // Only a device-command carries a device message; any other command name leaves the task's
        // device message unset.
        if (commandName.equals("device-command")) {
            ACObject devMsg = commandObj.get("deviceCmd");
            String code = devMsg.get("code");
            byte[] content = Base64.decode(devMsg.getString("binary"), Base64.DEFAULT);
            // A code that is not a decimal integer makes Integer.valueOf throw
            // NumberFormatException.
            ACDeviceMsg deviceMsg = new ACDeviceMsg(Integer.valueOf(code), content);
            task.setDeviceMsg(deviceMsg);
        }

        // Creation and modification times are copied as strings, without parsing.
        task.setCreateTime(taskObj.getString("createTime"));
        task.setModifyTime(taskObj.getString("modifyTime"));

        return task;
    }

    /**
     * Builds the request form of each group task like getObjFromTask, except that desc is left out
     * when null rather than put as null. Every task's command targets this manager's deviceId.
     * Both callers check for a non-empty list before calling.
     */
    private List<ACObject> getObjsFromTasks(List<ACDeviceTask> tasks) {
        List<ACObject> result = new ArrayList<>();
        for (ACDeviceTask task : tasks) {
            ACObject taskObj = new ACObject();
            taskObj.put("name", task.getName());
            if (task.getDescription() != null) {
                taskObj.put("desc", task.getDescription());
            }
            taskObj.put("tag", task.getTag());

            ACObject timeRule = new ACObject();
            // Same zone fallback as getObjFromTask: the task's zone if set, otherwise this
            // manager's zone ID.
            if (task.getTimeZone() == null) {
                timeRule.put("timeZone", timeZone.getID());
            } else {
                timeRule.put("timeZone", task.getTimeZone());
            }
            timeRule.put("timeCycle", task.getTimeCycle());
            timeRule.put("timePoint", task.getTimePoint());
            taskObj.put("timeRule", timeRule);

            ACObject command = new ACObject();
            ACObject deviceCmdObj = new ACObject();
            deviceCmdObj.put("deviceId", deviceId);
            deviceCmdObj.put("code", String.valueOf(task.getDeviceMsg().getCode()));
            deviceCmdObj.put("binary", task.getDeviceMsg().getContent());
            command.put("name", "device-command");
            command.put("deviceCmd", deviceCmdObj);
            taskObj.put("command", command);
            result.add(taskObj);
        }
        return result;
    }

    /**
     * Reply-side list converter shared by listTasks and every group reader. It repeats
     * getTaskFromObj for each entry, except that status is taken with a direct cast to long
     * instead of getLong.
     */
    private List<ACDeviceTask> getTasksFromObjs(List<ACObject> tasks) {
        List<ACDeviceTask> taskList = new ArrayList<>();
        // A null list yields a new empty list, so callers of this method never receive null.
        if (tasks == null) {
            return taskList;
        }
        for (ACObject taskObj : tasks) {
            ACDeviceTask task =  new ACDeviceTask();
            long taskId = (long) taskObj.get("id");
            String name = taskObj.get("name");
            String desc = taskObj.get("desc");
            String tag = taskObj.get("tag");
            long status = (long) taskObj.get("status");
            ACObject time = taskObj.get("timeRule");
            String timeZone = time.get("timeZone");
            String timeCycle = time.get("timeCycle");
            String timePoint = time.get("timePoint");
            task.setTaskId(taskId);
            task.setName(name);
            task.setDescription(desc);
            task.setTag(tag);
            task.setTimeZone(timeZone);
            task.setTimeCycle(timeCycle);
            task.setTimePoint(timePoint);
            task.setStatus((int) status);

            ACObject commandObj = taskObj.get("command");
            String commandName = commandObj.get("name");
            // As in getTaskFromObj, a command with any other name leaves the device message unset,
            // and a non-numeric code throws.
            if (commandName.equals("device-command")) {
                ACObject devMsg = commandObj.get("deviceCmd");
                String code = devMsg.get("code");
                byte[] content = Base64.decode(devMsg.getString("binary"), Base64.DEFAULT);
                ACDeviceMsg deviceMsg = new ACDeviceMsg(Integer.valueOf(code), content);
                task.setDeviceMsg(deviceMsg);
            }

            task.setCreateTime(taskObj.getString("createTime"));
            task.setModifyTime(taskObj.getString("modifyTime"));
            // Entries keep the order in which they appear in the reply.
            taskList.add(task);
        }
        return taskList;
    }
}
