// Stand-in for PlayerBase (com.kk.taurus.playerbase): a plain stand-in, videos are not played.
package com.kk.taurus.playerbase.config;

import android.content.Context;

public class PlayerLibrary {
    public static void init(Context context) {
    }
}
