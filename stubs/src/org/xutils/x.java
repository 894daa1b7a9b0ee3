// Stand-in for xUtils3's org.xutils.x: the entry to the HTTP and image managers.
package org.xutils;

import android.app.Application;

/**
 * Returns fixed shared HTTP and image managers; Ext only stores its arguments.
 */
public final class x {
    private static final HttpManager HTTP = new HttpManager();
    private static final ImageManager IMAGE = new ImageManager();

    public static HttpManager http() {
        return HTTP;
    }

    public static ImageManager image() {
        return IMAGE;
    }

    public static class Ext {
        private static Application app;
        private static boolean debug;

        public static void init(Application application) {
            app = application;
        }

        public static void setDebug(boolean isDebug) {
            debug = isDebug;
        }
    }
}
