package com.velnodor.suregna.controler.test;

import com.selledor.service.api.home.resbean.DeviceStatusResponse;

/**
 * 蓝牙连接对象监听器
 * 蓝牙连接请求结果
 */
public interface IBluetoothConnectResponse {

    /**
     * 蓝牙连接开始
     * @param deviceStatus 设备状态
     */
    public void onConnectStart(DeviceStatusResponse deviceStatus);

    /**
     * 蓝牙连接异常
     */
    public void onConnectException();


    /**
     *  蓝牙连接失败
     */
    public void onConnectFailure();

    /**
     * 蓝牙连接成功
     */
    public void onConnectSuccess();
}
