/*
 * Bound service used by BleClientImpl. It hands out whatever BleServiceImpl.getInstance() returns
 * as its binder, and logs create, bind and destroy under the tag "test".
 */
package com.velnodor.suregna.ble;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class BleService extends Service {
    public BleService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("test", "BleService onCreate: ");

    }

    @Override
    public void onDestroy() {
        Log.e("test", "BleService onDestroy: ");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.e("test", "BleService onBind: ");
        // BleClientImpl falls back to this same getInstance call when binding fails.
        return BleServiceImpl.getInstance();
    }
}
