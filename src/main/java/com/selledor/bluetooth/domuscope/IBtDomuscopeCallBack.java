package com.selledor.bluetooth.domuscope;

import com.selledor.bluetooth.IBluetoothCallBack;

/**
 * Callback of the Domuscope device.
 */
public interface IBtDomuscopeCallBack extends IBluetoothCallBack {
}
