// Stand-in for xUtils3's org.xutils.http.body.RequestBody: a body that writes itself to the connection.
package org.xutils.http.body;

import java.io.IOException;
import java.io.OutputStream;

public interface RequestBody {
    String getContentType();

    void writeTo(OutputStream out) throws IOException;
}
