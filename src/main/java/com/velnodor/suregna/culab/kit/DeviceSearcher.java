/*
 * Scan contract: a scan of all devices or one by device number with timeout, address and port,
 * plus cancellation and the result listener.
 */
package com.velnodor.suregna.culab.kit;

public interface DeviceSearcher {
    void startScan(int timeout, final String ip, final int port);
    void startScanById(int timeout, String ip, int port,String deviceId);
    void cancelScan();
    void setScanListener(DeviceCallback.OnDeviceScanListener onDeviceScanListener);
}
