/*
 * Stores values in a HashMap keyed by string, with typed getters that convert or cast on read. put
 * returns this, so calls chain. getObjectData and setObjectData expose and replace the map itself,
 * not a copy.
 */
package com.bradalin.service;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * A key/value object; values are strings, numbers, booleans, nested ACObjects or lists of them.
 */
public class ACObject {
    private HashMap<String, Object> data = new HashMap<>();

    public ACObject put(String key, Object value) {
        data.put(key, value);
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) data.get(key);
    }

    public boolean contains(String key) {
        return data.containsKey(key);
    }

    public Set<String> getKeys() {
        return data.keySet();
    }

    public String getString(String key) {
        Object value = data.get(key);
        return value == null ? null : value.toString();
    }

    public long getLong(String key) {
        Object value = data.get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Strings are parsed as doubles and truncated, so "12.9" gives 12. A missing key gives 0,
        // and a non-numeric string throws NumberFormatException.
        return value == null ? 0L : (long) Double.parseDouble(value.toString());
    }

    public int getInt(String key) {
        // Narrows the long by keeping only its low 32 bits, so 4294967297 becomes 1.
        return (int) getLong(key);
    }

    public boolean getBoolean(String key) {
        Object value = data.get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // A value that is not a Boolean counts as true only if its text is "true", ignoring case;
        // a missing key gives false.
        return value != null && Boolean.parseBoolean(value.toString());
    }

    public ACObject getACObject(String key) {
        // Throws ClassCastException if the stored value is not an ACObject.
        return (ACObject) data.get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getList(String key) {
        return (List<T>) data.get(key);
    }

    public HashMap<String, Object> getObjectData() {
        return data;
    }

    public void setObjectData(HashMap<String, Object> data) {
        this.data = data;
    }
}
