/*
 * Builds a BluetoothDomuscopeProcess through getInstance, pairing the context either with a new
 * BluetoothDomuscopeBroadcast or with a BluetoothDomuscopeHandler that wraps the given callback
 * implementation.
 */
package com.selledor.bluetooth.domuscope;

import android.content.Context;

public class DomuscopeFactory {

    public static BluetoothDomuscopeProcess buildBtBroadcast(Context context) {
        BluetoothDomuscopeBroadcast b = new BluetoothDomuscopeBroadcast(context);
        return BluetoothDomuscopeProcess.getInstance(context, b);
    }

    public static BluetoothDomuscopeProcess buildBtHandler(
            Context context, BtDomuscopeCallBackImpl impl) {
        return BluetoothDomuscopeProcess.getInstance(context, new BluetoothDomuscopeHandler(impl));
    }

}
