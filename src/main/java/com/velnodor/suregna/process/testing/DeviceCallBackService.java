/*
 * Turns Bluetooth callbacks from BtDomuscopeCallBackImpl into user-facing reactions. Each override
 * first runs the parent handler. It then opens the system Bluetooth settings, passes a warning
 * text to a listener, or closes the warning after a successful heartbeat. The listener is the
 * Context itself when that Context implements DeviceCallBackServiceListener; otherwise warnings
 * are dropped. The Context is held weakly and must still be alive whenever a dialog or intent is
 * built.
 */
package com.velnodor.suregna.process.testing;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.selledor.bluetooth.BtCallBackBean;
import com.selledor.bluetooth.domuscope.BtDomuscopeCallBackImpl;
import com.velnodor.suregna.R;
import com.velnodor.suregna.framework.unicorn.UnicornUtil;
import com.velnodor.suregna.process.other.HuanXinService;
import com.velnodor.suregna.util.ToolUtil;

import java.lang.ref.WeakReference;

/**
 * 
 * 设备异常弹框服务类 .
 * 
 */
public class DeviceCallBackService extends BtDomuscopeCallBackImpl {

	public static final String TAG = "DeviceCallBackService";
	private WeakReference<Context> context;
	public ProgressDialog processDialog;

	/**
	 * Implemented by the host Context. isDeviceError is true for the repeated-failure texts that
	 * suggest restarting the device or contacting support, and false for the transient ones.
	 */
	public interface DeviceCallBackServiceListener {
		void onOpenWarning(String warningStr, boolean isDeviceError);
		void onCloseWarning();
	}

	private DeviceCallBackServiceListener mListener;
	public DeviceCallBackService(Context context) {

		this.context = new WeakReference<Context>(context);
		if (context instanceof DeviceCallBackServiceListener) {
			mListener = (DeviceCallBackServiceListener) context;
		}
	}

	@Override
	protected void btStart() {
		super.btStart();
	}

	@Override
	protected void btOpenFailure() {
		super.btOpenFailure();

		// Open failure and pair failure both send the user to the system Bluetooth settings screen
		// after the parent handler has run.
		Intent intent = new Intent();
		intent.setAction("android.settings.BLUETOOTH_SETTINGS");
		context.get().startActivity(intent);

	}

	@Override
	protected void foundDeviceFailure(int code) {
		super.foundDeviceFailure(code);
		// The counters are inherited and read after the parent handler has run. This warning fires
		// only on a call where deviceNotFindNum is exactly 2 at that moment.
		if(deviceNotFindNum == 2){//多次没有找到设备，发出警告
			sendWarningMsg(context.get().getString(R.string.bt_unfind), false);
		}
	}
	
	@Override
	protected void foundDeviceFailureMany() {
		super.foundDeviceFailureMany();
		//多次查找后还没有找到设备，提示重启设备或联系客服
		if (deviceNotFindNum == (deviceNotFindTimeOut + 1)) {
			sendWarningMsg("设备多次没有找到,您可以尝试重启设备或者联系我们的客服人员", true);
		}
	}
	
	@Override
	protected void devicePairFailure(int code) {
		super.devicePairFailure(code);
		Intent intent = new Intent();
		intent.setAction("android.settings.BLUETOOTH_SETTINGS");
		context.get().startActivity(intent);

	}

	@Override
	protected void connectException() {
		super.connectException();
		sendWarningMsg("设备已经断开,正在尝试重新连接,请将手机尽可能靠近设备", false);
	}

	@Override
	protected void connectFailed(int code) {
		super.connectFailed(code);
		// The same message as connectException, but shown only on a call where connectNum reads
		// exactly 2.
		if (connectNum == 2) {
			sendWarningMsg("设备已经断开,正在尝试重新连接,请将手机尽可能靠近设备", false);
		}
	}
	
	@Override
	protected void connectFailedMany() {
		super.connectFailedMany();
		// Fires only when connectNum equals connectFailedTimeOut plus 5. With a timeout of 3, for
		// example, that is at 8.
		if (connectNum == 5 + connectFailedTimeOut) {
			sendWarningMsg("设备多次连接失败,您可以尝试重启设备或者联系我们的客服人员", true);
		}
	}
	
	@Override
	protected void deviceDataTimeOut() {
		super.deviceDataTimeOut();
	}

	@Override
	protected void deviceDataTimeOutMany() {
		super.deviceDataTimeOutMany();
		// Unlike the other repeated-failure handlers here, this one warns on every call, with no
		// counter check.
		sendWarningMsg("数据传输多次超时,您可以尝试重启设备或者联系我们的客服人员", true);
	}

	@Override
	protected void heartbeatResponseSucceed(BtCallBackBean bcBean) {
		super.heartbeatResponseSucceed(bcBean);

		// Within this class, a successful heartbeat is the only event that closes an open warning.
		closeWarning();

	}

	@Override
	protected void photographResponseFailure(BtCallBackBean bcBean) {
		super.photographResponseFailure(bcBean);
		
		
	}

	@Override
	protected void btEnd() {
		super.btEnd();

	}
	
	protected void sendWarningMsg(String warnStr, boolean isDeviceError){
		if(mListener != null){
			mListener.onOpenWarning(warnStr, isDeviceError);
		}
	}

	protected void closeWarning(){
		if(mListener != null){
			mListener.onCloseWarning();
		}
	}

	/**
	 * Shows a single-button dialog. Its button dismisses the dialog and any showing progress
	 * dialog from setProcessDialog, then opens the customer-service chat.
	 */
	public final void callhxCenter() {

		ToolUtil.buildAlertDialog(
				context.get(),
				context.get().getString(R.string.bt_title),
				context.get().getString(R.string.bt_unfind_many2),
				context.get().getString(R.string.bt_button_customer),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						//关闭正在处理对话框
						if (processDialog != null && processDialog.isShowing()) {
							processDialog.dismiss();
						}

						gotoHuanXinActivity();

		}
				}).show();
	}

	public void setProcessDialog(ProgressDialog processDialog) {
		this.processDialog = processDialog;
	}


	/**
	 * 联系客服（环信）
	 */
	public void gotoHuanXinActivity() {
	   // HuanXinService's constructor only stores the context; UnicornUtil opens the chat.
	   new HuanXinService(context.get());
	   UnicornUtil.gotoUnicornActivity(context.get());
	}
}
