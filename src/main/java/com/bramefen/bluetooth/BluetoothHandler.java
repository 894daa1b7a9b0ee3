/*
 * Turns the integer what code of each incoming Android message into a call on an overridable hook
 * method. It also keeps retry counters that decide when a repeated failure escalates to a "many"
 * or error hook. A successful connection resets those counters and sends a heartbeat through the
 * BluetoothDataProcess object obtained in the constructor. Heartbeat replies and the system-ready
 * message also call that object. The counters are fields of the handler instance, so they persist
 * from one message to the next, and subclasses share them through the protected fields.
 */
package com.bramefen.bluetooth;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

/**
 * handler主要处理蓝牙返回的各种消息，主要写了一些默认的或是基本的处理方法，具体的可以继承这个类，然后根据自己需求来处理各种消息
 * 蓝牙消息处理
 * SendParamBean参数类为发送命令参数类，这个类用于存放命令参数
 * 建议不要直接创建这个类，要继承这个类来处理消息
 */
public class BluetoothHandler extends Handler {
    //设备没有找到
    public int deviceNotFindTimeOut = 2;
    //疑似设备没有找到
    public int deviceNotFindLikeTimeOut = 3;
    //连接蓝牙失败次数
    public int connectfailedTimeOut = 3;

    //发送终端系统信息
    private int systemInfoNum = 0;

    /**
     * Kept only for subclasses; nothing in this class reads it after setSendParamBean stores it.
     */
    protected SendParamBean sendParamBean;

    /**
     * Consecutive connection failures; raised by connectfailed and cleared by btConnectionSucceed
     * or connectError.
     */
    protected int connectNum = 0;

    /**
     * Consecutive not-found reports, compared with deviceNotFindTimeOut; cleared by foundDevice,
     * btConnectionSucceed or deviceNotFoundMany.
     */
    protected int deviceNotFindNum = 0;

    /**
     * Consecutive misses of a candidate device, compared with deviceNotFindLikeTimeOut; cleared
     * only by foundLikeDevice or btConnectionSucceed.
     */
    protected int deviceNotFindLikeNum = 0;

    /**
     * Consecutive data timeouts; unlike the other counters it is not cleared on a successful
     * connection, only by deviceDataTimeOutMany.
     */
    protected int dataTimeOutNum = 0;

    private BluetoothDataProcess btclient;

    public BluetoothHandler(Context context) {
        // Passes the context and this handler to BluetoothDataProcess.getInstance; every heartbeat
        // sent below goes through the object it returns.
        btclient = BluetoothDataProcess.getInstance(context, this);
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        int what = msg.what;
        // Codes not listed fall to default and are ignored; each case only calls a hook, so
        // subclasses change behaviour by overriding the hooks, not this switch.
        switch (what) {
            case 514:
                //蓝牙开始
                btStart();
                break;
            case 550:
                //蓝牙结束
                btEnd();
                break;
            case 200:
                //蓝牙连接模块成功
                btConnectionSucceed();
                break;
            case 500:
                //蓝牙连接模块失败
                connectfailed(msg);
                break;
            case 302:
                //设备没有找到
                deviceNotFound();
                break;
            case 301:
                //疑似设备没有找到
                unfoundLikeDevice();
                break;
            case 102:
                //设备找到
                foundDevice();
                break;
            case 101:
                //找到疑似设备
                foundLikeDevice();
                break;
            case 510:
                //打开普通蓝牙设配设配器失败
                btOpenFailure();
                break;
            case 4:
                //心跳包返回
                String obj = (String) msg.obj;
                if ("OK".equals(obj)) {
                    //成功
                    heartbeatResponseSucceed(msg);
                } else if ("CRCE".equals(obj)) {
                    //传输错误
                    btclient.sendHeartbeat();
                }
                break;
            case 600:
                //系统信息
                systemInfo();
                break;
            case 602:
                //系统启动完毕
                systemInfoOver();
                break;
            case 530:
                //设备配对失败
                devicePairFailure();
                break;
            case 601:
                // 长时间处于接收不到数据
                deviceDataTimeOut();
                break;
            default:
                break;
        }
    }

    /**
     * 开始
     */
    protected void btStart() {

    }

    /**
     * 结束
     */
    protected void btEnd() {

    }

    /**
     * 蓝牙连接成功
     */
    protected void btConnectionSucceed() {
        // Resetting systemInfoNum lets systemInfo react again to the first system-info message of
        // the new connection; a subclass overriding this should call super to keep these resets
        // and the heartbeat.
        connectNum = 0;
        systemInfoNum = 0;
        deviceNotFindNum = 0;
        deviceNotFindLikeNum = 0;
        btclient.sendHeartbeat();
    }

    /**
     * 蓝牙连接失败
     * @param msg
     */
    protected void connectfailed(Message msg) {
        BtToolsUtil.btLog("BluetoochHandler", "重新链接蓝牙模块" + (connectNum + 1) + "次");
        // With connectfailedTimeOut 3, the first three failures raise connectNum to 1, 2 and 3;
        // the fourth finds 3 and calls connectError, which resets it to 0, so the log counts up to
        // 4.
        if (connectNum < connectfailedTimeOut) {
            connectNum++;
        } else {
            connectError(msg);
        }
    }

    /**
     * 设备多次连接失败
     * @param msg
     */
    protected void connectError(Message msg) {
        BtToolsUtil.btLog("BluetoochHandler", "设备多次连接失败！！");
        connectNum = 0;
    }

    //打开普通蓝牙设配设配器失败
    protected void btOpenFailure() {
    }

    //设备没有找到
    protected void deviceNotFound() {
        BtToolsUtil.btLog("BluetoochHandler", "设备没有找到" + (deviceNotFindNum + 1) + "次");
        // With deviceNotFindTimeOut 2, two reports raise the count to 2 and the third calls
        // deviceNotFoundMany, which clears it.
        if (deviceNotFindNum < deviceNotFindTimeOut) {
            deviceNotFindNum++;
        } else {
            deviceNotFoundMany();
        }
    }

    protected void deviceNotFoundMany() {
        BtToolsUtil.btLog("BluetoochHandler", "设备多次没有找到！！");
        deviceNotFindNum = 0;
    }

    //设备配对失败
    protected void devicePairFailure() {
        BtToolsUtil.btLog("BluetoochHandler", "设备配对失败");
    }

    //找到疑似设备
    protected void foundLikeDevice() {
        BtToolsUtil.btLog("BluetoochHandler", "找到疑似设备");
        deviceNotFindLikeNum = 0;
    }

    //没有找到疑似设备
    protected void unfoundLikeDevice() {
        BtToolsUtil.btLog("BluetoochHandler", "没有找到疑似设备" + (deviceNotFindLikeNum + 1) + "次");
        // Both branches increment, so with deviceNotFindLikeTimeOut 3 the count climbs from 0 to 3
        // over three calls and the fourth calls unfoundLikeDeviceMany; that hook does not clear
        // the count, so every later miss calls it again until foundLikeDevice or a connection
        // resets it.
        if (deviceNotFindLikeNum < 1) {
            deviceNotFindLikeNum++;
        } else if (deviceNotFindLikeNum < deviceNotFindLikeTimeOut) {
            deviceNotFindLikeNum++;
        } else {
            unfoundLikeDeviceMany();
        }
    }

    //疑似设备多次没有找到
    protected void unfoundLikeDeviceMany() {
        BtToolsUtil.btLog("BluetoochHandler", "疑似设备多次没有找到！！不再寻找！！");
    }

    //找到设备
    protected void foundDevice() {
        BtToolsUtil.btLog("BluetoochHandler", "成功找到设备");
        deviceNotFindNum = 0;
    }

    // 系统信息，只处理第一次
    protected void systemInfo() {
        // systemInfoNum acts as a once-flag: only the first system-info message after
        // construction, or after the last successful connection, reaches deviceSystemInfo.
        if (systemInfoNum == 0) {
            systemInfoNum++;
            deviceSystemInfo();
        }
    }

    //系统还没有完全启动
    protected void deviceSystemInfo() {
        BtToolsUtil.btLog("BluetoochHandler", "系统还没有完全启动");
    }

    // 系统启动完毕，3秒后发送心跳
    protected void systemInfoOver() {
        BtToolsUtil.btLog("BluetoochHandler", "系统启动完毕");
        // The 3-second wait runs on a new thread so the handler's own thread is not blocked;
        // sendHeartbeat is therefore called from that new thread, and if the sleep is interrupted
        // the heartbeat is sent at once.
        new Thread() {
            public void run() {
                try {
                    sleep(3 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                btclient.sendHeartbeat();
            }
        }.start();

    }

    //长时间收不到数据
    protected void deviceDataTimeOut() {
        BtToolsUtil.btLog("BluetoochHandler", "数据传输超时！！" + (dataTimeOutNum + 1) + "次");
        // Uses the literal limit 2 rather than a field: calls that find 0, 1 and 2 raise the count
        // to 3, and the fourth call finds 3 and goes to deviceDataTimeOutMany, which resets it.
        if (dataTimeOutNum > 2) {
            deviceDataTimeOutMany();
        } else {
            dataTimeOutNum++;
        }
    }

    //数据传输多次超时
    protected void deviceDataTimeOutMany() {
        BtToolsUtil.btLog("BluetoochHandler", "数据传输多次超时！！");
        dataTimeOutNum = 0;
    }

    //心跳响应正常
    protected void heartbeatResponseSucceed(Message msg) {

    }

    public void setSendParamBean(SendParamBean sendParamBean) {
        this.sendParamBean = sendParamBean;
    }
}
