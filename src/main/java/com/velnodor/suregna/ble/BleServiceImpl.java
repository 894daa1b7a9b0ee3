/*
 * Singleton Binder service that takes one Bluetooth LE device, chosen by device code, through
 * search, connect and a status handshake, with every step run as a message on its own handler
 * thread. start() saves the code and posts a search. A device whose name matches posts CONNECT,
 * which leads to DO_CONNECT; that opens GATT and looks for the service and characteristic. Success
 * posts STATUS, which writes a request and waits on a worker thread for a notified reply, ending
 * in STATE_AVAILABLE. The found device and GATT handles are kept in BleManager statics, which most
 * methods here read, and callers wrap use of the link in acquire()/release().
 */
package com.velnodor.suregna.ble;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.selledor.service.utils.LogUtil;
import com.velnodor.suregna.blekit.BleRequestUtil;
import com.inuker.bluetooth.library.BluetoothClient;
import com.inuker.bluetooth.library.Constants;
import com.inuker.bluetooth.library.connect.listener.BleConnectStatusListener;
import com.inuker.bluetooth.library.connect.options.BleConnectOptions;
import com.inuker.bluetooth.library.connect.response.BleConnectResponse;
import com.inuker.bluetooth.library.connect.response.BleNotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleUnnotifyResponse;
import com.inuker.bluetooth.library.connect.response.BleWriteResponse;
import com.inuker.bluetooth.library.model.BleGattCharacter;
import com.inuker.bluetooth.library.model.BleGattProfile;
import com.inuker.bluetooth.library.model.BleGattService;
import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.inuker.bluetooth.library.search.response.SearchResponse;

import velnodor.suregna.ble.IBleService;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;

public class BleServiceImpl extends IBleService.Stub implements Handler.Callback {
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile BleServiceImpl _instance;

    /**
     * Values returned by getBleState; stateNow holds one of them, and acquire only grants at
     * STATE_AVAILABLE.
     */
    private final int STATE_NONE = 1024;
    private final int STATE_SEARCHING = 1025;
    private final int STATE_SEARCH_NOTHING = 1026;
    private final int STATE_CONNECTING = 1027;
    private final int STATE_CONNECT_ERROR = 1028;
    private final int STATE_CONNECTED = 1029;
    private final int STATE_AVAILABLE_TIMEOUT = 1030;
    private final int STATE_AVAILABLE = 1031;

    /**
     * Message codes for mHandler, posted by handleMessage itself, the search and connect callbacks
     * and BleStatusCheckThread.
     */
    private final int MSG_BLE_ACTION_CHECK_IS_OPENED = 0x0A;
    private final int MSG_BLE_ACTION_SEARCH = 0x0B;
    private final int MSG_BLE_ACTION_CONNECT = 0x0C;
    private final int MSG_BLE_ACTION_CONNECT_SUCCESS = 0x0D;
    private final int MSG_BLE_ACTION_CONNECT_FAILURE = 0x0E;
    private final int MSG_BLE_ACTION_STATUS = 0x0F;
    private final int MSG_BLE_ACTION_STATUS_SUCCESS = 0x10;
    private final int MSG_BLE_ACTION_STATUS_FAILURE = 0x11;
    private final int MSG_BLE_ACTION_SEARCH_FAILURE = 0x12;
    private final int MSG_BLE_ACTION_DO_CONNECT = 0x13;

    /**
     * Limits in milliseconds, each measured from the matching start timestamp below.
     */
    private int DEVICE_SEARCH_TIMEOUT = 30 * 1000;
    private int DEVICE_CONNECT_TIMEOUT = 40 * 1000;
    private int DEVICE_COMMUNICATION_TIMEOUT = 60 * 1000;

    private BluetoothClient mClient;
    private MySearchResponse mySearchResponse;
    private MyBleConnectStatusListener myBleConnectStatusListener;
    private Handler mHandler;
    /**
     * Written by MyBleConnectStatusListener on every status change and read by
     * connectDeviceIfNeeded.
     */
    private boolean connected = false;

    /**
     * Matched as a substring of found device names; null after clear.
     */
    private String deviceCode;
    private int stateNow = STATE_NONE;
    /**
     * Epoch milliseconds, or -1 when no window is open; startConnectTime is kept across connect
     * retries, so the 40 s limit covers all attempts together.
     */
    private long startSearchTime;
    private long startConnectTime;
    private long startCommunicationTime;

    private volatile Looper mServiceLooper;

    /**
     * A single permit, so acquire grants the link to at most one holder at a time.
     */
    private Semaphore semaphore = new Semaphore(1);

    /**
     * Set by stop so handleMessage drops messages that callbacks post afterwards; start resets it.
     */
    private boolean isStopped = false;

    /**
     * Code of the last message handled; several cases skip their work when the same code arrives
     * twice in a row, so duplicate posts from callbacks do not start a second search, connect or
     * status check.
     */
    private int lastMessageWhat = -1;

    /**
     * All messages run on one dedicated HandlerThread, so the state machine fields are changed
     * serially.
     */
    private BleServiceImpl() {
        HandlerThread mHandlerThread = new HandlerThread("BLEService");
        mHandlerThread.start();
        mServiceLooper = mHandlerThread.getLooper();
        mHandler = new Handler(mServiceLooper, this);
        mClient = BleManager.getBluetoothClient();
        mySearchResponse = new MySearchResponse(this);
        myBleConnectStatusListener = new MyBleConnectStatusListener(this);
    }

    public static BleServiceImpl getInstance() {
        if (_instance == null) {
            synchronized (BleServiceImpl.class) {
                if (_instance == null) {
                    _instance = new BleServiceImpl();
                }
            }
        }

        return _instance;
    }

    /**
     * Restarts the cycle for a new device; a null code or one equal to the current code, ignoring
     * case, returns at once and leaves the running cycle untouched.
     */
    @Override
    public void start(String deviceCode) throws RemoteException {
        if (deviceCode == null || deviceCode.equalsIgnoreCase(this.deviceCode)) {
            return;
        }
        // Pending retries for the old device are dropped before disconnecting, so none of them run
        // against the new code.
        mHandler.removeCallbacksAndMessages(null);
        disconnect();
        this.deviceCode = deviceCode;
        stateNow = STATE_NONE;
        startCommunicationTime = -1;
        startSearchTime = -1;
        startConnectTime = -1;
        lastMessageWhat = -1;
        isStopped = false;
        mHandler.sendEmptyMessage(MSG_BLE_ACTION_SEARCH);
    }

    /**
     * isStopped is set first so messages already queued or posted by late callbacks are ignored;
     * the shared BleManager state is cleared only when a client exists.
     */
    @Override
    public void stop() throws RemoteException {
        isStopped = true;
        if (assertBleClient()) {
            disconnect();
            stopSearch();
            clear();
        }
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Non-blocking: false when the link is not yet available or the permit is already held. A true
     * result must be paired with exactly one release.
     */
    @Override
    public boolean acquire() throws RemoteException {
        if (getBleState() != STATE_AVAILABLE) {
            return false;
        }

        return semaphore.tryAcquire();
    }

    @Override
    public void release() throws RemoteException {
        // Semaphore.release adds a permit even without a prior acquire, so calls must stay paired.
        semaphore.release();
    }

    @Override
    public void notify(String msg) throws RemoteException {

    }

    @Override
    public int getBleState() throws RemoteException {
        return stateNow;
    }


    /**
     * Runs on the BLEService thread; always returns true, marking every message as handled.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (isStopped) {
            return true;
        }

        switch (msg.what) {
            // Posted once a matching device is found; the search window closes and the connect
            // window opens only if none is open.
            case MSG_BLE_ACTION_CONNECT:
                startSearchTime = -1;
                lastMessageWhat = MSG_BLE_ACTION_CONNECT;
                if (startConnectTime == -1) {
                    startConnectTime = (new Date()).getTime();
                }

                startConnect();
                break;
            // Both the connect callback and connectDeviceIfNeeded can post success; only the first
            // in a row moves to STATE_CONNECTED and starts the status check.
            case MSG_BLE_ACTION_CONNECT_SUCCESS:
                startConnectTime = -1;
                if (lastMessageWhat != MSG_BLE_ACTION_CONNECT_SUCCESS) {
                    stateNow = STATE_CONNECTED;
                    lastMessageWhat = MSG_BLE_ACTION_CONNECT_SUCCESS;
                    mHandler.sendEmptyMessage(MSG_BLE_ACTION_STATUS);
                }

                break;
            // Example: connect window opened at t=0; a failure at t=12 s retries DO_CONNECT after
            // 5 s, while a failure after t=40 s sets STATE_CONNECT_ERROR, disconnects and searches
            // again.
            case MSG_BLE_ACTION_CONNECT_FAILURE:
                lastMessageWhat = MSG_BLE_ACTION_CONNECT_FAILURE;
                if ((new Date()).getTime() - startConnectTime > DEVICE_CONNECT_TIMEOUT) {
                    stateNow = STATE_CONNECT_ERROR;
                    startConnectTime = -1;
                    disconnect();
                    mHandler.sendEmptyMessage(MSG_BLE_ACTION_SEARCH);

                } else {
                    mHandler.sendEmptyMessageDelayed(MSG_BLE_ACTION_DO_CONNECT, 5000);
                }

                break;
            // Skipped while the last message was already SEARCH, so repeated posts during one
            // search do not start another; an open search window keeps its start time.
            case MSG_BLE_ACTION_SEARCH:
                if (lastMessageWhat != MSG_BLE_ACTION_SEARCH) {
                    stateNow = STATE_SEARCHING;
                    if (startSearchTime == -1) {
                        startSearchTime = (new Date()).getTime();
                    }
                    lastMessageWhat = MSG_BLE_ACTION_SEARCH;

                    startSearch();
                }

                break;
            // Posted 2 s after a search ends without a match. If no window is open, this case only
            // opens one and starts no new search.
            case MSG_BLE_ACTION_SEARCH_FAILURE:
                lastMessageWhat = MSG_BLE_ACTION_SEARCH_FAILURE;
                if (startSearchTime == -1) {
                    startSearchTime = (new Date()).getTime();

                } else {
                    // Past 30 s the state reports STATE_SEARCH_NOTHING, but searching goes on; a
                    // later match still moves to connect.
                    if ((new Date()).getTime() - startSearchTime > DEVICE_SEARCH_TIMEOUT) {
                        stateNow = STATE_SEARCH_NOTHING;
                    }

                    startSearch();
                }

                break;
            // The communication window restarts on each STATUS, unlike the search and connect
            // windows.
            case MSG_BLE_ACTION_STATUS:
                if (lastMessageWhat != MSG_BLE_ACTION_STATUS) {
                    startCommunicationTime = (new Date()).getTime();
                    lastMessageWhat = MSG_BLE_ACTION_STATUS;

                    getBleStatus();
                }

                break;
            // Reaching STATE_AVAILABLE is what lets acquire grant the permit.
            case MSG_BLE_ACTION_STATUS_SUCCESS:
                startCommunicationTime = -1;
                lastMessageWhat = MSG_BLE_ACTION_STATUS_SUCCESS;
                stateNow = STATE_AVAILABLE;
                break;
            case MSG_BLE_ACTION_STATUS_FAILURE:
                lastMessageWhat = MSG_BLE_ACTION_STATUS_FAILURE;
                // Each status check waits up to 10 s in BleStatusCheckThread, so roughly six
                // attempts fit before the state becomes STATE_AVAILABLE_TIMEOUT.
                if ((new Date()).getTime() - startCommunicationTime > DEVICE_COMMUNICATION_TIMEOUT) {
                    stateNow = STATE_AVAILABLE_TIMEOUT;
                }
                // Retries only while still STATE_CONNECTED, so the timeout state, or any state set
                // elsewhere, ends the retries.
                if (stateNow == STATE_CONNECTED){
                    getBleStatus();
                }

                break;
            // Posted by connectDeviceIfNeeded and by the 5 s retry after a failure; the repeat
            // check keeps those from starting overlapping connects.
            case MSG_BLE_ACTION_DO_CONNECT:
                startSearchTime = -1;

                if (startConnectTime == -1) {
                    startConnectTime = (new Date()).getTime();
                }

                if (lastMessageWhat != MSG_BLE_ACTION_DO_CONNECT) {
                    stateNow = STATE_CONNECTING;
                    lastMessageWhat = MSG_BLE_ACTION_DO_CONNECT;
                    doConnect();
                }
                break;
        }

        return true;
    }

    /**
     * True when a client is present; an existing client is re-read from BleManager on each call.
     */
    private boolean assertBleClient() {
        if (mClient != null) {
            mClient = BleManager.getBluetoothClient();
        }

        return mClient != null;
    }

    /**
     * Resets the shared BleManager fields and local state; only stop calls it.
     */
    private void clear() {
        BleManager.setSearchResult(null);
        BleManager.setBleGattCharacter(null);
        BleManager.setBleGattService(null);
        this.deviceCode = null;
        stateNow = STATE_NONE;
        setConnected(false);
        lastMessageWhat = -1;
    }

    private void stopSearch() {
        if (assertBleClient()) {
            mClient.stopSearch();
        }
    }

    /**
     * Acts only when a device was found, since the address comes from the stored search result.
     * The listener is removed before disconnecting so the disconnect status does not reach
     * connectDeviceIfNeeded and post a reconnect.
     */
    private void disconnect() {
        if (assertBleClient()) {
            if (BleManager.getSearchResult() != null) {
                mClient.unregisterConnectStatusListener(BleManager.getSearchResult().getAddress(), myBleConnectStatusListener);
                mClient.disconnect(BleManager.getSearchResult().getAddress());
                mClient.clearRequest(BleManager.getSearchResult().getAddress(), 0);
                BleManager.setBleGattService(null);
                BleManager.setBleGattCharacter(null);
            }
        }
    }

    /**
     * Without a found device or client, searching again after 1 s; unregistering before
     * registering keeps exactly one listener attached even when CONNECT repeats.
     */
    private void startConnect() {
        if (BleManager.getSearchResult() == null) {
            mHandler.sendEmptyMessageDelayed(MSG_BLE_ACTION_SEARCH, 1000);

        } else {
            if (assertBleClient()) {
                mClient.unregisterConnectStatusListener(BleManager.getSearchResult().getAddress(), myBleConnectStatusListener);
                mClient.registerConnectStatusListener(BleManager.getSearchResult().getAddress(), myBleConnectStatusListener);
                connectDeviceIfNeeded();

            } else {
                mHandler.sendEmptyMessageDelayed(MSG_BLE_ACTION_SEARCH, 1000);
            }
        }
    }

    /**
     * The library retries the connect twice at 20 s each and service discovery three times at 10 s
     * each before reporting a code.
     */
    private void doConnect() {
        if (BleManager.getSearchResult() == null || !assertBleClient()) {
            mHandler.sendEmptyMessageDelayed(MSG_BLE_ACTION_SEARCH, 1000);

        } else {
            BleConnectOptions options = new BleConnectOptions.Builder()
                    .setConnectRetry(2)
                    .setConnectTimeout(20 * 1000)
                    .setServiceDiscoverRetry(3)
                    .setServiceDiscoverTimeout(10 * 1000)
                    .build();

            // The callback only posts messages, so all state changes stay on the handler thread.
            mClient.connect(BleManager.getSearchResult().getAddress(), options, new BleConnectResponse() {
                @Override
                public void onResponse(int code, BleGattProfile data) {
                    if (code == com.inuker.bluetooth.library.Code.REQUEST_SUCCESS && data != null) {
                        List<BleGattService> bleGattServices = data.getServices();
                        if (bleGattServices == null || bleGattServices.size() == 0) {
                            mHandler.sendEmptyMessage(MSG_BLE_ACTION_CONNECT_FAILURE);
                        } else {
                            // only the first service matching "fff0" is inspected
                            rootLoop:
                            for (BleGattService service : bleGattServices) {
                                // The matching service is stored even if none of its
                                // characteristics match; success then depends only on a
                                // characteristic being set.
                                if (service.getUUID().toString().contains("fff0")) {
                                    BleManager.setBleGattService(service);
                                    List<BleGattCharacter> characters = service.getCharacters();
                                    for (BleGattCharacter character : characters) {
                                        if (character.getUuid().toString().contains("fff4")) {
                                            BleManager.setBleGattCharacter(character);
                                            break rootLoop;
                                        }
                                    }
                                    break;
                                }
                            }
                            if (BleManager.getBleGattCharacter() != null) {
                                Log.e("test","onResponse: MSG_BLE_ACTION_CONNECT_SUCCESS");
                                mHandler.sendEmptyMessage(MSG_BLE_ACTION_CONNECT_SUCCESS);
                            } else {
                                mHandler.sendEmptyMessage(MSG_BLE_ACTION_CONNECT_FAILURE);
                            }
                        }

                    } else {
                        mHandler.sendEmptyMessage(MSG_BLE_ACTION_CONNECT_FAILURE);
                    }
                }
            });
        }
    }

    /**
     * Clearing the result first lets onSearchStopped and onSearchCanceled tell whether this search
     * found a match. The request scans for 5 s and repeats three times.
     */
    private void startSearch() {
        BleManager.setSearchResult(null);
        if (assertBleClient()) {
            SearchRequest request = new SearchRequest.Builder()
                    .searchBluetoothLeDevice(5000, 3).build();

            mClient.search(request, mySearchResponse);
        }
    }

    private boolean isConnected() {
        return connected;
    }

    private void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Called from startConnect and on every connection status change, so a dropped connection
     * leads to DO_CONNECT while a live one with both GATT handles posts success.
     */
    private void connectDeviceIfNeeded() {

        if (this.connected && BleManager.getBleGattService() != null && BleManager.getBleGattCharacter() != null) {
            mHandler.sendEmptyMessage(MSG_BLE_ACTION_CONNECT_SUCCESS);

        } else {
            mHandler.sendEmptyMessage(MSG_BLE_ACTION_DO_CONNECT);
        }
    }

    /**
     * Volatile because the notify callback writes it and BleStatusCheckThread reads it from
     * another thread.
     */
    private volatile String bleStatusResult = null;

    /**
     * Re-subscribes to notifications, writes the request built by BleRequestUtil and starts a
     * thread that waits for the reply. If any handle is missing nothing is sent and no result
     * message follows.
     */
    private void getBleStatus() {
        byte[] code = BleRequestUtil.getBleRequest("NWST");

        if (assertBleClient() && BleManager.getSearchResult() != null
                && BleManager.getBleGattCharacter() != null && BleManager.getBleGattService() != null) {
            // Reset before subscribing so a reply left from an earlier round is not taken as this
            // round's answer.
            bleStatusResult = null;
            mClient.unnotify(BleManager.getSearchResult().getAddress(), BleManager.getBleGattService().getUUID(), BleManager.getBleGattCharacter().getUuid(), new BleUnnotifyResponse() {
                @Override
                public void onResponse(int i) {

                }
            });

            mClient.notify(BleManager.getSearchResult().getAddress(), BleManager.getBleGattService().getUUID(), BleManager.getBleGattCharacter().getUuid(), new BleNotifyResponse() {
                @Override
                public void onNotify(UUID service, UUID character, byte[] value) {
                    bleStatusResult = new String(value);
                }

                @Override
                public void onResponse(int code) {

                }
            });

            mClient.write(BleManager.getSearchResult().getAddress(), BleManager.getBleGattService().getUUID(), BleManager.getBleGattCharacter().getUuid(), code, new BleWriteResponse() {
                @Override
                public void onResponse(int code) {

                }
            });

            (new BleStatusCheckThread()).start();
        }
    }

    /**
     * Holds the service weakly; a matching device moves the cycle to CONNECT, and a search that
     * ends without one posts SEARCH_FAILURE after 2 s.
     */
    private static class MySearchResponse implements SearchResponse {
        private WeakReference<BleServiceImpl> service;

        public MySearchResponse(BleServiceImpl service) {
            this.service = new WeakReference<>(service);
        }

        @Override
        public void onSearchStarted() {
            BleManager.setSearchResult(null);
        }

        @Override
        public void onDeviceFounded(SearchResult bleDevice) {
            // Name matching here is case-sensitive, unlike the code comparison in start.
            if (bleDevice != null && bleDevice.getName().contains(this.service.get().deviceCode)) {
                BleManager.setSearchResult(bleDevice);
                LogUtil.i("ble", "onDeviceFounded: " + bleDevice.getName());
                // Stopping the search brings a stopped or canceled callback, which sees the stored
                // result and posts nothing.
                this.service.get().stopSearch();
                this.service.get().mHandler.sendEmptyMessage(this.service.get().MSG_BLE_ACTION_CONNECT);
            }
        }

        @Override
        public void onSearchStopped() {
            if (BleManager.getSearchResult() == null) {
                this.service.get().mHandler.sendEmptyMessageDelayed(this.service.get().MSG_BLE_ACTION_SEARCH_FAILURE, 2000);
            }
        }

        @Override
        public void onSearchCanceled() {
            if (BleManager.getSearchResult() == null) {
                this.service.get().mHandler.sendEmptyMessageDelayed(this.service.get().MSG_BLE_ACTION_SEARCH_FAILURE, 2000);
            }
        }
    }

    /**
     * Records each reported status and lets connectDeviceIfNeeded decide between success and a new
     * connect.
     */
    private static class MyBleConnectStatusListener extends BleConnectStatusListener {
        private WeakReference<BleServiceImpl> service;

        public MyBleConnectStatusListener(BleServiceImpl service) {
            this.service = new WeakReference<>(service);
        }

        @Override
        public void onConnectStatusChanged(String mac, int status) {
            LogUtil.i("ble", "onConnectStatusChanged: " + status);
            this.service.get().setConnected(status == Constants.STATUS_CONNECTED);
            this.service.get().connectDeviceIfNeeded();
        }
    }

    /**
     * Checks every 50 ms for up to 10 s for a notified value containing the request string, then
     * posts STATUS_SUCCESS or STATUS_FAILURE; an interrupt only cuts one sleep short.
     */
    private class BleStatusCheckThread extends Thread {
        @Override
        public void run() {
            super.run();
            long now = (new Date()).getTime();
            long timeout = 10 * 1000;

            while (((new Date()).getTime() - now) < timeout) {
                if (bleStatusResult != null && bleStatusResult.contains("NWST")) {
                    mHandler.sendEmptyMessage(MSG_BLE_ACTION_STATUS_SUCCESS);
                    return;
                }

                try {
                    sleep(50);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            LogUtil.i("ble","NWST : timeout");
            mHandler.sendEmptyMessage(MSG_BLE_ACTION_STATUS_FAILURE);
        }
    }


}
