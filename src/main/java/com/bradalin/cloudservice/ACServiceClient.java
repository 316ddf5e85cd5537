/*
 * Sends one ACMsg request to a cloud service over HTTPS on a background thread and hands the
 * parsed reply back on the main thread. postData, run from doInBackground, does the following in
 * order: refreshes the access token when it is near expiry, re-signs the request, builds the body
 * and the URL, sets the context headers, checks the certificate pin and posts. parseClientResp
 * then turns the reply's headers and body into an ACMsg. Failures are stored in the error field
 * and signalled by returning null, which onPostExecute reports through callback.error; a good
 * reply goes to listener.finish. A reply with error code 3515 triggers one token refresh and a
 * recursive resend on the same instance.
 */
package com.bradalin.cloudservice;

import android.os.AsyncTask;

import com.bradalin.common.ACConfiguration;
import com.bradalin.common.ACHelper;
import com.bradalin.common.ACSignature;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.utils.ACUtils;
import com.bradalin.utils.LogUtil;
import com.bradalin.utils.PreferencesUtils;
import com.bradalin.utils.SecurityUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * One instance carries one request; AsyncTask runs doInBackground off the main thread and
 * onPostExecute on it, so the fields written in postData are read after the background work ends.
 */
public class ACServiceClient extends AsyncTask<Void, Void, ACMsg> {

    private static final String TAG = "ACServiceClient";

    private String serviceName;
    private int serviceVersion;
    private String routerAddr;

    /**
     * Set by postData on every failing path that returns null, and read in onPostExecute to tell
     * the caller why no reply came.
     */
    private ACException error = null;

    private ACMsg req;
    private BaseCallback callback;
    private ACMsgListener listener;

    /**
     * Guards the 3515 retry so a given instance refreshes the token and resends at most once,
     * which stops endless recursion if the new signature is also refused.
     */
    private boolean updateToken;

    /**
     * Expiry times are compared with System.currentTimeMillis, so they are in milliseconds; they
     * are snapshots read once in the constructor.
     */
    private long accessTokenExpire;
    private long refreshTokenExpire;

    public ACServiceClient(String serviceName, int version, String routerAddr, ACMsg req, BaseCallback callback, ACMsgListener listener) {
        this.req = req;
        this.callback = callback;
        this.listener = listener;
        this.serviceName = serviceName;
        this.serviceVersion = version;
        this.routerAddr = routerAddr;
        this.updateToken = false;
        // A missing preference yields 0, which postData takes as "no known expiry" and so skips
        // the token refresh.
        this.accessTokenExpire = PreferencesUtils.getLong(AC.context, ACConfiguration.KEY_TOKEN_EXPIRE, 0);
        this.refreshTokenExpire = PreferencesUtils.getLong(AC.context, ACConfiguration.KEY_REFRESH_TOKEN_EXPIRE, 0);
    }

    private String getFullUrl(String serviceName, int version, String routerAddr) {
        StringBuilder sb = new StringBuilder();
        sb.append(routerAddr).append("/").append(serviceName)
                .append("/").append("v").append(String.valueOf(version))
                .append("/").append(req.getName());
        return sb.toString();
    }

    @Override
    protected ACMsg doInBackground(Void... params) {
        return postData();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(ACMsg result) {
        // Application errors arrive as a reply with isErr set; transport and local failures arrive
        // as a null result with error set. If both result and error are null, only onFinish is
        // called.
        if (result != null) {
            if (result.isErr()) {
                callback.error(new ACException(result.getErrCode().intValue(), result.getErrMsg(), result.getErrDesc()));
            } else {
                listener.finish(result);
            }
        } else if (error != null) {
            callback.error(error);
        }
        // Called on each path, after error or finish, so the caller can always tidy up.
        callback.onFinish();
    }

    public ACMsg postData() {

        //access token签名
        if (req.getContext() != null && req.getContext().getSignature() != null) {
            // The 5000 ms margin treats a token that expires within the next five seconds as
            // already expired. Example: with an expiry of 1,003,000 and a current time of
            // 1,000,000, now becomes 1,005,000, which is past the expiry, so the token is
            // refreshed while the refresh token is still valid.
            long now = System.currentTimeMillis() + 5000;
            try {
                if (accessTokenExpire != 0 && accessTokenExpire < now && refreshTokenExpire > now) {
                    AC.accountMgr().updateAccessToken();
                }

                // Signing happens after any refresh, so the signature uses the newest token; a
                // failing refresh or signing ends the request with that ACException.
                ACSignature acSignature = new ACHelper().genSignature();
                req.getContext().setTimestamp(String.valueOf(acSignature.getTimestamp()));
                req.getContext().setNonce(acSignature.getNonce());
                req.getContext().setSignature(acSignature.getSignature());
            } catch (ACException e) {
                error = e;
                return null;
            }
        }
        //发送数据
        String url = getFullUrl(serviceName, serviceVersion, routerAddr);
        String payloadFormat = req.getPayloadFormat();
        LogUtil.d(TAG, payloadFormat);
        int payloadSize = req.getPayloadSize();
        byte[] payload = req.getPayload();
        // With no format set, the whole request is marshalled as an x-zc-object. The bytes are
        // stored back into req, so a recursive resend finds a format and sends the same bytes
        // without marshalling again.
        if (payloadFormat == null) {
            payloadFormat = "application/x-zc-object";
            try {
                payload = ACObjectMarshaller.marshal(req);
            } catch (Exception e) {
                error = new ACException(ACException.MARSHAL_ERROR, e.getMessage());
                return null;
            }
            payloadSize = payload.length;
            req.setPayload(payload, payloadFormat);
        }
        // Only these three content types can be sent; any other format ends the request before a
        // connection is opened.
        if (payloadFormat == null || (!payloadFormat.equals("application/octet-stream") && !payloadFormat.equals("application/x-zc-object")
                && !payloadFormat.equals("text/json"))) {
            error = new ACException(ACException.WRONG_PAYLOAD_FORMAT, "wrong request payload format");
            return null;
        }

        if (payloadFormat.equals("application/octet-stream")) {
            if (payload == null) {
                // A stream payload is read fully into memory and closed here. If neither bytes nor
                // a stream exist, payload stays null and the request is posted without a body.
                InputStream is = req.getStreamPayload();
                if (is != null) {
                    try {
                        payload = ACUtils.inToBytes(is);
                        req.closeStreamPayload();
                    } catch (Exception e) {
                        error = new ACException(ACException.INTERNAL_ERROR, e.toString());
                        return null;
                    }
                }
            }
            // For raw byte bodies, the message's key/value pairs travel as a query string.
            // Example: keys a="x y" and b=2 give "?a=x+y&b=2", since URLEncoder turns a space into
            // '+'; the order follows the key set's iterator.
            Set<String> keys = req.getKeys();
            if (!keys.isEmpty()) {
                url += "?";
                Iterator<String> iterator = keys.iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = req.get(key).toString();
                    try {
                        value = URLEncoder.encode(value, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                    if (iterator.hasNext()) {
                        url += key + "=" + value + "&";
                    } else {
                        url += key + "=" + value;
                    }
                }
            }
        }

        LogUtil.d(TAG, url);
        if (payloadFormat.equals("application/octet-stream")) {
            LogUtil.d(TAG, Arrays.toString(payload));
        } else {
            // For non-octet formats, payload has been filled from the request or by marshalling,
            // and it is logged as text.
            LogUtil.d(TAG, new String(payload));
        }

        HttpsURLConnection urlCon = null;
        boolean streamed = false;


        try {
            // The cast needs an https URL; any other scheme throws ClassCastException, which the
            // generic catch turns into INTERNAL_ERROR.
            urlCon = (HttpsURLConnection) new URL(url).openConnection();
            //设置连接主机超时（单位：毫秒）
            urlCon.setConnectTimeout(ACConfiguration.CONNECT_TIMEOUT * 1000);
            //设置从主机读取数据超时（单位：毫秒）
            urlCon.setReadTimeout(ACConfiguration.READ_TIMEOUT * 1000);
            //设置请求方法为POST
            urlCon.setRequestMethod("POST");

            urlCon.setRequestProperty("Content-Type", payloadFormat);
            // The body is sent in chunks with no standard Content-Length, so the declared size
            // travels in this header. It is req's stated size, or the marshalled length when
            // marshalling ran.
            urlCon.setRequestProperty("X-Zc-Content-Length", String.valueOf(payloadSize));

            //上下文处理
            if (req.getContext() != null) {
                if (req.getContext().getMajorDomain() != null) {
                    urlCon.setRequestProperty("X-Zc-Major-Domain", req.getContext().getMajorDomain());
                    LogUtil.d("ACHeader", "X-Zc-Major-Domain:" + req.getContext().getMajorDomain());
                }
                if (req.getContext().getMajorDomainId() != null) {
                    urlCon.setRequestProperty("X-Zc-Major-Domain-Id", String.valueOf(req.getContext().getMajorDomainId()));
                    LogUtil.d("ACHeader", "X-Zc-Major-Domain-Id:" + req.getContext().getMajorDomainId());
                }
                if (req.getContext().getSubDomain() != null) {
                    urlCon.setRequestProperty("X-Zc-Sub-Domain", req.getContext().getSubDomain());
                    LogUtil.d("ACHeader", "X-Zc-Sub-Domain:" + req.getContext().getSubDomain());
                }
                if (req.getContext().getAccessMode() != null) {
                    urlCon.setRequestProperty("X-Zc-Access-Mode", req.getContext().getAccessMode());
                    LogUtil.d("ACHeader", "X-Zc-Access-Mode:" + req.getContext().getAccessMode());
                }
                if (req.getContext().getTraceId() != null) {
                    urlCon.setRequestProperty("X-Zc-Trace-Id", req.getContext().getTraceId());
                    LogUtil.d("ACHeader", "X-Zc-Trace-Id:" + req.getContext().getTraceId());
                }
                if (req.getContext().getTraceStartTime() != null) {
                    urlCon.setRequestProperty("X-Zc-Trace-Start-Time", req.getContext().getTraceStartTime());
                    LogUtil.d("ACHeader", "X-Zc-Trace-Start-Time:" + req.getContext().getTraceStartTime());
                }
                if (req.getContext().getTimestamp() != null) {
                    urlCon.setRequestProperty("X-Zc-Timestamp", req.getContext().getTimestamp());
                    LogUtil.d("ACHeader", "X-Zc-Timestamp:" + req.getContext().getTimestamp());
                }
                if (req.getContext().getTimeout() != null) {
                    urlCon.setRequestProperty("X-Zc-Timeout", req.getContext().getTimeout());
                    LogUtil.d("ACHeader", "X-Zc-Timeout:" + req.getContext().getTimeout());
                }
                if (req.getContext().getNonce() != null) {
                    urlCon.setRequestProperty("X-Zc-Nonce", req.getContext().getNonce());
                    LogUtil.d("ACHeader", "X-Zc-Nonce:" + req.getContext().getNonce());
                }
                if (req.getContext().getUserId() != null) {
                    urlCon.setRequestProperty("X-Zc-User-Id", req.getContext().getUserId());
                    LogUtil.d("ACHeader", "X-Zc-User-Id:" + req.getContext().getUserId());
                }
                if (req.getContext().getSignature() != null) {
                    urlCon.setRequestProperty("X-Zc-User-Signature", req.getContext().getSignature());
                    LogUtil.d("ACHeader", "X-Zc-User-Signature:" + req.getContext().getSignature());
                }
                if (req.getContext().getMethodVersion() != null) {
                    urlCon.setRequestProperty("X-Zc-Version", String.valueOf(req.getContext().getMethodVersion()));
                    LogUtil.d("ACHeader", "X-Zc-Version:" + req.getContext().getMethodVersion());
                }
                if (req.getContext().getPhoneId() != null) {
                    urlCon.setRequestProperty("X-Zc-Phone-Id", String.valueOf(req.getContext().getPhoneId()));
                    LogUtil.d("ACHeader", "X-Zc-Phone-Id:" + req.getContext().getPhoneId());
                }
                urlCon.setRequestProperty("X-Zc-Device-Os", "android");
                urlCon.setRequestProperty("X-Zc-Operation-Type", "app");
            }
            // Chunk length 0 lets the connection choose its default chunk size.
            urlCon.setChunkedStreamingMode(0);
            // Output is enabled only when there are bytes to write; an empty or missing body still
            // connects and checks the pin.
            if (payload != null && payload.length > 0) {
                urlCon.setDoOutput(true);
                urlCon.connect();
                // The certificate pin is checked once the TLS connect is done and before the
                // signed headers and the body are sent; a failure here throws and ends the request.
                SecurityUtils.validatePinning(urlCon);
                OutputStream os = urlCon.getOutputStream();
                os.write(payload);
                os.flush();
                os.close();
            } else {
                urlCon.connect();
                SecurityUtils.validatePinning(urlCon);
            }


            // Only HTTP 200 is parsed; any other status becomes an ACException carrying the HTTP
            // code and message. Service-level errors come inside a 200 reply.
            if (urlCon.getResponseCode() == 200) {
                ACMsg ret = parseClientResp(urlCon);
                // a reply handed over as a stream is read from this connection after the return
                streamed = ret.getStreamPayload() != null;
                //如果验证失败/签名失败 renew accessToken
                if (ret.isErr() && ret.getErrCode() == 3515 && !updateToken) {
                    updateToken = true;
                    //从服务器获取最新token,存于本地，限制仅可刷新一次
                    AC.accountMgr().updateAccessToken();

                    ACSignature signature = new ACHelper().genSignature();
                    req.getContext().setTimestamp(String.valueOf(signature.getTimestamp()));
                    req.getContext().setNonce(signature.getNonce());
                    req.getContext().setSignature(signature.getSignature());
                    ret = postData();
                } else if (ret.isErr() && (ret.getErrCode() == 3015 || ret.getErrCode() == 3514
                        || ret.getErrCode() == 3516) && ACAccountManager.callback != null) {
                    ACAccountManager.callback.error(new ACException(ret.getErrCode().intValue(), ret.getErrMsg(), ret.getErrDesc()));
                }
                return ret;
            } else {
                LogUtil.d(TAG, "errorCode:" + urlCon.getResponseCode() + "  errorMessage:" + urlCon.getResponseMessage());
                error = new ACException(urlCon.getResponseCode(), urlCon.getResponseMessage());
                return null;
            }
        } catch (ConnectTimeoutException e) {
            error = new ACException(ACException.TIMEOUT, "connect timeout");
            return null;
        } catch (SocketTimeoutException e) {
            error = new ACException(ACException.TIMEOUT, "request timeout");
            return null;
        } catch (SocketException e) {
            error = new ACException(ACException.INTERNET_ERROR, "internet error");
            return null;
        } catch (ACException e) {
            error = e;
            return null;
        } catch (Exception e) {
            error = new ACException(ACException.INTERNAL_ERROR, e.toString());
            return null;
        } finally {
            // A streamed reply keeps its connection open so its body can still be read after
            // postData returns; every other outcome releases the connection here.
            if (urlCon != null && !streamed) {
                urlCon.disconnect();
            }
        }
    }

    private ACMsg parseClientResp(HttpURLConnection con) throws Exception {
        ACMsg resp = new ACMsg();
        String msgName = null;
        Map<String, List<String>> headers = con.getHeaderFields();
        if (headers != null) {
            for (String key : headers.keySet()) {
                if (key != null) {
                    // Header names are matched case-insensitively. An attribute header such as
                    // "X-Zc-Msg-Attr_UserId: 5" is stored under the lowercased suffix "userid"
                    // with value "5".
                    if (key.toLowerCase().equals("x-zc-msg-name")) {
                        msgName = con.getHeaderField(key);
                    } else if (key.toLowerCase().startsWith("x-zc-msg-attr_")) {
                        resp.put(key.toLowerCase().substring("x-zc-msg-attr_".length()), con.getHeaderField(key));
                    }
                    LogUtil.d(TAG, "header:[name:" + key + "---value:" + con.getHeaderField(key) + "]");
                }
            }
        }
        LogUtil.d(TAG, "msgName:" + msgName);
        // A reply without a message name is rejected with a plain Exception, which postData
        // reports as INTERNAL_ERROR.
        if (msgName == null || msgName.equals("")) {
            throw new Exception("no msg name");
        }
        resp.setName(msgName);

        String payloadFormat = con.getContentType();
        // The content type must match exactly, so a type carrying extra parameters such as
        // "text/json; charset=utf-8" is rejected.
        if (payloadFormat == null || (!payloadFormat.equals("application/octet-stream") && !payloadFormat.equals("application/x-zc-object")
                && !payloadFormat.equals("text/json"))) {
            throw new Exception("invalid payloadFormat");
        }
        LogUtil.d(TAG, "payloadFormat:" + payloadFormat);
        // A zero length gives an empty payload without reading the body; a missing length (-1,
        // a chunked body) is read.
        if (con.getContentLength() == 0) {
            LogUtil.d(TAG, "content length:" + 0);
            resp.setPayload(new byte[]{}, payloadFormat);
        } else {
            InputStream in = con.getInputStream();
            if (in == null) {
                throw new Exception("invalid payload");
            }
            // Raw bodies over 10 MiB (10,485,760 bytes) are handed over as an open stream with
            // their length instead of being read. A chunked body reports -1, so it is always read
            // into memory.
            if (con.getContentLength() > 10 * 1024 * 1024 && payloadFormat.equals("application/octet-stream")) {
                resp.setStreamPayload(in, con.getContentLength());
            } else {
                byte[] payload = ACUtils.inToBytes(in);
                // An empty read is accepted only when the declared length is not positive; a
                // positive length with no bytes means the body was lost.
                if (payload == null || (payload.length == 0 && con.getContentLength() > 0)) {
                    throw new Exception("invalid payload");
                }
                LogUtil.d(TAG, "payload:" + new String(payload));
                LogUtil.d(TAG, "setPayload");
                resp.setPayload(payload, payloadFormat);

                // Only x-zc-object bodies are unpacked into the message's fields; the other
                // formats keep their raw bytes as the payload.
                if (payloadFormat.equals("application/x-zc-object") && payload.length > 0) {
                    LogUtil.d(TAG, "start-unmarshal");
                    ACObjectMarshaller.unmarshal(resp, payload);
                }
            }
        }
        return resp;
    }
}
