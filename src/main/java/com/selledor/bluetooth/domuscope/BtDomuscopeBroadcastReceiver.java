/*
 * Receives results broadcast by BluetoothDomuscopeBroadcast. It pairs each result with the
 * BluetoothCenter given at construction and passes both to a BtDomuscopeCallBackImpl.
 */
package com.selledor.bluetooth.domuscope;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selledor.bluetooth.BluetoothCenter;
import com.selledor.bluetooth.BtCallBackBean;

public class BtDomuscopeBroadcastReceiver extends BroadcastReceiver {
    private BluetoothCenter btCenter;
    private BtDomuscopeCallBackImpl btDomuscopeCallBackImpl;

    public BtDomuscopeBroadcastReceiver(BluetoothCenter btCenter,BtDomuscopeCallBackImpl btDomuscopeCallBackImpl){
        this.btCenter = btCenter;
        this.btDomuscopeCallBackImpl = btDomuscopeCallBackImpl;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extra = intent.getExtras();
        // Reads the bean under the same key the sender used; intents are expected to carry that
        // extras bundle.
        BtCallBackBean btCallBackBean = (BtCallBackBean)extra.getSerializable("btCallBackBean");
        btDomuscopeCallBackImpl.onCallBackResult(btCenter,btCallBackBean);
    }
}
