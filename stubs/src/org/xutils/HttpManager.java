// Stand-in for xUtils3's org.xutils.HttpManager: runs each request with HttpURLConnection on a background
// thread and calls back on the main thread. The result is the body as a String, or the saved File when
// RequestParams has a save path. A status outside 2xx gives onError with "errorCode: <status>" in its message.
package org.xutils;

import android.os.Handler;
import android.os.Looper;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.http.body.RequestBody;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpManager {
    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public <T> Callback.Cancelable get(RequestParams params, Callback.CommonCallback<T> callback) {
        return request("GET", params, callback);
    }

    public <T> Callback.Cancelable post(RequestParams params, Callback.CommonCallback<T> callback) {
        return request("POST", params, callback);
    }

    private <T> Callback.Cancelable request(final String method, final RequestParams params, final Callback.CommonCallback<T> callback) {
        // Cancelling only sets this flag, which is read when the result is delivered; the
        // connection still runs to its end, whereas xUtils stops the request itself.
        final Task task = new Task();
        EXECUTOR.execute(new Runnable() {
            @Override
            @SuppressWarnings("unchecked")
            public void run() {
                Object result = null;
                Throwable error = null;
                try {
                    result = execute(method, params);
                } catch (Throwable e) {
                    error = e;
                }
                final Object finalResult = result;
                final Throwable finalError = error;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback == null) {
                            return;
                        }
                        if (task.cancelled) {
                            callback.onCancelled(new Callback.CancelledException("cancelled by user"));
                        } else if (finalError != null) {
                            callback.onError(finalError, false);
                        } else {
                            try {
                                // The result is cast unchecked and is only ever a String or a
                                // File; this stub has none of xUtils' conversion into other result
                                // types.
                                callback.onSuccess((T) finalResult);
                            } catch (Throwable e) {
                                callback.onError(e, true);
                            }
                        }
                        callback.onFinished();
                    }
                });
            }
        });
        return task;
    }

    private static Object execute(String method, RequestParams params) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(params.getUri()).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(params.getConnectTimeout());
            // The read timeout reuses the connect timeout, whereas xUtils' RequestParams keeps a
            // separate read timeout.
            connection.setReadTimeout(params.getConnectTimeout());
            for (Map.Entry<String, String> header : params.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            RequestBody body = "POST".equals(method) ? params.getRequestBody() : null;
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", body.getContentType());
                try (OutputStream out = connection.getOutputStream()) {
                    body.writeTo(out);
                }
            } else if ("POST".equals(method)) {
                connection.setDoOutput(true);
                connection.getOutputStream().close();
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                InputStream err = connection.getErrorStream();
                // A status outside 2xx fails as a plain IOException rather than xUtils'
                // HttpException, so the status code can be read only from the message text.
                throw new IOException("errorCode: " + code + ", msg: " + connection.getResponseMessage()
                        + ", result: " + (err == null ? "" : new String(readAll(err), StandardCharsets.UTF_8)));
            }
            if (params.getSaveFilePath() != null) {
                File file = new File(params.getSaveFilePath());
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
                return file;
            }
            return new String(readAll(connection.getInputStream()), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static class Task implements Callback.Cancelable {
        volatile boolean cancelled;

        @Override
        public void cancel() {
            cancelled = true;
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }
}
