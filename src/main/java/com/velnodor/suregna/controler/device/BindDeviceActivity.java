/*
 * Lets the user type or scan a device code and binds it to the account in three steps. First the
 * server is asked for the device's Bluetooth name. Next the device is searched for over Bluetooth
 * under that name. Once it is found, the bind request is sent, and the returned PIN and the code
 * are saved locally. One progress dialog is made per attempt and handed to each callback, so
 * whichever step ends the chain can close it. The callbacks are static nested classes that reach
 * back into this activity's fields through weak references.
 */
package com.velnodor.suregna.controler.device;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selledor.bluetooth.BtCallBackBean;
import com.selledor.bluetooth.domuscope.BluetoothDomuscopeProcess;
import com.selledor.bluetooth.domuscope.DomuscopeFactory;
import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.home.ApiRest;
import com.selledor.service.api.home.reqbean.BindDeviceRequest;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.R;
import com.velnodor.suregna.controler.BaseActivity;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.controler.main.TestHomeActivity;
import com.velnodor.suregna.controler.main.TitleFragment;
import com.velnodor.suregna.controler.scan.CaptureActivity;
import com.velnodor.suregna.db.entity.Device;
import com.velnodor.suregna.handler.ApiRestCallBack;
import com.velnodor.suregna.process.manager.DeviceService;
import com.velnodor.suregna.process.testing.DeviceCallBackService;
import com.velnodor.suregna.util.ToolUtil;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * 绑定或更换设备
 */
public class BindDeviceActivity extends BaseActivity implements View.OnClickListener,
		DeviceCallBackService.DeviceCallBackServiceListener {

	private static final String TAG = "BindDeviceActivity";
	/**
	 * Created in init with deviceCallBack as its listener; closed when a device is found, when the
	 * search gives up, and in onDestroy.
	 */
	private BluetoothDomuscopeProcess btProcess;

	// UI
	private ImageButton deviceScan;
	private EditText deviceText;
	private Button deviceButton;
	private TextView passBind;
	private ImageButton cancelButton;
	private TitleFragment titleFragment;

	/******** 报警 **********/
	private RelativeLayout warningLayout;
	private TextView warningMessage;
	private TextView warningHuanXin;

	// model
	private Device device;
	/**
	 * Launch mode from the Intent extra. "changDevice" and "goBind" hide the skip link and use
	 * normal back behaviour; any other value, including null, offers skipping to TestHomeActivity.
	 */
	private String sign;

	// service
	private ApiRest apiRest;
	private DeviceService deviceService;
	private DeviceCallBack deviceCallBack;// 设备响应处理
	private GetBtNameCallback getBtNameCallback;// 获取蓝牙名称回复处理
	private ChangeDeviceCallback changeDeviceCallback;// 更换设备回复处理
	/**
	 * Replaced on each confirmed click and shared by reference with the callbacks; null until the
	 * first click.
	 */
	private ProgressDialog processDialog;// 等待进度条

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_bind);
		initFindViewById();
		// initParam must run before init, which reads sign, and getCurrentDevice needs the views
		// and deviceService set up by the earlier steps.
		initParam();
		init();
		getCurrentDevice();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Listeners are attached on each resume; each call replaces the previous listener.
		setListener();
	}

	private void setListener() {
		deviceButton.setOnClickListener(this);
		deviceScan.setOnClickListener(this);
		passBind.setOnClickListener(this);
	}

	private void initFindViewById() {
		deviceScan = (ImageButton) findViewById(R.id.device_scan);
		deviceText = (EditText) findViewById(R.id.device_text);
		deviceButton = (Button) findViewById(R.id.device_button);
		passBind = (TextView) findViewById(R.id.pass_bind);

		// 报警
		warningLayout = (RelativeLayout) findViewById(R.id.warningLayout);
		warningMessage = (TextView) findViewById(R.id.warningMessage);
		warningHuanXin = (TextView) findViewById(R.id.warningHuanXin);

		titleFragment = (TitleFragment) getSupportFragmentManager()
				.findFragmentById(R.id.title);
		// back button
		cancelButton = (ImageButton) findViewById(R.id.cancelButton);
		cancelButton.setImageResource(R.drawable.returnbutton);
	}

	/**
	 * initParam:获取传递的参数.
	 */
	private void initParam() {
		// Requires the launching Intent to carry extras, since getExtras() returns null otherwise
		// and this line throws; a missing "sign" key just yields null.
		sign = getIntent().getExtras().getString("sign");
	}

	private void init() {
		// api请求
		apiRest = new ApiRest(this);
		// 蓝牙
		deviceCallBack = new DeviceCallBack(this);
		btProcess = DomuscopeFactory.buildBtHandler(this, deviceCallBack);// 蓝牙对象
		// 回调
		getBtNameCallback = new GetBtNameCallback(this);
		changeDeviceCallback = new ChangeDeviceCallback(this);
		// model部分
		deviceService = new DeviceService(this);
		/*** 更换设备过来的或登录过来的，不显示跳过绑定 ****/
		if ("changDevice".equals(sign)) {
			passBind.setVisibility(View.GONE);
		} else if ("goBind".equals(sign)) {
			passBind.setVisibility(View.GONE);
		}
	}

	/**
	 * getCurrentDevice:获取当前设备信息.
	 */
	private void getCurrentDevice() {
		// With nothing stored, a blank Device is used; its null id later makes
		// ChangeDeviceCallback create a record instead of modifying one.
		device = deviceService.queryDevice();
		if (device == null) {
			device = new Device();
		}
		// A null or empty code means nothing is bound yet, so the first-time binding wording is
		// shown; a stored code switches the button and title to the change wording and prefills
		// the field.
		if (device.getDeviceCode() == null || device.getDeviceCode().equals("")) {
			deviceButton.setText(R.string.device_button_next);
			titleFragment.setTitleContent(getString(R.string.device_title_bind));
		} else {
			deviceButton.setText(R.string.device_button_change);
			titleFragment
					.setTitleContent(getString(R.string.device_title_change));
		}
		deviceText.setText(device.getDeviceCode());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancelButton:
			onBackPressed();
			break;
		case R.id.device_scan:
			Intent intent = new Intent();
			intent.setClass(BindDeviceActivity.this, CaptureActivity.class);
			// Request code 0; onActivityResult does not check it and takes the scanned code from
			// the "deviceCode" extra.
			startActivityForResult(intent, 0);
			break;
		case R.id.pass_bind:
			// Skipping goes straight to TestHomeActivity without binding.
			gotoNextActivity(BindDeviceActivity.class.getName(),
					TestHomeActivity.class.getName());
			break;
		case R.id.device_button:
			String deviceCode = deviceText.getText().toString();
			// The progress dialog is built only after validation passes. It must reach both
			// callbacks before the name request goes out, because the Bluetooth failure path or
			// the server failure path may have to close it.
			if (verifyInfo(deviceCode)) {// 验证输入的设备码
				processDialog = ToolUtil.buildProgressDialog(this,
						getString(R.string.dialog_title_hint),
						getString(R.string.deviceCode_verify));
				deviceCallBack.setProcessDialog(processDialog);
				getBtNameCallback.setProgressDialog(processDialog);
				// Step one of the chain; GetBtNameCallback continues with the Bluetooth search.
				apiRest.buildGetDeviceName(deviceCode, getBtNameCallback);// 获取蓝牙名
			}
			break;
		default:
			break;
		}
	}

	/* 扫描返回二维码 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// With no returned Intent the field keeps its text; otherwise the field is overwritten
		// even if the extra is absent.
		if (intent == null) {
			return;
		}
		String deviceCode = (String) intent.getSerializableExtra("deviceCode");
		deviceText.setText(deviceCode);
	}

	/**
	 * cancleButtonListener:取消按钮点击事件监听.
	 */
	private View.OnClickListener cancleButtonListener() {
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoNextActivity(BindDeviceActivity.class.getName(),
						TestHomeActivity.class.getName());
			}
		};
		return listener;
	}

	/**
	 * verifyInfo:设备码验证.
	 */
	private boolean verifyInfo(String deviceCode) {
		// Example: with a stored code "A1", an entry of "A1" is rejected as unchanged and "A2"
		// passes; an empty field is rejected first. A null stored code never matches, since
		// equals(null) is false.
		if (deviceCode.equals("")) {
			ToolUtil.buildAlertDialog(this,
					getString(R.string.dialog_title_hint),
					getString(R.string.deviceCode_isnull)).show();
			return false;
		}
		if (deviceCode.equals(device.getDeviceCode())) {
			ToolUtil.buildAlertDialog(this,
					getString(R.string.dialog_title_hint),
					getString(R.string.deviceCode_same)).show();
			return false;
		}
		return true;
	}

	/****** 异常报警 ******/
	@Override
	public void onOpenWarning(String message, boolean isMain) {
		// Only a main warning shows the extra label and gets a click action; that listener stays
		// until onCloseWarning clears it.
		if (isMain) {
			warningHuanXin.setVisibility(View.VISIBLE);
			warningLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					gotoHuanXinActivity();
				}
			});
		}
		warningMessage.setText(message);
		warningLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCloseWarning() {
		warningMessage.setText("");
		warningLayout.setVisibility(View.GONE);
		// Removing the listener stops the hidden layout from still opening the other screen.
		warningLayout.setOnClickListener(null);
	}

	/**
	 * onBackPressed:重写返回按钮.
	 */
	@Override
	public void onBackPressed() {
		if ("changDevice".equals(sign)) {// 更换设备过来的
			super.onBackPressed();
		} else if ("goBind".equals(sign)) {// 登录过来的
			super.onBackPressed();
		} else {
			gotoNextActivity(BindDeviceActivity.class.getName(),
					TestHomeActivity.class.getName());
		}
	}

	@Override
	protected void onDestroy() {
		// btProcess is null only if init never ran; closing it here releases the Bluetooth
		// connection if the screen goes away in the middle of a search.
		if (btProcess != null) {
			btProcess.close();
		}
		super.onDestroy();
	}

	/*************************** 私有类 *******************************/
	/*********** 设备回调处理 **********/
	private static class DeviceCallBack extends DeviceCallBackService {

		/**
		 * Weak, so this callback, which is handed to the Bluetooth handler, does not by itself
		 * keep the activity reachable.
		 */
		private WeakReference<BindDeviceActivity> activity;

		/**
		 * 创建一个新的实例 DeviceCallBack.
		 */
		public DeviceCallBack(BindDeviceActivity activity) {
			super(activity);
			this.activity = new WeakReference<BindDeviceActivity>(activity);
		}

		@Override
		protected void foundDeviceSucceed(int foundIndex) {
			// Step three: the connection is closed before the bind request. The code is read again
			// from the text field, so it must still match the code used for the name lookup.
			super.foundDeviceSucceed(foundIndex);
			// 关闭蓝牙连接
			this.activity.get().btProcess.close();
			// 更换设备或者绑定设备
			String deviceCode = activity.get().deviceText.getText().toString();
			BindDeviceRequest request = new BindDeviceRequest();
			request.setDeviceCode(deviceCode);
			// The progress dialog is passed on so ChangeDeviceCallback can close it when the bind
			// ends.
			activity.get().changeDeviceCallback
					.setProgressDialog(activity.get().processDialog);
			// Requires a logged-in user in BaseApplication, whose token goes with the bind
			// request.
			activity.get().apiRest.buildBindDevice(BaseApplication
					.getUser_2().getToken(), request,
					activity.get().changeDeviceCallback);
		}

		@Override
		protected void foundLikeDeviceSucceed(int foundLikeIndex) {
			super.foundLikeDeviceSucceed(foundLikeIndex);
		}

		@Override
		protected void heartbeatResponseSucceed(BtCallBackBean callbackBean) {
			super.heartbeatResponseSucceed(callbackBean);
		}

		@Override
		protected void foundDeviceFailure(int foundIndex) {
			// Searches again until deviceNotFindTimeOut failures have occurred; the counter is
			// raised after the check. Example with a limit of 3: failures one to three search
			// again, and the fourth and each later failure call foundDeviceFailureMany.
			if (this.deviceNotFindNum < this.deviceNotFindTimeOut) {
				btLogUtil.i("DeviceCallBackService", "设备没有找到:" + (this.deviceNotFindNum + 1) + "次");
				btCenter.searchBT();// 重新搜索蓝牙设备
			} else {
				foundDeviceFailureMany();
			}
			this.deviceNotFindNum++;
		}

		@Override
		protected void foundDeviceFailureMany() {
			// 关闭蓝牙连接
			this.activity.get().btProcess.close();
			// Guarded because the dialog may be absent or already closed when the search gives up.
			if (this.activity.get().processDialog != null
					&& this.activity.get().processDialog.isShowing()) {
				this.activity.get().processDialog.cancel();
			}
			ToolUtil.buildAlertDialog(activity.get(),
					activity.get().getString(R.string.dialog_title_warning),
					activity.get().getString(R.string.device_find_error))
					.show();
		}
	}

	/**
	 * ChangeDeviceCallback:更换设备成功回调.
	 */
	private static class ChangeDeviceCallback extends
			ApiRestCallBack<Map<String, String>> {

		private WeakReference<BindDeviceActivity> activity;

		/**
		 * 创建一个新的实例 ChangeDeviceCallback.
		 */
		public ChangeDeviceCallback(BindDeviceActivity activity) {
			super(activity);
			this.activity = new WeakReference<BindDeviceActivity>(activity);
		}

		@Override
		public void onSucceed(BaseResBean<Map<String, String>> resBean) {
			// The response map must carry "blePassword"; the code saved is the field's current
			// text.
			Map<String, String> result = resBean.getResultObj();
			String pin = result.get("blePassword");// 获取pin密码
			activity.get().device.setBtPin(pin);
			activity.get().device.setDeviceCode(activity.get().deviceText
					.getText().toString());
			// A null id means the device came from the blank fallback in getCurrentDevice, so it
			// is created and tied to the current user; otherwise the stored record is updated.
			if (activity.get().device.getId() == null) {
				activity.get().device.setUser(BaseApplication.getUser_2());
				activity.get().deviceService
						.createDevice(activity.get().device);
			} else {
				activity.get().deviceService
						.modifyDevice(activity.get().device);
			}
			// 释放进度条
			if (activity.get().processDialog != null
					&& activity.get().processDialog.isShowing()) {
				activity.get().processDialog.cancel();
			}
		}

		@Override
		public void onFailure(BaseResBean<Map<String, String>> resBean) {
			super.onFailure(resBean);
			// Shows the server's "msg" text, which requires getResultObj to return a map.
			Map<String, String> result = resBean.getResultObj();
			String message = result.get("msg");
			ToolUtil.buildAlertDialog(activity.get(),
					activity.get().getString(R.string.dialog_title_hint),
					message).show();
		}
	}

	/**
	 * GetBtNameCallback:获取蓝牙名回调.
	 */
	private static class GetBtNameCallback extends
			ApiRestCallBack<Map<String, String>> {

		private WeakReference<BindDeviceActivity> activity;

		/**
		 * 创建一个新的实例 GetBtNameCallback.
		 */
		public GetBtNameCallback(BindDeviceActivity activity) {
			super(activity);
			this.activity = new WeakReference<BindDeviceActivity>(activity);
		}

		@Override
		public void onSucceed(BaseResBean<Map<String, String>> resBean) {
			Map<String, String> result = resBean.getResultObj();
			String deviceName = result.get("name");// 获取蓝牙名称的key值
			LogUtil.i(TAG, "deviceName: " + deviceName);
			// 设置蓝牙名称
			activity.get().device.setBtName(deviceName);
			// 开启蓝牙搜索设备
			try {
				// Step two: search results arrive in DeviceCallBack, which either binds or
				// searches again.
				activity.get().btProcess.searchDevice(deviceName);
			} catch (Exception e) {
				// If the search cannot start, the progress dialog is closed and an error message is
				// shown.
				e.printStackTrace();
				LogUtil.e(TAG, e.getMessage());
				if (activity.get().processDialog != null
						&& activity.get().processDialog.isShowing()) {
					this.activity.get().processDialog.cancel();
				}
				ToolUtil.buildAlertDialog(activity.get(),
						activity.get().getString(R.string.dialog_title_warning),
						activity.get().getString(R.string.device_find_error))
						.show();
			}
		}

		@Override
		public void onFailure(BaseResBean<Map<String, String>> resBean) {
			// 取消等待进度条
			if (activity.get().processDialog != null
					&& activity.get().processDialog.isShowing()) {
				activity.get().processDialog.cancel();
			}
			Map<String, String> resultObj = resBean.getResultObj();
			// The "code" value must be numeric text, or parseInt throws. Code 6 selects the
			// device_server_isuse message, and every other code shows device_server_norfind.
			int errorCode = Integer.parseInt(resultObj.get("code"));
			if (errorCode == 6) {
				ToolUtil.buildAlertDialog(activity.get(),
						activity.get().getString(R.string.dialog_title_hint),
						activity.get().getString(R.string.device_server_isuse))
						.show();
			} else {
				ToolUtil.buildAlertDialog(activity.get(),
						activity.get().getString(R.string.dialog_title_hint),
						activity.get().getString(R.string.device_server_norfind))
						.show();
			}
		}
	}
}
