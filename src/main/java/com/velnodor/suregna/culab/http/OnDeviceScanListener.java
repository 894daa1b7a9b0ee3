/*
 * Callbacks DeviceScanner calls on the thread running scan: start, each error, each found Device,
 * and finish.
 */
package com.velnodor.suregna.culab.http;

import com.velnodor.suregna.culab.mode.Device;

public interface OnDeviceScanListener {

	void onScanStart();
	void onScanError(Exception e);
	void onScanFound(Device device);
	void onScanFinish(boolean isStop);
}
