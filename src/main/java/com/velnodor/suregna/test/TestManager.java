/*
 * Client-side handle to the test service: it binds to TestManagerService, keeps the binder
 * interface it receives, and forwards start, stop, status and listener calls to it. Binding is
 * asynchronous, so until onServiceConnected runs, each call finds no service, starts another bind
 * and returns its failure value. If bindService refuses, the in-process TestManagerServiceImpl
 * singleton is used directly.
 */
package com.velnodor.suregna.test;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import velnodor.suregna.test.IOnBleDownload;
import velnodor.suregna.test.IOnTimer;
import velnodor.suregna.test.ITestManagerService;

public class TestManager {
    /**
     * Status codes 10 to 15 returned by getTestStatus and stored in TestRecord. 10 is also
     * TestRecord's default.
     */
    public static final int TEST_STATUS_IDLE = 10;// 空闲中
    public static final int TEST_STATUS_TASK = 11;//一个任务就绪 等待定时启动检测
    public static final int TEST_STATUS_TIMER = 12;//开始计时
    public static final int TEST_STATUS_RESULT = 13;//结果
    public static final int TEST_STATUS_DONE = 14;//结束
    public static final int TEST_STATUS_NONE= 15;

    /**
     * Volatile, so a write from the connection callbacks is seen by callers on any thread.
     */
    private volatile ITestManagerService iTestManagerService;
    private Context mContext;
    private static volatile TestManager _instance;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            iTestManagerService = ITestManagerService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            iTestManagerService = null;
        }
    };
    private TestManager(Context context) {
        // Keeps the application context, so the long-lived singleton holds no activity and the
        // binding outlives any one screen.
        mContext = context.getApplicationContext();
        bindServiceSync();
    }

    public static TestManager getInstance(Context context){
        if(_instance == null){
            synchronized (TestManager.class){
                if(_instance == null){
                    _instance = new TestManager(context);
                }
            }
        }
        return _instance;
    }

    /**
     * Rebinds when the interface is null, but binding delivers the interface only later. Right
     * after a disconnect, this call therefore still returns null.
     */
    private ITestManagerService getBluetoothService() {
        if (iTestManagerService == null) {
            bindServiceSync();
        }
        return iTestManagerService;
    }

    private void bindServiceSync() {
        Intent intent = new Intent();
        intent.setClass(mContext, TestManagerService.class);
        // fall back to the in-process implementation if binding fails
        if ( !mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
            iTestManagerService = TestManagerServiceImpl.getInstance();
        }
    }

    public boolean start() {
        ITestManagerService service = getBluetoothService();
        if (service != null) {
            try {
                service.startTest();
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * -1 means there was no service or the remote call failed. It lies outside the status range 10
     * to 15.
     */
    public int getTestStatus() {
        int testing = -1;
        ITestManagerService service = getBluetoothService();
        if (service != null) {
            try {
                testing = service.getTestStatus();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return testing;
    }

    public boolean setOnImageDownload(IOnBleDownload onImageDownload) {
        ITestManagerService service = getBluetoothService();
        if (service != null) {
            try {
                service.setOnImageDownload(onImageDownload);
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public boolean setOnTimerListener(IOnTimer onTimerListener) {
        ITestManagerService service = getBluetoothService();
        if (service != null) {
            try {
                service.setOnTimerListener(onTimerListener);
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    public boolean stopTest(){
        ITestManagerService service = getBluetoothService();
        if (service != null) {
            try {
                // Unlike the other forwarding methods, returns the service's own answer.
                return service.stop();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
