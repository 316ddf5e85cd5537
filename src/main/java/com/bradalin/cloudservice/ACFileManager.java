/*
 * Talks to the blobstore service and moves file bytes in both directions. For a download,
 * getDownloadUrl asks the service for a URL, and downloadFile then fetches it into memory or into
 * a file with an optional CRC check; each request is tagged with its URL so cancelDownload can
 * stop it. For an upload, uploadFile checks login and input, registers the file with the service,
 * and uses the reply's storeType to pick the Qiniu or the AWS path. The HTTP client and the Qiniu
 * upload manager are created on first use and then shared. cancelUpload stops uploads by setting
 * cancel flags and by cancelling requests tagged with the bucket and name.
 */
package com.bradalin.cloudservice;

import android.os.Handler;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACException;
import com.bradalin.service.ACFileInfo;
import com.bradalin.service.ACFileMgr;
import com.bradalin.service.ACMsg;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RangeFileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;

public class ACFileManager extends ACBaseManager implements ACFileMgr {
    /**
     * Maps bucket/name keys to a cancelled flag; a key missing from the map means the upload is
     * not cancelled.
     */
    Map<String, Boolean> uploadCancelledMap = new HashMap<>();
    /**
     * Created by whichever of the downloads or the AWS upload runs first and shared after that, so
     * request tags and default headers set on it apply to every later request.
     */
    AsyncHttpClient client;
    UploadManager uploadManager;
    /**
     * Bound to the thread that builds the manager; the Qiniu callbacks are posted through it so
     * progress and results reach the caller on that thread.
     */
    Handler handler = new Handler();
    /**
     * Per-URL flag that a CRC mismatch clears, so the success callback of that download is skipped
     * after the error has already been reported.
     */
    Map<String,Boolean> isCrcSuccess = new HashMap<>();

    ACFileManager() {
        super(ACConfiguration.BLOBSTORE_SERVICE_NAME, ACConfiguration.BLOBSTORE_SERVICE_VERSION, false);
    }

    @Override
    public void getDownloadUrl(ACFileInfo fileInfo, long duration, final PayloadCallback<String> callback) {
        // Asks the service for a URL to the stored file that is valid for the given duration; only
        // the success reply is handled here, and errors reach the callback through sendReq.
        ACMsg req = ACMsg.getACMsg("");
        req.setName("getDownloadUrl");
        req.put("bucket", fileInfo.getBucket());
        req.put("name", fileInfo.getFilename());
        req.put("expireTime", duration);

        sendReq(req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                String downloadUrl = resp.getString("downloadUrl");
                callback.success(downloadUrl);
            }
        });
    }

    @Override
    public void downloadFile(final String url, final int crc, final ProgressCallback progressCallback, final PayloadCallback<byte[]> callback) {
        if (client == null) {
            client = new AsyncHttpClient();
        }
        // Set to true before each request so a mismatch from an earlier download of the same URL
        // does not block this one; because the flag is keyed by URL, concurrent downloads of one
        // URL share it.
        isCrcSuccess.put(url,true);

        client.get(AC.context, url, new AsyncHttpResponseHandler() {
            @Override
            public Object getTag() {
                // The URL tag is what lets cancelDownload find this request.
                return url;
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if (isCrcSuccess.get(url)){
                    callback.success(responseBody);
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                if (progressCallback != null) {
                    // Percentage from byte counts, e.g. 512 of 2048 bytes gives 25.0, then rounded
                    // to two decimals.
                    progressCallback.progress(getProgress(bytesWritten * 100.0f / totalSize));
                }
            }

            public void onCrcMessage(int rcvCrc) {
                // A crc of zero or less turns the check off; otherwise a differing received value
                // reports CHECK_CRC_FAILURE and clears the flag so onSuccess stays silent.
                if (crc > 0 && crc != rcvCrc) {
                    callback.error(new ACException(ACException.CHECK_CRC_FAILURE, "check crc failed"));
                    isCrcSuccess.put(url,false);
                }
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                callback.error(new ACException(statusCode, error));
            }
        });
    }

    /**
     * Rounds to two decimals through a US-locale format, so the text uses a period that
     * Double.valueOf can parse back; for example 33.3333 becomes "33.33" and then 33.33.
     */
    public static Double getProgress(double percent) {
        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.US);
        df.applyPattern("0.00");
        return Double.valueOf(df.format(percent));
    }

    @Override
    public void downloadFile(final File file, final String url, final int crc, final ProgressCallback progressCallback,final VoidCallback callback) {
        if (client == null) {
            client = new AsyncHttpClient();
        }
        isCrcSuccess.put(url,true);
        // Same flow as the in-memory download, but the body is written to the given file and
        // success carries no data.
        client.get(AC.context, url, new RangeFileAsyncHttpResponseHandler(file) {
            @Override
            public Object getTag() {
                return url;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                callback.error(new ACException(statusCode, throwable));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File responseFile) {
                if (isCrcSuccess.get(url)) {
                    callback.success();
                }
            }

            public void onCrcMessage(int rcvCrc) {
                if (crc > 0 && crc != rcvCrc) {
                    callback.error(new ACException(ACException.CHECK_CRC_FAILURE, "check crc failed"));
                    isCrcSuccess.put(url,false);
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                if (progressCallback != null) {
                    progressCallback.progress(getProgress(bytesWritten * 100.0f / totalSize));
                }
            }
        });

    }


    @Override
    public void cancelDownload(String url) {
        // Cancels, with interruption, every request tagged with this URL; uploads are tagged with
        // bucket/name instead, so they do not match.
        client.cancelRequestsByTAG(url, true);
    }


    @Override
    public void uploadFile(final ACFileInfo fileInfo, final ProgressCallback progressCallback, final VoidCallback callback) {
        // The checks run in order (login, missing input, then empty input), and each one fails
        // before any request is sent.
        if (!AC.accountMgr().isLogin()) {
            callback.error(new ACException(ACException.NO_LOGIN, "no login"));
            return;
        }
        if (fileInfo.getData() == null && fileInfo.getFile() == null) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "no input data"));
            return;
        }
        if ((fileInfo.getData() != null && fileInfo.getData().length == 0) || (fileInfo.getFile() != null && fileInfo.getFile().length() == 0)) {
            callback.error(new ACException(ACException.INVALID_PARAMETERS, "file or data size is zero"));
            return;
        }

        final String key = getUploadKey(fileInfo.getBucket(), fileInfo.getFilename());
        // A key cancelled earlier is reset to false so a repeated upload of the same file is not
        // stopped at once; absent keys already count as not cancelled.
        if (uploadCancelledMap.containsKey(key)) {
            uploadCancelledMap.put(key, false);
        }
        ACMsg req = ACMsg.getACMsg("");
        req.setName("uploadFileInfo");
        // Registers the file with the service (version 2, its ACL and public or private access);
        // the reply decides where and how the bytes go.
        req.put("version",2);
        req.put("bucket", fileInfo.getBucket());
        req.put("name", fileInfo.getFilename());
        req.put("acl", fileInfo.getACL().toObject());
        if (fileInfo.isPublic()){
            req.put("accessType","public");
        }else{
            req.put("accessType","private");
        }
        sendReq(req, callback, new ACMsgListener() {
            @Override
            public void finish(ACMsg resp) {
                String storeType = resp.getString("storeType");
                String uptoken = resp.getString("uptoken");
                String bucket = resp.getString("bucket");
                String name = resp.getString("name");
                // The Qiniu key comes from the bucket and name in the reply, while cancellation
                // still uses the caller's bucket and name.
                String uploadKey = getUploadKey(bucket, name);
                // Any other storeType starts no upload and leaves the callback uncalled.
                if (storeType.equals("qiniu")) {
                    uploadFileToQiniu(uptoken, uploadKey, fileInfo, progressCallback, callback);
                } else if (storeType.equals("aws")) {
                    uploadFileToAws(uptoken, fileInfo, progressCallback, callback);
                }
            }
        });
    }

    void uploadFileToQiniu(String uptoken, final String key, final ACFileInfo fileInfo, final ProgressCallback progressCallback, final VoidCallback callback) {

        // One upload manager is reused across uploads; its presence also makes cancelUpload mark
        // the cancellation map.
        uploadManager = uploadManager == null ? new UploadManager() : uploadManager;
        // No extra parameters and no MIME type, CRC checking turned on, plus the progress and
        // cancellation hooks below.
        UploadOptions uploadOptions = new UploadOptions(null, null, true,
                new UpProgressHandler() {
                    @Override
                    public void progress(String key, final double percent) {
                        if (progressCallback != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Scaled by 100 before rounding, so a reported 0.5 becomes
                                    // 50.0.
                                    progressCallback.progress(getProgress(percent * 100));
                                }
                            });
                        }
                    }
                }, new UpCancellationSignal() {
            @Override
            public boolean isCancelled() {
                // Polled by the upload library; cancelUpload marks the caller's bucket and name,
                // and a key absent from the map counts as not cancelled.
                String cancelKey = getUploadKey(fileInfo.getBucket(), fileInfo.getFilename());
                return uploadCancelledMap.containsKey(cancelKey) && uploadCancelledMap.get(cancelKey);
            }
        });

        UpCompletionHandler upCompletionHandler = new UpCompletionHandler() {
            @Override
            public void complete(String key, final ResponseInfo info, JSONObject response) {
                // Both outcomes are posted to the handler thread; a failure is passed on as
                // INTERNAL_ERROR with the library's error text.
                if (info.isOK()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.success();
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.error(new ACException(ACException.INTERNAL_ERROR, info.error));
                        }
                    });
                }
            }
        };
        // In-memory data wins when both data and a file are set.
        if (fileInfo.getData() != null) {
            uploadManager.put(fileInfo.getData(), key, uptoken, upCompletionHandler, uploadOptions);
        } else if (fileInfo.getFile() != null) {
            uploadManager.put(fileInfo.getFile(), key, uptoken, upCompletionHandler, uploadOptions);
        }

    }


    /**
     * Sends the bytes with an HTTP PUT, using the uptoken returned by the service as the request
     * URL.
     */
    void uploadFileToAws(String uptoken, final ACFileInfo fileInfo, final ProgressCallback progressCallback, final VoidCallback callback) {
        if (client == null) {
            client = new AsyncHttpClient();
        }
        RequestParams params = new RequestParams();
        // Data is sent as the "data" part and a file as the "file" part; a file that cannot be
        // opened fails before any request is made.
        if (fileInfo.getData() != null) {
            params.put("data", new ByteArrayInputStream(fileInfo.getData()));
        } else if (fileInfo.getFile() != null) {
            try {
                params.put("file", fileInfo.getFile());
            } catch (FileNotFoundException e) {
                callback.error(new ACException(ACException.INTERNAL_ERROR, e));
                return;
            }
        }
        // the client is shared, so a header left from an earlier public upload must not leak
        if (fileInfo.isPublic()){
            client.addHeader("x-amz-acl","public-read");
        } else {
            client.removeHeader("x-amz-acl");
        }
        client.put(AC.context, uptoken, params, new AsyncHttpResponseHandler() {
            @Override
            public Object getTag() {
                // The bucket/name tag is what cancelUpload uses to cancel this request.
                return getUploadKey(fileInfo.getBucket(), fileInfo.getFilename());
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                if (progressCallback != null) {
                    progressCallback.progress(getProgress(bytesWritten * 100.0f / totalSize));
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                callback.success();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                callback.error(new ACException(statusCode, error));
            }
        });
    }

    @Override
    public void cancelUpload(final ACFileInfo fileInfo) {
        // A Qiniu upload polls the map and an AWS upload is a request of the HTTP client; either
        // exists only once an upload of its kind has started.
        if (uploadManager != null) {
            uploadCancelledMap.put(getUploadKey(fileInfo.getBucket(), fileInfo.getFilename()), true);
        }
        if (client != null) {
            client.cancelRequestsByTAG(getUploadKey(fileInfo.getBucket(), fileInfo.getFilename()), true);
        }
    }


    /**
     * Joins the two with a slash, e.g. bucket "photos" and name "a.jpg" give "photos/a.jpg"; this
     * value serves as the Qiniu key, the cancel-map key and the request tag.
     */
    private String getUploadKey(String bucket, String name) {
        return bucket + "/" + name;
    }


}
