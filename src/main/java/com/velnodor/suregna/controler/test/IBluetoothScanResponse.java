package com.velnodor.suregna.controler.test;

import com.selledor.service.api.home.resbean.DeviceStatusResponse;

/**
 * 蓝牙扫描搜索监听器
 * 蓝牙扫描请求结果:
 * # 扫描到唯一的蓝牙设备并完成校验成功
 * # 扫描到唯一的蓝牙设备并完成校验失败
 * # 扫描到唯一的蓝牙设备并完成校验不可用
 * # 扫描到唯一的蓝牙设备未能完成校验(网络故障/服务故障等)
 * # 扫描到唯一的蓝牙设备并故障
 * # 扫描到多个蓝牙设备
 */
public interface IBluetoothScanResponse {

    /**
     * 蓝牙搜索开始
     */
    public void onScanStart();

    /**
     * 蓝牙扫描到唯一的设备
     * @param deviceCode 设备编号
     */
    public void onScanFoundOne(String deviceCode);

    /**
     * 未扫描到蓝牙
     */
    public void onScanFoundNothing();

    /**
     * 扫描到多个蓝牙设备
     */
    public void onScanFoundMany();

    /**
     * 扫描到的设备认证失败
     */
    public void onScanVerificationFailure();

    /**
     * 扫描到的设备认证成功
     */
    void onScanVerificationSuccess(DeviceStatusResponse deviceStatus);

    /**
     * 扫描到的设备认证不可用
     */
    public void onScanVerificationUnavailable();

    /**
     * 扫描到的设备认证异常
     */
    public void onScanVerificationFault();

    /**
     * 扫描到的设备认证服务异常
     */
    public void onScanVerificationServerError();

    /**
     * 扫描到的设备认证网络异常
     */
    public void onScanVerificationNetworkError();

    /**
     * 扫描到的设备未激活
     */
    public void onScanDeviceNotActive();
}
