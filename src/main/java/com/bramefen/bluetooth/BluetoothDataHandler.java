/*
 * Routes Bluetooth replies by message code: a "CRCE" payload (checksum failure) triggers a resend
 * through the shared BluetoothDataProcess, and other replies go to protected hook methods. Photo,
 * debug and picture resends read their arguments from sendParamBean and fall back to resendError
 * when it is null. Subclasses override the hooks.
 */
package com.bramefen.bluetooth;

import android.content.Context;
import android.os.Message;

public class BluetoothDataHandler extends BluetoothHandler {

	private BluetoothDataProcess btclient;

	public BluetoothDataHandler(Context content) {
		super(content);
		// Passes this handler to getInstance, and every resend below goes through the returned
		// object.
		btclient = BluetoothDataProcess.getInstance(content, this);
	}

	@Override
	public void handleMessage(Message msg) {
		// Base handling runs before the code-specific dispatch; codes not listed here get no
		// further action.
		super.handleMessage(msg);

		switch (msg.what) {
		case 1:
			// 照相指令
			if ("OK".equals(msg.obj)) {
				photographResponse(msg);
			} else if ("CRCE".equals((String) msg.obj)) {
				BtToolsUtil.btLog("btDataHandler", "照相指令CRCE校验失败！重发");
				// 重发
				if (sendParamBean != null) {
					// Repeats the photo command with the same five stored parameters.
					btclient.sendPhotograph(sendParamBean.getPhotoTime(),
							sendParamBean.getPhotoFromNow(),
							sendParamBean.getPhotoCount(),
							sendParamBean.getPhotoInterval(),
							sendParamBean.getPhotoExposureAbsolute());
				} else {
					resendError(msg);
				}
			} else {
				photographResponseFailure(msg);
			}
			break;
		case 2:
			// PHOTO_NO 指令
			if ("CRCE".equals((String) msg.obj)) {
				BtToolsUtil.btLog("btDataHandler", "PHOTO_NO CRCE校验失败！重发");
				// Only a checksum failure is acted on; any other PHOTO_NO reply is ignored.
				btclient.sendGetPhotoNot();
			}
			break;
		case 3:
			// 获取图片数据
			byte[] data = (byte[]) msg.obj;
			// A null payload means no image bytes arrived.
			if (data == null) {
				getPhotoNullResponse(msg);
			} else {
				getPhotoResponse(data);
			}
			break;
		case 7:
			// 条码
			if ("CRCE".equals((String) msg.obj)) {
				BtToolsUtil.btLog("btDataHandler", "条码CRCE校验失败！重发");
				btclient.sendGetBarCode();
			} else {
				barcodeResponse(msg);
			}
			break;
		case 9:
			// DEBUG 指令
			if ("CRCE".equals((String) msg.obj)) {
				BtToolsUtil.btLog("btDataHandler", "DEBUG校验失败！重发");
				if (sendParamBean != null) {
					btclient.sendDebug(sendParamBean.getDebugStr());
				} else {
					resendError(msg);
				}
			} else {
				debugResponse(msg);
			}
			break;
		case 30:
			// 获取图片出错，重发
			BtToolsUtil.btLog("btDataHandler", "获取图片出错！重发");
			if (sendParamBean != null) {
				// Retries by requesting the same stored picture name; code 31 does the same.
				btclient.sendGetPhoto(sendParamBean.getPicName());
			} else {
				resendError(msg);
			}
			break;
		case 31:
			// 图片CRCE校验失败，重发
			BtToolsUtil.btLog("btDataHandler", "CRCE校验失败! 重发");
			if (sendParamBean != null) {
				btclient.sendGetPhoto(sendParamBean.getPicName());
			} else {
				resendError(msg);
			}
			break;
		}
	}

	/**
	 * These hooks do nothing unless a subclass overrides them.
	 */
	protected void debugResponse(Message msg) {
	}

	protected void getPhotoResponse(byte[] data) {
	}

	protected void getPhotoNullResponse(Message msg) {
	}

	protected void barcodeResponse(Message msg) {
	}

	protected void photographResponse(Message msg) {
	}

	protected void photographResponseFailure(Message msg) {
	}

	protected void resendError(Message msg) {
		// The default only logs that no saved parameters were available.
		BtToolsUtil.btLog("btDataHandler", "sendParamBean为null");
	}

}
