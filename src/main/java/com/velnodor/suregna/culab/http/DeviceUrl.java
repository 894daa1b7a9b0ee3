/*
 * Builds device endpoint URLs from a static host address, which setIp can change at run time, plus
 * fixed port numbers and path constants.
 */
package com.velnodor.suregna.culab.http;

public class DeviceUrl {
	private static String baseHttp="http://";
	private static String baseHttps="https://";
	private static String ip="192.168.8.17";
	private static int portHttp=9090;
	private static int portHttps=8443;
	public static int udpPort =9099;
	public static String DEVICE_CONNECT="/connect_device";
	public static String DEVICE_UNLOCK="/unlock";
	public static String DEVICE_LOCK="/lock";
	public static String DEVICE_STATUS="/status";
	public static String DEVICE_REBOOT="/reboot";
	public static String DEVICE_RUN="/run?cmd=";
	public static String DEVICE_SCAN="/scan_code";
	public static String DEVICE_GET_IMAGE="/get_image_now";
	public static String DEVICE_GET_TASK_IMAGE="/get_task_image";


	public static String BARCODE_GET = "/scan_code";
	public static String TEST_ADD = "/add_task";
	public static String TEST_REMOVE = "/remove_task";
	public static String TEST_REMOVE_ALL = "/remove_tasks";
	public static String TEST_ACCELERATE="/accelerate_task";

	/**
	 * Computed once when the class loads, so a later setIp does not change it.
	 */
	public static String URL_GET_STATUS=baseHttps+ip+":"+portHttps;
	/**
	 * Reads ip on each call, so results follow the latest setIp; cmd is appended as given,
	 * including any query part such as DEVICE_RUN's.
	 */
	public static String getUrl(String cmd){
		return baseHttp+ip+":"+portHttps+cmd;
	};

	public static String getIp() {
		return ip;
	}

	public static void setIp(String ip) {
		DeviceUrl.ip = ip;
	}

}
