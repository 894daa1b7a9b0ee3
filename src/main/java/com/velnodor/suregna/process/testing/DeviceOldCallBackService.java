/*
 * Handles the same Bluetooth callbacks with modal dialogs instead of a listener. For search
 * failures, connect failures and data timeouts it runs the retry loop itself rather than calling
 * the parent handlers. Each failure bumps an inherited counter and calls btclient.searchBT or
 * connectDevice again. At set counts it instead shows a try-again dialog or one that offers
 * customer service. While a dialog is open nothing retries; the retry runs only when the user
 * taps.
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
public class DeviceOldCallBackService extends BtDomuscopeCallBackImpl {

	/**
	 * Uses the same log tag as DeviceCallBackService, so log lines from the two classes look
	 * alike.
	 */
	public static final String TAG = "DeviceCallBackService";

	private WeakReference<Context> context;
	/**
	 * Dismissed before the customer-service chat opens. It is set through setProcessDialog and may
	 * stay null.
	 */
	public ProgressDialog processDialog;

	public DeviceOldCallBackService(Context context) {

		this.context = new WeakReference<Context>(context);

	}

	@Override
	protected void btStart() {
		super.btStart();
	}

	@Override
	protected void btOpenFailure() {
		super.btOpenFailure();
		
		Intent intent = new Intent();
		intent.setAction("android.settings.BLUETOOTH_SETTINGS");
		context.get().startActivity(intent);

	}

	@Override
	protected void foundDeviceFailure(int code) {
		// Logs the counter plus one, so the first failure, with the counter at 0, logs 1.
		btLogUtil.i(TAG, "设备没有找到" + (deviceNotFindNum + 1) + "次");
		
		// Below deviceNotFindTimeOut the search is retried at once. At exactly the timeout a
		// try-again dialog waits for the user. Above it, control passes to foundDeviceFailureMany.
		// With a timeout of 2, for example: counts 0 and 1 retry silently, 2 shows the dialog, and
		// the tap raises the counter to 3, so the next failure takes the repeated-failure branch.
		if (deviceNotFindNum < deviceNotFindTimeOut) {
			deviceNotFindNum++;
			btclient.searchBT();
		} else if (deviceNotFindNum == deviceNotFindTimeOut) {
			
			ToolUtil.buildAlertDialog(
					context.get(),
					context.get().getString(R.string.bt_title),
					context.get().getString(R.string.bt_unfind),
					context.get().getString(R.string.bt_button_tryagain),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							deviceNotFindNum++;
							btclient.searchBT();
						}
					}).show();

		} else {
			foundDeviceFailureMany();
		}
	}

	@Override
	protected void foundDeviceFailureMany() {// 查找设备多次未找到
		// Chooses by counter value. Exactly 2 shows a try-again dialog, above 3 offers customer
		// service or try again, and anything else retries silently. From foundDeviceFailure this
		// is reached only when the counter exceeds the timeout, so with a timeout of 2 the value 2
		// never arrives by that path.
		if (deviceNotFindNum == 2) {
			
			ToolUtil.buildAlertDialog(
					context.get(),
					context.get().getString(R.string.bt_title),
					context.get().getString(R.string.bt_unfind_many1),
					context.get().getString(R.string.bt_button_tryagain),

					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							deviceNotFindNum++;
							btclient.searchBT();
						}
					}).show();

		} else if (deviceNotFindNum > 3) {
			
			ToolUtil.buildAlertDialog(
					context.get(),
					context.get().getString(R.string.bt_title),
					context.get()
							.getString(R.string.bt_unfind_many2),
					context.get().getString(R.string.bt_button_customer),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (processDialog != null
									&& processDialog.isShowing()) {
								processDialog.dismiss();
							}
						// The customer-service button dismisses the progress dialog before opening
						// the chat, so it does not stay over the chat screen.
						gotoHuanXinActivity();
						}
					},

					context.get().getString(R.string.bt_button_tryagain),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							deviceNotFindNum++;
							btclient.searchBT();
						}
					}).show();

		} else {
			deviceNotFindNum++;
			btclient.searchBT();
		}
	}
	
	@Override
	protected void devicePairFailure(int code) {
		// 蓝牙配对失败
		super.devicePairFailure(code);
		
		Intent intent = new Intent();
		intent.setAction("android.settings.BLUETOOTH_SETTINGS");
		context.get().startActivity(intent);
	}

	@Override
	protected void connectFailed(int code) {

		btLogUtil.i(TAG, "重新链接蓝牙模块"+ (connectNum + 1)+"次");

		// 重新链接
		if (connectNum < connectFailedTimeOut) {
			connectNum++;
			btclient.connectDevice();

		} else if (connectNum == connectFailedTimeOut) {
			
			ToolUtil.buildAlertDialog(
					context.get(),
					context.get().getString(R.string.bt_title),
					context.get().getString(R.string.bt_unfind_many1),
					context.get().getString(R.string.bt_button_tryagain),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							connectNum++;
							btclient.connectDevice();
						}
					}).show();

		}else {
			connectFailedMany();
		}
	}
	
	@Override
	protected void connectFailedMany() {// 多次链接都没有成功
		// Above 6 the user chooses; otherwise the connection is retried silently. The try-again
		// button here restarts a device search and bumps deviceNotFindNum, leaving connectNum
		// unchanged.
		if(connectNum > 6) {
			
			ToolUtil.buildAlertDialog(
					context.get(),
					context.get().getString(R.string.bt_title),
					context.get().getString(R.string.bt_unfind_many2),
					context.get().getString(R.string.bt_button_customer),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (processDialog != null
									&& processDialog.isShowing()) {
								processDialog.dismiss();
							}
						gotoHuanXinActivity();
						}
					},

					context.get().getString(R.string.bt_button_tryagain),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							deviceNotFindNum++;
							btclient.searchBT();
						}
					}).show();

		} else {
			connectNum++;
			btclient.connectDevice();
		}
	}

	@Override
	protected void deviceDataTimeOut() {
		btLogUtil.i(TAG, "数据传输超时！！" + (dataTimeOutNum + 1) + "次");
		// 只处理心跳指令的超时
		if(btclient.getCommand().getPreviousCommand().equals("HTBT")){
			// Timeouts below dataTimeOut only bump the counter and resend nothing. At exactly
			// dataTimeOut, the try-again button reconnects the device. Above it,
			// deviceDataTimeOutMany decides.
			if (dataTimeOutNum < dataTimeOut) {
				dataTimeOutNum++;
			} else if (dataTimeOutNum == dataTimeOut) {
				
				ToolUtil.buildAlertDialog(
						context.get(),
						context.get().getString(R.string.bt_title),
						context.get().getString(R.string.bt_unfind_many1),
						context.get().getString(R.string.bt_button_tryagain),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								dataTimeOutNum++;
								btclient.connectDevice();
							}
						}).show();

			}else {
				deviceDataTimeOutMany();
			}
		}
	}
	
	@Override
	protected void deviceDataTimeOutMany() {
			// Above 4 the user is offered customer service or a fresh device search, which bumps
			// deviceNotFindNum and not dataTimeOutNum. At 4 or below, the counter just rises.
			if(dataTimeOutNum > 4) {
				
				ToolUtil.buildAlertDialog(
						context.get(),
						context.get().getString(R.string.bt_title),
						context.get().getString(R.string.bt_unfind_many2),
						context.get().getString(R.string.bt_button_customer),

						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if (processDialog != null
										&& processDialog.isShowing()) {
									processDialog.dismiss();
								}
								gotoHuanXinActivity();
							}
						},

						context.get().getString(R.string.bt_button_tryagain),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();

								deviceNotFindNum++;
								btclient.searchBT();
							}
						}).show();

			} else {
				dataTimeOutNum++;
			}
	}

	@Override
	protected void heartbeatResponseSucceed(BtCallBackBean bcBean) {
		super.heartbeatResponseSucceed(bcBean);

	}

	@Override
	protected void photographResponseFailure(BtCallBackBean bcBean) {
		super.photographResponseFailure(bcBean);
		// A failed photograph response goes straight to the customer-service dialog once the
		// parent handler has run.
		callhxCenter();

	}

	@Override
	protected void btEnd() {
		super.btEnd();

	}

	/**
	 * 弹出联系客服提示框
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
