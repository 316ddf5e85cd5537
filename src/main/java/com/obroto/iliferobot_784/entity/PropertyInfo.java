package com.obroto.iliferobot_784.entity;

/**
 * The robot's properties as pushed by the cloud, read with Gson.
 */
public class PropertyInfo {
    /**
     * The field names are the JSON keys Gson fills. A key missing from the push leaves its field
     * 0.
     */
    private int work_pattern;
    private int error_info;
    private int vacuum_cleaning;
    private int battery_level;

    public int getWork_pattern() {
        return work_pattern;
    }

    public int getError_info() {
        return error_info;
    }

    public int getVacuum_cleaning() {
        return vacuum_cleaning;
    }

    public int getBattery_level() {
        return battery_level;
    }
}
