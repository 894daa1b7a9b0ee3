/*
 * Runs a single shared Domuscope Bluetooth session on top of BluetoothCenter. Incoming stream data
 * goes to a DomuscopeReceive, and commands are built by a DomuscopeCommand; both hold a reference
 * back to this instance. startTimeOutThread starts a watchdog that checks once a second and, if
 * time runs out while connected, closes the connection and reports code 601. Any command callback
 * from another thread stops the watchdog, and stopping it reports code 603.
 */
package com.selledor.bluetooth.domuscope;

import android.content.Context;

import com.selledor.bluetooth.BluetoothCenter;

import java.io.InputStream;

public class BluetoothDomuscopeProcess extends BluetoothCenter {
    protected  TimeOutThread timeOutThreadBase ;
    private  DomuscopeCommand command = new DomuscopeCommand(this) ;
    private  DomuscopeReceive receive = new DomuscopeReceive(this);
    private static BluetoothDomuscopeProcess uniqueInstance = null ;
    protected BluetoothDomuscopeProcess(Context context, IBtDomuscopeCallBack iBluetoothCallBack){
        super(context,iBluetoothCallBack);
    }
    /**
     * Later calls reuse the existing instance but replace its context and callback, so results go
     * to the most recent caller's callback.
     */
    public static BluetoothDomuscopeProcess getInstance(Context context,IBtDomuscopeCallBack iDomuscopeCallBack){
        if(uniqueInstance == null){
            uniqueInstance = new BluetoothDomuscopeProcess(context,iDomuscopeCallBack);
        }else{
            uniqueInstance.context = context;
            uniqueInstance.iBluetoothCallBack = iDomuscopeCallBack;
        }
        return uniqueInstance;
    }
    /**
     * Returns null until the two-argument getInstance has run once.
     */
    public static BluetoothDomuscopeProcess getInstance(){
        return  uniqueInstance;
    }
    @Override
    protected void receiveData(InputStream inputStream) {
        receive.decodeData(inputStream);

    }
    /**
     * 开启超时线程
     */
    public void startTimeOutThread(int timeOut){
        // A still-running timeout thread is told to stop and gets up to 1 s to finish; a new one
        // is started either way, and the old one no longer fires even if still alive.
        if(null != timeOutThreadBase && timeOutThreadBase.isAlive()){
            printLog("超时线程仍活着！！");
            timeOutThreadBase.flag = false;
            try {
                timeOutThreadBase.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            printLog("超时线程以死,开始新的超时线程！！");
            timeOutThreadBase = new TimeOutThread(timeOut);
            timeOutThreadBase.setName("timeOutThread");
            timeOutThreadBase.start();
        }else{
            timeOutThreadBase = new TimeOutThread(timeOut);
            timeOutThreadBase.setName("timeOutThread");
            timeOutThreadBase.start();
        }

    }
    /**
     * close() blocks until the thread exits, up to about one sleep interval, then reports 603; a
     * thread that has already finished is left as is.
     */
    public void closeTimeOutThread(){
        if(null!= timeOutThreadBase && timeOutThreadBase.isAlive()){
            timeOutThreadBase.close();
            timeOutThreadBase = null;
        }
    }
    public IDomuscopeCommand getCommand() {
        return command;
    }
    public DomuscopeReceive getReceive() {
        return receive;
    }
    /**
     * Skipped on the timeout thread itself, because close() joins the thread and a thread joining
     * itself would wait forever.
     */
    private void closeTimeOut(){
        if(!Thread.currentThread().getName().equals("timeOutThread")){
            closeTimeOutThread();
        }
    }
    @Override
    protected void commandCallback(int type, String command, String data, int code) {
        closeTimeOut();
        super.commandCallback(type, command, data, code);
    }

    @Override
    protected void commandCallback(int type, String command, byte[] data, int code) {
        closeTimeOut();
        super.commandCallback(type, command, data, code);
    }

    protected class TimeOutThread extends Thread{
        private  int timeOut ;// 超时时间,单位为毫秒
        /**
         * Volatile so that a false value set by another thread is seen by the polling loop.
         */
        private volatile boolean flag = true;
        public TimeOutThread(int timeOut) {
            this.timeOut=timeOut;
        }

        @Override
        public void run() {
            printLog("开启超时线程。。。");
            // Elapsed time is checked only after each one-second sleep. For example, a timeout of
            // 2500 ms fires at the third check, about 3 s after start.
            Long startTime = System.currentTimeMillis();
            Long currentTime = 0L;
            while (flag){
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                currentTime = System.currentTimeMillis() - startTime;
                // The flag is checked again after the sleep, so a thread stopped while sleeping
                // does not fire. If the connection is no longer up, the thread exits without a
                // callback.
                if(flag && currentTime>timeOut){
                    if(BluetoothDomuscopeProcess.this.isConnectionSuccess){
                        BluetoothDomuscopeProcess.this.connectClose();
                        callback(601,"超时啦！！！！！！！！！",0);
                    }
                    break;
                }
            }
            printLog("超时线程关闭");
        }

        public void setTimeOut(int timeOut) {
            this.timeOut = timeOut;
        }

        /**
         * Runs on the calling thread; the 603 callback is sent only after the watchdog thread has
         * ended.
         */
        public void close(){
            flag = false;
            try {
                this.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            callback(603,"没有超时！",0);
        }
    }

}
