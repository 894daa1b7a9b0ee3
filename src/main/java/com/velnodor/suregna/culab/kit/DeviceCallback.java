/*
 * Callback contracts for scanning for devices and for connecting to a device the server described,
 * plus a Cancelable contract. It also holds CancelledException, an unchecked exception that
 * carries an int code for cancel reports.
 */
package com.velnodor.suregna.culab.kit;

import com.velnodor.suregna.culab.mode.BaseResult;
import com.velnodor.suregna.culab.mode.Device;
import com.velnodor.suregna.culab.mode.DeviceFromServer;

import java.util.Map;

public interface DeviceCallback {
	public interface OnDeviceScanListener {
		void onStart();

		void onFound(Map<String, Device> device);

		void onFoundNone(int errorCode);

		void onCancel(CancelledException e, int errorCode);

		void onFinish(boolean isCancelled);

		void onError(Exception e, int errorCode);

		void onTimeout();
	}

	public interface OnDeviceConnectListener {
		void onStart(String serialNumber);

		void onSuccess(DeviceFromServer device, BaseResult baseAresult);

		void onCancel();

		void onError(DeviceFromServer device, String json, int errorCode);

		void onFailure(DeviceFromServer device, BaseResult baseAresult);
	}

	public interface Cancelable {
		void cancel();

		boolean isCancelled();
	}

	@SuppressWarnings("serial")
	public static class CancelledException extends RuntimeException {
		public static final int ERROR_NETWORK = 10;
		public static final int ERROR_LISTENER = 11;
		public static final int ERROR_OTHER = 12;

		/**
		 * Stays ERROR_OTHER (12) when the one-argument constructor is used; the two-argument
		 * constructor or setCode replaces it.
		 */
		private int code = ERROR_OTHER;

		public CancelledException(String msg) {
			super(msg);
		}

		public CancelledException(String msg, int code) {
			super(msg);
			this.code = code;
		}

		public int getCode() {
			return code;
		}

		public void setCode(int code) {
			this.code = code;
		}
	}
}
