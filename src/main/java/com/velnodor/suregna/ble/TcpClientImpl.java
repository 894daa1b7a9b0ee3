/*
 * Client-side singleton for ITcpService: it binds TcpService through the application context,
 * keeps the proxy that onServiceConnected delivers, and forwards start, stop, isOnline and
 * getDeviceCode, turning a missing service or RemoteException into false or null. When bindService
 * returns false it uses the in-process TcpServiceImpl singleton directly. Binding completes later,
 * so calls made right after construction may find no service, and each such call binds again.
 */
package com.velnodor.suregna.ble;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import velnodor.suregna.ble.ITcpService;

public class TcpClientImpl {
    /**
     * Online states that TcpServiceImpl stores and compares against in isOnLine.
     */
    public static final int DEVICE_OFF_LINE = 0x0012;
    public static final int DEVICE_ON_LINE = 0x0011;

    private final String TAG = this.getClass().getSimpleName();
    private volatile ITcpService iBleService;

    private Context mContext;

    private static TcpClientImpl _instance;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            TcpClientImpl.this.iBleService = ITcpService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            TcpClientImpl.this.iBleService = null;
        }
    };


    private TcpClientImpl(Context context) {
        // The application context keeps the singleton from holding a shorter-lived context.
        this.mContext = context.getApplicationContext();
        bindServiceSync();
    }

    public static TcpClientImpl getInstance(Context context) {
        if (_instance == null) {
            synchronized (BleClientImpl.class) {
                if (_instance == null) {
                    _instance = new TcpClientImpl(context);
                }
            }
        }

        return _instance;
    }

    /**
     * Null or empty codes are rejected here, before any service call.
     */
    public boolean start(String deviceCode) {
        if (deviceCode == null || deviceCode.isEmpty()) {
            return false;
        }

        ITcpService iBleService = getBluetoothService();
        if (iBleService == null) {
            return false;
        }

        try {
            iBleService.start(deviceCode);
        } catch (RemoteException e) {
            e.printStackTrace();

            return false;
        }

        return true;
    }

    public boolean stop() {
        ITcpService iBleService = getBluetoothService();
        if (iBleService == null) {
            return false;
        }

        try {
            iBleService.stop();
        } catch (RemoteException e) {
            e.printStackTrace();

            return false;
        }

        return true;
    }


    public boolean isOnline() {
        ITcpService iBleService = getBluetoothService();
        if (iBleService == null) {
            return false;
        }

        boolean status = false;
        try {
            status = iBleService.isOnLine();
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(TAG, "isOnline: " + e.getMessage());
            return false;
        }

        return status;
    }

    /**
     * The only method here that lets RemoteException reach the caller.
     */
    public String getDeviceCode() throws RemoteException {
        ITcpService iBleService = getBluetoothService();
        if (iBleService == null) {
            return null;
        }


        return iBleService.getDeviceCode();
    }

    private ITcpService getBluetoothService() {
        if (iBleService == null) {
            bindServiceSync();
        }

        return iBleService;
    }

    /**
     * bindService returns before the connection exists; iBleService is set later by
     * onServiceConnected on the main thread.
     */
    private void bindServiceSync() {
        Intent intent = new Intent();
        intent.setClass(mContext, TcpService.class);
        if (!mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
            iBleService = TcpServiceImpl.getInstance();
        }
    }
}
