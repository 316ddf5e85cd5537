/*
 * Manages a user's cloud timer tasks and task groups through a remote service. Every task and
 * group operation checks login, builds an ACMsg named after a remote operation, serializes the
 * message's own fields into its JSON payload, and hands it to sendReq from ACBaseManager. Most
 * operations first wrap the caller's callback in an event callback carrying an ACTaskEvent that
 * records the action, the id, "uds", the name and either "single" or "group". Replies for add,
 * list and get are unmarshalled back into the response message and rebuilt into ACUserTask or
 * ACUserGroup objects by the private converters at the end. The timeZone field supplies the zone
 * ID for any outgoing task that carries none.
 */
package com.bradalin.cloudservice;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACUserCommand;
import com.bradalin.service.ACUserGroup;
import com.bradalin.service.ACUserTask;
import com.bradalin.service.ACUserTimerMgr;
import com.bradalin.utils.PreferencesUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

public class ACUserTimerManager extends ACBaseManager implements ACUserTimerMgr {

    /**
     * Zone whose ID is written into an outgoing task's timeRule when the task has no zone of its
     * own; set only by the constructor and never changed afterwards.
     */
    private TimeZone timeZone;


    /**
     * Captures the JVM default zone at construction time, so later changes to the default do not
     * affect this manager.
     */
    public ACUserTimerManager() {
        this(TimeZone.getDefault());

    }

    public ACUserTimerManager(TimeZone timeZone) {
        // Binds the base manager to the timer service name and version taken from ACConfiguration.
        super(ACConfiguration.TIMER_SERVICE_NAME, ACConfiguration.TIMER_SERVICE_VERSION, false);
        this.timeZone = timeZone;
    }

    @Override
    public void addTask(ACUserTask task, PayloadCallback<ACUserTask> callback) {
        // The event wrapper is built before the login check so that the NO_LOGIN error is also
        // reported through it; building it reads the task's id and name, so task must be non-null
        // on entry.
        final PayloadCallback<ACUserTask> callbackWrapper = new PayloadEventCallback<ACUserTask>(new ACTaskEvent("create", String.valueOf(task.getTaskId()), "uds", task.getName(), "single"), callback);
        if (!AC.accountMgr().isLogin()) {
            callbackWrapper.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg("");
        req.setName("addCloudTask");
        // The task travels as a nested ACObject built by getObjFromTask; it carries no id, because
        // the server assigns one.
        req.put("task", getObjFromTask(task));
        try {
            // Serializes the fields set on req (its name and "task") into req's own JSON payload,
            // declared as text/json.
            req.setPayload(ACObjectMarshaller.marshal(req), "text/json");
        } catch (IOException e) {
        }
        sendReq(req, callbackWrapper, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                try {
                    // Fills resp's fields from its JSON payload; resp.get below works only after
                    // this call.
                    ACObjectMarshaller.unmarshal(resp, resp.getPayload());
                    ACObject object = resp.get("task");
                    // The callback receives the task rebuilt from the reply, with its
                    // server-assigned id, status and timestamps, not the object the caller passed
                    // in.
                    ACUserTask userTask = getTaskFromObj(object);
                    callbackWrapper.success(userTask);
                } catch (IOException e) {
                    callbackWrapper.error(new ACException(ACException.MARSHAL_ERROR, e.toString()));
                }
            }
        });
    }

    @Override
    public void modifyTask(ACUserTask task, VoidCallback callback) {
        final VoidCallback callbackWrapper = new VoidEventCallback(new ACTaskEvent("modify", String.valueOf(task.getTaskId()), "uds", task.getName(), "single"), callback);
        if (!AC.accountMgr().isLogin()) {
            callbackWrapper.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg("");
        req.setName("updateCloudTask");
        // getObjFromTask leaves out the id, so the task being updated is named separately by
        // "taskId".
        req.put("taskId", task.getTaskId());
        req.put("task", getObjFromTask(task));
        try {
            req.setPayload(ACObjectMarshaller.marshal(req), "text/json");
        } catch (IOException e) {
        }
        // Sent without a response listener, so no reply fields are read; the wrapper only reports
        // the outcome.
        sendReq(req, callbackWrapper);
    }

    @Override
    public void openTask(long taskId, VoidCallback callback) {
        // The name slot of the event is null because only the id is known here.
        final VoidCallback callbackWrapper = new VoidEventCallback(new ACTaskEvent("start", String.valueOf(taskId), "uds", null, "single"), callback);
        // Unlike closeTask and deleteTask, openTask rejects non-positive ids; for example taskId 0
        // fails with INVALID_PARAMETERS before login is even checked.
        if (taskId <= 0) {
            callbackWrapper.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        if (!AC.accountMgr().isLogin()) {
            callbackWrapper.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg("");
        req.setName("enableCloudTask");
        req.put("taskId", taskId);
        try {
            req.setPayload(ACObjectMarshaller.marshal(req), "text/json");
        } catch (IOException e) {
        }
        sendReq(req, callbackWrapper);
    }



    @Override
    public void closeTask(long taskId, VoidCallback callback) {
        final VoidCallback callbackWrapper = new VoidEventCallback(new ACTaskEvent("stop", String.valueOf(taskId), "uds", null, "single"), callback);
        if (!AC.accountMgr().isLogin()) {
            callbackWrapper.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg("");
        req.setName("disableCloudTask");
        req.put("taskId", taskId);
        try {
            req.setPayload(ACObjectMarshaller.marshal(req), "text/json");
        } catch (IOException e) {
        }
        sendReq(req, callbackWrapper);
    }

    @Override
    public void deleteTask(long taskId, VoidCallback callback) {
        final VoidCallback callbackWrapper = new VoidEventCallback(new ACTaskEvent("delete", String.valueOf(taskId), "uds", null, "single"), callback);
        if (!AC.accountMgr().isLogin()) {
            callbackWrapper.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg("");
        req.setName("delCloudTask");
        req.put("taskId", taskId);
        try {
            req.setPayload(ACObjectMarshaller.marshal(req), "text/json");
        } catch (IOException e) {
        }
        sendReq(req, callbackWrapper);
    }

    @Override
    public void listTasks(final PayloadCallback<List<ACUserTask>> callback) {
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg("");
        req.setName("listCloudTasksByOwner");
        req.put("ownerType", 2);
        // The owner is the user id cached in preferences under KEY_USERID, or 0 when nothing is
        // stored.
        req.put("ownerId", PreferencesUtils.getLong(AC.context, ACConfiguration.KEY_USERID, 0L));
        try {
            req.setPayload(ACObjectMarshaller.marshal(req), "text/json");
        } catch (IOException e) {
        }
        sendReq(req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                try {
                    ACObjectMarshaller.unmarshal(resp, resp.getPayload());
                    List<ACObject> objects = resp.get("tasks");
                    // getTasksFromObjs turns a missing "tasks" field into an empty list, so
                    // success receives an empty list rather than null.
                    List<ACUserTask> tasks = getTasksFromObjs(objects);
                    callback.success(tasks);
                } catch (IOException e) {
                    callback.error(new ACException(ACException.MARSHAL_ERROR, e.toString()));
                }
            }
        });
    }

    @Override
    public void addTaskGroup(ACUserGroup group, PayloadCallback<ACUserGroup> callback) {
        // Reads the group's id and name for the event before any check, so group must be non-null
        // on entry; for a new group the id may still be null.
        final PayloadCallback<ACUserGroup> callbackWrapper = new PayloadEventCallback<ACUserGroup>(new ACTaskEvent("create", group.getGroupId(), "uds", group.getGroupName(), "group"), callback);
        if (!AC.accountMgr().isLogin()) {
            callbackWrapper.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        // A group must hold at least one task; for example an empty task list fails with
        // INVALID_PARAMETERS, but only after the login check, so a logged-out caller sees NO_LOGIN
        // first.
        if (group == null || group.getTasks() == null || group.getTasks().size() <= 0) {
            callbackWrapper.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        ACMsg req = ACMsg.getACMsg("");
        req.setName("addTaskGroup");
        // Only the tasks and the name are sent; the group id comes back from the server in the
        // reply.
        req.put("tasks", getObjsFromTasks(group.getTasks()));
        req.put("groupName", group.getGroupName());
        try {
            req.setPayload(ACObjectMarshaller.marshal(req), "text/json");
        } catch (IOException e) {
        }
        sendReq(req, callbackWrapper, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                // On a marshal error the callback gets MARSHAL_ERROR and the method returns before
                // any field is read from resp.
                try {
                    ACObjectMarshaller.unmarshal(resp, resp.getPayload());
                } catch (IOException e) {
                    callbackWrapper.error(new ACException(ACException.MARSHAL_ERROR, e.toString()));
                    return;
                }
                ACObject object = resp.get("group");
                // Group ids are read as strings, while task ids are read as longs.
                String id = object.get("id");
                String groupName = object.get("name");
                List<ACObject> taskObjs = object.get("tasks");
                // Member tasks are rebuilt from the reply, so they carry the server's ids and
                // status rather than the caller's input.
                ACUserGroup group = new ACUserGroup(id, groupName, getTasksFromObjs(taskObjs));
                callbackWrapper.success(group);
            }
        });
    }

    @Override
    public void modifyTaskGroup(ACUserGroup group, VoidCallback callback) {
        final VoidCallback callbackWrapper = new VoidEventCallback(new ACTaskEvent("modify", group.getGroupId(), "uds", group.getGroupName(), "group"), callback);
        if (!AC.accountMgr().isLogin()) {
            callbackWrapper.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        // Besides a non-empty task list, modifying needs the group id, which names the group to
        // replace through "groupId".
        if (group == null || group.getGroupId() == null || group.getTasks() == null || group.getTasks().size() <= 0) {
            callbackWrapper.error(new ACException(ACException.INVALID_PARAMETERS, "invalid parameters"));
            return;
        }
        ACMsg req = ACMsg.getACMsg("");
        req.setName("updateTaskGroup");
        req.put("groupId", group.getGroupId());
        req.put("tasks", getObjsFromTasks(group.getTasks()));
        req.put("groupName", group.getGroupName());
        try {
            req.setPayload(ACObjectMarshaller.marshal(req), "text/json");
        } catch (IOException e) {
        }
        sendReq(req, callbackWrapper);
    }

    @Override
    public void listTaskGroups(final PayloadCallback<List<ACUserGroup>> callback) {
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg("");
        req.setName("listTaskGroups");
        // Owner is resolved the same way as in listTasks: the cached user id, or 0 when none is
        // stored.
        req.put("ownerId", PreferencesUtils.getLong(AC.context, ACConfiguration.KEY_USERID, 0L));
        req.put("ownerType", 2);
        try {
            req.setPayload(ACObjectMarshaller.marshal(req), "text/json");
        } catch (IOException e) {
        }
        sendReq(req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                try {
                    ACObjectMarshaller.unmarshal(resp, resp.getPayload());
                } catch (IOException e) {
                    callback.error(new ACException(ACException.MARSHAL_ERROR, e.toString()));
                    return;
                }
                List<ACObject> objects = resp.get("groups");
                List<ACUserGroup> groups = new ArrayList<ACUserGroup>();
                // A reply without "groups" yields an empty list passed to success, not null.
                if (objects != null) {
                    for (ACObject object : objects) {
                        String id = object.get("id");
                        String groupName = object.get("name");
                        List<ACObject> taskObjs = object.get("tasks");
                        // Each entry is mapped with the same id, name and tasks fields that
                        // addTaskGroup and getTaskGroup read.
                        ACUserGroup group = new ACUserGroup(id, groupName, getTasksFromObjs(taskObjs));
                        groups.add(group);
                    }
                }
                callback.success(groups);
            }
        });
    }

    @Override
    public void getTaskGroup(String groupId, final PayloadCallback<ACUserGroup> callback) {
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg("");
        req.setName("getTaskGroup");
        // groupId is sent as given; no null or empty check is made here.
        req.put("groupId", groupId);
        try {
            req.setPayload(ACObjectMarshaller.marshal(req), "text/json");
        } catch (IOException e) {
        }
        sendReq(req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                try {
                    ACObjectMarshaller.unmarshal(resp, resp.getPayload());
                } catch (IOException e) {
                    callback.error(new ACException(ACException.MARSHAL_ERROR, e.toString()));
                    return;
                }
                // The reply is expected to hold a "group" object with id, name and tasks.
                ACObject object = resp.get("group");
                String id = object.get("id");
                String groupName = object.get("name");
                List<ACObject> taskObjs = object.get("tasks");
                ACUserGroup group = new ACUserGroup(id, groupName, getTasksFromObjs(taskObjs));
                callback.success(group);
            }
        });
    }

    @Override
    public void deleteTaskGroup(String groupId, VoidCallback callback) {
        // Group events carry the group id string directly and null for the name.
        final VoidCallback callbackWrapper = new VoidEventCallback(new ACTaskEvent("delete", groupId, "uds", null, "group"), callback);
        if (!AC.accountMgr().isLogin()) {
            callbackWrapper.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg("");
        req.setName("delTaskGroup");
        req.put("groupId", groupId);
        try {
            req.setPayload(ACObjectMarshaller.marshal(req), "text/json");
        } catch (IOException e) {
        }
        sendReq(req, callbackWrapper);
    }

    @Override
    public void openTaskGroup(String groupId, VoidCallback callback) {
        final VoidCallback callbackWrapper = new VoidEventCallback(new ACTaskEvent("start", groupId, "uds", null, "group"), callback);
        if (!AC.accountMgr().isLogin()) {
            callbackWrapper.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg("");
        req.setName("enableTaskGroup");
        req.put("groupId", groupId);
        try {
            req.setPayload(ACObjectMarshaller.marshal(req), "text/json");
        } catch (IOException e) {
        }
        sendReq(req, callbackWrapper);
    }

    @Override
    public void closeTaskGroup(String groupId, VoidCallback callback) {
        final VoidCallback callbackWrapper = new VoidEventCallback(new ACTaskEvent("stop", groupId, "uds", null, "group"), callback);
        if (!AC.accountMgr().isLogin()) {
            callbackWrapper.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        ACMsg req = ACMsg.getACMsg("");
        req.setName("disableTaskGroup");
        req.put("groupId", groupId);
        try {
            req.setPayload(ACObjectMarshaller.marshal(req), "text/json");
        } catch (IOException e) {
        }
        sendReq(req, callbackWrapper);
    }

    /**
     * Builds the request shape of a task: name, desc, a timeRule holding timeZone, timeCycle and
     * timePoint, and a command named "uds-command" whose udsCmd holds subDomain, service, method
     * and params. Here desc is put even when null, unlike in getObjsFromTasks.
     */
    private ACObject getObjFromTask(ACUserTask task) {
        ACObject object = new ACObject();
        object.put("name", task.getName());
        object.put("desc", task.getDescription());
        ACObject timeRule = new ACObject();
        // The task's own zone wins; for example a task with no zone on a manager built with the
        // zone "Europe/Paris" is sent with timeZone "Europe/Paris".
        if (task.getTimeZone() != null) {
            timeRule.put("timeZone", task.getTimeZone());
        } else {
            timeRule.put("timeZone", timeZone.getID());
        }
        timeRule.put("timeCycle", task.getTimeCycle());
        timeRule.put("timePoint", task.getTimePoint());
        object.put("timeRule", timeRule);
        ACObject command = new ACObject();
        command.put("name", "uds-command");
        ACObject udsCommand = new ACObject();
        // subDomain is left out when null; the task must have a user command, since its service
        // and request are read unconditionally.
        if (task.getUserCommand().getSubDomain() != null) {
            udsCommand.put("subDomain", task.getUserCommand().getSubDomain());
        }
        udsCommand.put("service", task.getUserCommand().getServiceName());
        // The method is the request's name, and params is the whole request message, which
        // getTaskFromObj later reads back through getObjectData.
        udsCommand.put("method", task.getUserCommand().getReq().getName());
        udsCommand.put("params", task.getUserCommand().getReq());
        command.put("udsCmd", udsCommand);
        object.put("command", command);
        return object;
    }

    /**
     * Reverses getObjFromTask for a task in a reply, adding id, status, createTime and modifyTime.
     * timeRule and command must be present, since their fields are read without null checks.
     */
    private ACUserTask getTaskFromObj(ACObject object) {
        ACUserTask task = new ACUserTask();
        // The unboxing cast requires "id" to be stored as a Long.
        long id = (long) object.get("id");
        String name = object.get("name");
        String description = object.get("desc");
        long status = object.getLong("status");
        task.setTaskId(id);
        task.setName(name);
        task.setDescription(description);
        // status is read as a long and narrowed to int for the task.
        task.setStatus((int)status);
        ACObject timeRule = object.get("timeRule");
        String timeZone = timeRule.get("timeZone");
        String timeCycle = timeRule.get("timeCycle");
        String timePoint = timeRule.get("timePoint");
        task.setTimeZone(timeZone);
        task.setTimeCycle(timeCycle);
        task.setTimePoint(timePoint);
        ACObject command = object.get("command");
        String cmdName = command.get("name");
        // Only a "uds-command" is turned back into an ACUserCommand; any other command name leaves
        // the task's user command unset.
        if (cmdName.equals("uds-command")) {
            ACObject udsCmd = command.get("udsCmd");
            String subDomain = udsCmd.get("subDomain");
            String service = udsCmd.get("service");
            String method = udsCmd.get("method");
            ACObject params = udsCmd.get("params");
            // Rebuilds the request as a new ACMsg named after the stored method, with the stored
            // params copied in as its object data.
            ACMsg req = new ACMsg();
            req.setName(method);
            req.setObjectData(params.getObjectData());
            ACUserCommand userCommand = new ACUserCommand(subDomain,service,req);
            task.setUserCommand(userCommand);
        }
        task.setCreateTime(object.getString("createTime"));
        task.setModifyTime(object.getString("modifyTime"));
        return task;
    }

    /**
     * Applies the same mapping as getObjFromTask to each task, keeping list order, except that
     * desc is left out when null.
     */
    private List<ACObject> getObjsFromTasks(List<ACUserTask> tasks) {
        List<ACObject> taskObjs = new ArrayList<ACObject>();
        for (ACUserTask task : tasks) {
            ACObject object = new ACObject();
            object.put("name", task.getName());
            if (task.getDescription() != null) {
                object.put("desc", task.getDescription());
            }
            ACObject timeRule = new ACObject();
            if (task.getTimeZone() == null) {
                timeRule.put("timeZone", timeZone.getID());
            } else {
                timeRule.put("timeZone", task.getTimeZone());
            }
            timeRule.put("timeCycle", task.getTimeCycle());
            timeRule.put("timePoint", task.getTimePoint());
            object.put("timeRule", timeRule);
            ACObject command = new ACObject();
            command.put("name", "uds-command");
            ACObject udsCommand = new ACObject();
            if (task.getUserCommand().getSubDomain() != null) {
                udsCommand.put("subDomain", task.getUserCommand().getSubDomain());
            }
            udsCommand.put("service", task.getUserCommand().getServiceName());
            udsCommand.put("method", task.getUserCommand().getReq().getName());
            udsCommand.put("params", task.getUserCommand().getReq());
            command.put("udsCmd", udsCommand);
            object.put("command", command);
            taskObjs.add(object);
        }
        return taskObjs;
    }

    /**
     * Converts a reply's task list with the same mapping as getTaskFromObj; a null list gives an
     * empty result.
     */
    private List<ACUserTask> getTasksFromObjs(List<ACObject> objects) {
        List<ACUserTask> tasks = new ArrayList<ACUserTask>();
        if (objects != null) {
            for (ACObject object : objects) {
                ACUserTask task = new ACUserTask();
                long id = (long) object.get("id");
                String name = object.get("name");
                String desc = object.get("desc");
                // Here status is cast from get rather than read with getLong, so it must be stored
                // as a Long.
                long status = (long) object.get("status");
                ACObject timeRule = object.get("timeRule");
                String timeZone = timeRule.get("timeZone");
                String timeCycle = timeRule.get("timeCycle");
                String timePoint = timeRule.get("timePoint");
                task.setTaskId(id);
                task.setName(name);
                task.setDescription(desc);
                task.setTimeZone(timeZone);
                task.setTimeCycle(timeCycle);
                task.setTimePoint(timePoint);
                task.setStatus((int)status);
                ACObject command = object.get("command");
                String cmdName = command.get("name");
                if (cmdName.equals("uds-command")) {
                    ACObject udsCmd = command.get("udsCmd");
                    String subDomain = udsCmd.get("subDomain");
                    String service = udsCmd.get("service");
                    String method = udsCmd.get("method");
                    ACObject params = udsCmd.get("params");
                    ACMsg req = new ACMsg();
                    req.setName(method);
                    req.setObjectData(params.getObjectData());
                    ACUserCommand userCommand = new ACUserCommand(subDomain,service,req);
                    task.setUserCommand(userCommand);
                }
                task.setCreateTime(object.getString("createTime"));
                task.setModifyTime(object.getString("modifyTime"));
                tasks.add(task);
            }
        }
        return tasks;
    }
}
