// Stand-in for xUtils3's org.xutils.ImageManager: loads an image URL over HTTP and shows it in the view.
package org.xutils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.net.HttpURLConnection;
import java.net.URL;

public class ImageManager {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public void bind(final ImageView view, final String url) {
        HttpManager.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Every bind downloads the image again, because this stub keeps no image
                    // cache, unlike xUtils, which caches loaded images.
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    byte[] bytes = HttpManager.readAll(connection.getInputStream());
                    connection.disconnect();
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                    if (bitmap != null) {
                        MAIN.post(new Runnable() {
                            @Override
                            public void run() {
                                view.setImageBitmap(bitmap);
                            }
                        });
                    }
                } catch (Exception e) {
                    // the view keeps its placeholder
                }
            }
        });
    }
}
