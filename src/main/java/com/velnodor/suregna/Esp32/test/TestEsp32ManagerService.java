/*
 * Bound service whose binder is whatever TestEsp32ManagerServiceImpl.getInstance() returns;
 * TestEsp32Manager uses that same call when binding fails.
 */
package com.velnodor.suregna.Esp32.test;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class TestEsp32ManagerService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return TestEsp32ManagerServiceImpl.getInstance();
    }

}
