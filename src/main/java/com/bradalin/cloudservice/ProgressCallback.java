package com.bradalin.cloudservice;

/**
 * Progress of a transfer in percent.
 */
public interface ProgressCallback {
    /**
     * The value is a percentage rather than a fraction of one.
     */
    void progress(Double progress);
}
