// Stand-in for BluetoothKit's com.inuker.bluetooth.library.Constants: the connect states passed to BleConnectStatusListener.
package com.inuker.bluetooth.library;

public class Constants {
    public static final int STATUS_CONNECTED = 0x10;
    public static final int STATUS_DISCONNECTED = 0x20;
}
