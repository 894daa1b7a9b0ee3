/*
 * Builds and sends frames for the device. Each command is a four-letter ASCII tag plus payload,
 * followed by four CRC32 bytes, and is passed to BluetoothDomuscopeProcess.sendData only while the
 * process reports a connection. Request commands (heartbeat, barcode, photo, list, info, debug,
 * name/PIN) start a timeout thread on the process and cache their frame. All except the heartbeat
 * also mark themselves pending. This lets reSendCommand replay the last non-heartbeat frame after
 * a CRC error, an unknown-command reply or a reconnect. Control and firmware commands send without
 * caching or a timeout, and the firmware upload sends the chosen file in 900-byte blocks padded to
 * at least 16 bytes.
 */
package com.selledor.bluetooth.domuscope;

import android.os.Environment;

import com.selledor.bluetooth.BtUtil;
import com.selledor.bluetooth.NumberProcessUtil;

import java.io.File;
import java.io.IOException;

public class DomuscopeCommand implements IDomuscopeCommand {

    private BluetoothDomuscopeProcess process;
    /**
     * Name and frame of the latest send made with caching on, heartbeats included.
     * getPreviousCommandByte lets the callback decide whether a resend is possible.
     */
    private String previousCommand = null;
    private byte[] previousCommandByte;
    /**
     * Name and frame of the latest cached non-heartbeat send. reSendCommand replays these, so a
     * heartbeat between a request and its retry does not replace it.
     */
    private String historyCommand = null;
    private byte[] historyCommandByte;
    /**
     * Time of the latest send of any kind, read through getStartTime.
     */
    private long startTime;

    public DomuscopeCommand(BluetoothDomuscopeProcess process) {
        this.process = process;
    }

    /**
     * Firmware image, set only by sendXpos(int, String). sendXpos(int), the XUPB sends and getFile
     * all need that call first.
     */
    private File file;
    //判断指令的执行是否完成
    //发送条码、取图、拍照等指令时置为false，指令执行完成后置为true
    private boolean isCommandFinish = true;

    @Override
    public void sendHeartbeat() {
        process.printLog("sendHeartbeat");
        this.startTime = System.currentTimeMillis();
        // The heartbeat waits 10 seconds and leaves isCommandFinish untouched, so an unfinished
        // request stays pending for the heartbeat reply handler.
        this.process.startTimeOutThread(1000 * 10);
        // previousCommand must be set before sendData. With caching on, sendData calls equals on
        // it, which throws on null.
        this.previousCommand = "HTBT";
        this.sendData("HTBT", true);
    }

    @Override
    public void sendGetBarCode() {
        process.printLog("sendGetBarCode");
        this.startTime = System.currentTimeMillis();
        this.process.startTimeOutThread(1000 * 60);
        this.isCommandFinish = false;
        this.previousCommand = "BARC";
        this.historyCommand = "BARC";
        this.sendData("BARC", true);
    }

    @Override
    public void sendPhotographSperm(int gain, int exposure, byte led, int inner) {
        this.sendPhotograph(gain, exposure, led, inner, (byte) 0x14, 1900);
    }

    @Override
    public void sendPhotographOther(int gain, int exposure, byte led, int inner) {
        this.sendPhotograph(gain, exposure, led, inner, (byte) 0x55, 0);
    }

    @Override
    public void sendPhotograph(int gain) {
        this.sendPhotograph(gain, 0, (byte) 1, 0, (byte) 0x55, 0);
    }

    @Override
    public void sendPhotograph(int gain, int exposure, byte led, int inner, byte sub, int offset) {
        process.printLog("sendPhotograph");
        this.startTime = System.currentTimeMillis();
        byte[] b1 = "TKPH".getBytes();
        // Frame order: TKPH, gain as int, exposure as short, one zero byte, led, inner as short,
        // sub-command byte, three zero shorts, then offset as short. The CRC is added in sendData.
        // exposure, inner and offset are cast to short, so values over 32767 wrap; for example,
        // 40000 becomes -25536.
        byte[] b2 = NumberProcessUtil.int2byte(gain);
        byte[] b3 = NumberProcessUtil.short2Byte((short) exposure);
        byte[] b4 = new byte[]{0};
        byte[] b5 = new byte[]{led};
        byte[] b6 = NumberProcessUtil.short2Byte((short) inner);
        byte[] b7 = new byte[]{sub};//子命令
        byte[] b8 = NumberProcessUtil.short2Byte((short) 0);
        byte[] b9 = NumberProcessUtil.short2Byte((short) 0);
        byte[] b10 = NumberProcessUtil.short2Byte((short) 0);
        byte[] b11 = NumberProcessUtil.short2Byte((short) offset);
        byte[] b12 = NumberProcessUtil.copyByteArray(b1, b2);
        b12 = NumberProcessUtil.copyByteArray(b12, b3);
        b12 = NumberProcessUtil.copyByteArray(b12, b4);
        b12 = NumberProcessUtil.copyByteArray(b12, b5);
        b12 = NumberProcessUtil.copyByteArray(b12, b6);
        b12 = NumberProcessUtil.copyByteArray(b12, b7);
        b12 = NumberProcessUtil.copyByteArray(b12, b8);
        b12 = NumberProcessUtil.copyByteArray(b12, b9);
        b12 = NumberProcessUtil.copyByteArray(b12, b10);
        b12 = NumberProcessUtil.copyByteArray(b12, b11);
        this.process.startTimeOutThread(1000 * 30);
        this.isCommandFinish = false;
        this.previousCommand = "TKPH";
        this.historyCommand = "TKPH";
        this.sendData(b12, true);
    }


    @Override
    public void sendGetPhoto(String photoName) {
        process.printLog("sendGetPhoto");
        this.startTime = System.currentTimeMillis();
        //photoName只是图片名，需要加上设备端的存储路径
        byte[] b1 = "GETP".getBytes();
        // The device path prefix and a ';' terminator surround the name, followed by the 2048 read
        // size as a short.
        byte[] b2 = ("/mnt/f/untr/" + photoName + ";").getBytes();
        byte[] b3 = NumberProcessUtil.short2Byte((short) 2048);//每次读取的字节数
        byte[] b4 = NumberProcessUtil.copyByteArray(b1, b2);
        b4 = NumberProcessUtil.copyByteArray(b4, b3);
        this.process.startTimeOutThread(1000 * 30);
        this.isCommandFinish = false;
        this.previousCommand = "GETP";
        this.historyCommand = "GETP";
        this.sendData(b4, true);
    }

    @Override
    public void sendGetPhotoSucceed() {
        process.printLog("sendGetPhotoSucceed");
        this.startTime = System.currentTimeMillis();
        this.isCommandFinish = false;
        this.previousCommand = "LST2";
        this.historyCommand = "LST2";
        this.process.startTimeOutThread(1000 * 30);
        this.sendData("LST2", true);
    }

    @Override
    public void sendGetPhotoFailure() {
        process.printLog("sendGetPhotoFailure");
        this.startTime = System.currentTimeMillis();
        this.isCommandFinish = false;
        this.previousCommand = "LST1";
        this.historyCommand = "LST1";
        this.process.startTimeOutThread(1000 * 30);
        this.sendData("LST1", true);
    }

    @Override
    public void sendGetPhotoNot() {
        process.printLog("sendGetPhotoNot");
        this.startTime = System.currentTimeMillis();
        this.isCommandFinish = false;
        this.previousCommand = "LST0";
        this.historyCommand = "LST0";
        this.process.startTimeOutThread(1000 * 30);
        this.sendData("LST0", true);
    }

    @Override
    public void sendDeviceInfo() {
        process.printLog("sendDeviceInfo");
        this.startTime = System.currentTimeMillis();
        this.isCommandFinish = false;
        this.previousCommand = "INFO";
        this.historyCommand = "INFO";
        this.process.startTimeOutThread(1000 * 30);
        this.sendData("INFO", true);
    }

    @Override
    public void sendDebug(String msg) {
        process.printLog("sendDebug");
        this.startTime = System.currentTimeMillis();
        this.isCommandFinish = false;
        this.previousCommand = "ECHO";
        this.historyCommand = "ECHO";
        // The debug echo has the shortest timeout, 5 seconds, and msg follows ECHO with no
        // separator.
        this.process.startTimeOutThread(1000 * 5);
        this.sendData("ECHO" + msg, true);
    }

    @Override
    public void sendSetNamePin(String name, String pin) {
        process.printLog("sendSetNamePin");
        this.startTime = System.currentTimeMillis();
        this.isCommandFinish = false;
        this.previousCommand = "BSET";
        this.historyCommand = "BSET";
        this.process.startTimeOutThread(1000 * 30);
        this.sendData("BSET" + name + ";" + pin + ";", true);
    }

    @Override
    public void sendOpenLed() {
        process.printLog("sendOpenLed");
        this.startTime = System.currentTimeMillis();
        // The LED, SED, clear, restart and version commands pass false and start no timeout. They
        // leave the cached frames and the pending flag alone, so a later resend still replays the
        // last request.
        this.sendData("LED1", false);
    }

    @Override
    public void sendCloseLed() {
        process.printLog("sendCloseLed");
        this.startTime = System.currentTimeMillis();
        this.sendData("LED0", false);
    }

    @Override
    public void sendOpenSed() {
        process.printLog("sendOpenSed");
        this.startTime = System.currentTimeMillis();
        this.sendData("SED1", false);
    }

    @Override
    public void sendCloseSed() {
        process.printLog("sendCloseSed");
        this.startTime = System.currentTimeMillis();
        this.sendData("SED0", false);
    }

    @Override
    public void sendClearDevice() {
        process.printLog("sendClearDevice");
        this.startTime = System.currentTimeMillis();
        this.sendData("DEL0", false);
    }

    @Override
    public void sendRestart() {
        process.printLog("sendRestart");
        this.startTime = System.currentTimeMillis();
        this.sendData("XXXR", false);
    }


    @Override
    public void sendVersionInfo() {
        process.printLog("sendVersionInfo");
        this.startTime = System.currentTimeMillis();
        this.sendData("XXXV", false);
    }

    /*********************固件升级命令********************/
    private short blockLen = 900;//每次发送的block的长度

    @Override
    public void sendXpos(int location) {
        // Reuses the file chosen by the two-argument form. The file length is cast to int.
        this.sendXpos(location, this.blockLen, (int) this.file.length());
    }

    @Override
    public void sendXpos(int location, String filename) {
        //得到SDcard的根目录
        String SDCardPath = Environment.getExternalStorageDirectory()
                .getAbsolutePath() + File.separator + "/";
        // The file is resolved under the external storage root and kept for the following XUPB
        // blocks and the XINF length check.
        this.file = new File(SDCardPath + filename);
        this.sendXpos(location, this.blockLen, (int) this.file.length());
    }

    @Override
    public void sendXpos(int location, short blockLen, int fileLen) {
        process.printLog("sendXpos");
        this.startTime = System.currentTimeMillis();
        byte[] bytes = "XPOS".getBytes();
        // Frame: XPOS, start offset, block length and file length, each through int2byte. It is
        // sent uncached and without a timeout, so only the callback's code 15 handling waits for
        // the reply.
        byte[] locationByte = NumberProcessUtil.int2byte(location);
        byte[] blockLenByte = NumberProcessUtil.int2byte(blockLen);
        byte[] fileLenByte = NumberProcessUtil.int2byte(fileLen);
        bytes = NumberProcessUtil.copyByteArray(bytes, locationByte);
        bytes = NumberProcessUtil.copyByteArray(bytes, blockLenByte);
        bytes = NumberProcessUtil.copyByteArray(bytes, fileLenByte);
        this.sendData(bytes, false);
    }

    @Override
    public byte[] sendXupb(int location) {
        long length = this.file.length();
        byte[] fileByte = null;
        // Returning null at or past end of file is how the callback learns that every block has
        // been sent.
        if (location >= length) {
            return null;
        }
        try {
            fileByte = BtUtil.getFileByte(this.file, location,
                    this.blockLen);
            // Blocks shorter than 16 bytes are zero-padded to 16. A final 10-byte chunk goes out
            // as 10 data bytes plus 6 zeros, and the padded array is returned so the caller's CRC
            // covers exactly what was sent.
            if (fileByte.length < 16) {
                byte[] fileByte2 = new byte[16];
                for (int i = 0; i < 16; i++) {
                    if (i < fileByte.length) {
                        fileByte2[i] = fileByte[i];
                    } else {
                        fileByte2[i] = 0;
                    }
                }
                fileByte = fileByte2;
            }
            this.sendXupb(fileByte);
        } catch (IOException e) {
            // On an IOException nothing is sent and the stack trace is the only report. fileByte
            // stays null if the read itself failed.
            e.printStackTrace();
        }
        return fileByte;
    }

    @Override
    public void sendXupb(byte[] fileByte) {
        process.printLog("sendXupb");
        this.startTime = System.currentTimeMillis();
        byte[] bytes = "XUPB".getBytes();
        bytes = NumberProcessUtil.copyByteArray(bytes, fileByte);
        this.sendData(bytes, false);
    }

    @Override
    public void sendXdup() {
        process.printLog("sendXdup");
        this.startTime = System.currentTimeMillis();
        this.sendData("XDUP", false);
    }

    @Override
    public void sendXinf() {
        process.printLog("sendXinf");
        this.startTime = System.currentTimeMillis();
        this.sendData("XINF", false);
    }

    @Override
    public void sendXmd5() {
        process.printLog("sendXmd5");
        this.startTime = System.currentTimeMillis();
        this.sendData("XMD5", false);
    }
    //****************end****************************************//

    /**
     * 重新发送缓存中的命令
     */
    @Override
    public void reSendCommand() {
        process.printLog("reSendCommand");
        // Replays the cached frame as is. It already carries its CRC, so the three-argument
        // sendData is called with CRC and caching off, and the previous fields are restored from
        // history here. Every resend uses a 60-second timeout, whatever the original command's
        // limit was.
        if (this.historyCommandByte != null) {
            this.startTime = System.currentTimeMillis();
            this.process.startTimeOutThread(1000 * 60);
            this.previousCommand = this.historyCommand;
            this.previousCommandByte = this.historyCommandByte;
            this.sendData(this.previousCommandByte, false, false);
        } else {
            process.printLog("historyCommandByte is null");
        }
    }

    @Override
    public void sendData(String commandStr, boolean b) {
        byte[] commandByte = commandStr.getBytes();
        // The CRC32 of the command bytes goes through long2Byte. The bytes from index 4 on (the
        // last four of an eight-byte result) are appended as the checksum.
        byte[] bytes = NumberProcessUtil.long2Byte(BtUtil
                .getCrc32(commandByte));
        byte[] bs = new byte[4];
        for (int i = 4; i < bytes.length; i++) {
            bs[i - 4] = bytes[i];
        }
        byte[] bytes2 = NumberProcessUtil.copyByteArray(commandByte, bs);
        // With caching on, the frame becomes previousCommandByte and, unless it is a heartbeat,
        // historyCommandByte. This happens before the connection check, so a request that could
        // not be sent can still be replayed after reconnecting.
        if (b) {
            this.previousCommandByte = bytes2;
        }
        if (b) {
            if (!this.previousCommand.equals("HTBT")) {
                this.historyCommandByte = bytes2;
            }
        }
        //判断当前的设备连接是否处于连接状态
        if (this.isConnectionSuccess()) {
            this.process.sendData(bytes2);
        } else {
            //当处于断开连接状态下关闭当前请求的定时器
            this.process.closeTimeOutThread();
        }
    }

    @Override
    public void sendData(byte[] bytes, boolean b) {
        // Same framing as the String form, applied to binary payloads such as TKPH, GETP, XPOS and
        // XUPB.
        byte[] bytes2 = NumberProcessUtil.long2Byte(BtUtil.getCrc32(bytes));
        byte[] bs = new byte[4];
        for (int i = 4; i < bytes2.length; i++) {
            bs[i - 4] = bytes2[i];
        }
        byte[] bytes3 = NumberProcessUtil.copyByteArray(bytes, bs);
        if (b) {
            this.previousCommandByte = bytes3;
        }
        if (b) {
            if (!this.previousCommand.equals("HTBT")) {
                this.historyCommandByte = bytes3;
            }
        }
        //判断当前的设备连接是否处于连接状态
        if (this.isConnectionSuccess()) {
            this.process.sendData(bytes3);
        } else {
            this.process.closeTimeOutThread();
        }
    }

    /**
     * @param bytes 要发送的数据
     * @param b1 为true时会追加CRC32校验后发送，否则原样发送
     * @param b2 为true时记录为上一次发送的命令
     */
    public void sendData(byte[] bytes, boolean b1, boolean b2) {
        if (b1) {
            this.sendData(bytes, b2);
        } else {
            // Without CRC, caching only sets previousCommandByte, never the history, and the bytes
            // go out unchanged.
            if (b2) {
                this.previousCommandByte = bytes;
            }
            //判断当前的设备连接是否处于连接状态
            if (this.isConnectionSuccess()) {
                this.process.sendData(bytes);
            } else {
                this.process.closeTimeOutThread();
            }
        }
    }

    @Override
    public String getPreviousCommand() {
        return previousCommand;
    }

    @Override
    public byte[] getPreviousCommandByte() {
        return previousCommandByte;
    }

    @Override
    public void setPreviousCommand(String previousCommand) {
        this.previousCommand = previousCommand;
    }

    @Override
    public void setPreviousCommandByte(byte[] previousCommandByte) {
        this.previousCommandByte = previousCommandByte;
    }

    @Override
    public File getFile() {
        return this.file;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    public boolean isConnectionSuccess() {
        // Logs and returns false when disconnected. Every send path then drops the frame and
        // closes the timeout thread.
        if (this.process.getConnectionSuccess()) {
            return true;
        }
        process.printLog("连接已经断开不能发送数据！");
        return false;
    }

    /**
     * 返回当前命令的执行状态
     */
    @Override
    public boolean isCommandFinish() {
        // Starts true. Every cached request except the heartbeat sets it false, and the response
        // handlers set it back, so false means a request is still waiting for its answer.
        return isCommandFinish;
    }

    /**
     * 设置当前命令的执行状态
     *
     * @param isCommandFinish 命令是否执行完成
     */
    @Override
    public void setCommandFinish(boolean isCommandFinish) {
        this.isCommandFinish = isCommandFinish;
    }
}
