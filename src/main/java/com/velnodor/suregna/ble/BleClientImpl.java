/*
 * Process-wide front end to the BLE service behind IBleService, using the same bind-or-fallback
 * pattern as the test manager. Construction first creates the BleManager singleton, so
 * getBluetoothClient has a client to return, and then binds to BleService. If binding fails,
 * BleServiceImpl.getInstance() is used in-process. start, stop and getBleState turn failures into
 * int codes. acquire and release let RemoteException propagate, and track a local isAcquired flag.
 */
package com.velnodor.suregna.ble;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.selledor.service.utils.LogUtil;
import com.inuker.bluetooth.library.BluetoothClient;

import velnodor.suregna.ble.IBleService;

public class BleClientImpl{

    private final String TAG = this.getClass().getSimpleName();
    private static BleClientImpl _instance;
    /**
     * PARAM_NULL has no initializer, so it is 0. Each following code adds one: SERVICE_UNREADY is
     * 1, SERVICE_REMOTE_ERROR is 2, SERVICE_SUCCESS is 3. These are not final, so any code can
     * reassign them.
     */
    public static int PARAM_NULL, SERVICE_UNREADY = PARAM_NULL + 1, SERVICE_REMOTE_ERROR = SERVICE_UNREADY + 1, SERVICE_SUCCESS = SERVICE_REMOTE_ERROR + 1;

    private volatile IBleService iBleService;
    private Context mContext;
    /**
     * Purely local bookkeeping. It is set after a successful acquire and cleared after a normal
     * release, and is never read back from the service.
     */
    private boolean isAcquired = false;


    private BleClientImpl(Context context) {
        mContext = context.getApplicationContext();
        BleManager.getInstance(mContext);
        bindServiceSync();
    }


    public static BleClientImpl getInstance(Context context) {
        if (_instance == null) {
            synchronized (BleClientImpl.class) {
                if (_instance == null) {
                    _instance = new BleClientImpl(context);
                }
            }
        }
        return _instance;
    }

    /**
     * Returns null until getInstance(Context) has run at least once.
     */
    public static BleClientImpl getInstance() {
        return _instance;
    }

    public BluetoothClient getBluetoothClient() {
        return BleManager.getBluetoothClient();
    }

    public int start(String mac) {
        Log.e("test", "BleClientImpl start: " + mac);
        // A null address is rejected before any binding is attempted, so it never triggers a
        // rebind.
        if (mac == null) {
            return PARAM_NULL;
        }
        IBleService mService = getBluetoothService();
        if (mService != null) {
            try {
               mService.start(mac);
            } catch (RemoteException e) {
                e.printStackTrace();
                LogUtil.i(TAG, "start：" + e.getMessage());
                return SERVICE_REMOTE_ERROR;
            }
            // Success here only means the remote call returned without a RemoteException. It is
            // not a connection result.
            return SERVICE_SUCCESS;
        } else {
            return SERVICE_UNREADY;
        }
    }

    public int stop() {
        IBleService mService = getBluetoothService();
        if (mService != null) {
            try {
                mService.stop();
            } catch (RemoteException e) {
                e.printStackTrace();
                LogUtil.i(TAG, "stop：" + e.getMessage());
                return SERVICE_REMOTE_ERROR;
            }
            return SERVICE_SUCCESS;
        } else {
            return SERVICE_UNREADY;
        }
    }

    public int getBleState(){
        IBleService mService = getBluetoothService();
        if (mService != null) {
            try {
                // Returns the service's state as is. On a remote error or an unbound service it
                // returns 2 or 1 instead.
                return mService.getBleState();
            } catch (RemoteException e) {
                e.printStackTrace();
                LogUtil.i(TAG, "getBleState：" + e.getMessage());
                return SERVICE_REMOTE_ERROR;
            }
        } else {
            return SERVICE_UNREADY;
        }
    }

    /**
     * Unlike start and stop, a RemoteException from the service propagates to the caller here.
     */
    public boolean acquire() throws RemoteException {
        IBleService mService = getBluetoothService();
        if (mService != null) {
            if(mService.acquire()){
                isAcquired = true;
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public boolean isAcquired() {
        return isAcquired;
    }

    public int release() throws RemoteException {
        IBleService mService = getBluetoothService();
        if (mService != null) {
            mService.release();
            // The flag is cleared only after release returns normally. If release throws,
            // isAcquired stays true.
            isAcquired = false;
            return SERVICE_SUCCESS;
        } else {
            return SERVICE_UNREADY;
        }
    }


    private IBleService getBluetoothService() {
        if (iBleService == null) {
            bindServiceSync();
        }
        return iBleService;
    }

    private void bindServiceSync() {
        Intent intent = new Intent();
        intent.setClass(mContext, BleService.class);
        if (!mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
            iBleService = BleServiceImpl.getInstance();
        }
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            iBleService = IBleService.Stub.asInterface(iBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            iBleService = null;
        }
    };

}
