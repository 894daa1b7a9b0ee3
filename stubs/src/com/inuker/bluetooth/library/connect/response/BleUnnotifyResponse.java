// Stand-in for BluetoothKit's BleUnnotifyResponse: gets Code.REQUEST_SUCCESS or REQUEST_FAILED on the main thread.
package com.inuker.bluetooth.library.connect.response;

public interface BleUnnotifyResponse {
    void onResponse(int code);
}
