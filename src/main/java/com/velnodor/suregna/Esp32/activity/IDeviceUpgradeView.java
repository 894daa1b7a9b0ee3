/*
 * Callbacks a screen implements to receive the BLE connection state and the results of voltage,
 * upgrade, network and device info requests, plus the fetched upgrade info.
 */
package com.velnodor.suregna.Esp32.activity;

import com.velnodor.suregna.blekit.bean.BleDeviceInfoResult;
import com.velnodor.suregna.blekit.bean.BleNetworkInfoResult;
import com.velnodor.suregna.blekit.bean.BleResult;
import com.velnodor.suregna.blekit.bean.BleVoltageResult;
import com.velnodor.suregna.culab.http.DeviceUpgradeInfo;

public interface IDeviceUpgradeView {
    void onBleStatus(boolean connected, String msg);
    void onDeviceVolInfoResult(BleVoltageResult result);
    void onDeviceUpgradeResult(BleResult result);
    void onDeviceNetworkInfoResult(BleNetworkInfoResult result);
    void onDeviceInfoResult(BleDeviceInfoResult result);
    void onUpgradeInfoResult(DeviceUpgradeInfo result);
}
