/*
 * Receives the testing-service broadcast and dispatches on the integer "sign" extra, using the
 * float "intValue" extra as a progress value, a result code, a device state code or a server
 * status. Device and server codes are turned into warning texts passed to onOpenWarning, together
 * with a flag saying whether the service may be closed. The hook methods that onReceive calls are
 * empty here. Each broadcast overwrites the stored context, which the activity lookup, service
 * stop and testFinish logging then read.
 */
package com.velnodor.suregna.broadcast;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.selledor.bluetooth.domuscope.BluetoothDomuscopeProcess;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.R;
import com.velnodor.suregna.entity.vo.TestingParamVo;
import com.velnodor.suregna.process.main.TestResultProcessBean;
import com.velnodor.suregna.process.other.HuanXinService;
import com.velnodor.suregna.service.CountDownTestingService;
import com.velnodor.suregna.service.TestingServiceFactory;

/**
 * 检测服务广播接受
 */
public class TestingBroadcast extends BroadcastReceiver {

	// 注册的完整路径
	public static final String TESTING_SERVICE_BROADCAST = "com.ahead.selledor.service.testing";
	// 进度条
	public static final int SIGN_PROGRESS_NUM = 0;
	/**
	 * Values matched against the "sign" extra in the onReceive switch; a sign outside 0–4 is
	 * ignored.
	 */
	public static final int SIGN_GETPHOTO_SUCCESS = 1;
	public static final int SIGN_TEST_FINISH = 2;
	public static final int SIGN_DEVICE_STATE = 3;
	public static final int SIGN_SERVER_STATE = 4;
	public static final int INT_VALUE_TEST_FINISH_SUCCESS = 300;
	public static final int INT_VALUE_SERVER_SUCCESS = 200;
	public static final int INT_VALUE_SERVER_FAILURE = 201;

	private static final String TAG = "TestingBroadcast";
	private BluetoothDomuscopeProcess btProcess;
	// 检测服务工厂
	private TestingServiceFactory testingServiceFactory = new TestingServiceFactory();
	/**
	 * Replaced on every onReceive; the helpers below need at least one broadcast to have arrived
	 * before they can use it.
	 */
	private Context context;

	@Override
	public void onReceive(Context context, Intent intent) {
		context.getClass().getName();
		this.context = context;

		// Fetched once per receiver instance and kept for later broadcasts.
		if (btProcess == null) {
			btProcess = BluetoothDomuscopeProcess.getInstance();
		}
		// Every code arrives as a float, so the branches below cast it to int where a whole number
		// is needed.
		Bundle bundle = intent.getExtras();
		int sign = bundle.getInt("sign");
		float intValue = bundle.getFloat("intValue");
		TestResultProcessBean testResultProcessBean = (TestResultProcessBean) bundle
				.getSerializable("testResultProcessBean");
		TestingParamVo testingParam = (TestingParamVo) bundle
				.getSerializable("testingParam");

		// Only the server-state branch changes this flag.
		boolean canStopService = true;

		switch (sign) {
		case SIGN_PROGRESS_NUM:
			LogUtil.i(TAG, "显示进度:" + intValue);
			// A progress of 0 is raised to 1, so showProgress never receives 0.
			if (intValue == 0) {
				intValue = 1;
			}
			showProgress(intValue);
			break;
		case SIGN_GETPHOTO_SUCCESS:
			LogUtil.i(TAG, "设备图片接收成功");
			getPhotoSuccess(intValue);
			break;
		case SIGN_TEST_FINISH:
			LogUtil.i(TAG, "测试完成!");
			// The cast truncates, so a value of 300.0f becomes 300.
			int ret = (int) intValue;
			testFinish(ret, testResultProcessBean);
			break;
		case SIGN_DEVICE_STATE:
			LogUtil.i(TAG, "设备状态：" + intValue);
			int deviceState = (int) intValue;
			// The hook runs for every state code, including codes that show no warning below.
			deviceState(deviceState);
			// 设备状态码
			switch (deviceState) {
			// Codes 125 and 142 warn without allowing the service to close, 612 to 618 pass true,
			// and 610 clears the warning and shows the connection-success text.
			case 125:
				onOpenWarning("请您确认设备已经通电，并开启！并尽可能的将手机靠近设备！", false);
				break;
			case 142:
				onOpenWarning("设备已经断开,正在尝试重新连接,请将手机尽可能靠近设备", false);
				break;
			case 610:
				this.onCloseWarning();
				showText(context
						.getString(R.string.countDownTest_device_connect_success));
				break;
			case 612:
				onOpenWarning("设备多次连接失败,您可以尝试重启设备或者联系我们的客服人员",
						true);
				break;
			case 614:
				onOpenWarning("设备多次没有找到,您可以尝试重启设备或者联系我们的客服人员！", true);
				break;
			case 615:
				onOpenWarning("数据传输多次超时,您可以尝试重启设备或者联系我们的客服人员！", true);
				break;
			case 616:
				onOpenWarning("照相指令异常,您可以尝试重启设备或者联系我们的客服人员", true);
				break;
			case 618:
				onOpenWarning("没有可用的图片,您可以尝试重启设备或者联系我们的客服人员", true);
				break;
			default:
				break;
			}
			break;
		case SIGN_SERVER_STATE:
			String serverInfo = "";
			// Any other value is shown as a number; for example 404.0f yields the server exception
			// text followed by "(404)".
			if (intValue == 500) {
				// 服务器内部错误
				serverInfo = context.getString(R.string.server_exception);
			} else if (intValue == 0) {
				// 网络中断
				serverInfo = context.getString(R.string.network_exception)
						+ ", 请您检查手机网络是否正常！";
				// A network interruption is the only server case that passes false to
				// onOpenWarning.
				canStopService = false;
			} else {
				serverInfo = context.getString(R.string.server_exception) + "("
						+ (int) intValue + ")";
			}
			onOpenWarning(serverInfo, canStopService);
			// Called after the warning, with the value truncated to int.
			serverState((int) intValue);
			break;
		}

	}

	public void getPhotoSuccess(float intValue) {

	}
	
	public void serverState(int intValue) {

	}

	public void deviceState(int intValue) {

	}

	public void testFinish(final int ret, TestResultProcessBean bean) {
		LogUtil.e(TAG,context.getClass().getName());
	}

	/**
	 * 跳入环信
	 */
	public void gotoHuanXinActivity() {
		new HuanXinService(context);
	}

	/**
	 * 返回栈顶Activity（仅当其为接收广播的context时）
	 */
	public Activity getCurrentActivity() {

		ActivityManager acm = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Reads the class name of the top activity in the first running task.
		String currentActivity = acm.getRunningTasks(1).get(0).topActivity
				.getClassName();
		LogUtil.e("currentActivity:", currentActivity);
		Activity activity = null;
		// Only the receiver's own context can be returned, and only when it is the top activity.
		// Otherwise it logs and returns null.
		if (context instanceof Activity
				&& context.getClass().getName().equals(currentActivity)) {
			activity = (Activity) context;
		}
		if (activity == null) {
			LogUtil.e("null", "null!!!!!!!!!!!!!!!!!!!!!!");
		}
		return activity;
	}

	public void showText(String connectSuccess) {

	}

	/**
	 * Sends an explicit intent naming CountDownTestingService to the factory, which stops the
	 * countdown test using the stored context.
	 */
	private void stopTest() {
		Intent intent = new Intent();
		// 指定intent要启动的类
		intent.setClass(context, CountDownTestingService.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// 停止后台检测
		testingServiceFactory.stopCountDownTestingService(context, intent);
	}

	/**
	 * The warning, progress and text hooks that onReceive calls do nothing here.
	 */
	public void onOpenWarning(String content, boolean isCloseService) {
	}

	public void onCloseWarning() {
	}

	public void showProgress(float intValue) {
	}
}
