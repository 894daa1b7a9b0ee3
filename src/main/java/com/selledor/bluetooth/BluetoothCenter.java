/*
 * Runs one classic Bluetooth client session on Android. It turns the adapter on and runs a
 * discovery limited by btSearchTimeOut. A device is chosen by a name pattern or a substring, or
 * names holding fixed fragments are collected. The device can then be bonded with a PIN, and an
 * RFCOMM socket is opened whose input stream a subclass reads in receiveData. Searches start from
 * searchDevice, searchDeviceLike or connectDevice, all through searchBT. The broadcast receivers
 * then carry control: FinishedReceiver leads to devicePair, PinReciver to openClientConnection,
 * and ClientThread starts ReadThread. Progress goes out as numbered codes in BtCallBackBean
 * objects to the one IBluetoothCallBack. device, socket, the worker threads and the status flags
 * are shared by callers, receivers and threads; close and quit tear them down.
 */
package com.selledor.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;

public abstract class BluetoothCenter {

    private final static String TAG = "ceshi";
    public BtLogUtil btLogUtil;
    /**
     * Multiplied by 1000 in DiscoveryWorker, and also passed as the time for code 127, so a
     * one-device result reports 10 rather than the seconds actually spent.
     */
    public final int btSearchTimeOut = 10;  //蓝牙搜索超时时间10s
    protected Context context;
    protected IBluetoothCallBack iBluetoothCallBack;

    /**
     * After this, callBackMsg drops every message because it checks for null, but printLog still
     * writes to btLogUtil.
     */
    public void removeCallback() {
        iBluetoothCallBack = null;
    }

    /**
     * A null btName turns off pattern matching in FoundReciver. A match replaces it with the found
     * device's full name, and a single-candidate search also sets it.
     */
    protected String btName = "";
    protected String btPin = "";
    /**
     * Used only while btName is null; matching is a case-sensitive substring test.
     */
    protected String btLikeName = "adx";
    /**
     * isConnectDevice decides two things: whether a finished search goes on to pairing, and
     * whether connectException reports 144 or 143.
     */
    protected Boolean isConnectionSuccess = false;  //蓝牙连接的状态
    protected Boolean isSearching = false;  //蓝牙搜索状态
    protected Boolean isConnectDevice = false;


    /**
     * Set by the receivers, closeSearch and the timeout path. DiscoveryWorker polls it every 100
     * ms and stops once it is true.
     */
    private boolean discoveryFinished;
    protected BluetoothDevice device;
    private StartedReciver startedReciver;
    private IntentFilter startedFilter;
    private FoundReciver foundReceiver;
    private IntentFilter foundFilter;
    private FinishedReceiver finishedReceiver;
    private IntentFilter finishedFilter;
    private PinReciver pinReciver;
    /**
     * Filled only when neither btName nor btLikeName applies. FinishedReceiver clears it after
     * reporting one or several candidates.
     */
    protected Set<BluetoothDevice> deviceSet;
    private BluetoothAdapter btAdapter;
    protected ReadThread readThread = null;
    private BluetoothSocket socket = null;
    private Thread searchThread = null;

    private ClientThread clientThread = null;
    /**
     * Set when a search starts and again when bonding starts. The found and pairing callbacks
     * report whole seconds since this time.
     */
    private long startTime;

    /**
     * When true, each printLog line is also sent to the callback with code 0.
     */
    public Boolean isPrintLog = false;

    /**
     * init runs here, so the adapter, receivers and log util exist before a subclass constructor
     * body runs.
     */
    protected BluetoothCenter(Context context, IBluetoothCallBack iBluetoothCallBack) {
        this.context = context;
        this.iBluetoothCallBack = iBluetoothCallBack;
        init();
    }


    /**
     * Each receiver is created once and reused across searches; closeSearch unregisters them so
     * searchBT can register them again.
     */
    private void init() {
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        startedReciver = new StartedReciver();
        foundReceiver = new FoundReciver();
        finishedReceiver = new FinishedReceiver();
        pinReciver = new PinReciver();
        deviceSet = new HashSet<>();
        btLogUtil = new BtLogUtil(context);
    }

    //方法里分别判断是搜索设备/搜索指定设备/连接设备/
    public void searchDevice(String btName) throws Exception {
        if (isSearching) {
            throw new Exception("bluetooth is searching...");
        } else {
            this.btName = btName;
            this.isConnectDevice = false;
            threadInspect();
            searchBT();
        }
    }

    /**
     * btName is cleared so that substring matching applies. A null btLikeName makes it fall
     * through to the fixed fragment set.
     */
    public void searchDeviceLike(String btLikeName) throws Exception {
        if (isSearching) {
            throw new Exception("bluetooth is searching...");
        } else {
            this.btName = null;
            this.btLikeName = btLikeName;
            this.isConnectDevice = false;
            threadInspect();
            searchBT();
        }
    }

    /**
     * With both names null, no device is picked during the search. Matching names go into
     * deviceSet and FinishedReceiver reports 127, 126 or 125.
     */
    public void searchDevice() throws Exception {
        if (isSearching) {
            throw new Exception("bluetooth is searching...");
        } else {
            this.btName = null;
            this.btLikeName = null;
            this.isConnectDevice = false;
            threadInspect();
            searchBT();
        }
    }

    /**
     * When already connected, this only calls openClientConnection, which reports 141 while the
     * socket is connected. Setting isConnectDevice makes FinishedReceiver go on to pairing.
     */
    public void connectDevice(String btName, String btPin) {
        printLog("搜索设备名称：" + btName);
        if (isConnectionSuccess) {
            openClientConnection();
        } else {
            this.btName = btName;
            this.btPin = btPin;
            this.isConnectDevice = true;
            threadInspect();
            searchBT();
        }
    }


    /**
     * Acts only after a connectDevice(name, pin) search found a device and left isConnectDevice
     * true, for example to retry after 142.
     */
    public void connectDevice() {
        if (device != null && isConnectDevice) {
            openClientConnection();
        }
    }

    /**
     * Blocks the calling thread, polling getState every 100 ms until STATE_ON. Code 112 carries
     * whole seconds, so 1800 ms reports 1.
     */
    private void openBlueTooch() {

        if (btAdapter.isEnabled()) {
            callback(114, "蓝牙已开启");
        } else {
            if (btAdapter.enable()) {
                long startTime = System.currentTimeMillis();
                callback(111, "蓝牙开启中，请稍后...");
                //等待蓝牙真正开启
                while (btAdapter.getState() != BluetoothAdapter.STATE_ON) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                long endTime = System.currentTimeMillis();
                callback(112, "蓝牙成功开启", (int) ((endTime - startTime) / 1000));
            } else {
                callback(113, "蓝牙开启失败");
            }
        }
    }


    /**
     * The result of disable is only logged, and the calling thread then sleeps 500 ms in either
     * case.
     */
    public void closeBlueTooch() {
        if (btAdapter.disable()) {
            printLog("蓝牙成功关闭");
        }
        else{
            printLog("蓝牙关闭失败");
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized with closeSearch, so registering and unregistering the receivers cannot
     * interleave. The adapter is switched on first. device is cleared so an earlier result is not
     * reused, and the receivers are registered before DiscoveryWorker calls startDiscovery so that
     * the started and found broadcasts reach them.
     */
    public synchronized void searchBT() {
        Log.e("YYYYYYYYY","YYYYYYYYYY");
        openBlueTooch();
        isSearching = true;
        discoveryFinished = false;
        device = null;
        startTime = System.currentTimeMillis();
        startedFilter = new IntentFilter(
                BluetoothAdapter.ACTION_DISCOVERY_STARTED);// 注册广播
        context.registerReceiver(startedReciver, startedFilter);// 开始搜索
        foundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);// 注册广播
        context.registerReceiver(foundReceiver, foundFilter);//  获取搜索到的蓝牙设备
        finishedFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);// 注册广播
        context.registerReceiver(finishedReceiver, finishedFilter);//搜索完毕
        // The worker starts discovery and enforces the timeout, so searchBT returns without
        // waiting for results.
        DiscoveryWorker discoveryWorker = new DiscoveryWorker();
        searchThread = new Thread(discoveryWorker);
        searchThread.start();
    }

    /**
     * Branches on bond state. BOND_NONE starts bonding, and the PIN is supplied later by
     * PinReciver. BOND_BONDED goes straight to the socket. Any other state, such as bonding
     * already in progress, reports 132 with 0 seconds.
     */
    private void devicePair() {
        if (device == null) {
            printLog("btDevice is null");
            return;
        }
        if (device.getBondState() == BluetoothDevice.BOND_NONE) {
            // Registered before createBond, so the pairing-request broadcast it triggers can be
            // handled. The catch unregisters it again when bonding fails to start.
            IntentFilter mFilter = new IntentFilter("android.bluetooth.device.action.PAIRING_REQUEST");
            context.registerReceiver(pinReciver, mFilter);
            try {
                // 开始配对
                startTime = System.currentTimeMillis();
                callback(130, "开始配对，请稍后。。。");
                BluetoothPair.createBond(device.getClass(), device);
            } catch (Exception e) {
                e.printStackTrace();
                printLog("createBond is exception: " + e.getMessage());
                context.unregisterReceiver(pinReciver);
                callback(132, "设备配对失败", (int) ((System.currentTimeMillis() - startTime) / 1000));
            }
        } else if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            callback(133, "设备已经配对");
            //打开socket
            openClientConnection();
        } else {
            callback(132, "设备配对失败", 0);
        }
    }

    /**
     * Only one ClientThread is held at a time. A second call while one exists reports 141 instead
     * when the socket is connected, and nothing while it is still connecting. It returns true in
     * every case.
     */
    public Boolean openClientConnection() {
        if(device != null && clientThread == null) {
            clientThread = new ClientThread();
            clientThread.start();
        } else if (isConnected()) {
            callback(141, "客户端连接已经建立");
        }
        return true;
    }

    /**
     * getBytes uses the platform default charset. A write IOException is only printed and the
     * caller is not told.
     */
    public void sendData(String str) {
        if(socket == null) {
            return;
        }
        if (!isConnectionSuccess) {
            printLog("Center连接已经断开不能发送数据！");
            return;
        }

        try {
            OutputStream os = socket.getOutputStream();
            printLog("发送：" + str);
            os.write(str.getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendData(byte[] bt) {
        if (socket == null) {
            printLog("socket is null, 不能发送数据");
            return;
        }
        if (!this.isConnectionSuccess) {
            printLog("连接已经断开,不能发送数据！");
            return;
        }

        try {
            OutputStream os = this.socket.getOutputStream();
            // Each byte is masked to 0..255 and printed in hex without zero padding, so {0x0A,
            // (byte) 0xFF} logs as "a ff ".
            String command = "";
            for (int i = 0; i < bt.length; i++) {
                command += Integer.toHexString(bt[i] & 0xff) + " ";
            }
            printLog("发送：" + command);
            os.write(bt);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called over and over on ReadThread until it is closed. It is not called if getting the
     * socket's input stream threw IOException.
     */
    protected abstract void receiveData(InputStream inStream);

    /**
     * Ends either when a receiver or closeSearch sets discoveryFinished, or after btSearchTimeOut
     * * 1000 ms. Both paths cancel discovery, ending the search that FinishedReceiver reacts to.
     */
    private class DiscoveryWorker implements Runnable {

        @Override
        public void run() {
            btAdapter.startDiscovery();
            long start = System.currentTimeMillis();
            while (!discoveryFinished) {
                try {
                    // An interrupt is swallowed; only the flag or the timeout stops the loop.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }

                // With a timeout of 10 the limit is 10000 ms. It is checked after each 100 ms
                // sleep, so the worker stops shortly after the limit passes.
                if ((Long.valueOf(System.currentTimeMillis()) - start) > (btSearchTimeOut * 1000)) {
                    printLog("搜索线程关闭(time out)");
                    btAdapter.cancelDiscovery();
                    discoveryFinished = true;
                    return;
                }
            }
            printLog("搜索线程关闭");
            btAdapter.cancelDiscovery();
        }
    }

    private class StartedReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            callback(120, "蓝牙搜素开始...");
        }
    }

    /**
     * With btName set, a name matches when it starts with btName's first 2 characters and ends
     * with its last 5. For example, "ADX12345678" gives the pattern "AD.*45678", which matches
     * "ADX-9945678". A btName shorter than 5 ends with what follows its first 2 characters, and an
     * empty one matches no device. The parts are used as regex text, and matches needs the whole
     * name to fit.
     */
    private class FoundReciver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // 获得已经搜索到的蓝牙设备
            BluetoothDevice device = intent
                    .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            printLog("搜索到设备: " + device.getName());
            if (btName != null) {
                String headCode = btName.substring(0, Math.min(2, btName.length()));
                String endCode = btName.length() < 5 ? btName.substring(headCode.length()) : btName.substring(btName.length() - 5, btName.length());
                //根据预设的搜索条件，搜索合适的蓝牙设备
                if (!btName.isEmpty() && device.getName() != null && device.getName().matches(headCode + ".*" + endCode)) {
                    // The full found name replaces the pattern source, so getBtName returns it and
                    // a later searchDevice(getBtName()) matches it again.
                    btName = device.getName();
                    long startTime2 = System.currentTimeMillis();
                    int useTime = (int) ((startTime2 - startTime) / 1000);
                    callback(124, "找到真实设备", useTime);
                    BluetoothCenter.this.device = device;// 储存找到的蓝牙设备
                    // Stops DiscoveryWorker's loop, which cancels discovery. FinishedReceiver then
                    // acts on the stored device.
                    discoveryFinished = true;
                }
            } else if (btLikeName != null && device.getName() != null && device.getName().contains(btLikeName)) {
                long startTime2 = System.currentTimeMillis();
                int useTime = (int) ((startTime2 - startTime) / 1000);
                callback(122, "找到疑似设备", useTime);
                BluetoothCenter.this.device = device;// 储存找到的蓝牙设备
                discoveryFinished = true;
            } else {
                // Case-sensitive test against three fixed fragments. A HashSet of BluetoothDevice,
                // which compares by address, keeps repeated broadcasts for one device from
                // counting twice.
                if (device.getName() != null && (device.getName().contains("adx")||device.getName().contains("ads")||device.getName().contains("cx")  )) {
                    deviceSet.add(device);// 将搜索到的蓝牙添加到集合里面
                }
            }
        }
    }

    /**
     * closeSearch runs first, so the receivers are unregistered and isSearching is false before
     * pairing or the result is reported. With no chosen device, one candidate sets btName and
     * reports 127, several report 126 without names, and none reports 125.
     */
    private class FinishedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            callback(121, "蓝牙搜索完毕");
            closeSearch();
            if(device != null) {
                if(isConnectDevice) {
                    devicePair();
                }
            } else {
                if(deviceSet.size() == 1) {
                    // The set holds exactly one element here, so the loop body runs once.
                    for(BluetoothDevice btDevice2 : deviceSet) {
                        btName = btDevice2.getName();
                    }
                    deviceSet.clear();
                    callback(127, "找到1台设备", btSearchTimeOut);
                } else if(deviceSet.size() > 1) {
                    deviceSet.clear();
                    callback(126, "找到多台设备");
                } else {
                    callback(125, "设备没有找到");
                }
            }
        }
    }

    /**
     * Unregisters itself first so it handles only one pairing request. The PIN comes from btPin,
     * and the time is measured from the startTime set in devicePair. true leads to 131 and the
     * socket, while false or an exception reports 132.
     */
    private class PinReciver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                context.unregisterReceiver(this);//不能少，可能造成重复广播
                // device is the outer field chosen by the search, not the device named in the
                // intent.
                Boolean pinResult = BluetoothPair.setPin(device.getClass(), device, btPin);
                long endTime = System.currentTimeMillis();
                int useTime = (int) ((endTime - startTime) / 1000);
                if (pinResult) {
                    callback(131, "设备配对成功", useTime);
                    openClientConnection();
                } else {
                    callback(132, "设备配对失败", useTime);
                }
            } catch (Exception e) {
                e.printStackTrace();
                callback(132, "设备配对失败", (int) ((System.currentTimeMillis() - startTime) / 1000));
            }
        }
    }

    /**
     * Always writes to btLogUtil, and forwards as code 0 only when isPrintLog is set.
     */
    public void printLog(String msg) {
        btLogUtil.i(TAG, msg);
        if (isPrintLog) {
            callBackMsg(0, msg, null, null, 0);
        }
    }

    /**
     * Logs the text, then sends it with useTime 0.
     */
    public void callback(int messageCode, String msg) {
        printLog(msg);
        callBackMsg(messageCode, msg, null, null, 0);
    }

    public void callback(int messageCode, String msg, int useTime) {
        printLog(msg);
        callBackMsg(messageCode, msg, null, null, useTime);
    }

    protected  void commandCallback(int messageCode, String msg, String command, int useTime) {
        printLog(msg);
        callBackMsg(messageCode, msg, command, null, useTime);
    }

    /**
     * Unlike the String variant, this one does not log and sends a null message.
     */
    protected void commandCallback(int messageCode, String command, byte[] bt, int useTime) {
        callBackMsg(messageCode, null, command, bt, useTime);
    }



    /**
     * Builds a new bean for each message. Messages are discarded when no callback is set, for
     * example after removeCallback.
     */
    public void callBackMsg(int messageCode, String msg, String command, byte[] bt, int useTime) {
        BtCallBackBean callBackBean = new BtCallBackBean();
        callBackBean.setMessageCode(messageCode);
        callBackBean.setMessage(msg);
        callBackBean.setResponseStr(command);
        callBackBean.setResponseByte(bt);
        callBackBean.setUseTime(useTime);
        callBackBean.setBtCenter(this);
        if (iBluetoothCallBack != null) {
            iBluetoothCallBack.onCallBackResult(this, callBackBean);
        }
    }

    /**
     * Standard CRC-32 over the whole array, held in the low 32 bits of the long, so it lies in
     * 0..4294967295.
     */
    public static long crc32(byte[] byteArray) {
        CRC32 crc = new CRC32();
        crc.update(byteArray);
        return crc.getValue();

    }

    /**
     * Tears down read thread, socket and client thread first. It then reports 144 if the session
     * came from connectDevice(name, pin), otherwise 143.
     */
    public synchronized void connectException(IOException e) {
        connectClose();
        if(isConnectDevice) {
            callback(144, "链接异常");
        } else {
            callback(143, "链接关闭！");
        }
    }

    /**
     * Each receiver is unregistered only if searchBT set its filter. An IllegalArgumentException
     * saying it is not registered is tolerated, so a second call such as close after
     * FinishedReceiver goes through; any other IllegalArgumentException is rethrown.
     */
    protected synchronized void closeSearch() {
        if (startedFilter != null) {
            try {
                context.unregisterReceiver(startedReciver);
            } catch (IllegalArgumentException e1) {
                printLog("startedFilter close exception: " + e1.getMessage());
                if (e1.getMessage().contains("Receiver not registered")) {

                } else {
                    throw e1;
                }
            }
        }
        if (foundFilter != null) {
            try {
                context.unregisterReceiver(foundReceiver);
            } catch (IllegalArgumentException e1) {
                printLog("foundFilter close exception: " + e1.getMessage());
                if (e1.getMessage().contains("Receiver not registered")) {

                } else {
                    throw e1;
                }
            }
        }
        if (finishedFilter != null) {
            try {
                context.unregisterReceiver(finishedReceiver);
            } catch (IllegalArgumentException e1) {
                printLog("finishedFilter close exception: " + e1.getMessage());
                if (e1.getMessage().contains("Receiver not registered")) {

                } else {
                    throw e1;
                }
            }
        }

        // Nulling the filters makes later calls skip unregistering until searchBT registers again.
        startedFilter = null;
        foundFilter = null;
        finishedFilter = null;

        // Also stops DiscoveryWorker's loop when close or quit runs mid-search.
        discoveryFinished = true;
        isSearching = false;
        printLog("设备搜索关闭！！");
    }

    /**
     * close clears the loop flag and closes the stream but does not wait, so the logged isAlive
     * may still be true.
     */
    protected synchronized void readThreadClose() {
        if (readThread != null) {
            readThread.close();
            printLog("readThread is close. isAlive:" + Boolean.toString(readThread.isAlive()));
            readThread = null;
        }
    }

    /**
     * The field is nulled even when close throws, so a later connection starts from a fresh
     * socket.
     */
    protected synchronized void socketClose() {
        if (socket != null) {
            try {
                socket.close();
                printLog("socket is close.");
            } catch (IOException e) {
                e.printStackTrace();
                printLog("socket close failure: " + e.getMessage());
            }
            socket = null;
        }
    }

    /**
     * Only drops the reference and does not stop the thread. With it null, openClientConnection
     * can start a new ClientThread.
     */
    protected synchronized void btConnectThreadClose() {
        if (clientThread != null) {
            printLog("btConnectThread is close. isAlive:" + Boolean.toString(clientThread.isAlive()));
            clientThread = null;
        }
    }

    /**
     * ReadThread is stopped before the socket closes, so its loop flag is already false when the
     * stream goes away.
     */
    protected synchronized void connectClose() {
        readThreadClose();
        socketClose();
        btConnectThreadClose();
        isConnectionSuccess = false;
        printLog("device connect is close");
    }




    /**
     * Forgets the device, so openClientConnection and connectDevice() do nothing until another
     * search picks one.
     */
    protected synchronized void deviceClose() {
        device = null;
        connectClose();
        printLog("device is close");
    }


    /**
     * Keeps device, so openClientConnection can reconnect to it. connectDevice() will not, because
     * isConnectDevice is cleared.
     */
    public synchronized void close() {
        long startTime = System.currentTimeMillis();
        isConnectDevice = false;
        closeSearch();
        connectClose();
        long endTime = System.currentTimeMillis();
        callback(101, "系统成功关闭！", (int) ((endTime - startTime) / 1000));
    }

    /**
     * Same as close but also clears device, so the next session needs a new search.
     */
    public synchronized void quit() {
        long startTime = System.currentTimeMillis();
        isConnectDevice = false;
        closeSearch();
        deviceClose();
        long endTime = System.currentTimeMillis();
        callback(101, "系统成功关闭！", (int) ((endTime - startTime) / 1000));
    }

    /**
     * Returns false when any of the three worker threads is still alive, logging each one found.
     */
    private boolean threadInspect() {
        boolean flag = true;
        //判断searchThread是否关闭
        if (null != searchThread && searchThread.isAlive()) {
            printLog("searchThread仍在运行");
            flag = false;
        }
        if (null != clientThread && clientThread.isAlive()) {
            printLog("clientConnectThread仍在运行");
            flag = false;
        }
        //判断读取线程是否已经关闭
        if (null != readThread && readThread.isAlive()) {
            printLog("readThread仍在运行");
            flag = false;
        }

        if (flag) {
            printLog("线程检查通过！！");
        }
        return flag;
    }


    public String getBtName() {
        return btName;
    }

    public String getBtPin() {
        return btPin;
    }

    public String getBtLikeName() {
        return btLikeName;
    }

    /**
     * True only after socket.connect returns in ClientThread; a failed connect or connectClose
     * sets it false.
     */
    public Boolean getConnectionSuccess() {
        return isConnectionSuccess;
    }

    /**
     * Reflects the socket itself, so it is false after socketClose nulls the field.
     */
    public boolean isConnected() {
        if (socket == null) return false;
        return socket.isConnected();
    }

    /**
     * Creates the RFCOMM socket with a fixed service UUID and blocks in connect. On success it
     * reports 141, waits 500 ms, then starts ReadThread. clientThread stays set after success, so
     * openClientConnection reports 141 rather than reconnecting. On IOException it closes the
     * socket and clears clientThread so a retry can start, then reports 142.
     */
    private class ClientThread extends Thread {
        @Override
        public synchronized void run() {
            long startTime = 0;
            long endTime = 0;
            try {
                // Stored in the field before connect, so isConnected and socketClose can reach it
                // while connecting.
                socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                printLog("请稍候，正在连接服务器:" + device.getName());
                startTime = System.currentTimeMillis();
                socket.connect();
                isConnectionSuccess = true;
                endTime = System.currentTimeMillis();
                callback(141, "已经连接上服务端！可以发送信息。用时：" + ((endTime - startTime) / 1000));
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                //启动监听线程
                readThread = new ReadThread();
                readThread.start();

            } catch (IOException e) {
                isConnectionSuccess = false;
                socketClose();
                clientThread = null;
                endTime = System.currentTimeMillis();
                long useTime = endTime - startTime;
                if (useTime / 1000 < 5) {
                    try {
                        Thread.sleep(5 - useTime / 1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
                // Reports whole seconds, so a failure after 3400 ms shows 3.
                callback(142, "连接服务端异常！断开连接重新试一试。用时：" + (useTime / 1000));
            }
        }
    }

    /**
     * Keeps calling receiveData until close clears flag. A null socket or a failure to get its
     * input stream ends it at once.
     */
    protected class ReadThread extends Thread {
        /**
         * Kept in a field so close, called from another thread, can close it.
         */
        private InputStream inStream = null;
        /**
         * volatile so that close on another thread is seen by the loop in run.
         */
        private volatile boolean flag = true;

        @Override
        public void run() {
            try {
                inStream = socket.getInputStream();
            } catch (IOException e) {
                flag = false;
                e.printStackTrace();
            } catch (NullPointerException e) {
                flag = false;
                e.printStackTrace();
            }
            while (flag) {
                receiveData(inStream);
            }
            printLog("ReadThread 退出");
        }

        /**
         * Called through readThreadClose. inStream is nulled only when closing succeeds.
         */
        public void close() {
            flag = false;
            if (inStream != null) {
                try {
                    inStream.close();
                    inStream = null;
                    printLog("读取线程关闭");
                } catch (IOException e) {
                    e.printStackTrace();
                    printLog("读取线程关闭异常");
                }
            }
        }
    }

}
