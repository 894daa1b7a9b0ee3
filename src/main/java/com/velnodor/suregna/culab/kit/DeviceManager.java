/*
 * Base class that holds the state shared by device managers: the connected device, a State value,
 * and int constants for scan events, cancels and errors.
 */
package com.velnodor.suregna.culab.kit;

import com.velnodor.suregna.culab.mode.DeviceFromServer;

public abstract class DeviceManager {
	private DeviceFromServer connectedDevice;

	public DeviceFromServer getConnectedDevice() {
		return connectedDevice;
	}

	protected void setConnectedDevice(DeviceFromServer connectedDevice) {
		this.connectedDevice = connectedDevice;
	}

	private State state = State.IDLE;

	public enum State {
		/**
		 * value() returns the number written in each declaration, for example 6 for CONNECTED.
		 */
		IDLE(0), SCANNING(1), SCANNED(2), DISCONNECT(3), CANCELLED(4), CONNECTING(5), CONNECTED(6), ERROR_SCAN(7), ERROR_CONNECT(8);
		private final int value;

		State(int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}
	}

	public enum ErrorCode {
		error_null, error_ok, error_cancel
	}

	public static final int CANCEL_BEFORE_SCANNING = 512;
	public static final int CANCEL_ON_SCANNING = 513;

	public static final int SCAN_FOUND = 514;
	public static final int SCAN_FOUND_NONE = 515;
	public static final int SCAN_FINISH = 516;
	public static final int SCAN_START = 517;
	public static final int SCAN_TIMEOUT = 518;

	private static final int ERROR_BASE = 257;
	/**
	 * The codes run from ERROR_BASE + 1, giving 258 for ERROR_SOCKET_CREATE up to 263 for
	 * ERROR_NETWORK. They stay clear of the 512–518 cancel and scan codes.
	 */
	public static final int ERROR_SOCKET_CREATE = ERROR_BASE + 1;
	public static final int ERROR_JSON = ERROR_BASE + 2;
	public static final int ERROR_HOST = ERROR_BASE + 3;
	public static final int ERROR_SEND = ERROR_BASE + 4;
	public static final int ERROR_RECEIVE = ERROR_BASE + 5;
	public static final int ERROR_NETWORK = ERROR_BASE + 6;

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}
}
