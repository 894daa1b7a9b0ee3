/*
 * Holds the API base URL and the relative path names callers append to it. Each path is a bare
 * endpoint name except UNBIND_DEVICE, which also carries its query key.
 */
package com.velnodor.suregna.culab.http;

public class ServerUrl {

	public static final String BASE_URL = "https://api.vendor.example/api/v4/";

	public static final String GET_TEST_TOKEN = "get_test_token";
	public static final String CANCEL_TEST_TOKEN = "cancel_test_token";
	public static final String GET_TEST_STATUS = "get_paper_test_status";
	public static final String GET_DEVICE_INFO = "device_status";

	public static final String ISSUE_TASK = "issue_device_task"; //发布计划任务
	public static final String VERIFY_CAPTCHA = "captcha_verify";

	public static final String CANCEL_TASK = "cancel_device_task"; //撤销任务

	public static final String GET_TASK = "get_device_task"; //获取已发布计划任务的状态

	/**
	 * Ends with ?device_code= so the caller appends only the code value.
	 */
	public static final String UNBIND_DEVICE = "unbind_device?device_code="; //解绑SureBox

	public static final String DEVICE_UPGRADE = "device_upgrade"; //检查sureBox升级

	public static final String UNREGISTER = "unregister";//注销账号

	public static final String CHANGE_TEST_DATA = "change_test_data";


	/**
	 * 获取手机验证码
	 */
	public static final String GET_CAPTCHA = "get_captcha";
}
