/*
 * Declares asynchronous transfers to and from the blob store, with progress reporting and
 * cancellation. Downloads go by URL, which getDownloadUrl yields for a given duration, and
 * cancelDownload takes that same URL. Uploads are identified by their ACFileInfo, which
 * cancelUpload also takes.
 */
package com.bradalin.service;

import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.ProgressCallback;
import com.bradalin.cloudservice.VoidCallback;
import java.io.File;

/**
 * Upload to and download from the cloud blob store.
 */
public interface ACFileMgr {
    void getDownloadUrl(ACFileInfo fileInfo, long duration, PayloadCallback<String> callback);

    /**
     * crc is passed along with the URL; this overload delivers the content as bytes, while the
     * next one writes it to file.
     */
    void downloadFile(String url, int crc, ProgressCallback progressCallback, PayloadCallback<byte[]> callback);

    void downloadFile(File file, String url, int crc, ProgressCallback progressCallback, VoidCallback callback);

    void cancelDownload(String url);

    void uploadFile(ACFileInfo fileInfo, ProgressCallback progressCallback, VoidCallback callback);

    void cancelUpload(ACFileInfo fileInfo);
}
