/*
 * Contract for a cancellable client bound to a device code, tracking whether that device is online
 * and holding an integer state.
 */
package com.velnodor.suregna.culab.kit;

public interface IAppTcpClient {
    public void start() throws Exception;
    public void cancel();
    public boolean isCancelled();
    public void setDeviceCode(String deviceCode);
    public boolean isDeviceOnline();
    public void setDeviceOnline(boolean deviceOnline);
    int getState();
    void setState(int state);
}
