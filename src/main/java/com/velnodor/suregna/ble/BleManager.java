/*
 * Static holder for one BluetoothClient and a chosen device, GATT service and characteristic,
 * whose address and UUIDs drive every write and notify. getInstance(Context) must run first to
 * create the client, and the three setters must fill the selection before write, notify or
 * unNotify do anything. Those three methods return false without touching the client whenever any
 * needed piece is null. A true result only means the request was handed to the client, not that it
 * succeeded.
 */
package com.velnodor.suregna.ble;

import android.content.Context;

import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattCharacter;
import com.inuker.bluetooth.library.model.BleGattService;
import com.inuker.bluetooth.library.search.SearchResult;

public class BleManager {

    private static BleManager _instance;
    private static BluetoothClient mClient;

    private static SearchResult searchResult;
    private static BleGattService bleGattService;
    private static BleGattCharacter bleGattCharacter;


    /**
     * Eight consecutive values from 1024 to 1031.
     */
    public static final int STATE_NONE = 1024;
    public static final int STATE_SEARCHING = 1025;
    public static final int STATE_SEARCH_NOTHING = 1026;
    public static final int STATE_CONNECTING = 1027;
    public static final int STATE_CONNECT_ERROR = 1028;
    public static final int STATE_CONNECTED = 1029;
    public static final int STATE_AVAILABLE_TIMEOUT = 1030;
    public static final int STATE_AVAILABLE = 1031;


    private BleManager(Context context) {
        // mClient is static but assigned here, so it is created once per singleton and stays null
        // before getInstance(Context) runs.
        mClient = new BluetoothClient(context);

    }

    public static BleManager getInstance(Context context) {
        if (_instance == null) {
            synchronized (BleManager.class) {
                if (_instance == null) {
                    _instance = new BleManager(context);
                }
            }
        }
        return _instance;
    }

    public static BluetoothClient getBluetoothClient() {
        return mClient;
    }

    public static SearchResult getSearchResult() {
        return searchResult;
    }

    public static void setSearchResult(SearchResult searchresult) {
        searchResult = searchresult;
    }

    public static BleGattService getBleGattService() {
        return bleGattService;
    }

    public static void setBleGattService(BleGattService bleService) {
        bleGattService = bleService;
    }

    public static BleGattCharacter getBleGattCharacter() {
        return bleGattCharacter;
    }

    public static void setBleGattCharacter(BleGattCharacter bleCharacter) {
        bleGattCharacter = bleCharacter;
    }

    /**
     * True only when the device, service and characteristic are all set. Setting any of them back
     * to null disables write, notify and unNotify.
     */
    public static boolean isUseful() {
        if (searchResult == null || bleGattService == null || bleGattCharacter == null)
            return false;
        else
            return true;
    }

    public static boolean unNotify() {
        if (mClient != null && isUseful()) {
            // The result code is ignored, so the caller never learns whether unsubscribing worked.
            mClient.unnotify(searchResult.getAddress(), bleGattService.getUUID(), bleGattCharacter.getUuid(), new BleUnnotifyResponse() {
                @Override
                public void onResponse(int code) {
                }
            });
            return true;
        } else {
            return false;
        }
    }


    public static boolean notify(BleNotifyResponse mNotifyResponse) {
        // A null response callback returns false with no client call, so notify never registers an
        // empty callback.
        if (mClient != null && isUseful() && mNotifyResponse != null) {
            mClient.notify(searchResult.getAddress(), bleGattService.getUUID(), bleGattCharacter.getUuid(), mNotifyResponse);
            return true;
        } else {
            return false;
        }
    }

    public static boolean write(byte[] value, BleWriteResponse mWriteResponse) {
        // A null payload or callback returns false up front rather than reaching the client.
        if (mClient != null && isUseful() && mWriteResponse != null && value != null) {
            mClient.write(searchResult.getAddress(), bleGattService.getUUID(), bleGattCharacter.getUuid(), value, mWriteResponse);
            return true;
        } else {
            return false;
        }
    }


}
