/*
 * Singleton ITcpService that polls a TCP server for whether the current device code is online.
 * start saves the code and, when no poller runs, posts MSG_INIT on the main looper; handleMessage
 * then starts a CheckDeviceOnlineStatus thread. Every 10 s that thread opens a socket, sends one
 * request, reads one reply and closes the socket. isOnLine reports the last recorded state. stop
 * clears the code and pollThread, which ends the loop at its next check; comparing pollThread with
 * this lets only the current poller clear the shared flags.
 */
package com.velnodor.suregna.ble;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import velnodor.suregna.ble.ITcpService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class TcpServiceImpl extends ITcpService.Stub implements Handler.Callback {
    private final String TAG = this.getClass().getSimpleName();

    private final String server = "api.vendor.example";
    private final int port = 18123;
    private static TcpServiceImpl _instance;
    private volatile boolean isStopService = false;
    private volatile Socket socketTcp = null;
    /**
     * Starts offline and changes only on an "ok" or "fail" reply; stop does not reset it.
     */
    private int deviceOnlineState = TcpClientImpl.DEVICE_OFF_LINE;
    private final int MSG_INIT = 0x0031;
    private Handler mHandler;
    /**
     * Keeps start from launching a second poller; cleared by stop or by the poller when it exits.
     */
    private volatile boolean isThreadRunning = false;
    private volatile CheckDeviceOnlineStatus pollThread;

    private volatile String deviceCode;

    private TcpServiceImpl() {
        mHandler = new Handler(Looper.getMainLooper(), this);
    }

    public static TcpServiceImpl getInstance() {
        if (_instance == null) {
            synchronized (TcpServiceImpl.class) {
                if (_instance == null) {
                    _instance = new TcpServiceImpl();
                }
            }
        }

        return _instance;
    }


    /**
     * Synchronized with start and stop, so a poller is never created while they change the flags.
     */
    @Override
    public synchronized boolean handleMessage(Message msg) {
        if (isStopService) {
            return true;
        }

        switch (msg.what) {
            case MSG_INIT:
                pollThread = new CheckDeviceOnlineStatus();
                pollThread.start();
                break;
        }

        return true;
    }

    @Override
    public synchronized void start(String deviceCode) throws RemoteException {
        isStopService = false;
        this.deviceCode = deviceCode;
        if (!this.isThreadRunning) {
            this.isThreadRunning = true;
            mHandler.sendEmptyMessage(MSG_INIT);
        }
    }

    @Override
    public synchronized void stop() throws RemoteException {
        isStopService = true;
        this.deviceCode = null;
        mHandler.removeCallbacksAndMessages(null);
        isThreadRunning = false;
        pollThread = null;
        deInit();
    }

    @Override
    public boolean isOnLine() throws RemoteException {
        return deviceOnlineState == TcpClientImpl.DEVICE_ON_LINE;
    }

    @Override
    public String getDeviceCode() throws RemoteException {
        return deviceCode;
    }

    class CheckDeviceOnlineStatus extends Thread {

        @Override
        public void run() {
            super.run();

            while (!isStopService && pollThread == this) {
                // The code is null after stop; the thread clears the flags only if it is still the
                // current poller, so a newer poller keeps its own.
                if(deviceCode == null){
                    synchronized (TcpServiceImpl.this) {
                        if (pollThread == this) {
                            isStopService = true;
                            isThreadRunning = false;
                            pollThread = null;
                        }
                    }

                    deInit();

                    return;
                }

                // A new connection each round; if it cannot be opened the round is skipped and
                // retried 10 s later.
                if(init()){
                    getDeviceOnlineStatus(deviceCode);
                    deInit();
                }

                try {
                    sleep(1000 * 10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            synchronized (TcpServiceImpl.this) {
                if (pollThread == this) {
                    isThreadRunning = false;
                    pollThread = null;
                }
            }
        }
    }


    /**
     * The 1 s read timeout makes a silent server end the read with an exception that leaves the
     * state unchanged.
     */
    private boolean init() {
        if (socketTcp == null) {
            try {
                Socket socket = new Socket(server, port);

                socket.setSoTimeout(1000);
                socketTcp = socket;
            } catch (IOException e) {
                e.printStackTrace();

                return false;
            }
        }

        return true;
    }

    private void deInit() {
        // The field is set to null before closing, so other threads stop using the socket being
        // closed.
        Socket socket = socketTcp;
        socketTcp = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works on a local copy because stop may null the field meanwhile. Returns true whenever a
     * socket existed, whatever the reply. Example: a reply "ok" sets DEVICE_ON_LINE, "fail" sets
     * DEVICE_OFF_LINE, and any other text keeps the old state; "ok" is tested first, so a reply
     * holding both counts as online.
     */
    public boolean getDeviceOnlineStatus(String deviceCode) {
        final Socket socketTcp = this.socketTcp;
        if (socketTcp == null) {
            return false;
        }

        if (socketTcp.isConnected()) {
            String sendMsg = "do__" + deviceCode + "\r\n";

            try {
                OutputStream os = socketTcp.getOutputStream();
                InputStream is = socketTcp.getInputStream();
                os.write(sendMsg.getBytes());
                os.flush();

                byte[] strat = new byte[128];
                // Only one read of at most 128 bytes; a longer reply is cut off at that length.
                int len = is.read(strat);
                if (len > 0) {
                    byte[] end = new byte[len];
                    System.arraycopy(strat, 0, end, 0, len);

                    String ret = new String(end, "UTF-8");
                    if(ret != null && !ret.isEmpty()){
                        if(ret.contains("ok")){
                            deviceOnlineState = TcpClientImpl.DEVICE_ON_LINE;

                        }else if(ret.contains("fail")){
                            deviceOnlineState = TcpClientImpl.DEVICE_OFF_LINE;
                        }
                    }
                }

                // Closing either stream closes the socket, and the later deInit close then has no
                // further effect.
                os.close();
                is.close();

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return true;
    }

}
