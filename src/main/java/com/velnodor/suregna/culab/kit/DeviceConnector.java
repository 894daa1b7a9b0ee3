/*
 * Contract for connecting to a server-described device: register a listener, start or retry the
 * connection, cancel it, query its status.
 */
package com.velnodor.suregna.culab.kit;

import com.velnodor.suregna.culab.mode.DeviceFromServer;

public interface DeviceConnector {

	public void setConnectListener(DeviceCallback.OnDeviceConnectListener deviceConnectListener);

	DeviceManager.ErrorCode startConnect(DeviceFromServer device);

	boolean reConnect();

	void cancelConnect();

	boolean isConnected();
}
