// Stand-in for BluetoothKit's BleConnectStatusListener: told Constants.STATUS_CONNECTED / STATUS_DISCONNECTED per device.
package com.inuker.bluetooth.library.connect.listener;

public abstract class BleConnectStatusListener {
    public abstract void onConnectStatusChanged(String mac, int status);
}
