package com.bradalin.service;

/**
 * Which history records to scan: a time window in seconds (0 = open) and at most limit records
 * (0 = all).
 */
public class QueryOption {
    private final long startTime;
    private final long endTime;
    private final int limit;

    /**
     * Times are in seconds, not milliseconds. For example, new QueryOption(since, 0, 0) reads from
     * since with an open end and no limit.
     */
    public QueryOption(long startTime, long endTime, int limit) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.limit = limit;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getLimit() {
        return limit;
    }
}
