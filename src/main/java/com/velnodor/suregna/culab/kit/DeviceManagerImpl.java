/*
 * Finds devices on the local network over UDP and connects to one through an HTTP lock request.
 * startScan and startScanById check the listener, the network and the current state, then start a
 * background thread. That thread sends the scan command datagram to a given address and port,
 * parses JSON replies into Device objects kept in deviceMap, and posts integer-coded messages to
 * InternalHandler. The handler runs on the main looper, updates the state and calls the scan
 * listener. startConnect points DeviceUrl at the device IP and sends its app connection password
 * through HttpClient4Device.lockDevice; the matching listener must be set before either start
 * call.
 */
package com.velnodor.suregna.culab.kit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.velnodor.suregna.culab.http.DeviceUrl;
import com.velnodor.suregna.culab.http.HttpClient4Device;
import com.velnodor.suregna.culab.mode.BaseResult;
import com.velnodor.suregna.culab.mode.Device;
import com.velnodor.suregna.culab.mode.DeviceFromServer;
import com.velnodor.suregna.culab.util.NetStateReceiver;

import org.xutils.common.Callback;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class DeviceManagerImpl extends DeviceManager implements DeviceConnector,DeviceSearcher,DeviceCallback.Cancelable {
    private final String TAG = this.getClass().getSimpleName();
    /**
     * Volatile because cancelScan writes it on the caller's thread while the scan threads poll it;
     * each start call resets it to false.
     */
    private volatile boolean isCancelled = false;
    /**
     * Set by cancelConnect and cleared once a cancel has been reported. If no request is in
     * flight, the next startConnect is cancelled right away at its pre-request check.
     */
    private boolean isConnectionCancelled = false;
    /**
     * Bound to the main looper, so every scan listener callback runs on the main thread, whichever
     * thread posted the message.
     */
    final InternalHandler sHandler = new InternalHandler();
    /**
     * The only payload sent in scan datagrams, encoded with the platform default charset by
     * getBytes().
     */
    private String cmdScan = "udp_device_scan";
    private String scanType = "remote";
    /**
     * Keyed by device number and filled by the scan thread. Start calls clear it, and the same map
     * object, not a copy, is handed to onFound.
     */
    private Map<String, Device> deviceMap = new HashMap<>();
    private Context context;

    private DeviceCallback.OnDeviceScanListener onDeviceScanListener;
    private DeviceCallback.OnDeviceConnectListener onDeviceConnectListener;

    /**
     * Volatile so the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile DeviceManagerImpl _instance = null;

    public DeviceManagerImpl(Context context) {
        this.context = context;
    }

    /**
     * Only the context of the first call is kept; later calls return the existing instance and
     * ignore their argument.
     */
    public static DeviceManagerImpl getInstance(Context context) {
        if (_instance == null) {
            synchronized (DeviceManagerImpl.class) {
                if (_instance == null) {
                    _instance = new DeviceManagerImpl(context);
                }
            }
        }
        return _instance;
    }

    /**
     * 返回已创建的实例，未用 context 初始化时为 null
     *
     * @return
     */
    public static DeviceManagerImpl getInstance() {
        return _instance;
    }

    public String getScanType() {
        return scanType;
    }

    /**
     * Throws CancelledException with code 11 when no listener is set, 263 when there is no network
     * and 12 when a scan is running. Because the method is synchronized, the state check and the
     * switch to SCANNING happen together, so a second concurrent call is rejected.
     */
    @Override
    public synchronized void startScan(final int timeout, final String ip, final int port) {
        if (onDeviceScanListener == null) {
            throw new DeviceCallback.CancelledException(
                    "DeviceCallback.OnDeviceScanListener is null",
                    11);
        }
        if (!NetStateReceiver.getNetWorkState(context)) {
            throw new DeviceCallback.CancelledException(
                    "DeviceCallback.OnDeviceScanListener is null",
                    263);
        }

        if (this.getState() == State.SCANNING) {
            throw new DeviceCallback.CancelledException(
                    "app is searching now,please cancel first",
                    12);
        }
        this.setState(State.SCANNING);
        // Cleared here so that a cancelScan aimed at an earlier scan does not stop this one.
        isCancelled = false;
        deviceMap.clear();

        final Thread thread = new DoBackgroundThread("DeviceScanThread", ip, port, timeout);
        thread.start();
    }

    /**
     * Same checks and codes as startScan. The thread started here stops at the first reply whose
     * device number equals deviceId.
     */
    @Override
    public synchronized void startScanById(final int timeout, final String ip, final int port, String deviceId) {
        if (onDeviceScanListener == null) {
            throw new DeviceCallback.CancelledException(
                    "DeviceCallback.OnDeviceScanListener is null",
                    11);
        }
        if (!NetStateReceiver.getNetWorkState(context)) {
            throw new DeviceCallback.CancelledException(
                    "DeviceCallback.OnDeviceScanListener is null",
                    263);
        }

        if (this.getState() == State.SCANNING) {
            throw new DeviceCallback.CancelledException(
                    "app is searching now,please cancel first",
                    12);
        }
        this.setState(State.SCANNING);
        isCancelled = false;
        deviceMap.clear();

        final Thread threadById = new DoBackgroundThreadById("DeviceScanThread", ip, port, timeout, deviceId);
        threadById.start();
    }

    /**
     * First drops any messages still queued for the listener, then raises the flag. The thread
     * sees the flag only at its next check, after the current receive and sleep, and then posts
     * 512 or 513 and 516. Those later messages are not removed.
     */
    @Override
    public final synchronized void cancelScan() {
        sHandler.removeCallbacksAndMessages(null);
        if (!isCancelled) {
            isCancelled = true;
        }
    }

    @Override
    public boolean isCancelled() {
        return isCancelled;
    }

    @Override
    public void setScanListener(DeviceCallback.OnDeviceScanListener onDeviceScanListener) {
        this.onDeviceScanListener = onDeviceScanListener;
    }

    @Override
    public final synchronized void cancel() {
    }

    /**
     * Returns error_null for a null device or an empty IP or password, error_cancel for a pending
     * cancel and otherwise error_ok. error_ok only means the request was sent; the outcome arrives
     * through the connect listener.
     */
    @Override
    public ErrorCode startConnect(final DeviceFromServer deviceFromServer) {

        if(deviceFromServer==null||deviceFromServer.getIp().isEmpty()||deviceFromServer.getAppConnPassword().isEmpty()) {
            return ErrorCode.error_null;
        }

        if (onDeviceConnectListener == null) {
            throw new DeviceCallback.CancelledException(
                    "onDeviceConnectListener  is null",
                    11);
        }

        if (!NetStateReceiver.getNetWorkState(context)) {
            throw new DeviceCallback.CancelledException(
                    "    is null",
                    263);
        }

        // The stored device is cleared before the request and restored only on success, so after a
        // failed attempt reConnect returns false.
        onDeviceConnectListener.onStart(deviceFromServer.getDeviceNo());
        //clear old information
        this.deviceFromServer = null;
        this.isConnected = false;

        setState(State.CONNECTING);

        //设置IP
        DeviceUrl.setIp(deviceFromServer.getIp());
        // Honours a cancelConnect made before this call, without sending anything.
        if (isConnectionCancelled) {
            onDeviceConnectListener.onCancel();
            setState(State.CANCELLED);
            isConnectionCancelled = false;
            return ErrorCode.error_cancel;
        }
        // The reply is parsed as a BaseResult. An empty reply gives onError code 262, a parse
        // failure 259 and a transport error 260; each of these sets ERROR_CONNECT.
        HttpClient4Device.lockDevice(deviceFromServer.getAppConnPassword(), new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                // A cancel requested while the request was in flight takes precedence, and the
                // reply is ignored.
                if (isConnectionCancelled) {
                    onDeviceConnectListener.onCancel();
                    setState(State.CANCELLED);
                    isConnectionCancelled = false;
                } else {
                    if (s == null || s.isEmpty()) {
                        setState(State.ERROR_CONNECT);
                        onDeviceConnectListener.onError(deviceFromServer, "response from culab is null", 262);
                    } else {
                        try {
                            BaseResult baseResult = JSON.parseObject(s, BaseResult.class);
                            // Only errCode 200 counts as connected. Any other code reports
                            // onFailure with the parsed result.
                            if (baseResult.getErrCode() == 200) {
                                // Qualified because the plain name inside this callback refers to
                                // the startConnect parameter, which shadows the field.
                                DeviceManagerImpl.this.deviceFromServer = deviceFromServer;
                                isConnected = true;
                                setState(State.CONNECTED);
                                onDeviceConnectListener.onSuccess(deviceFromServer, baseResult);
                            } else {
                                setState(State.ERROR_CONNECT);
                                onDeviceConnectListener.onFailure(deviceFromServer, baseResult);
                            }
                        } catch (Exception e) {
                            setState(State.ERROR_CONNECT);
                            onDeviceConnectListener.onError(deviceFromServer, e.getMessage(), 259);
                        }
                    }

                }
            }

            @Override
            public void onError(Throwable throwable, boolean b) {
                if (isConnectionCancelled) {
                    onDeviceConnectListener.onCancel();
                    setState(State.CANCELLED);
                    isConnectionCancelled = false;
                } else {
                    setState(State.ERROR_CONNECT);
                    onDeviceConnectListener.onError(deviceFromServer, throwable.getMessage(), 260);
                }
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {

            }

            @Override
            public void onFinished() {

            }
        });
        return ErrorCode.error_ok;
    }

    /**
     * Only raises the flag; the HTTP request still runs, and the cancel is reported when its
     * callback arrives.
     */
    @Override
    public synchronized void cancelConnect() {
        isConnectionCancelled = true;
    }

    /**
     * True only after a 200 reply to the lock request. It is cleared at the start of every
     * startConnect.
     */
    private boolean isConnected = false;
    private DeviceFromServer deviceFromServer;

    @Override
    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        isConnected = connected;
    }

    @Override
    public void setConnectListener(DeviceCallback.OnDeviceConnectListener onDeviceConnectListener) {
        this.onDeviceConnectListener = onDeviceConnectListener;
    }

    /**
     * Retries with the last device that connected or was set through setDeviceFromServer. true
     * means an attempt was started, not that it succeeded, and startConnect's ErrorCode is
     * discarded.
     */
    @Override
    public boolean reConnect() {
        if (deviceFromServer == null) {
            return false;
        } else {
            startConnect(deviceFromServer);
            return true;
        }
    }

    public DeviceFromServer getDeviceFromServer() {
        return deviceFromServer;
    }

    public void setDeviceFromServer(DeviceFromServer deviceFromServer) {
        this.deviceFromServer = deviceFromServer;
    }

    /**
     * Maps message codes to state changes and listener calls. msg.obj is cast according to the
     * code: an Exception for 258 to 262, the device map for 514 and a round count for 515.
     */
    final class InternalHandler extends Handler {
        private InternalHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 263: // network lost
                    // Acts only while SCANNING, so a network loss posted after the scan has
                    // reached SCANNED or IDLE is ignored.
                    if (getState() == State.SCANNING) {
                        setState(State.IDLE);
                        onDeviceScanListener.onError(new Exception("network lost"), 263);
                    }
                    break;
                case 259: // corrupted json from device
                    onDeviceScanListener.onError((Exception) msg.obj, 259);
                    break;
                case 517: // scan started
                    setState(State.SCANNING);
                    onDeviceScanListener.onStart();
                    break;
                case 516: // scan ended
                    // Posted last by both scan threads, but the early returns for 263, 258 and 260
                    // skip it, so onFinish is not called on those paths.
                    if (isCancelled()) {
                        setState(State.CANCELLED);
                    }
                    onDeviceScanListener.onFinish(isCancelled());
                    break;
                case 514: // devices found
                    setState(State.SCANNED);
                    // Receives deviceMap itself, so its contents change if a new scan clears it.
                    onDeviceScanListener.onFound((Map<String,Device>) msg.obj);
                    break;

                case 262: // receive error
                    onDeviceScanListener.onError((Exception) msg.obj, 262);
                    break;
                case 518: // scan timeout
                    setState(State.IDLE);
                    onDeviceScanListener.onTimeout();
                    break;
                case 261: // send error
                    onDeviceScanListener.onError((Exception) msg.obj, 261);
                    break;
                case 260: // unknown host
                    setState(State.IDLE);
                    onDeviceScanListener.onError((Exception) msg.obj, 260);
                    break;
                case 515: // nothing found yet
                    onDeviceScanListener.onFoundNone((Integer) msg.obj);
                    break;
                case 258: // socket creation error
                    setState(State.IDLE);
                    onDeviceScanListener.onError((Exception) msg.obj, 258);
                    break;
                case 513: // cancelled while scanning
                    // Code 513 comes from a thread that cancelled after at least one round; 512
                    // comes before the first round or before any socket was opened.
                    setState(State.ERROR_SCAN);
                    onDeviceScanListener.onCancel(new DeviceCallback.CancelledException("cancel on scanning"), 513);
                    break;
                case 512: // cancelled before scanning
                    setState(State.ERROR_SCAN);
                    onDeviceScanListener.onCancel(new DeviceCallback.CancelledException("cancel before scanning"), 512);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 用id来找设备
     */
    private class DoBackgroundThreadById extends Thread {
        /**
         * Target address of the datagrams, resolved once with InetAddress.getByName; if resolving
         * fails, 260 is posted and the thread ends.
         */
        private String ip;//广播ip
        private int port;//广播端口
        /**
         * Used as the socket receive timeout, so each receive blocks at most this many
         * milliseconds.
         */
        private int timeout;//接收超时，毫秒
        /**
         * Each round sends up to 30 datagrams, each followed by a receive and a 5000 ms sleep. For
         * example, with a timeout of 1000 a round lasts up to 30 × 6 s = 180 s, and the scan gives
         * up after 60 rounds.
         */
        private int scanTimesOnce = 30;//一次搜索的次数
        private int scanTotalTimes = 0;//总共搜索的次数
        private String id;

        public DoBackgroundThreadById(String threadName, String ip, int port, int timeout, String id) {
            super(threadName);
            this.ip = ip;
            this.port = port;
            this.timeout = timeout;
            this.id = id;
        }

        /**
         * Opens one broadcast socket, posts 517, then repeats rounds until the device is found,
         * the scan is cancelled or 60 rounds pass. It closes the socket and ends with 516.
         */
        @Override
        public void run() {
            if (!NetStateReceiver.getNetWorkState(context)) {
                sHandler.obtainMessage(263, this).sendToTarget();
                return;
            }
            if (!isCancelled()) {
                final DatagramSocket socketSend;

                try {
                    socketSend = new DatagramSocket();
                    socketSend.setBroadcast(true);
                    socketSend.setSoTimeout(timeout);
                } catch (SocketException e) {
                    e.printStackTrace();
                    sHandler.obtainMessage(258, e).sendToTarget();
                    return;
                }

                final InetAddress adds;
                try {
                    adds = InetAddress.getByName(ip);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    socketSend.close();
                    sHandler.obtainMessage(260, e).sendToTarget();
                    return;
                }

                byte[] data = cmdScan.getBytes();

                final byte[] dataReceive = new byte[1024];

                sHandler.obtainMessage(517, this).sendToTarget();
                //清空map
                deviceMap.clear();

                // Order per pass: cancel check, then found check, then progress or timeout report,
                // and only then a new round. A match therefore leads to 514 before any further
                // sends.
                while (true) {
                    if (isCancelled()) {
                        if (scanTotalTimes > 0) {
                            sHandler.obtainMessage(513, this).sendToTarget();
                        } else {
                            sHandler.obtainMessage(512, this).sendToTarget();
                        }
                        break;
                    }

                    //如果有返回结果，则停止循环
                    if (deviceMap.size() > 0) {
                        sHandler.obtainMessage(514, deviceMap).sendToTarget();
                        break;
                    }

                    //发送寻找结果，如果没有
                    if (scanTotalTimes > 0 && scanTotalTimes < 60) {
                        sHandler.obtainMessage(515, scanTotalTimes).sendToTarget();
                    } else if (scanTotalTimes >= 60) {
                        sHandler.obtainMessage(518, scanTotalTimes).sendToTarget();
                        break;
                    }

                    scanTotalTimes++;

                    for (int z = 0; z < scanTimesOnce; z++) {
                        // A network loss ends only this round. The outer loop starts the next
                        // round, which posts 263 again at once if the network is still down.
                        if (!NetStateReceiver.getNetWorkState(context)) {
                            sHandler.obtainMessage(263, this).sendToTarget();
                            break;
                        }
                        if (isCancelled()) {
                            break;
                        }

                        DatagramPacket packet = new DatagramPacket(data, data.length, adds, port);
                        try {
                            socketSend.send(packet);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A failed send is reported, but the receive is still attempted.
                            sHandler.obtainMessage(261, e).sendToTarget();
                        }

                        final DatagramPacket packetReceive = new DatagramPacket(dataReceive, 1024);
                        try {
                            // A receive timeout raises an IOException here and is reported as 262.
                            socketSend.receive(packetReceive);
                        } catch (IOException e) {
                            e.printStackTrace();
                            sHandler.obtainMessage(262, e).sendToTarget();
                        }

                        byte[] b = packetReceive.getData();
                        // Replies of 10 bytes or fewer are skipped.
                        if (b != null && packetReceive.getLength() > 10) {// 如果返回10个字符以上，就认为是正确的字符串
                            String receive = new String(b, 0, packetReceive.getLength());
                            try {
                                //只保留指定id的设备
                                Device d = JSON.parseObject(receive, Device.class);
                                // Address and port come from the datagram's sender and overwrite
                                // any values in the JSON.
                                d.setIp(packetReceive.getAddress().getHostAddress());
                                d.setPort(packetReceive.getPort());

                                if (id.equals(d.getDeviceNo())) {
                                    deviceMap.put(d.getDeviceNo(), d);
                                    // Leaves the round at once; the outer loop then sees a
                                    // non-empty map and posts 514.
                                    break;
                                }
                            } catch (Exception e) {
                                sHandler.obtainMessage(259, e).sendToTarget();
                            }
                        }

                        try {
                            sleep(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                }
                // Reached on every exit from the loop, so the socket is closed whether the scan
                // was found, cancelled or timed out.
                socketSend.close();
            } else {
                // Cancelled before the thread ran, so no socket is opened and only 512 and 516 are
                // posted.
                sHandler.obtainMessage(512, this).sendToTarget();
            }
            sHandler.obtainMessage(516, this).sendToTarget();
        }
    }

    /**
     * 发送广播，扫描设备
     */
    private class DoBackgroundThread extends Thread {
        private String ip;//广播ip
        private int port;//广播端口
        private int timeout;//接收超时，毫秒
        /**
         * Up to 5 datagrams per round, each followed by a receive and a 2000 ms sleep, with at
         * most 30 rounds. With a timeout of 1000 a round lasts up to 15 s, so a scan finding
         * nothing ends after about 7.5 minutes.
         */
        private int scanTimesOnce = 5;//一次搜索的次数
        private int scanTotalTimes = 0;//总共搜索的次数

        public DoBackgroundThread(String threadName, String ip, int port, int timeout) {
            super(threadName);
            this.ip = ip;
            this.port = port;
            this.timeout = timeout;
        }

        @Override
        public void run() {
            if (!NetStateReceiver.getNetWorkState(context)) {
                sHandler.obtainMessage(263, this).sendToTarget();
                return;
            }
            if (!isCancelled()) {
                final DatagramSocket socketSend;

                try {
                    socketSend = new DatagramSocket();
                    socketSend.setBroadcast(true);
                    socketSend.setSoTimeout(timeout);
                } catch (SocketException e) {
                    e.printStackTrace();
                    sHandler.obtainMessage(258, e).sendToTarget();
                    return;
                }

                final InetAddress adds;
                try {
                    adds = InetAddress.getByName(ip);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    socketSend.close();
                    sHandler.obtainMessage(260, e).sendToTarget();
                    return;
                }

                byte[] data = cmdScan.getBytes();

                final byte[] dataReceive = new byte[1024];

                sHandler.obtainMessage(517, this).sendToTarget();
                while (true) {
                    if (isCancelled()) {
                        if (scanTotalTimes > 0) {
                            sHandler.obtainMessage(513, this).sendToTarget();
                        } else {
                            sHandler.obtainMessage(512, this).sendToTarget();
                        }
                        break;
                    }

                    //如果有返回结果，则停止循环
                    if (deviceMap.size() > 0) {
                        sHandler.obtainMessage(514, deviceMap).sendToTarget();
                        break;
                    }

                    //发送寻找结果，如果没有
                    if (scanTotalTimes > 0 && scanTotalTimes < 30) {
                        sHandler.obtainMessage(515, scanTotalTimes).sendToTarget();
                    } else if (scanTotalTimes >= 30) {
                        sHandler.obtainMessage(518, scanTotalTimes).sendToTarget();
                        break;
                    }

                    scanTotalTimes++;

                    for (int z = 0; z < scanTimesOnce; z++) {
                        if (!NetStateReceiver.getNetWorkState(context)) {
                            sHandler.obtainMessage(263, this).sendToTarget();
                            break;
                        }
                        if (isCancelled()) {
                            break;
                        }
                        DatagramPacket packet = new DatagramPacket(data, data.length, adds, port);
                        try {
                            socketSend.send(packet);
                        } catch (IOException e) {
                            e.printStackTrace();
                            sHandler.obtainMessage(261, e).sendToTarget();
                        }

                        final DatagramPacket packetReceive = new DatagramPacket(dataReceive, 1024);
                        try {
                            socketSend.receive(packetReceive);
                        } catch (IOException e) {
                            e.printStackTrace();
                            sHandler.obtainMessage(262, e).sendToTarget();
                            // Zero length marks the failed receive, so the parsing below is
                            // skipped.
                            packetReceive.setLength(0);
                        }

                        byte[] b = packetReceive.getData();
                        if (b != null && packetReceive.getLength() > 0) {// 有返回数据时解析
                            String receive = new String(b, 0, packetReceive.getLength());
                            try {
                                Device d = JSON.parseObject(receive, Device.class);
                                d.setIp(packetReceive.getAddress().getHostAddress());
                                d.setPort(packetReceive.getPort());

                                // The first reply for a device number is kept, and later
                                // duplicates are ignored.
                                if (deviceMap.get(d.getDeviceNo()) == null) {
                                    deviceMap.put(d.getDeviceNo(), d);
                                }
                            } catch (Exception e) {
                                sHandler.obtainMessage(259, e).sendToTarget();
                            }
                        }

                        try {
                            // A fixed pause between sends, applied even after a reply.
                            sleep(2000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }
                }
                // Closed on every exit from the loop.
                socketSend.close();
            } else {
                sHandler.obtainMessage(512, this).sendToTarget();
            }
            sHandler.obtainMessage(516, this).sendToTarget();
        }
    }
}
