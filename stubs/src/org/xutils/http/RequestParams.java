// Stand-in for xUtils3's org.xutils.http.RequestParams: url, headers and body of one request.
package org.xutils.http;

import org.xutils.common.util.KeyValue;
import org.xutils.http.body.MultipartBody;
import org.xutils.http.body.RequestBody;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RequestParams {
    private String uri;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final List<KeyValue> bodyParams = new ArrayList<>();
    private boolean multipart;
    private String bodyContent;
    private boolean asJsonContent;
    private RequestBody requestBody;
    private String saveFilePath;
    private boolean autoRename;
    private int connectTimeout = 15000;

    public RequestParams(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void setMultipart(boolean multipart) {
        this.multipart = multipart;
    }

    public void addBodyParameter(String name, File file) {
        bodyParams.add(new KeyValue(name, file));
    }

    public void setBodyContent(String content) {
        bodyContent = content;
    }

    public void setAsJsonContent(boolean asJsonContent) {
        this.asJsonContent = asJsonContent;
    }

    public void setRequestBody(RequestBody body) {
        requestBody = body;
    }

    /**
     * The body to send: the one set, else the body parameters as multipart, else the body content;
     * null when there is none.
     */
    public RequestBody getRequestBody() {
        if (requestBody != null) {
            return requestBody;
        }
        if (multipart || !bodyParams.isEmpty()) {
            return new MultipartBody(bodyParams, "UTF-8");
        }
        if (bodyContent == null) {
            return null;
        }
        final byte[] bytes = bodyContent.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        final String type = asJsonContent ? "application/json;charset=utf-8" : "text/plain;charset=utf-8";
        return new RequestBody() {
            @Override
            public String getContentType() {
                return type;
            }

            @Override
            public void writeTo(java.io.OutputStream out) throws java.io.IOException {
                out.write(bytes);
            }
        };
    }

    public String getSaveFilePath() {
        return saveFilePath;
    }

    public void setSaveFilePath(String saveFilePath) {
        this.saveFilePath = saveFilePath;
    }

    /**
     * Kept for callers; the download is saved under saveFilePath as given.
     */
    public void setAutoRename(boolean autoRename) {
        // Only this flag is kept here; nothing in this stub reads it, so a download always lands
        // at saveFilePath. In xUtils3, a true value lets the loader rename the saved file after
        // the name the server's response gives.
        this.autoRename = autoRename;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }
}
