/*
 * Bound service that hands every client the single TestManagerServiceImpl as its binder.
 */
package com.velnodor.suregna.test;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class TestManagerService extends Service {

  @Override
  public IBinder onBind(Intent intent) {
    return TestManagerServiceImpl.getInstance();
  }

}
