// Stand-in for BluetoothKit's BleWriteResponse: gets Code.REQUEST_SUCCESS or REQUEST_FAILED on the main thread.
package com.inuker.bluetooth.library.connect.response;

public interface BleWriteResponse {
    void onResponse(int code);
}
