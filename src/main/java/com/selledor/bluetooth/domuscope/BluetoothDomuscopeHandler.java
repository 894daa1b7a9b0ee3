/*
 * Moves callback results onto the handler's Looper thread. onCallBackResult wraps the bean in a
 * Message and posts it, and handleMessage unwraps it and hands it to the wrapped
 * BtDomuscopeCallBackImpl.
 */
package com.selledor.bluetooth.domuscope;

import android.os.Handler;
import android.os.Message;

import com.selledor.bluetooth.BluetoothCenter;
import com.selledor.bluetooth.BtCallBackBean;

public class BluetoothDomuscopeHandler extends Handler implements IBtDomuscopeCallBack {

    private BtDomuscopeCallBackImpl btDomuscopeCallBackImpl;
    /**
     * Only the latest center is kept; if two results are posted before either is handled, both are
     * delivered with the center from the later call.
     */
    private BluetoothCenter btCenter ;

    /**
     * With the no-argument Handler constructor, this handler binds to the Looper of the thread
     * that creates it.
     */
    public BluetoothDomuscopeHandler(BtDomuscopeCallBackImpl btDomuscopeCallBackImpl){
        this.btDomuscopeCallBackImpl = btDomuscopeCallBackImpl;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        // Expects every message sent to this handler to carry a BtCallBackBean in obj.
        BtCallBackBean btCallBackBean = (BtCallBackBean)msg.obj;
        btDomuscopeCallBackImpl.onCallBackResult(btCenter,btCallBackBean);
    }

    @Override
    public void onCallBackResult(BluetoothCenter btCenter, BtCallBackBean btCallBackBean) {
        this.btCenter = btCenter;
        Message msg = new Message();
        msg.obj = btCallBackBean;
        sendMessage(msg);
    }
}
