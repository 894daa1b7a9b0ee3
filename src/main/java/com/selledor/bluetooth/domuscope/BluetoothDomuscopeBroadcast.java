/*
 * Delivers Domuscope callback results through Android broadcasts, packing each BtCallBackBean as a
 * serializable extra. The BluetoothCenter argument is not carried; the receiving side supplies its
 * own.
 */
package com.selledor.bluetooth.domuscope;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selledor.bluetooth.BluetoothCenter;
import com.selledor.bluetooth.BtCallBackBean;

/**
 * Forwards each result as a broadcast with ACTION, which a BtDomuscopeBroadcastReceiver registered
 * for that action unpacks.
 */
public class BluetoothDomuscopeBroadcast implements IBtDomuscopeCallBack {

    public static final String ACTION = "com.selledor.bluetooth.domuscope.RESULT";

    private Context context;

    public BluetoothDomuscopeBroadcast(Context context){
        this.context = context;
    }


    @Override
    public void onCallBackResult(BluetoothCenter btCenter, BtCallBackBean btCallBackBean) {
        Intent it = new Intent(ACTION);
        Bundle bundle = new Bundle();
        // The key must match the one BtDomuscopeBroadcastReceiver reads, and the bean must be
        // Serializable to go in the bundle.
        bundle.putSerializable("btCallBackBean",btCallBackBean);
        it.putExtras(bundle);
        // Delivery is asynchronous, so the result reaches receivers after this method returns.
        context.sendBroadcast(it);
    }
}
