/*
 * Holds app-wide switches, timeouts and storage paths as static fields that other code reads and
 * may reassign at run time. Java runs field initializers and the static block in textual order at
 * class load, so the standard-version block overrides several earlier defaults, and the later
 * declaration of SAVE_PIC then assigns it once more.
 */
package com.velnodor.suregna.util;

import android.os.Environment;

public class AppConfig {
	/**
	 * No initializer, so it reads 0 until some caller assigns it.
	 */
	public static int ALARM_TIME;
	//显示厂家
	public final static boolean isShowFactory = false;
	//日志标签
	public static boolean DEBUGFLAG = true;
	/**
	 * Resolved once when the class loads, from the external storage directory, so the later paths
	 * are fixed from that moment.
	 */
	public final static String FILE_DIR_ROOT = Environment.getExternalStorageDirectory().getAbsolutePath() + "/FactoryServer";
	public final static String FILE_IMAGE_DIR_ROOT=FILE_DIR_ROOT+"/image";
	
	/**
	 * The JSON file sits directly under FILE_DIR_ROOT, next to the image folder.
	 */
	public static final String UI_CONFIG_PATH = FILE_DIR_ROOT + "/suregnaAndroidUi.json";

	// 蛋质量检测超时时间
	public static  int EGG_QUALITY_TIMEOUT_FLAG = 90;

	// 辅助生殖模式是否采用弹性模式
	public static boolean ISASSISANTFLEXIBLE = true;

	public static boolean ISFASTTEST = false;
	
	//是否使用微信支付
	public static boolean IS_USE_WEIXIN = true;

	// 产卵检测超时时间
	public static int LAY_EGG_TIMEOUT_FLAG = 100;

	// 体检分项检测时间(秒)
	public static int OTHER_FROMNOW = 30;

	//是否连接真实的串口设备
	public static boolean REALTIME = true;
	
	// 采集精子时间（秒）
	public static int SPERM_COUNT = 30;
	//采集精子间隔时间
	public static int SPERM_INTERAL = 10;

	// 精子采集前是否验证条形码(2 老版 3由后台配置 1 直连模式，不需确认条形码)
	public static int VERIFY_BARCODE = 1;

	public static boolean VERIFY_BARCODE_HINT = true;

	// 短信验证码是否开启（老版为false）
        public static boolean VERIFY_PHONE = true;

	// 是否开启版本检测
	public  static boolean CHECK_VERSION = true;
	
	/****************************以上开关  各版本可能不一致******************************************/
	
	//标准版本。
	//与此变量同时定义的开关值为标准版本中的默认值，如果不是标准版本，请在以后代码中再重新赋值。
	public static boolean VERSION_STANDARD = true;
	
	
	public static boolean IS_REPORT_ERROR=false;
	
	//是否是连接真实设备
	public  static boolean IS_USE_DEVICE = true;
	
	/**
	 * 是否在0点时判断是否结束的测试模式是等待采集直飞模式等，如果是，则结束测试
	 * */
	public static boolean IS_SERVER_FROMNOW = false;

	/**
	 * 开始采集精子时是否必须点击练习后才能点击完成
	 */
	public  static boolean IS_MUST_PRACTICE = false;
	
	
	static {

		// The flag is set to true just above, so this branch runs at class load unless that
		// initializer changes.
		if(VERSION_STANDARD){
			//标准版本的默认值
			IS_REPORT_ERROR = false;
			DEBUGFLAG=true;
			IS_USE_DEVICE = true;
			CHECK_VERSION = true;
			VERIFY_BARCODE = 1;
			REALTIME=true;
			IS_USE_WEIXIN = true;
			VERIFY_PHONE = true;
			SPERM_COUNT = 30;
			// Overrides the declared interval of 10 with 30.
			SPERM_INTERAL = 30;
			// Overrides the declared 30 seconds with 600, that is ten minutes.
			OTHER_FROMNOW = 600;
            // This runs before SAVE_PIC's own initializer further down, which then sets it to
            // false again.
            SAVE_PIC = false;//非工程版不保存采集到的视频图片
		}
	}

        /**
         * 是否保存采集到的视频图片
         */
        public  static boolean SAVE_PIC = false;
}
