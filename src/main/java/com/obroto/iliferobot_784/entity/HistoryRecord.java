package com.obroto.iliferobot_784.entity;

/**
 * A finished cleaning run as the cloud keeps it, read with Gson: start (s), duration (s) and area
 * (m²).
 */
public class HistoryRecord {
    /**
     * Gson maps by field name, so these names must match the cloud's JSON keys.
     */
    private long start_time;
    private long work_time;
    private double clean_area;

    public long getStart_time() {
        return start_time;
    }

    public long getWork_time() {
        return work_time;
    }

    public double getClean_area() {
        return clean_area;
    }
}
