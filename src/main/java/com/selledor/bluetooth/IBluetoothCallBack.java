package com.selledor.bluetooth;

/**
 * Receives every event and command reply of a BluetoothCenter.
 */
public interface IBluetoothCallBack {
    void onCallBackResult(BluetoothCenter btCenter, BtCallBackBean btCallBackBean);
}
