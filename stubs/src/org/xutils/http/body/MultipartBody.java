// Stand-in for xUtils3's org.xutils.http.body.MultipartBody: multipart/form-data of files and text values.
package org.xutils.http.body;

import org.xutils.common.util.KeyValue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

public class MultipartBody implements RequestBody {
    private final List<KeyValue> multipartParams;
    private final String charset;
    private final String boundary = "xUtils" + UUID.randomUUID().toString().replace("-", "");

    public MultipartBody(List<KeyValue> multipartParams, String charset) {
        this.multipartParams = multipartParams;
        this.charset = charset == null ? "UTF-8" : charset;
    }

    @Override
    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        for (KeyValue kv : multipartParams) {
            StringBuilder head = new StringBuilder("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"").append(kv.key).append('"');
            if (kv.value instanceof File) {
                // This stub labels every file part application/octet-stream, whereas xUtils
                // guesses the type from the file name.
                head.append("; filename=\"").append(((File) kv.value).getName()).append("\"\r\n")
                        .append("Content-Type: application/octet-stream\r\n\r\n");
                out.write(head.toString().getBytes(charset));
                try (InputStream in = new FileInputStream((File) kv.value)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            } else {
                head.append("\r\n\r\n").append(kv.value == null ? "" : kv.value);
                out.write(head.toString().getBytes(charset));
            }
            out.write("\r\n".getBytes(charset));
        }
        out.write(("--" + boundary + "--\r\n").getBytes(charset));
    }
}
