/*
 * Sends HTTP requests to a device through xUtils. Each method builds its URL with DeviceUrl.getUrl
 * and returns the Cancelable for the started request, while results arrive in the given callback.
 * Calls that take a password sign the request through setHeader, which reads the current user from
 * BaseApplication, so a user must be available there before those calls. The image calls download
 * into a file path instead of returning a string.
 */
package com.velnodor.suregna.culab.http;

import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.velnodor.suregna.controler.BaseApplication;
import com.velnodor.suregna.culab.mode.TaskRequest;
import com.velnodor.suregna.culab.util.PhoneUtils;
import com.bramefen.generalutil.TimeUtil;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.xutils.common.Callback;
import org.xutils.common.util.MD5;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class HttpClient4Device {

	private  static String TAG = "HttpClient4Device";
	/**
	 * Posts with a fixed username query value and no signing headers.
	 */
	public static Callback.Cancelable connectDevice(Callback.CommonCallback<String> callback) {
		String username =  "10000000000";
		RequestParams params = new RequestParams(DeviceUrl.getUrl(DeviceUrl.DEVICE_CONNECT) +"?username="+username);
		return x.http().post(params, callback);
	}

	public static Callback.Cancelable getTestImage(String fileName,Callback.ProgressCallback<File> callback){

		RequestParams params = new RequestParams(DeviceUrl.getUrl(DeviceUrl.DEVICE_GET_IMAGE));
		// Auto-rename is on, so the saved name can differ from fileName; the File handed to the
		// callback gives the actual path.
		params.setSaveFilePath(fileName);
		params.setAutoRename(true);
		return x.http().get(params, callback);

	}

	public static Callback.Cancelable getTaskImage(String fileName,String token,Callback.ProgressCallback<File> callback){
		// The token is appended unencoded as the token query value.
		RequestParams params = new RequestParams(DeviceUrl.getUrl(DeviceUrl.DEVICE_GET_TASK_IMAGE)+"?token="+token);
		params.setSaveFilePath(fileName);
		params.setAutoRename(true);
		return x.http().get(params, callback);
	}

	public static Callback.Cancelable lockDevice(String password,Callback.CommonCallback<String> callback) {
		String url = DeviceUrl.getUrl(DeviceUrl.DEVICE_LOCK);

		// The query carries the username, cell id, the phone's LAN IP and a UTC time, all read
		// fresh on each call.
		url = url+"?username="+BaseApplication.getUser_2().getUsername();
		url = url+"&cellId="+BaseApplication.getCellId();
		url = url+"&lanIp="+ PhoneUtils.getHostIP();
		url = url+"&time="+ TimeUtil.getUTCTime();

		RequestParams params = new RequestParams(url);
		setHeader(params,password);
		// Connect timeout of 35000 ms, that is 20 s plus 15 s.
		params.setConnectTimeout(1000*20+1000*15);
		return x.http().post(params, callback);
	}
	
	public static Callback.Cancelable unlockDevice(String password,Callback.CommonCallback<String> callback) {
		RequestParams params = new RequestParams(DeviceUrl.getUrl(DeviceUrl.DEVICE_UNLOCK));
		setHeader(params,password);
		return x.http().post(params, callback);
	}
	
	public static Callback.Cancelable getDeviceStatus(Callback.CommonCallback<String> callback) {
		RequestParams params = new RequestParams(DeviceUrl.getUrl(DeviceUrl.DEVICE_STATUS));
		Callback.Cancelable cancelable = x.http().post(params, callback);
		// Logs the URL at error level after the request has been started.
		Log.e(TAG, "getDeviceStatus: " + DeviceUrl.getUrl(DeviceUrl.DEVICE_STATUS));
		return cancelable;
	}
	
	public static Callback.Cancelable rebootDevice(Callback.CommonCallback<String> callback) {
		RequestParams params = new RequestParams(DeviceUrl.getUrl(DeviceUrl.DEVICE_REBOOT));
		return x.http().post(params, callback);
	}
	
	public static Callback.Cancelable runCmdDevice(String cmd,Callback.CommonCallback<String> callback) {
		// cmd follows run?cmd= verbatim, so the caller must pass it already safe for a URL.
		RequestParams params = new RequestParams(DeviceUrl.getUrl(DeviceUrl.DEVICE_RUN)+cmd);
		return x.http().post(params, callback);
	}

	//测试条二维码解析
	public static Callback.Cancelable getBarcode(String password, Callback.CommonCallback<String> callback) {
		RequestParams params = new RequestParams(DeviceUrl.getUrl(DeviceUrl.BARCODE_GET));
		setHeader(params,password);
		return x.http().post(params, callback);
	}

	//添加检测任务
	public static Callback.Cancelable addTask(String password, TaskRequest task, Callback.CommonCallback<String> callback) {
		RequestParams params = new RequestParams(DeviceUrl.getUrl(DeviceUrl.TEST_ADD));
		setHeader(params,password);
		// The TaskRequest is serialized with fastjson and sent as a JSON body.
		params.setAsJsonContent(true);
		params.setBodyContent(JSON.toJSONString(task));
		return x.http().post(params, callback);
	}

	//加速检测任务
	public static Callback.Cancelable accelerateTask(String password, TaskRequest task, Callback.CommonCallback<String> callback) {
		RequestParams params = new RequestParams(DeviceUrl.getUrl(DeviceUrl.TEST_ACCELERATE));
		setHeader(params,password);
		params.setAsJsonContent(true);
		params.setBodyContent(JSON.toJSONString(task));
		return x.http().post(params, callback);
	}

	//删除任务，从队列中
	public static Callback.Cancelable removeTask(String password, String taskToken, Callback.CommonCallback<String> callback) {
		// The task token is sent as the id query parameter.
		RequestParams params = new RequestParams(DeviceUrl.getUrl(DeviceUrl.TEST_REMOVE)+"?id="+taskToken);
		setHeader(params,password);
		return x.http().post(params, callback);
	}

	//删除所有的任务
	public static Callback.Cancelable removeAllTask(String password, Callback.CommonCallback<String> callback) {
		RequestParams params = new RequestParams(DeviceUrl.getUrl(DeviceUrl.TEST_REMOVE_ALL));
		setHeader(params,password);
		return x.http().post(params, callback);
	}


	/**
	 * Adds username, timestamp and authvalue headers. authvalue is the Base64 of the MD5 string of
	 * password + username + timestamp; for password p, user u and time t it hashes "put". A
	 * receiver can recompute it from the first two headers and the shared password.
	 */
	private static void setHeader(RequestParams params,String password) {
		String username= BaseApplication.getUser_2().getUsername();
		params.setHeader("username",username);
		String time = TimeUtil.getDateTime(new Date());
		params.setHeader("timestamp",time);
		String content = password+username+time;
		params.setHeader("authvalue",getBase64(content));
	}
	/**
	 * Returns null if the UTF-8 conversion throws, and setHeader then passes that null on as
	 * authvalue.
	 */
	private static String getBase64(String content){
		String str = MD5.md5(content);
		try {
			return Base64.encodeToString(str.getBytes("utf-8"), Base64.DEFAULT);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return null;
	}
}
