/*
 * Wraps calls to a remote REST API with xUtils. Most methods build the URL from baseUrl and
 * ServerUrl path names, adding query values without URL encoding. They copy each entry of the
 * caller's headers map onto the request and return the Cancelable, while the response body arrives
 * as a String in the callback. Some methods use absolute URLs and some send no caller headers.
 * JSON bodies come from fastjson applied to request objects or to the private Body class.
 */
package com.velnodor.suregna.culab.http;

import com.alibaba.fastjson.JSON;
import com.velnodor.suregna.blekit.bean.BleDeviceInfoResult;
import com.velnodor.suregna.culab.mode.TaskIssueRequest;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xutils.common.Callback;
import org.xutils.common.util.KeyValue;
import org.xutils.http.RequestParams;
import org.xutils.http.body.MultipartBody;
import org.xutils.x;

public class HttpClient4Server {

	/**
	 * /api/v4/get_test_token
	 */
	public static Callback.Cancelable getTestToken(Map<String, String> headers, String deviceNo, String barcode, String testtype, String testTime, String testInterval, boolean diluted, Callback.CommonCallback<String> callback) {

		// All values are joined raw; the test time goes out as test_date and the interval as
		// plan_date.
		String url = baseUrl + ServerUrl.GET_TEST_TOKEN + "?device_no=" + deviceNo + "&barcode=" + barcode + "&test_type=" + testtype + "&test_date=" + testTime + "&plan_date=" + testInterval;
		// options is added only when diluted is true; false sends no options at all.
		if (diluted) {
			url = url + "&options={\"diluted\":true}";

		}
		RequestParams params = new RequestParams(url);

		// headers must not be null; each key becomes a request header carrying its mapped value.
		Set<String> set = headers.keySet();
		for (String key : set) {
			params.setHeader(key, headers.get(key));
		}

		return x.http().post(params, callback);
	}

	/**
	 * Unlike the other overload, sends start_time in place of test_date and can put a dilute
	 * method inside options.
	 */
	public static Callback.Cancelable getTestToken(Map<String, String> headers, String deviceNo, String barcode, String testtype, String startTime, String interval, boolean diluted, int diluteMethod, Callback.CommonCallback<String> callback) {
		String url = baseUrl + ServerUrl.GET_TEST_TOKEN + "?device_no=" + deviceNo + "&barcode=" + barcode + "&test_type=" + testtype + "&start_time=" + startTime + "&plan_date=" + interval;

		// A negative diluteMethod means none, and options appear only when diluted is true.
		// Otherwise options always carry both fields: diluted=false with diluteMethod=2 gives
		// options={"diluted":false,"diluteMethod":2}.
		if (diluteMethod < 0) {
			if (diluted) {
				url = url + "&options={\"diluted\":true}";
			}
		} else {
			if (diluted) {
				url = url + "&options={\"diluted\":true,\"diluteMethod\":" + diluteMethod + "}";
			} else {
				url = url + "&options={\"diluted\":false,\"diluteMethod\":" + diluteMethod + "}";
			}
		}

		RequestParams params = new RequestParams(url);

		Set<String> set = headers.keySet();
		for (String key : set) {
			params.setHeader(key, headers.get(key));
		}

		return x.http().post(params, callback);
	}

	/**
	 * cancel_test_token
	 */
	public static Callback.Cancelable cancelTestToken(Map<String, String> headers, String testToken, Callback.CommonCallback<String> callback) {
		// The token is appended unencoded.
		String url = baseUrl + ServerUrl.CANCEL_TEST_TOKEN + "?test_token=" + testToken;
		RequestParams params = new RequestParams(url);

		Set<String> set = headers.keySet();
		for (String key : set) {
			params.setHeader(key, headers.get(key));
		}
		return x.http().post(params, callback);
	}

	/**
	 * app_upload_testtoken_pic
	 */
	public static Callback.Cancelable uploadTaskImage(Map<String, String> headers, String testToken, File file, int imageCode, Callback.CommonCallback<String> callback) {
		// The path is written inline, not taken from ServerUrl, and imageCode is sent as the code
		// query value.
		String url = baseUrl + "app_upload_testtoken_pic?test_token=" + testToken + "&code=" + imageCode;
		RequestParams params = new RequestParams(url);

		Set<String> set = headers.keySet();
		for (String key : set) {
			params.setHeader(key, headers.get(key));
		}

		// Multipart is set even when file is null; in that case no file part is added.
		params.setMultipart(true);
		if (file != null) {
			params.addBodyParameter("file", file);
		}

		return x.http().post(params, callback);
	}

	/**
	 * get_paper_test_status
	 */
	public static Callback.Cancelable getTestStatus(Map<String, String> headers, String testToken, Callback.CommonCallback<String> callback) {
		String url;
		// A null token leaves out the query, so the endpoint is called without a token.
		if (testToken != null) {
			url = baseUrl + ServerUrl.GET_TEST_STATUS + "?test_token=" + testToken;
		} else {
			url = baseUrl + ServerUrl.GET_TEST_STATUS;
		}
		RequestParams params = new RequestParams(url);

		Set<String> set = headers.keySet();
		for (String key : set) {
			params.setHeader(key, headers.get(key));
		}
		// Uses GET, while the token calls use POST.
		return x.http().get(params, callback);
	}

	/**
	 * SureBox状态
	 */
	public static Callback.Cancelable getDeviceStatus(Map<String, String> headers, String deviceNo, Callback.CommonCallback<String> callback) {
		String url = baseUrl + ServerUrl.GET_DEVICE_INFO;
		if (deviceNo != null) {
			// The same device number fills both deviceNo and deviceCode; a null one sends no
			// query.
			url += "?deviceNo=" + deviceNo;
			url += "&deviceCode=" + deviceNo;
		}
		RequestParams params = new RequestParams(url);

		Set<String> set = headers.keySet();
		for (String key : set) {
			params.setHeader(key, headers.get(key));
		}
		return x.http().get(params, callback);
	}

	//发布计划任务，单个设备
	public static Callback.Cancelable issueTask(Map<String, String> headers, TaskIssueRequest taskIssueRequest, Callback.CommonCallback<String> callback) {
		RequestParams params = new RequestParams(baseUrl + ServerUrl.ISSUE_TASK);
		Set<String> set = headers.keySet();
		for (String key : set) {
			params.setHeader(key, headers.get(key));
		}
		// The body is fastjson's form of the TaskIssueRequest, sent as JSON.
		params.setBodyContent(JSON.toJSONString(taskIssueRequest));
		params.setAsJsonContent(true);
		return x.http().post(params, callback);
	}

	//获取发布任务的状态
	public static Callback.Cancelable getIssueTaskStatus(Map<String, String> headers, int taskId, String deviceNo, Callback.CommonCallback<String> callback) {
		// Both values travel in the query of a POST that has no body.
		String url = baseUrl + ServerUrl.GET_TASK + "?" + "taskId=" + taskId + "&deviceNo=" + deviceNo;
		RequestParams params = new RequestParams(url);

		Set<String> set = headers.keySet();
		for (String key : set) {
			params.setHeader(key, headers.get(key));
		}
		return x.http().post(params, callback);
	}

	//解绑SureBox
	public static Callback.Cancelable unbindDevice(Map<String, String> headers, String deviceCode, Callback.CommonCallback<String> callback) {
		// UNBIND_DEVICE already ends in the device_code query key, so deviceCode becomes its
		// value.
		String url = baseUrl + ServerUrl.UNBIND_DEVICE + deviceCode;
		RequestParams params = new RequestParams(url);

		Set<String> set = headers.keySet();
		for (String key : set) {
			params.setHeader(key, headers.get(key));
		}
		return x.http().post(params, callback);
	}

	//上传SureBox日志
	public static Callback.Cancelable uploadDeviceLog(String username, String deviceCode, String absolutePath, int code, Callback.CommonCallback<String> callback) {
		// Only username is URL-encoded, and it stays as given if encoding throws; deviceCode and
		// code go in unencoded.
		try {
			username = URLEncoder.encode(username, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Absolute URL with its own port instead of baseUrl; no caller headers are attached.
		String url = "https://api.vendor.example:7443/api/v4/upload_devlog?" + "device_no=" + deviceCode + "&username=" + username + "&code=" + code;
		RequestParams params = new RequestParams(url);

		File file = new File(absolutePath);

		// Builds the multipart body by hand, with a single part named file and the UTF-8 charset,
		// then installs it as the request body.
		List<KeyValue> params2 = new ArrayList<>();
		params2.add(new KeyValue("file", file));
		MultipartBody body = new MultipartBody(params2, "UTF-8");

		params.setMultipart(true);

		params.setRequestBody(body);
		return x.http().post(params, callback);
	}

	public static Callback.Cancelable deviceUpgrade(Map<String, String> headers, BleDeviceInfoResult bleDeviceInfoResult, Callback.CommonCallback<String> callback) {
		// Absolute URL; the three device fields come from bleDeviceInfoResult, which must not be
		// null.
		String url = "https://api.vendor.example/api/v4/device_upgrade" + "?device_no=" + bleDeviceInfoResult.getDeviceCode() + "&software=" + bleDeviceInfoResult.getSoftware() + "&hardware=" + bleDeviceInfoResult.getHardware();
		RequestParams params = new RequestParams(url);
		Set<String> set = headers.keySet();
		for (String key : set) {
			params.setHeader(key, headers.get(key));
		}

		return x.http().get(params, callback);
	}

	//ui 资源管理json文件
	public static Callback.Cancelable getUiConfig(Callback.CommonCallback<String> callback) {
		// Fetches a fixed JSON resource with no headers.
		String url = "https://apk.vendor.example/res/appAndroidUi.json";
		RequestParams params = new RequestParams(url);
		return x.http().get(params, callback);
	}

	//注销账号
	public static Callback.Cancelable unregister(Map<String, String> headers, String countryCode, String smsCode, Callback.CommonCallback<String> callback) {
		// Sent as GET with both codes in the query.
		String url = "https://api.vendor.example/api/v4/unregister" + "?countryCode=" + countryCode + "&smsCode=" + smsCode;
		RequestParams params = new RequestParams(url);
		Set<String> set = headers.keySet();
		for (String key : set) {
			params.setHeader(key, headers.get(key));
		}

		return x.http().get(params, callback);
	}

	//获取设置
	public static Callback.Cancelable getSetting(Callback.CommonCallback<String> callback) {
		// Fixed resource URL, fetched without headers.
		String url = "https://mbg.vendor.example/res/geninfo/zh/common_settings.json";
		RequestParams params = new RequestParams(url);
		return x.http().get(params, callback);
	}

	//测试的模拟test_data信息
	public static Callback.Cancelable changeTestData(Map<String, String> headers, int num, String testtype, Callback.CommonCallback<String> callback) {
		RequestParams params = new RequestParams("https://api.vendor.example/api/v4/change_test_data");
		Set<String> set = headers.keySet();
		for (String key : set) {
			params.setHeader(key, headers.get(key));
		}

		// fastjson renders Body through its getters, giving the keys action, num and testType;
		// action is always paper_data.
		Body body = new Body();
		body.setAction("paper_data");
		body.setNum(num);
		body.setTestType(testtype);
		params.setBodyContent(JSON.toJSONString(body));
		params.setAsJsonContent(true);

		return x.http().post(params, callback);
	}

	//验证captcha
	public static Callback.Cancelable verifyCaptcha(String cellid, String captcha, Callback.CommonCallback<String> callback) {
		String url = baseUrl + ServerUrl.VERIFY_CAPTCHA + "?cellid=" + cellid + "&captcha=" + captcha;
		RequestParams params = new RequestParams(url);
		// Sets the same URL again as the request URI; no headers are sent.
		params.setUri(url);

		return x.http().get(params, callback);
	}

	/**
	 * Private JSON carrier for changeTestData; fastjson reads its fields through the public
	 * getters.
	 */
	private static class Body {
		private String action;
		private int num;
		private String testType;

		public String getAction() {
			return action;
		}

		public void setAction(String action) {
			this.action = action;
		}

		public int getNum() {
			return num;
		}

		public void setNum(int num) {
			this.num = num;
		}

		public String getTestType() {
			return testType;
		}

		public void setTestType(String testType) {
			this.testType = testType;
		}
	}
	
	/**
	 * A static field, so it is set during class initialization before any method runs; it holds
	 * the same string as ServerUrl.BASE_URL.
	 */
	private static String baseUrl = "https://api.vendor.example/api/v4/";

}
