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

/**
 * Asks a TCP server every 10 s whether the device is online and keeps the last answer.
 */
public class TcpServiceImpl extends ITcpService.Stub implements Handler.Callback {
    private final String TAG = this.getClass().getSimpleName();

    private final String server = "api.vendor.example";
    private final int port = 18123;
    private static TcpServiceImpl _instance;
    private boolean isStopService = false;
    private Socket socketTcp = null;
    /**
     * Starts offline. It changes only on a reply with "ok" or "fail", so a failed poll keeps the
     * previous value.
     */
    private int deviceOnlineState = TcpClientImpl.DEVICE_OFF_LINE;
    private final int MSG_INIT = 0x0031;
    private Handler mHandler;
    private boolean isThreadRunning = false;

    private String deviceCode;

    private TcpServiceImpl() {
        // Handler on the main looper. Network work runs on CheckDeviceOnlineStatus, not on this
        // handler.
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


    @Override
    public boolean handleMessage(Message msg) {
        if (isStopService) {
            return true;
        }

        switch (msg.what) {
            case MSG_INIT:
                (new CheckDeviceOnlineStatus()).start();
                break;
        }

        return true;
    }

    @Override
    public void start(String deviceCode) throws RemoteException {
        isStopService = false;
        this.deviceCode = deviceCode;
        // Prevents a second polling thread while one is running.
        if (!this.isThreadRunning) {
            mHandler.sendEmptyMessage(MSG_INIT);
        }
    }

    @Override
    public void stop() throws RemoteException {
        isStopService = true;
        // Besides stopping the handler, clearing the code makes a running poll thread exit at its
        // next check.
        this.deviceCode = null;
        mHandler.removeCallbacksAndMessages(null);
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

            isThreadRunning = true;
            // Each pass opens a fresh socket, sends one query and closes the socket again.
            while (!isStopService) {
                // A null code ends polling and closes any socket.
                if(deviceCode == null){
                    isStopService = true;
                    isThreadRunning = false;

                    deInit();

                    return;
                }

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

            isThreadRunning = false;
        }
    }


    private boolean init() {
        if (socketTcp == null) {
            try {
                socketTcp = new Socket(server, port);

                // Reads wait at most 1 s. A timeout throws an IOException that is caught, leaving
                // the state unchanged.
                socketTcp.setSoTimeout(1000);
            } catch (IOException e) {
                e.printStackTrace();

                return false;
            }
        }

        return true;
    }

    private void deInit() {
        if (socketTcp != null) {
            try {
                socketTcp.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socketTcp = null;
        }
    }

    public boolean getDeviceOnlineStatus(String deviceCode) {
        if (socketTcp == null) {
            return false;
        }

        if (socketTcp.isConnected()) {
            // Example: code "AB12" sends "do__AB12\r\n".
            String sendMsg = "do__" + deviceCode + "\r\n";

            try {
                OutputStream os = socketTcp.getOutputStream();
                InputStream is = socketTcp.getInputStream();
                os.write(sendMsg.getBytes());
                os.flush();

                byte[] strat = new byte[128];
                // A single read of at most 128 bytes. A longer reply is cut off.
                int len = is.read(strat);
                if (len > 0) {
                    byte[] end = new byte[len];
                    System.arraycopy(strat, 0, end, 0, len);

                    String ret = new String(end, "UTF-8");
                    if(ret != null && !ret.isEmpty()){
                        // "ok" is checked first, so a reply containing both words counts as
                        // online.
                        if(ret.contains("ok")){
                            deviceOnlineState = TcpClientImpl.DEVICE_ON_LINE;

                        }else if(ret.contains("fail")){
                            deviceOnlineState = TcpClientImpl.DEVICE_OFF_LINE;
                        }
                    }
                }

                // Closing a socket stream closes the socket. deInit still closes it and sets it to
                // null.
                os.close();
                is.close();

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        // Returns true whenever a socket existed, whatever the reply was.
        return true;
    }

}
