// Stand-in for BluetoothKit's SearchResult: a device seen by a scan, with its advertised name ("" when none).
package com.inuker.bluetooth.library.search;

import android.bluetooth.BluetoothDevice;

public class SearchResult {
    private final BluetoothDevice device;
    private final String name;

    public SearchResult(BluetoothDevice device, String name) {
        this.device = device;
        this.name = name == null ? "" : name;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public String getName() {
        return name;
    }
}
