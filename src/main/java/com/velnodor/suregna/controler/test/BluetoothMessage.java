package com.velnodor.suregna.controler.test;

/**
 * 蓝牙消息集
 * # 蓝牙连接成功/失败/异常
 * # 蓝牙扫描成功/失败/异常/扫描结果为零/为多
 * # 蓝牙扫描校验成功/失败/不可用/异常
 */
public class BluetoothMessage {

    // # 蓝牙扫描开始
    public static final int MSG_SCAN_START = 16;
    // # 蓝牙扫描异常
    public static final int MSG_SCAN_EXCEPTION = 17;
    // # 蓝牙扫描发现一个设备
    public static final int MSG_SCAN_FOUND_ONE = 18;
    // # 蓝牙扫描发现多个设备异常
    public static final int MSG_SCAN_FOUND_MANY = 19;
    // # 蓝牙扫描服务器认证失败
    public static final int MSG_SCAN_VERIFICATION_FAILURE = 20;
    // # 蓝牙扫描服务器认证成功
    public static final int MSG_SCAN_VERIFICATION_SUCCESS = 21;
    // # 蓝牙扫描服务器认证不可用
    public static final int MSG_SCAN_VERIFICATION_UNAVAILABLE = 22;
    // # 蓝牙扫描服务器认证异常
    public static final int MSG_SCAN_VERIFICATION_FAULT = 23;
    // # 蓝牙扫描服务器认证服务异常
    public static final int MSG_SCAN_VERIFICATION_SERVER_ERROR = 24;
    // # 蓝牙扫描服务器认证网络异常
    public static final int MSG_SCAN_VERIFICATION_NETWORK_ERROR = 25;
    // # 蓝牙扫描没找到设备
    public static final int MSG_SCAN_FOUND_NONE = 26;
    // # 蓝牙连接开始
    public static final int MSG_CONNECT_START = 33;
    // # 蓝牙连接成功
    public static final int MSG_CONNECT_SUCCESS = 34;
    // # 蓝牙连接失败
    public static final int MSG_CONNECT_FAILURE = 35;
    // # 蓝牙连接异常
    public static final int MSG_CONNECT_EXCEPTION = 36;

    // # 拍照发送命令
    public static final int MSG_PHOTO_SEND_COMMAND = 49;


    // # 设备未激活
    public static final int MSG_DEVICE_NOT_ACTIVE = 50;

}
