/*
 * Sends one ACMsg request to a cloud service as an HTTPS POST and blocks until the reply has been
 * turned back into an ACMsg. The constructor only stores the service name, version, router address
 * and request. postData builds the URL from them, settles the body bytes and their format, adds
 * the context headers, checks pinning, writes the body and, on status 200, passes the open
 * connection to parseClientResp. The reply is either read fully into memory or, for octet-stream,
 * left as a stream on the still-open connection; failures surface as ACException.
 */
package com.bradalin.cloudservice;

import com.bradalin.common.ACConfiguration;
import com.bradalin.service.ACException;
import com.bradalin.service.ACMsg;
import com.bradalin.utils.ACUtils;
import com.bradalin.utils.LogUtil;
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

public class ACServiceSyncClient {

    private static final String TAG = "ACServiceClient";
    /**
     * postData both reads and writes this message: when it has no payload format yet, its
     * marshalled bytes and format are stored back onto it before sending.
     */
    private ACMsg req;
    private String serviceName;
    private int serviceVersion;
    private String routerAddr;

    public ACServiceSyncClient(String serviceName, int serviceVersion, String routerAddr, ACMsg req) {
        this.req = req;
        this.serviceName = serviceName;
        this.serviceVersion = serviceVersion;
        this.routerAddr = routerAddr;
    }

    /**
     * 拼装请求URL
     */
    private String getFullUrl(String serviceName, int serviceVersion, String routerAddr) {
        // The method name comes from req, not from a parameter; for example, router address R,
        // service "svc", version 2 and message name "getX" give "R/svc/v2/getX".
        return routerAddr + "/" + serviceName + "/v" + serviceVersion + "/" + req.getName();
    }

    /**
     * 发送请求，同步接收返回
     */
    public ACMsg postData() throws ACException {
        HttpsURLConnection urlConnection = null;
        ACMsg resp = null;
        // For octet-stream requests this URL is extended below with a query string, so it is not
        // final until after the payload handling.
        String fullUrl = getFullUrl(serviceName, serviceVersion, routerAddr);
        String payloadFormat = req.getPayloadFormat();
        LogUtil.d(TAG, payloadFormat);
        int contentLen = req.getPayloadSize();
        byte[] payload = req.getPayload();
        // A null format means no explicit payload was set, so the message itself is marshalled
        // into the body and contentLen is taken from the marshalled bytes rather than from
        // getPayloadSize().
        if (payloadFormat == null) {
            try {
                payload = ACObjectMarshaller.marshal(req);
            } catch (Exception e) {
                throw new ACException(ACException.MARSHAL_ERROR, e.getMessage());
            }
            payloadFormat = "application/x-zc-object";
            contentLen = payload.length;
            req.setPayload(payload, payloadFormat);
        }

        // Only three formats are accepted, and a wrong one is rejected before any connection is
        // opened.
        if (payloadFormat == null || (!payloadFormat.equals("application/octet-stream")
                && !payloadFormat.equals("application/x-zc-object")
                && !payloadFormat.equals("text/json"))) {
            throw new ACException(ACException.WRONG_PAYLOAD_FORMAT, "wrong request payload format");
        }

        if (payloadFormat.equals("application/octet-stream")) {
            // A stream payload is read fully into memory and then closed, so the body is always
            // sent as a single byte array.
            if (payload == null) {
                InputStream in = req.getStreamPayload();
                if (in != null) {
                    try {
                        payload = ACUtils.inToBytes(in);
                        req.closeStreamPayload();
                    } catch (Exception e) {
                        throw new ACException(ACException.INTERNAL_ERROR, e.toString());
                    }
                }
            }

            //追加请求参数
            Set<String> params = req.getKeys();
            // Because an octet-stream body is raw bytes, the message's key/value pairs travel in
            // the query string instead; other formats carry them inside the body.
            if (!params.isEmpty()) {
                fullUrl += "?";
                Iterator<String> iterator = params.iterator();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // toString() is called on each value, so a key whose value is null would fail
                    // here.
                    String value = req.get(key).toString();
                    try {
                        // Each value is URL-encoded as UTF-8.
                        value = URLEncoder.encode(value, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                    }
                    // Pairs are joined with "&" and the last one gets none; keys a="1" and b="x y"
                    // give "?a=1&b=x+y", in the set's iteration order.
                    if (iterator.hasNext()) {
                        fullUrl += key + "=" + value + "&";
                    } else {
                        fullUrl += key + "=" + value;
                    }
                }
            }
        }

        LogUtil.d(TAG, fullUrl);

        if (payloadFormat.equals("application/octet-stream")) {
            // Octet-stream bytes are logged as a number list because they need not be text.
            LogUtil.d(TAG, Arrays.toString(payload));
        } else {
            LogUtil.d(TAG, new String(payload));
        }

        try {
            URL url = new URL(fullUrl);
            // The cast requires an https router address; any other scheme fails the cast and is
            // reported as INTERNAL_ERROR by the catch below.
            urlConnection = (HttpsURLConnection) url.openConnection();
            // The configured timeouts are in seconds and are converted to milliseconds; a setting
            // of 10 gives 10000 ms.
            urlConnection.setConnectTimeout(ACConfiguration.CONNECT_TIMEOUT * 1000);
            urlConnection.setReadTimeout(ACConfiguration.READ_TIMEOUT * 1000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Content-Type", payloadFormat);
            // After marshalling this is the byte count actually sent; otherwise it is whatever
            // getPayloadSize() reported, even when the bytes were read from a stream.
            urlConnection.setRequestProperty("X-Zc-Content-Length", String.valueOf(contentLen));
            // Each context header is added only when its value is non-null, and the fixed
            // device-OS and operation-type headers are sent only when a context exists at all.
            if (req.getContext() != null) {
                if (req.getContext().getMajorDomain() != null) {
                    urlConnection.setRequestProperty("X-Zc-Major-Domain", req.getContext().getMajorDomain());
                    LogUtil.d("ACHeader", "X-Zc-Major-Domain:" + req.getContext().getMajorDomain());
                }
                if (req.getContext().getMajorDomainId() != null) {
                    urlConnection.setRequestProperty("X-Zc-Major-Domain-Id", String.valueOf(req.getContext().getMajorDomainId()));
                    LogUtil.d("ACHeader", "X-Zc-Major-Domain-Id:" + req.getContext().getMajorDomainId());
                }
                if (req.getContext().getSubDomain() != null) {
                    urlConnection.setRequestProperty("X-Zc-Sub-Domain", req.getContext().getSubDomain());
                    LogUtil.d("ACHeader", "X-Zc-Sub-Domain:" + req.getContext().getSubDomain());
                }
                if (req.getContext().getAccessMode() != null) {
                    urlConnection.setRequestProperty("X-Zc-Access-Mode", req.getContext().getAccessMode());
                    LogUtil.d("ACHeader", "X-Zc-Access-Mode:" + req.getContext().getAccessMode());
                }
                if (req.getContext().getTraceId() != null) {
                    urlConnection.setRequestProperty("X-Zc-Trace-Id", req.getContext().getTraceId());
                    LogUtil.d("ACHeader", "X-Zc-Trace-Id:" + req.getContext().getTraceId());
                }
                if (req.getContext().getTraceStartTime() != null) {
                    urlConnection.setRequestProperty("X-Zc-Trace-Start-Time", req.getContext().getTraceStartTime());
                    LogUtil.d("ACHeader", "X-Zc-Trace-Start-Time:" + req.getContext().getTraceStartTime());
                }
                if (req.getContext().getTimestamp() != null) {
                    urlConnection.setRequestProperty("X-Zc-Timestamp", req.getContext().getTimestamp());
                    LogUtil.d("ACHeader", "X-Zc-Timestamp:" + req.getContext().getTimestamp());
                }
                if (req.getContext().getTimeout() != null) {
                    urlConnection.setRequestProperty("X-Zc-Timeout", req.getContext().getTimeout());
                    LogUtil.d("ACHeader", "X-Zc-Timeout:" + req.getContext().getTimeout());
                }
                if (req.getContext().getNonce() != null) {
                    urlConnection.setRequestProperty("X-Zc-Nonce", req.getContext().getNonce());
                    LogUtil.d("ACHeader", "X-Zc-Nonce:" + req.getContext().getNonce());
                }
                if (req.getContext().getUserId() != null) {
                    urlConnection.setRequestProperty("X-Zc-User-Id", req.getContext().getUserId());
                    LogUtil.d("ACHeader", "X-Zc-User-Id:" + req.getContext().getUserId());
                }
                if (req.getContext().getSignature() != null) {
                    urlConnection.setRequestProperty("X-Zc-User-Signature", req.getContext().getSignature());
                }
                if (req.getContext().getMethodVersion() != null) {
                    urlConnection.setRequestProperty("X-Zc-Version", String.valueOf(req.getContext().getMethodVersion()));
                    LogUtil.d("ACHeader", "X-Zc-Version:" + req.getContext().getMethodVersion());
                }
                if (req.getContext().getPhoneId() != null) {
                    urlConnection.setRequestProperty("X-Zc-Phone-Id", String.valueOf(req.getContext().getPhoneId()));
                    LogUtil.d("ACHeader", "X-Zc-Phone-Id:" + req.getContext().getPhoneId());
                }
                urlConnection.setRequestProperty("X-Zc-Device-Os", "android");
                urlConnection.setRequestProperty("X-Zc-Operation-Type", "app");
            }
            // An empty or null body still sends a POST, but without opening the output stream.
            if (payload != null && payload.length > 0) {
                urlConnection.setDoOutput(true);
                urlConnection.connect();
                // Certificate pinning is checked after the TLS connect and before the signed
                // headers and the body are sent.
                SecurityUtils.validatePinning(urlConnection);
                OutputStream out = urlConnection.getOutputStream();
                out.write(payload);
                out.flush();
                out.close();
            } else {
                urlConnection.connect();
                SecurityUtils.validatePinning(urlConnection);
            }
            // Only 200 counts as success; any other status, including other 2xx codes, leads to an
            // exception.
            int code = urlConnection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                LogUtil.d(TAG, "errorCode:" + urlConnection.getResponseCode() + "  errorMessage:"
                        + urlConnection.getResponseMessage());
                throw new ACException(urlConnection.getResponseCode(), urlConnection.getResponseMessage());
            }
            resp = parseClientResp(urlConnection);
            return resp;
        } catch (ConnectTimeoutException e) {
            throw new ACException(ACException.TIMEOUT, "connect timeout");
        } catch (SocketTimeoutException e) {
            throw new ACException(ACException.TIMEOUT, "request timeout");
        } catch (SocketException e) {
            throw new ACException(ACException.INTERNET_ERROR, "internet error");
        } catch (Exception e) {
            throw new ACException(ACException.INTERNAL_ERROR, e.toString());
        } finally {
            // The connection is released on every path, whether the call returns or throws, unless
            // the reply's body is handed over as a stream still to be read from it.
            if (urlConnection != null && (resp == null || resp.getStreamPayload() == null)) {
                urlConnection.disconnect();
            }
        }
    }

    //解析返回结果
    private ACMsg parseClientResp(HttpURLConnection urlConnection) throws Exception {
        // The message name and attributes come from headers and the body from the content, so a
        // reply must carry a message name header and one of the three formats to be accepted.
        ACMsg resp = new ACMsg();
        String msgName = null;
        Map<String, List<String>> headers = urlConnection.getHeaderFields();
        if (headers != null) {
            for (String key : headers.keySet()) {
                // HttpURLConnection reports the status line under a null key, which is skipped
                // here.
                if (key != null) {
                    // Header names are matched case-insensitively, and attribute keys keep only
                    // the lowercased suffix; "X-Zc-Msg-Attr_DeviceId: 7" becomes key "deviceid"
                    // with value "7".
                    if (key.toLowerCase().equals("x-zc-msg-name")) {
                        msgName = urlConnection.getHeaderField(key);
                    } else if (key.toLowerCase().startsWith("x-zc-msg-attr_")) {
                        resp.put(key.toLowerCase().substring("x-zc-msg-attr_".length()), urlConnection.getHeaderField(key));
                    }
                    LogUtil.d(TAG, "header:[name:" + key + "---value:" + urlConnection.getHeaderField(key) + "]");
                }
            }
        }

        LogUtil.d(TAG, "msgName:" + msgName);
        // A missing or empty message name rejects the whole reply, even when the status was 200.
        if (msgName == null || msgName.equals("")) {
            throw new Exception("no msg name");
        }
        resp.setName(msgName);
        String payloadFormat = urlConnection.getContentType();
        // The content type must match exactly, so a value with parameters such as "text/json;
        // charset=utf-8" is rejected.
        if (payloadFormat == null || (!payloadFormat.equals("application/octet-stream")
                && !payloadFormat.equals("application/x-zc-object")
                && !payloadFormat.equals("text/json"))) {
            throw new Exception("invalid payloadFormat");
        }

        LogUtil.d(TAG, "payloadFormat:" + payloadFormat);

        // A content length of zero yields an empty payload and the body is not read; -1 for
        // unknown (a chunked body) is read.
        if (urlConnection.getContentLength() == 0) {
            LogUtil.d(TAG, "content length:0");
            resp.setPayload(new byte[0], payloadFormat);
        } else {
            InputStream in = urlConnection.getInputStream();
            if (in == null) {
                throw new Exception("invalid payload");
            }
            if (payloadFormat.equals("application/octet-stream")) {
                // The octet-stream body is not read here; it is handed to the response together
                // with the declared length, which keeps the connection open for the caller to read
                // from.
                resp.setStreamPayload(in, urlConnection.getContentLength());
            } else {
                byte[] payload = ACUtils.inToBytes(in);
                // An empty read is an error only when the server declared a positive length; with
                // an unknown length (-1) an empty body is accepted.
                if (payload == null || (payload.length == 0 && urlConnection.getContentLength() > 0)) {
                    throw new Exception("invalid payload");
                }
                LogUtil.d(TAG, "payload:" + new String(payload));
                LogUtil.d(TAG, "setPayload");
                resp.setPayload(payload, payloadFormat);

                // Only object-format replies are unmarshalled, which fills resp from the bytes
                // already stored as its payload; JSON replies stay as raw payload.
                if (payloadFormat.equals("application/x-zc-object") && payload.length > 0) {
                    LogUtil.d(TAG, "start-unmarshal");
                    ACObjectMarshaller.unmarshal(resp, payload);
                }
            }
        }
        return resp;
    }
}
