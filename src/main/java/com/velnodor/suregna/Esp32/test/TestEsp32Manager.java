/*
 * Process-wide client for the test service, reached through ITestManagerService. It binds to
 * TestEsp32ManagerService. If bindService returns false, it uses
 * TestEsp32ManagerServiceImpl.getInstance() directly. Binding reports back asynchronously through
 * mConnection, so the service field can still be null right after construction. Each public call
 * then rebinds and fails fast with false or -1. Every public method follows the same pattern:
 * fetch the service, forward one call, and turn a null service or a RemoteException into a failure
 * value.
 */
package com.velnodor.suregna.Esp32.test;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import velnodor.suregna.test.IOnBleDownload;
import velnodor.suregna.test.IOnTimer;
import velnodor.suregna.test.ITestManagerService;

public class TestEsp32Manager {
    /**
     * Six consecutive codes from 0xA to 0xF. The -1 that getTestStatus returns on failure lies
     * outside this range.
     */
    public final static int TEST_STATUS_IDLE = 0xA;
    public final static int TEST_STATUS_TASK = 0xB;
    public final static int TEST_STATUS_TIMER = 0xC;
    public final static int TEST_STATUS_RESULT = 0xD;
    public final static int TEST_STATUS_DONE = 0xE;
    public final static int TEST_STATUS_NONE = 0xF;

    /**
     * Volatile because the ServiceConnection callbacks write it on the main thread, while callers
     * may read it from any thread.
     */
    private volatile ITestManagerService iTestManagerService;
    private static TestEsp32Manager _instance;
    private Context mContext;

    private TestEsp32Manager(Context context) {
        // Holding the application context means the singleton never pins an Activity that happened
        // to create it.
        this.mContext = context.getApplicationContext();
        bindServiceSync();
    }

    public static TestEsp32Manager getInstance(Context context) {
        // Only the first caller's application context is kept. Contexts passed on later calls are ignored.
        if (_instance == null) {
            synchronized (TestEsp32Manager.class) {
                if (_instance == null) {
                    _instance = new TestEsp32Manager(context);
                }
            }
        }
        return _instance;
    }

    /**
     * Rebinding is asynchronous, so right after a rebind this usually still returns null. The
     * exception is when bindService failed and the in-process fallback was assigned at once.
     */
    private ITestManagerService getBluetoothService() {
        if (iTestManagerService == null) {
            bindServiceSync();
        }
        return iTestManagerService;
    }

    /**
     * Despite the name, the binder does not arrive before this returns. Only the fallback path
     * sets the field synchronously.
     */
    private void bindServiceSync() {
        Intent intent = new Intent();
        intent.setClass(mContext, TestEsp32ManagerService.class);
        if (!mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
            iTestManagerService = TestEsp32ManagerServiceImpl.getInstance();
        }
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // For a binder from the same process, asInterface hands back the local object itself;
            // otherwise it returns a proxy whose calls may throw RemoteException.
            iTestManagerService = ITestManagerService.Stub.asInterface(iBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the field makes the next public call rebind.
            iTestManagerService = null;
        }
    };

    public boolean start() {
        ITestManagerService mService = getBluetoothService();
        if (mService != null) {
            try {
                mService.startTest();
                // True only means startTest returned without a RemoteException.
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    public int getTestStatus() {
        ITestManagerService mService = getBluetoothService();
        if (mService != null) {
            try {
                // The service's status value is passed through unchanged. Both a missing service
                // and a RemoteException give -1 instead.
                return mService.getTestStatus();
            } catch (RemoteException e) {
                e.printStackTrace();
                return -1;
            }
        } else {
            return -1;
        }
    }

    public boolean setOnImageDownload(IOnBleDownload listener) {
        ITestManagerService mService = getBluetoothService();
        if (mService != null) {
            try {
                mService.setOnImageDownload(listener);
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }

    public boolean setOnTimerListener(IOnTimer listener) {
        ITestManagerService mService = getBluetoothService();
        if (mService != null) {
            try {
                mService.setOnTimerListener(listener);
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }


    public boolean stopTest() {
        ITestManagerService mService = getBluetoothService();
        if (mService != null) {
            try {
                // Unlike start, this passes through the service's own boolean rather than
                // returning true on any non-throwing call.
                return mService.stop();
            } catch (RemoteException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            return false;
        }
    }


}
