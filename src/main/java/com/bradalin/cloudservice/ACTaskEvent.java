package com.bradalin.cloudservice;

import org.json.JSONException;

/**
 * An event of a timer task or group: its operation, id, kind (device or uds), name and type
 * (single or group).
 */
class ACTaskEvent extends ACEvent {
    ACTaskEvent(String operation, String taskId, String taskKind, String taskName, String taskType) {
        // Created with no error, so the event records success unless its error is set later.
        super("apm_app_timer_task", operation, null);
        try {
            data.put("task_id", taskId);
            data.put("task_kind", taskKind);
            data.put("task_name", taskName);
            data.put("task_type", taskType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
