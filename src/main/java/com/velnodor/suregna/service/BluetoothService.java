/*
 * Declares a service that does nothing and rejects binding by returning null.
 */
package com.velnodor.suregna.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class BluetoothService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
}
