/*
 * Routes each integer message code in a callback bean to an overridable hook method, and most
 * hooks just log through the center's log util. Retry counters are kept for failed device
 * searches, failed like-device searches and failed connections. Failure hooks re-issue searchBT or
 * connectDevice and bump their counter, switching to a Many hook once the counter reaches its
 * threshold. Success hooks reset the relevant counters, and btEnd clears all of them.
 */
package com.selledor.bluetooth;

public class BluetoothCallBackImpl implements IBluetoothCallBack {
	private static final String TAG = "BluetoothCallBackImpl";
	/**
	 * Retry thresholds compared against the counters below; with the default 3, the Many hook
	 * first runs on the fourth consecutive failure, when the counter already holds 3.
	 */
	public int deviceNotFindTimeOut = 3;
	public int connectFailedTimeOut = 3;
	public int deviceNotFindLikeTimeOut = 3;
	public int dataTimeOut = 2;
	protected int connectNum = 0;
	protected int deviceNotFindNum = 0;
	protected int deviceNotFindLikeNum = 0;
	protected int dataTimeOutNum = 0;
	/**
	 * When set, the next failure hook calls quit instead of retrying and clears the flag, so each
	 * set stops exactly one retry loop.
	 */
	protected boolean isStopConnection = false;
	protected boolean isStopFind = false;
	protected BluetoothCenter btCenter;
	private BtLogUtil btLogUtil;

	@Override
	public void onCallBackResult(BluetoothCenter btCenter,
			BtCallBackBean btCallBack) {
		// Center and logger are captured on every callback before dispatch; hook methods
		// dereference them, so calling a hook directly before any callback arrives would hit null
		// fields.
		this.btCenter = btCenter;
		this.btLogUtil = btCenter.btLogUtil;
		int messageCode = btCallBack.getMessageCode();
		// Codes not listed here fall through and are ignored.
		switch (messageCode) {
		case 100:
			btStart();
			break;
		case 101:
			btEnd();
			break;
		case 111:
			btOpenStart();
			break;
		case 112:
			btOpenSucceed(btCallBack.getUseTime());
			break;
		case 113:
			btOpenFailure();
			break;
		case 114:
			btOpened();
			break;
		case 120:
			searchStart();
			break;
		case 121:
			searchFinish(btCallBack.getUseTime());
			break;
		case 122:
			foundLikeDeviceSucceed(btCallBack.getUseTime());
			break;
		case 123:
			foundLikeDeviceFailure(btCallBack.getUseTime());
			break;
		case 124:
			foundDeviceSucceed(btCallBack.getUseTime());
			break;
		case 125:
			foundDeviceFailure(btCallBack.getUseTime());
			break;
		case 126:
			foundDeviceManySucceed(btCallBack.getUseTime());
			break;
		case 127:
			foundDeviceOneSucceed(btCallBack.getUseTime());
			break;
		case 130:
			devicePairStart();
			break;
		case 131:
			devicePairSucceed(btCallBack.getUseTime());
			break;
		case 132:
			devicePairFailure(btCallBack.getUseTime());
			break;
		case 133:
			devicePaired();
			break;
		case 140:
			connectStart();
			break;
		case 141:
			connectSucceed(btCallBack.getUseTime());
			break;
		case 142:
			connectFailed(btCallBack.getUseTime());
			break;
		case 143:
			connectEnd(btCallBack.getUseTime());
			break;
		case 144:
			connectException();
			break;
		}
	}

	/**
	 * Clears all counters so the next session counts from zero; the stop flags are left as they
	 * are.
	 */
	protected void btEnd() {
		this.connectNum = 0;
		this.deviceNotFindNum = 0;
		this.deviceNotFindLikeNum = 0;
		this.dataTimeOutNum = 0;
	}

	protected void btOpenFailure() {
	};

	protected void btOpenSucceed(int useTime) {
	}

	protected void btOpenStart() {
	}

	protected void btOpened() {
	}

	protected void btStart() {
	}

	protected void searchStart() {
		btLogUtil.i(TAG, "蓝牙搜索开始");
	}

	protected void searchFinish(int useTime) {
		btLogUtil.i(TAG, "蓝牙搜索完毕");
	}

	protected void foundDeviceSucceed(int useTime) {
		btLogUtil.i(TAG, "成功找到设备");
		this.deviceNotFindNum = 0;
	}

	protected void foundDeviceManySucceed(int useTime) {
		btLogUtil.i(TAG, "成功找到多台设备");
		this.deviceNotFindNum = 0;
	}

	protected void foundDeviceOneSucceed(int useTime) {
		btLogUtil.i(TAG, "成功找到1台设备");
		this.deviceNotFindNum = 0;
	}

	protected void foundDeviceFailure(int useTime) {
		if (isStopFind) {
			this.btCenter.quit();
			isStopFind = false;
			return;
		}
		// The search is restarted before logging, so every failure retries whatever the count.
		this.btCenter.searchBT();
		// Counter 0 logs attempt 1 and counter 2 logs attempt 3; at counter 3 the Many hook runs
		// and logs 4, and the increment below then makes the counter equal to the failures seen so
		// far.
		if (this.deviceNotFindNum < this.deviceNotFindTimeOut) {
			btLogUtil.i(TAG, "设备没有找到:" + (this.deviceNotFindNum + 1) + "次");
		} else {
			foundDeviceFailureMany();
		}
		this.deviceNotFindNum++;
	}

	protected void foundDeviceFailureMany() {
		btLogUtil
				.i(TAG, "设备多次没有找到:" + (this.deviceNotFindNum + 1) + "次");
	}

	protected void foundLikeDeviceSucceed(int useTime) {
		btLogUtil.i(TAG, "找到疑似设备");
		this.deviceNotFindLikeNum = 0;
	}

	protected void foundLikeDeviceFailure(int useTime) {
		// Unlike foundDeviceFailure, there is no stop-flag check, so this hook always searches
		// again.
		this.btCenter.searchBT();
		if (deviceNotFindLikeNum < deviceNotFindLikeTimeOut) {
			btLogUtil.i(TAG, "没有找到疑似设备" + (this.deviceNotFindLikeNum + 1)
					+ "次");
		} else {
			foundLikeDeviceFailureMany();
		}
		this.deviceNotFindLikeNum++;
	}

	protected void foundLikeDeviceFailureMany() {
		btLogUtil.i(TAG, "多次没有找到疑似设备:" + (this.deviceNotFindLikeNum + 1)
				+ "次");
	}

	protected void devicePairStart() {
		btLogUtil.i(TAG, "设备配对中...");
	}

	protected void devicePairSucceed(int useTime) {
		btLogUtil.i(TAG, "设备配对成功");
	}

	protected void devicePairFailure(int useTime) {
		btLogUtil.i(TAG, "设备配对失败");
	}

	protected void devicePaired() {
		btLogUtil.i(TAG, "设备已经配对");
	}

	protected void connectStart() {
		btLogUtil.i(TAG, "设备连接中...");
	}

	/**
	 * Resets the connection and both search counters but leaves dataTimeOutNum untouched.
	 */
	protected void connectSucceed(int useTime) {
		btLogUtil.i(TAG, "设备连接成功");
		connectNum = 0;
		this.deviceNotFindNum = 0;
		this.deviceNotFindLikeNum = 0;
	}

	protected void connectFailed(int useTime) {
		if (isStopConnection) {
			this.btCenter.quit();
			isStopConnection = false;
			return;
		}
		// The reconnect is issued before the threshold check, so reaching the threshold only
		// changes the log hook, not the retrying.
		this.btCenter.connectDevice();
		if (this.connectNum < this.connectFailedTimeOut) {
			btLogUtil.i(TAG, "重新链接蓝牙模块:" + (this.connectNum + 1) + "次");
		} else {
			connectFailedMany();
		}
		this.connectNum++;
	}

	protected void connectEnd(int useTime) {
		btLogUtil.i(TAG, "连接关闭！用时：" + useTime);
	}

	protected void connectFailedMany() {
		btLogUtil.i(TAG, "设备多次连接失败:" + (this.connectNum + 1) + "次");
	}

	/**
	 * Increments and reconnects with no threshold or stop-flag check, so exceptions never reach
	 * connectFailedMany and can retry without bound.
	 */
	protected void connectException() {
		btLogUtil.i(TAG, "connectException重新链接蓝牙模块" + (connectNum + 1)
				+ "次");
		connectNum++;
		this.btCenter.connectDevice();
	}

}
