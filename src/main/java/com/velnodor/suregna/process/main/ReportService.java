/*
 * Gathers device and user details into request beans and uploads error logs to the server through
 * ApiRest. The shared state is the PhoneInfoReqBean held in BaseApplication. PhoneInfoBackImpl
 * stores it there, with its server-assigned id, after a successful phone-info upload.
 * reportUserInfo then updates that stored bean in place, and reportLogInfo attaches it to every
 * error log. Uploads are asynchronous, and results arrive only through the Volley callbacks.
 */
package com.velnodor.suregna.process.main;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.selledor.service.api.BaseResBean;
import com.selledor.service.api.VolleyCallBackImpl;
import com.selledor.service.api.udoctor.ApiRest;
import com.selledor.service.api.udoctor.reqbean.LogInfoReqBean;
import com.selledor.service.api.udoctor.reqbean.PhoneInfoReqBean;
import com.selledor.service.api.udoctor.reqbean.SystemInfoReqBean;
import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.util.AppConfig;
import com.bramefen.generalutil.SystemManagerUtil;

import java.util.Map;

/**
 * 上报功能, 
 * 上报信息：手机基础信息，用户信息，运行日志
 * 
 */
public class ReportService {
	private static final String TAG = "ReportService";
	private Context context;
	private ApiRest apiRest;

	public ReportService(Context context) {
		this.context = context;
		apiRest = new ApiRest(context);
	}

	public void reportPhoneInfo() {
		// Any exception raised while reading device details or building the beans is caught and
		// dropped, so the method never throws.
		try{
			SystemManagerUtil systemManagerUtil = new SystemManagerUtil(context);
			Map<String, String> info = systemManagerUtil.getPhoneInfo();
			PhoneInfoReqBean phoneInfoReqBean = new PhoneInfoReqBean();
			phoneInfoReqBean.setUniqueId(systemManagerUtil.getUniquePhoneID());
			phoneInfoReqBean.setImei(systemManagerUtil.getPhoneImei());
			
			phoneInfoReqBean.setWlanMac(systemManagerUtil.getWlanMacAddress());
			phoneInfoReqBean.setBtMac(systemManagerUtil.getBtMacAddress());
			
			phoneInfoReqBean.setPhoneBrand(info.get("brand"));
			phoneInfoReqBean.setPhoneModel(info.get("model"));
			phoneInfoReqBean.setOsVersion(info.get("versionRelease"));

			// The logged-in user's username is used as the phone number, and only when both the
			// user and the username are non-null.
			if (BaseApplication.getUser_2() != null
					&& BaseApplication.getUser_2().getUsername() != null) {
				phoneInfoReqBean.setPhoneNumber(BaseApplication.getUser_2()
						.getUsername());
			}

			// Defaults to 3 and becomes 2 when AppConfig.VERSION_STANDARD is set.
			long systemInfoId = 3;
			if (AppConfig.VERSION_STANDARD) {
				systemInfoId = 2;
			}
			SystemInfoReqBean systemInfoReqBean = new SystemInfoReqBean();
			systemInfoReqBean.setId(systemInfoId);
			phoneInfoReqBean.setSystemInfo(systemInfoReqBean);
		}catch (Exception e) {
		}
	}

	public void reportUserInfo() {
		// Does nothing until a phone-info bean has been stored; otherwise it changes that shared
		// instance directly.
		if (BaseApplication.getPhoneInfoReqBean() != null) {
			PhoneInfoReqBean phoneInfoReqBean = BaseApplication
					.getPhoneInfoReqBean();
			if (BaseApplication.getUser_2() != null
					&& BaseApplication.getUser_2().getUsername() != null) {
				phoneInfoReqBean.setPhoneNumber(BaseApplication.getUser_2()
						.getUsername());
			}
		}
	}

	public void reportLogInfo(String content) {
		// Nothing is built or sent unless AppConfig.IS_REPORT_ERROR is true.
		if(AppConfig.IS_REPORT_ERROR){
			PhoneInfoReqBean phoneInfoReqBean = BaseApplication
					.getPhoneInfoReqBean();
	
			LogInfoReqBean logInfoReqBean = new LogInfoReqBean();
			logInfoReqBean.setType("error");
			logInfoReqBean.setContent(content);
			// Falls back to an empty bean when no phone info is stored yet, so the log always
			// carries a non-null phoneInfo.
			logInfoReqBean
					.setPhoneInfo(phoneInfoReqBean == null ? new PhoneInfoReqBean()
							: phoneInfoReqBean);
	
			// The upload returns at once. Success, failure and server exception each log the
			// response serialized with fastjson, while a network exception only runs the base
			// handler.
			apiRest.logInfoUpload(logInfoReqBean,
					new VolleyCallBackImpl<Map<String, String>>() {
						@Override
						public void onSuccess(
								BaseResBean<Map<String, String>> reVo) {
							super.onSuccess(reVo);
							Log.e(TAG, "onSuccess: " + JSON.toJSONString(reVo));
						}
	
						@Override
						public void onFailure(
								BaseResBean<Map<String, String>> reVo) {
							super.onFailure(reVo);
							Log.e(TAG, "onSuccess: " + JSON.toJSONString(reVo));
						}
	
						@Override
						public void onServerException(
								BaseResBean<Map<String, String>> reVo) {
							super.onServerException(reVo);
							Log.e(TAG, "onSuccess: " + JSON.toJSONString(reVo));
						}
	
						@Override
						public void onNetWorkException() {
							super.onNetWorkException();
						}
					});
		}
	
	}

	/**
	 * Callback for a phone-info upload that keeps the bean it was created with, so the bean can be
	 * completed and published once the server replies.
	 */
	private class PhoneInfoBackImpl extends
			VolleyCallBackImpl<Map<String, Long>> {
		private PhoneInfoReqBean phoneInfoReqBean;

		public PhoneInfoBackImpl(PhoneInfoReqBean phoneInfoReqBean) {
			this.phoneInfoReqBean = phoneInfoReqBean;
		}

		@Override
		public void onSuccess(BaseResBean<Map<String, Long>> reVo) {
			super.onSuccess(reVo);
			LogUtil.i(TAG, "信息上报成功");
			// The server returns the new record's id under the "msg" key of the result map.
			Long msgId = reVo.getResultObj().get("msg");
			phoneInfoReqBean.setId(msgId);
			// Publishing the bean with its id is what lets reportUserInfo and reportLogInfo find
			// it later.
			BaseApplication.setPhoneInfoReqBean(phoneInfoReqBean);
		}

		@Override
		public void onFailure(BaseResBean<Map<String, String>> reVo) {
			super.onFailure(reVo);
			LogUtil.e(TAG, "信息上报失败");
		}

		@Override
		public void onServerException(BaseResBean<Map<String, String>> reVo) {
			super.onServerException(reVo);
			LogUtil.e(TAG, "信息上报服务器异常");
		}

		@Override
		public void onNetWorkException() {
			super.onNetWorkException();
			LogUtil.e(TAG, "信息上报网络异常");
		}
	}
}
