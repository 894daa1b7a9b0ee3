/*
 * Holds process-wide Bluetooth LE state in static fields: one shared BluetoothClient, the last
 * search result, device, GATT service and characteristic, a connected flag and an operation state
 * drawn from the BLE_STATE_ constants. build must be called with a context before getClient
 * returns anything but null. Callers record progress through the setters. clearConnectInfo resets
 * everything tied to a connection but keeps the search result, so the device can be found again,
 * while clear also drops that result. Neither reset touches the client itself.
 */
package com.velnodor.suregna.culab;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.model.BleGattCharacter;
import com.inuker.bluetooth.library.model.BleGattService;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.utils.BluetoothUtils;

/**
 * 管理BluetoothClient.
 */
public class BleClientManager {

    /**
     * 空闲
     */
    public static final int BLE_STATE_IDLE = 0;
    /**
     * 搜索Ble设备
     */
    public static final int BLE_STATE_SEARCHING = 1;
    /**
     * 正在连接Ble
     */
    public static final int BLE_STATE_CONNECTING = 2;
    /**
     * 已连接Ble
     */
    public static final int BLE_STATE_CONNECTED = 3;

    public static final int BLE_STATE_AVAILABLE = 4;

    /**
     * 用于连接Ble设备的工具.
     */
    private static BluetoothClient mClient;

    /**
     * 使用这个负责重新调起设备连接
     */
    private static SearchResult searchResult;

    private static BluetoothDevice bluetoothDevice;

    private static BleGattService bleGattService;

    private static BleGattCharacter bleGattCharacter;

    /**
     * 当前是否已连接
     */
    private static boolean connected = false;

    /**
     * 当前Ble操作的状态
     */
    private static int bleState = BLE_STATE_IDLE;

    /**
     * Creates the client at most once, using double-checked locking; later calls, even with a
     * different context, keep the first client.
     */
    public static void build(Context context) {
        if (mClient == null) {
            synchronized (BleClientManager.class) {
                if (mClient == null) {
                    mClient = new BluetoothClient(context);
                }
            }
        }
    }

    /**
     * 获取连接Ble设备的工具
     * @return 连接Ble设备的工具
     */
    public static BluetoothClient getClient() {
        return mClient;
    }

    public static SearchResult getSearchResult() {
        return searchResult;
    }

    public static void setSearchResult(SearchResult searchResult) {
        BleClientManager.searchResult = searchResult;
    }

    /**
     * While a search result is stored, the device is rebuilt from its address on each call,
     * replacing anything passed to setBluetoothDevice; only with no search result is the stored
     * device returned as is.
     */
    public static BluetoothDevice getBluetoothDevice() {
        if(searchResult != null){
            bluetoothDevice = BluetoothUtils.getRemoteDevice(searchResult.getAddress());
        }
        return bluetoothDevice;
    }

    public static void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        BleClientManager.bluetoothDevice = bluetoothDevice;
    }

    public static BleGattService getBleGattService() {
        return bleGattService;
    }

    public static void setBleGattService(BleGattService bleGattService) {
        BleClientManager.bleGattService = bleGattService;
    }

    public static BleGattCharacter getBleGattCharacter() {
        return bleGattCharacter;
    }

    public static void setBleGattCharacter(BleGattCharacter bleGattCharacter) {
        BleClientManager.bleGattCharacter = bleGattCharacter;
    }

    public static boolean isConnected() {
        return connected;
    }

    public static boolean isConnect() {
        return true;
    }

    public static void setConnected(boolean connected) {
        BleClientManager.connected = connected;
    }

    public static int getBleState() {
        return bleState;
    }

    /**
     * Accepts any int; nothing checks that it is one of the BLE_STATE_ constants.
     */
    public static void setBleState(int bleState) {
        BleClientManager.bleState = bleState;
    }

    /**
     * 清除除了搜索结果以外的所有连接
     */
    public static void clearConnectInfo() {
        // The search result is deliberately left in place here, unlike in clear below.
        bluetoothDevice = null;
        bleGattService = null;
        bleGattCharacter = null;
        connected = false;
        bleState = BLE_STATE_IDLE;
    }

    public static void clear() {
        searchResult = null;
        bluetoothDevice = null;
        bleGattService = null;
        bleGattCharacter = null;
        connected = false;
        bleState = BLE_STATE_IDLE;
    }
}
