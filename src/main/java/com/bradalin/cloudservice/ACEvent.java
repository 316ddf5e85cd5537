/*
 * Holds one analytics event and turns it into a single JSON object for the event manager. error
 * can be set after the event is built, as the event callbacks do, so toJson reports whatever
 * outcome is known at the moment it is called.
 */
package com.bradalin.cloudservice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An analytics event: a category, a name, the error if it failed, the device it concerns and its
 * own data.
 */
class ACEvent {
    final String category;
    final String name;
    Exception error;
    String subDomain;
    Long deviceId;
    String physicalDeviceId;
    final JSONObject data = new JSONObject();

    ACEvent(String category, String name, Exception error) {
        this.category = category;
        this.name = name;
        this.error = error;
    }

    boolean isSuccess() {
        return error == null;
    }

    JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("category", category);
            json.put("name", name);
            // "success" when no error is set, otherwise the error's string form.
            json.put("result", isSuccess() ? "success" : String.valueOf(error));
            // With org.json, putting a null value removes the key, so a null sub domain or device
            // id simply leaves that key out.
            json.put("sub_domain", subDomain);
            json.put("device_id", deviceId);
            json.put("physical_device_id", physicalDeviceId);
            json.put("data", data);
        } catch (JSONException e) {
            // On failure, the fields already put are still returned.
            e.printStackTrace();
        }
        return json;
    }
}
