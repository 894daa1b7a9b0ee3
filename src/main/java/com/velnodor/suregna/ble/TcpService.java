/*
 * Binder service whose onBind gives every client the same TcpServiceImpl singleton.
 */
package com.velnodor.suregna.ble;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class TcpService extends Service{
    @Override
    public IBinder onBind(Intent intent) {
        return TcpServiceImpl.getInstance();
    }
}
