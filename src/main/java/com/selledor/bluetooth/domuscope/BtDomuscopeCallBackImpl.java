/*
 * Turns each parsed device response into an action: onCallBackResult binds the
 * BluetoothDomuscopeProcess and its logger, lets the base class run, then switches on the message
 * code. Checksum failures (CRCE) and the unrecognised-command code lead to a resend through the
 * shared DomuscopeCommand. Ordinary replies end the pending command by setting its finish flag,
 * which heartbeatResponseSucceed reads to decide whether to replay after a reconnect or reboot.
 * Codes 15, 16, 18 and 19 drive a firmware upload: an XPOS OK sends a block, and each XUPB reply
 * is checked against the CRC32 of the block just sent. End of file triggers XINF, and a matching
 * length triggers XMD5.
 */
package com.selledor.bluetooth.domuscope;

import com.selledor.bluetooth.BluetoothCallBackImpl;
import com.selledor.bluetooth.BluetoothCenter;
import com.selledor.bluetooth.BtCallBackBean;
import com.selledor.bluetooth.BtLogUtil;
import com.selledor.bluetooth.BtUtil;

public class BtDomuscopeCallBackImpl extends BluetoothCallBackImpl implements
        IBtDomuscopeCallBack {
    private static final String TAG = "BtDomuscopeCallBackImpl";
    protected BtLogUtil btLogUtil;
    protected BluetoothDomuscopeProcess btclient;
    /**
     * Counts system-start notices (code 600). It is only ever raised from 0 to 1, so the start
     * message is logged once per instance.
     */
    private int systemInfoNum = 0;

    @Override
    public void onCallBackResult(BluetoothCenter btclient, BtCallBackBean bean) {
        // Stored on every callback before super runs, so the handlers below read the current
        // process and its logger. The cast assumes the caller passes a BluetoothDomuscopeProcess.
        this.btclient = (BluetoothDomuscopeProcess) btclient;
        this.btLogUtil = this.btclient.btLogUtil;
        super.onCallBackResult(btclient, bean);
        //当字符串流拦截到不同的指令时会进入到该方法种进行处理
        //根据指令的编号分别执行对应的方法
        switch (bean.getMessageCode()) {
            //拦截到系统启动信息
            case 600:
                systemInfo();
                break;
            //系统启动完毕
            case 602:
                systemInfoOver();
                break;
            //当拦截到指令不被识别时执行该方法
            case 604:
                commandError();//指令无法识别
                break;
            case 601:
                deviceDataTimeOut();//当拦截到超时指令时执行该方法
                break;
            case 603:
                deviceDataNotTimeOut();//未超时
                break;
            //条码
            case 7:
                // A barcode checksum failure issues a fresh BARC request instead of replaying the
                // cached frame.
                if ("CRCE".equals(bean.getResponseStr())) {
                    btLogUtil.i("BtDomuscopeCallBackImpl", "条码CRCE校验失败！重发");
                    this.btclient.getCommand().sendGetBarCode();
                } else {
                    barcodeResponse(bean);
                }
                break;
            //照相
            case 1:
                if ("OK".equals(bean.getResponseStr())) {
                    photographResponse(bean);
                } else if ("CRCE".equals(bean.getResponseStr())) {
                    btLogUtil.i("BtDomuscopeCallBackImpl", "照相指令CRCE校验失败！重发");
                    // When no frame has been cached yet, resendError only logs and nothing is
                    // resent.
                    if (this.btclient.getCommand().getPreviousCommandByte() != null) {
                        this.btclient.getCommand().reSendCommand();
                    } else {
                        resendError(bean);
                    }
                } else {
                    photographResponseFailure(bean);
                }
                break;
            //图片列表
            case 2:
                if ("CRCE".equals(bean.getResponseStr())) {
                    btLogUtil.i("BtDomuscopeCallBackImpl", "PHOTO_NO CRCE校验失败！重发");
                    // A corrupted photo-list reply is answered by sending LST0 again rather than
                    // by a replay.
                    this.btclient.getCommand().sendGetPhotoNot();
                } else {
                    photoNoList(bean);
                }
                break;
            //取图
            case 3:
                // A null byte payload goes to the empty-result handler. Both handlers end the
                // pending command.
                if (bean.getResponseByte() == null) {
                    getPhotoNullResponse(bean);
                } else {
                    getPhotoResponse(bean);
                }
                break;
            //心跳
            case 4:
                if ("OK".equals(bean.getResponseStr())) {
                    heartbeatResponseSucceed(bean);
                } else if ("CRCE".equals(bean.getResponseStr())) {
                    // A checksum failure on the heartbeat sends a new heartbeat. Any reply other
                    // than OK or CRCE is ignored.
                    this.btclient.getCommand().sendHeartbeat();
                }
                break;
            //调试
            case 9:
                if ("CRCE".equals(bean.getResponseStr())) {
                    btLogUtil.i("BtDomuscopeCallBackImpl", "DEBUG校验失败！重发");
                    if (this.btclient.getCommand().getPreviousCommandByte() != null) {
                        this.btclient.getCommand().reSendCommand();
                    } else {
                        resendError(bean);
                    }
                } else {
                    debugResponse(bean);
                }
                break;
            //XPOS
            case 15:
                // trim lets an OK with trailing whitespace or a line ending count. Any other reply
                // to XPOS is ignored and the upload waits.
                if ("OK".equals(bean.getResponseStr().trim())) {
                    xposSuccessResponse(bean);
                }
                break;
            //XUPB：返回 位置|长度|CRC32，校验通过则继续上传下一块，否则从该位置重传
            case 16: {
                // Example: the reply "900|900|123" parses to location 900, length 900 and CRC 123.
                // If 123 equals lastCrc32, the CRC of the block last sent, the block at offset
                // 1800 is sent and its CRC is remembered. sendXupb returns null once the offset
                // reaches the file length, which ends the upload with XINF. On a mismatch the
                // offset is saved and XPOS is sent again, so xposSuccessResponse resends from 900.
                // A reply without three '|' fields throws from the parse.
                String[] split = bean.getResponseStr().split("\\|");
                int location = Integer.parseInt(split[0]);
                int fileLength = Integer.parseInt(split[1]);
                long crc32 = Long.parseLong(split[2]);
                if (lastCrc32 == crc32) {
                    byte[] bytes = this.btclient.getCommand().sendXupb(
                            location + fileLength);
                    if (bytes != null) {
                        lastCrc32 = BtUtil.getCrc32(bytes);
                    } else {
                        xdupFinish();
                    }
                } else {
                    btLogUtil.i("BtDomuscopeCallBackImpl", "校验失败，重传!!");
                    this.lastlocation = location;
                    this.btclient.getCommand().sendXpos(location);
                }
                break;
            }
            case 17:
                btLogUtil.i("BtDomuscopeCallBackImpl", bean.getResponseStr());
                break;
            //XINF：比较设备端收到的文件长度
            case 18: {
                long fileLength = Long.parseLong(bean.getResponseStr());
                // The device-reported length must equal the local file length before XMD5 is
                // requested. On a mismatch the upgrade only logs and goes no further here. getFile
                // is set only by sendXpos with a file name.
                if (this.btclient.getCommand().getFile().length() == fileLength) {
                    this.btclient.getCommand().sendXmd5();
                } else {
                    btLogUtil.i("BtDomuscopeCallBackImpl", "XINF文件长度不正确!");
                }
                break;
            }
            //XMD5
            case 19:
                xmd5Finish(bean);
                break;
            case 30:
                btLogUtil.i("BtDomuscopeCallBackImpl", "获取图片出错！重发");
                // Codes 30 and 31 share the same guarded resend path used for codes 1 and 9.
                if (this.btclient.getCommand().getPreviousCommandByte() != null) {
                    this.btclient.getCommand().reSendCommand();
                } else {
                    resendError(bean);
                }
                break;
            case 31:
                btLogUtil.i("BtDomuscopeCallBackImpl", "CRCE校验失败! 重发");
                if (this.btclient.getCommand().getPreviousCommandByte() != null) {
                    this.btclient.getCommand().reSendCommand();
                } else {
                    resendError(bean);
                }
                break;
        }
    }

    /**
     * 连接成功后的处理
     *
     * @param state {蓝牙连接状态}
     */
    @Override
    protected void connectSucceed(int state) {
        // super runs first, then a heartbeat is sent at once; its OK reply reaches
        // heartbeatResponseSucceed.
        super.connectSucceed(state);
        //连接成功后立即发送一条心跳包
        btclient.getCommand().sendHeartbeat();
    }

    protected void deviceDataNotTimeOut() {
        btLogUtil.i("BtDomuscopeCallBackImpl", "数据没有超时！！");
        // Any reply within the time limit resets the consecutive timeout count.
        this.dataTimeOutNum = 0;
    }

    /**
     * 当收到指令超时的responseCode时进入到该方法进行处理
     */
    protected void deviceDataTimeOut() {
        btLogUtil.i("BtDomuscopeCallBackImpl", "数据传输超时！！" + (this.dataTimeOutNum + 1) + "次");
        // Example with dataTimeOut 3: calls one to four raise the count from 0 to 4. From the
        // fifth call the count exceeds 3, and deviceDataTimeOutMany takes over while still
        // incrementing it.
        if (this.dataTimeOutNum > this.dataTimeOut) {
            deviceDataTimeOutMany();
        } else {
            this.dataTimeOutNum++;
        }
    }

    /**
     * 超时次数超过上限时执行
     */
    protected void deviceDataTimeOutMany() {
        btLogUtil.i("BtDomuscopeCallBackImpl", "数据传输多次超时！！" + (this.dataTimeOutNum + 1) + "次");
        this.dataTimeOutNum++;
    }

    /**
     * 拦截到系统启动信息时执行，只在第一次时提示系统正在启动
     */
    private void systemInfo() {
        if (this.systemInfoNum == 0) {
            this.systemInfoNum++;
            deviceSystemInfo();
        }
    }

    /**
     * 字符串流中存在系统启动信息时执行的方法
     */
    private void deviceSystemInfo() {
        btLogUtil.i("BtDomuscopeCallBackImpl", "系统还没有完全启动");
    }

    /**
     * 系统启动完毕后执行该方法，1秒后发送心跳包
     */
    private void systemInfoOver() {
        btLogUtil.i("BtDomuscopeCallBackImpl", "系统启动完毕");
        // Setting exceptionReSend makes the next heartbeat OK replay any command left unfinished
        // across the device restart.
        exceptionReSend = true;
        // The one-second wait runs on its own thread so the callback thread is not blocked. An
        // interrupt only cuts the wait short; the heartbeat is still sent.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                btclient.getCommand().sendHeartbeat();
            }
        }.start();
    }

    /**
     * 字符串流中存在指令无法被识别时执行的方法
     */
    protected void commandError() {
        btLogUtil.i("BtDomuscopeCallBackImpl", "发送指令不可识别");
        // The history command is replayed after 500 ms on a new thread. There is no null check
        // here, and reSendCommand itself logs when nothing is cached.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                btclient.getCommand().reSendCommand();
            }
        }.start();
    }

    /**
     * 当连接异常后处理方法
     * 之后收到心跳成功响应时，如果还有指令没有执行完成会自动重发
     */
    @Override
    protected void connectException() {
        super.connectException();
        // Arms the replay, so the next successful heartbeat resends an unfinished command.
        exceptionReSend = true;
    }


    /**
     * 当发送心跳包并且成功接收到来自设备端返回的成功指令的响应时会执行该方法
     * 确保重连后可以正常执行未执行完成的指令
     *
     * @param bean 字符串流返回的结构化数据
     */
    protected void heartbeatResponseSucceed(BtCallBackBean bean) {
        // Replays once per armed flag and only if the pending command has not finished. Clearing
        // the flag keeps later heartbeats from resending.
        if (exceptionReSend && !this.btclient.getCommand().isCommandFinish()) {
            this.btclient.getCommand().reSendCommand();
            exceptionReSend = false;
        }
    }

    /**
     * This handler and the photo, barcode, list and debug handlers below only end the pending
     * command. An override must still call setCommandFinish(true), or a reconnect will replay the
     * command.
     */
    protected void photographResponse(BtCallBackBean bean) {
        this.btclient.getCommand().setCommandFinish(true);
    }

    protected void photographResponseFailure(BtCallBackBean bean) {
        this.btclient.getCommand().setCommandFinish(true);
    }

    protected void getPhotoResponse(BtCallBackBean bean) {
        this.btclient.getCommand().setCommandFinish(true);
    }

    protected void getPhotoNullResponse(BtCallBackBean bean) {
        this.btclient.getCommand().setCommandFinish(true);
    }

    protected void barcodeResponse(BtCallBackBean bean) {
        this.btclient.getCommand().setCommandFinish(true);
    }

    protected void debugResponse(BtCallBackBean bean) {
        this.btclient.getCommand().setCommandFinish(true);
    }

    protected void photoNoList(BtCallBackBean bean) {
        this.btclient.getCommand().setCommandFinish(true);
    }

    protected void resendError(BtCallBackBean bean) {
        btLogUtil.i("BtDomuscopeCallBackImpl", "重新发送命令 上次发送的命令为null");
    }


    /*********************固件升级*******************/
    private long lastCrc32;
    /**
     * Set by connection exceptions and by the system-start-complete code, and cleared after one
     * replay.
     */
    protected boolean exceptionReSend = false;
    /**
     * Offset from which xposSuccessResponse sends the next block. It is 0 for a fresh upload and
     * is set to the failed offset on a CRC mismatch.
     */
    private int lastlocation = 0;

    /**
     * Xpos 上传命令成功执行后 继续上传文件
     *
     * @param bean 字符串流返回的结构化数据
     */
    protected void xposSuccessResponse(BtCallBackBean bean) {
        btLogUtil.i("BtDomuscopeCallBackImpl", "xpos is ok!(" + lastlocation + ")");
        // The CRC32 of exactly the block that was sent, padded when short, becomes lastCrc32,
        // which the next XUPB reply must match.
        byte[] bytes = this.btclient.getCommand().sendXupb(lastlocation);
        lastCrc32 = BtUtil.getCrc32(bytes);
    }

    protected void xdupFinish() {
        btLogUtil.i("BtDomuscopeCallBackImpl", "文件全部上传完成!!");
        // XINF asks the device for the length it received; the reply arrives as code 18.
        this.btclient.getCommand().sendXinf();
    }

    protected void xmd5Finish(BtCallBackBean bean) {
        // The XMD5 reply is only logged.
        btLogUtil.i("BtDomuscopeCallBackImpl", bean.getResponseStr());
    }
}
