/*
 * Callbacks keyed by device code that report a client's start, finish, errors and cancellation
 * with integer codes, plus changes in the device's online status.
 */
package com.velnodor.suregna.culab.kit;

public interface TcpClientCallback {
    public void onStart(String deviceCode);
    public void onFinish(String deviceCode);
    public void onError(String deviceCode, int errorCode);
    public void onCancel(String deviceCode,int errorCode);
    public void onDeviceOnLine(String deviceCode);
    public void onDeviceNotOnLine(String deviceCode);
}
