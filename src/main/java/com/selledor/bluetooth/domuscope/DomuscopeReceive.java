/*
 * Reads replies from an input stream one byte at a time and dispatches them. decodeData looks for
 * a header: the reply expected for the command last sent (from process.getCommand()), either start
 * banner, the end line, or the error header. It then passes the rest of the reply to
 * receiveDataLength, receiveDataDetail or receiveDataPhoto, which read the payload and report it
 * through process.commandCallback. Photo transfers send acknowledgements back through
 * process.getCommand().sendData, and when savePic is set they copy the bytes to the file held in
 * fileOut. decodeData blocks until the stream ends or fails, then closes the file and the stream.
 */
package com.selledor.bluetooth.domuscope;

import android.os.Environment;

import com.selledor.bluetooth.NumberProcessUtil;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class DomuscopeReceive {

    /**
     * Supplies the command last sent, the callbacks, the log and the timeout thread; every decoded
     * reply is reported back through it.
     */
    private BluetoothDomuscopeProcess process;
    /**
     * When true, receiveDataPhoto also writes each received photo to a file on external storage;
     * it starts as false.
     */
    private Boolean savePic = false;

    public DomuscopeReceive(BluetoothDomuscopeProcess process){
        this.process = process;
    }

    /**
     * Either case of the start banner triggers code 600 in decodeData, and the configuration line
     * triggers code 602.
     */
    private final static String SYSTEM_INFO1 = "AT+AB";
    private final static String SYSTEM_INFO2 = "at+ab";
    private final static String SYSTEM_INFO_END = "config HostEvents = false\n";
    /**
     * 设备接收返回数据头
     *
     */
    public final static String RECEIVE_COMMAND_PHOTOGRAPH      = "TKPH";
    /**
     * The three LST headers are decoded alike in receiveDataDetail, as a barcode whose first byte
     * is its length.
     */
    public final static String RECEIVE_COMMAND_PHOTO_NO        = "LST0";
    public final static String RECEIVE_COMMAND_PHOTO_FAILURE   = "LST1";
    public final static String RECEIVE_COMMAND_PHOTO_SUCCEED   = "LST2";
    public final static String RECEIVE_COMMAND_PHOTO_GET       = "GETP";
    public final static String RECEIVE_COMMAND_HEARTBEAT       = "HTBT";
    public final static String RECEIVE_COMMAND_BSET            = "BSET";
    public final static String RECEIVE_COMMAND_DEVICEINFO      = "INFO";
    public final static String RECEIVE_COMMAND_BARCODE         = "BARC";
    public final static String RECEIVE_COMMAND_DEBUG           = "ECHO";
    public final static String RECEIVE_COMMAND_OPENLED         = "LED1";
    public final static String RECEIVE_COMMAND_CLOSELED        = "LED0";
    public final static String RECEIVE_COMMAND_OPENSED         = "SED1";
    public final static String RECEIVE_COMMAND_CLOSESED        = "SED0";
    public final static String RECEIVE_COMMAND_CLEARDEVICE     = "DEL0";
    /**
     * These lowercase headers answer the uppercase X commands (see commandSendToReceive);
     * decodeData reads their payload as exactly 16 bytes with no length prefix.
     */
    public final static String RECEIVE_COMMAND_XPOS            = "xpos";
    public final static String RECEIVE_COMMAND_XUPB            = "xupb";
    public final static String RECEIVE_COMMAND_XDUP            = "xdup";
    public final static String RECEIVE_COMMAND_XINF            = "xinf";
    public final static String RECEIVE_COMMAND_XMD5            = "xmd5";
    public final static String RECEIVE_COMMAND_XXXR            = "xxxr";
    public final static String RECEIVE_COMMAND_XXXV            = "xxxv";

    /**
     * 发错误时，接收到的编号
     */
    public final static String RECEIVE_COMMAND_ERROR           = "EROR";

    /**
     * 条码判断
     */
    public final static String RESPONSE_OK                     = "OK";
    /**
     * Used as the text and bytes reported with code 31 when a photo reply has length 4.
     */
    public final static String RESPONSE_CRCE                   = "CRCE";
    public final static String RESPONSE_BARCODE_ERROR          = "0";

    /**
     * Time the last start banner was seen; when the end line arrives, it is subtracted from the
     * current time to report the boot time in whole seconds.
     */
    private long startTime;

    /**
     * Open only during a photo transfer with savePic set; closeFileOut closes it and resets it to
     * null, both after each photo and when decodeData exits.
     */
    private DataOutputStream fileOut = null;

    /**
     * The header arrays are built once per call, so the equals checks below, which compare array
     * identity, can tell which header matched.
     */
    public void decodeData(InputStream inputStream) {
        byte[] systemInfoData1 = SYSTEM_INFO1.getBytes();
        byte[] systemInfoData2 = SYSTEM_INFO2.getBytes();
        byte[] systemInfoDataEnd = SYSTEM_INFO_END.getBytes();

        byte[] err = RECEIVE_COMMAND_ERROR.getBytes();
        try {
            byte[] command = null;
            byte[] commandCheck = null;
            int count = 0;
            while (true) {
                // count holds how many header bytes have matched so far, command holds the
                // collected bytes, and commandCheck holds the header being followed.
                int read = inputStream.read();
                if (read != -1) {
                    process.printLog("接收到字节："  + Integer.toHexString(read & 0xFF) +  " " + (char)(read & 0xFF));
                    // Recomputed for every byte from the command last sent; being a new array each
                    // time, it is never identical to the fixed header arrays.
                    String commandString = commandSendToReceive(process.getCommand().getPreviousCommand());
                    byte[] sendCommand = commandString.getBytes();
                    byte[] moduleOpen = systemInfoData1;
                    byte[] moduleOpen2 = systemInfoData2;
                    byte[] moduleClose = systemInfoDataEnd;
                    byte[] error = err;

                    // On the first byte the expected reply is tried before the banners and the
                    // error header, so a byte that starts several headers begins the expected
                    // reply's match.
                    if (count == 0 && ((byte) read) == sendCommand[count]) {
                        command = new byte[sendCommand.length];
                        command[count] = (byte) read;
                        commandCheck = sendCommand;
                        count++;
                    } else if (count == 0 && ((byte) read) == moduleOpen[count]) {
                        command = new byte[moduleOpen.length];
                        command[count] = (byte) read;
                        commandCheck = moduleOpen;
                        count++;
                    } else if (count == 0 && ((byte) read) == moduleOpen2[count]) {
                        command = new byte[moduleOpen2.length];
                        command[count] = (byte) read;
                        commandCheck = moduleOpen2;
                        count++;
                    } else if (count == 0 && ((byte) read) == moduleClose[count]) {
                        command = new byte[moduleClose.length];
                        command[count] = (byte) read;
                        commandCheck = moduleClose;
                        count++;
                    } else if (count == 0 && ((byte) read) == error[count]) {
                        command = new byte[error.length];
                        command[count] = (byte) read;
                        commandCheck = error;
                        count++;
                    } else if (count != 0 && ((byte) read) == commandCheck[count]) {
                        command[count] = (byte) read;
                        count++;
                    } else {
                        count = 0;
                    }
                    // A full header has arrived; the branch depends on which array commandCheck
                    // is, and count is cleared afterwards for the next reply.
                    if (commandCheck != null && count == commandCheck.length) {
                        // Either start banner extends the timeout to 20 s (1000 * 20 ms), records
                        // startTime and reports code 600.
                        if (commandCheck.equals(moduleOpen) || commandCheck.equals(moduleOpen2)) {
                            if(process.timeOutThreadBase!=null){
                                process.timeOutThreadBase.setTimeOut(1000 * 20);
                            }
                            startTime = System.currentTimeMillis();
                            process.callback(600, "系统还没有启动完", 0);
                        } else if (commandCheck.equals(moduleClose)) {
                            int time_startin = (int) ((System.currentTimeMillis() - startTime) / 1000);
                            process.commandCallback(602, "系统启动完毕", "", time_startin);
                        } else if (!commandCheck.equals(error) && (commandString.equals(RECEIVE_COMMAND_XDUP)
                                || commandString.equals(RECEIVE_COMMAND_XPOS)
                                || commandString.equals(RECEIVE_COMMAND_XUPB)
                                || commandString.equals(RECEIVE_COMMAND_XINF)
                                || commandString.equals(RECEIVE_COMMAND_XMD5)
                                || commandString.equals(RECEIVE_COMMAND_XXXR)
                                || commandString.equals(RECEIVE_COMMAND_XXXV))) {
                            // Replies to the X commands carry no length prefix, so a fixed length
                            // of 16 is passed.
                            receiveDataDetail(inputStream, commandString, 16);
                        } else if (commandCheck.equals(error)) {
                            // The EROR header is reported as code 604 and has no payload to read.
                            process.commandCallback(604, "发送指令不可识别", "", 0);
                        } else {
                            // Every other expected reply starts with a 4-byte length, which
                            // receiveDataLength reads.
                            receiveDataLength(inputStream, commandString);
                        }
                        count = 0;
                    }

                } else {
                    // End of stream stops the loop; the finally block then closes fileOut and the
                    // stream.
                    process.printLog("接收到字节： read == -1");
                    break;
                }
            }
        } catch (IOException e) {
            // Any read failure, including those thrown by the helpers below, ends the loop and is
            // passed to process.connectException.
            e.printStackTrace();
            process.printLog("IOException message:"+e.getMessage());
            process.connectException(e);
        } finally {
            // Runs on every exit, so an unfinished photo file and the input stream are closed
            // either way.
            closeFileOut();
            if (inputStream != null) {
                try {
                    process.printLog("接收inputStream关闭！");
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 接收长度数据
     */
    private void receiveDataLength(InputStream inputStream, String commandString) throws IOException {
        // Collects at least 4 bytes, reading up to 4 at a time, and converts them to the payload
        // length with NumberProcessUtil.byte2int; if the stream ends first it throws, which
        // decodeData treats as a connection error.
        byte[] temp = new byte[4];
        byte[] array1 = null;
        byte[] array2 = null;
        int counttemp = 0;
        do{
            counttemp = inputStream.read(temp);
            if (counttemp > 0) {
                array2 = new byte[counttemp];
                for (int i = 0; i < counttemp; i++) {
                    array2[i] = temp[i];
                }
                array1 = NumberProcessUtil.copyByteArray(array1, array2);
            }
        }while((array1 == null || array1.length < 4) && counttemp != -1);
        if (array1 == null || array1.length < 4) {
            throw new IOException("Stream closed before data length");
        }
        Integer length = NumberProcessUtil.byte2int(array1);
        // GETP replies are photos, where some lengths stand for errors; all others are decoded by
        // receiveDataDetail.
        if (RECEIVE_COMMAND_PHOTO_GET.equals(commandString)) {   //发送展示照片指令
            receiveDataPhoto(inputStream, length);
        } else {
            receiveDataDetail(inputStream, commandString, length);
        }
    }

    /**
     * 处理接收到的信息
     */
    private void receiveDataDetail(InputStream inputStream, String commandString, int length) throws IOException {
        // comflag becomes the code passed to commandCallback; headers not listed here, such as
        // LED1 or SED0, keep 0 and are reported as plain text.
        int comflag = 0;
        // 发送照相指令
        if (RECEIVE_COMMAND_PHOTOGRAPH.equals(commandString)) {
            comflag = 1;

        // 请求是否有最新或者最新几张图片
        } else if (RECEIVE_COMMAND_PHOTO_SUCCEED.equals(commandString)
                || RECEIVE_COMMAND_PHOTO_FAILURE.equals(commandString)
                || RECEIVE_COMMAND_PHOTO_NO.equals(commandString)) {
            comflag = 2;

        } else if (RECEIVE_COMMAND_HEARTBEAT.equals(commandString)) {
            comflag = 4;

        } else if (RECEIVE_COMMAND_BSET.equals(commandString)) {
            comflag = 5;

        } else if (RECEIVE_COMMAND_DEVICEINFO.equals(commandString)) {
            comflag = 6;

        } else if (RECEIVE_COMMAND_BARCODE.equals(commandString)) {
            comflag = 7;

        } else if (RECEIVE_COMMAND_DEBUG.equals(commandString)) {
            comflag = 9;

        } else if (RECEIVE_COMMAND_CLEARDEVICE.equals(commandString)) {
            comflag = 14;

        } else if (RECEIVE_COMMAND_XPOS.equals(commandString)) {
            comflag = 15;

        } else if (RECEIVE_COMMAND_XDUP.equals(commandString)) {
            comflag = 17;

        } else if (RECEIVE_COMMAND_XINF.equals(commandString)) {
            comflag = 18;

        } else if (RECEIVE_COMMAND_XMD5.equals(commandString)) {
            comflag = 19;

        } else if (RECEIVE_COMMAND_XXXR.equals(commandString)) {
            comflag = 20;

        } else if (RECEIVE_COMMAND_XXXV.equals(commandString)) {
            comflag = 21;

        } else if (RECEIVE_COMMAND_XUPB.equals(commandString)) {
            comflag = 16;
        }

        // A negative length cannot size the buffer below, so it is rejected with an IOException
        // that ends decodeData's loop.
        if (length < 0) {
            throw new IOException("Invalid data length: " + length);
        }
        InputStream ins = inputStream;
        // The buffer holds at most 8192 bytes; with length 0 it is empty, the read returns 0, and
        // the loop exits without any callback.
        byte[] temp = new byte[Math.min(length, 8192)];
        byte[] array1 = null;
        int count = 0;
        byte[] array2 = null;
        int counttemp = 0;
        do{
            // Each read is capped at length - count, so bytes of the next reply stay in the
            // stream. For example, for length 10000 the reads ask for 8192 and then 1808 bytes.
            counttemp = ins.read(temp, 0, Math.min(temp.length, length - count));
            if (counttemp > 0) {
                count += counttemp;
                array2 = new byte[counttemp];
                for (int i = 0; i < counttemp; i++) {
                    process.printLog("接收到字节："  + Integer.toHexString(temp[i] & 0xFF) +  " " + (char)(temp[i] & 0xFF));
                    array2[i] = temp[i];
                }
                array1 = NumberProcessUtil.copyByteArray(array1, array2);
                // Seconds since the command's start time, reported with every result.
                int time_photo_over = (int) ((System.currentTimeMillis() - process.getCommand().getStartTime()) / 1000);
                // Decoding runs once, when the whole payload has arrived, and the break then ends
                // the loop.
                if(array1.length >= length){
                    if(comflag == 2){
                        // For the LST replies the first byte is a signed barcode length: bytes 3,
                        // 'A', 'B', 'C' give "3|ABC", while a negative first byte such as -1 gives
                        // just "-1".
                        int barcodeLength = array1[0];
                        String barcode;
                        if(barcodeLength >= 0){
                            barcode = Integer.toString(barcodeLength)+"|";
                            array1 = NumberProcessUtil.cutByteArray(array1, 1, array1.length);
                            if(array1 != null)
                            {
                                barcode += new String(array1);
                            }
                        }else{
                            barcode = Integer.toString(barcodeLength);
                        }

                        process.commandCallback(comflag, barcode, barcode, time_photo_over);
                    }else if(comflag == 16){
                        // XUPB: bytes 0-3 and 4-7 are the line and column, and bytes 8-11 are a
                        // number read as a long, all joined with '|', for example "2|7|150".
                        Integer line =  NumberProcessUtil.byte2int(NumberProcessUtil.cutByteArray(array1, 0, 4));
                        Integer column = NumberProcessUtil.byte2int(NumberProcessUtil.cutByteArray(array1, 4, 8));
                        Long num = NumberProcessUtil.byte2long(NumberProcessUtil.cutByteArray(array1, 8, 12));
                        String xupb = line + "|" + column + "|" +num;
                        process.commandCallback(comflag, xupb, xupb, time_photo_over);
                    }else if(comflag == 18){
                        String xinf = "";
                        // XINF reports only the value of the first 4 bytes.
                        Long dirNum = NumberProcessUtil.byte2long(NumberProcessUtil.cutByteArray(array1, 0, 4));
                        xinf = xinf + dirNum;
                        process.commandCallback(comflag, xinf, xinf, time_photo_over);
                    }else if(comflag == 19){
                        String xmd5 = "";
                        // Each byte becomes two lowercase hex digits, so a 16-byte payload gives a
                        // 32-character string.
                        for (int i = 0; i < array1.length; i++) {
                            xmd5 += String.format("%02x", array1[i] & 0xFF);
                        }
                        process.commandCallback(comflag, xmd5, xmd5, time_photo_over);
                    }else{
                        // All other replies are decoded as text in the platform default charset.
                        String result = new String(array1);
                        process.commandCallback(comflag, result, result, time_photo_over);
                    }
                    break;
                }
            } else if (counttemp == 0){
                // A read of 0 is only logged, and the loop tries again while bytes are still owed.
                process.printLog("read == 0");
            }

        }while(count < length && counttemp != -1);
    }

    /**
     * 处理图片数据
     */
    private void receiveDataPhoto(InputStream inputStream, int length) throws IOException {
        // Lengths 0, 5, 4 and 1 are error replies, reported as codes 3, 30, 31 and 32; any other
        // length is photo data, reported as code 3 with the bytes and the transfer time.
        process.printLog("接收图片");
        int over = (int) ((System.currentTimeMillis() - process.getCommand().getStartTime()) / 1000);
        byte[] array1 =null;
        if (length == 0) {
            process.commandCallback(
                    3,
                    "图片长度为0",
                    (byte[]) null, over);

        } else if (length == 5) {
            // The 5-, 4- and 1-byte payloads are read with a single read and only logged; the
            // fixed strings are what gets reported.
            byte[] error = new byte[5];
            int count = inputStream.read(error);
            for (int i = 0; i < count; i++) {
                process.printLog("接收到字节(error)："  + Integer.toHexString(error[i]&0xFF));
            }
            String errorString = "error";
            byte[] errorByte = errorString.getBytes();
            process.commandCallback(30, errorString, errorByte, over);
        } else if (length == 4) {
            process.printLog("接收图片CRCE");
            byte[] crce = new byte[4];
            int count = inputStream.read(crce);
            for (int i = 0; i < count; i++) {
                process.printLog("接收到字节(CRCE)："  + Integer.toHexString(crce[i]&0xFF));
            }
            String crceString = RESPONSE_CRCE;
            byte[] crceByte = crceString.getBytes();
            process.commandCallback(31, crceString+"校验失败", crceByte, over);

        } else if (length == 1) {
            byte[] sxterror = new byte[1];
            int count = inputStream.read(sxterror);
            for (int i = 0; i < count; i++) {
                process.printLog("接收到字节(SXTERROR)："  + Integer.toHexString(sxterror[i]&0xFF));
            }
            String sxterrorString = "SXTERROR";
            byte[] sxterrorByte = sxterrorString.getBytes();
            process.commandCallback(32, sxterrorString, sxterrorByte, over);

        } else {
            process.printLog("接收图片长度：" + length);
            // Photo bytes are gathered in array1 and, when savePic is set, also written to
            // fileOut.
            byte[] temp = new byte[8192];
            int counttemp;
            int count = 0;
            long start = new Date().getTime();
            process.printLog("开始接收文件,请稍后。。。");

            if(savePic)
            {
                Date date = new Date();
                // The file is named by the current time in milliseconds, under images/ on external
                // storage.
                String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "images/"+date.getTime()+".jpg";
	            fileOut = new DataOutputStream(new BufferedOutputStream(
	            		new BufferedOutputStream(new FileOutputStream(filePath))));
            }

            InputStream is = inputStream;
            do  {
            	if(is != null){
            		counttemp = is.read(temp);
                    // end of stream is handled below
                    if (counttemp >= 0) {
                        byte[] array2 = new byte[counttemp];
                        for (int i = 0; i < counttemp; i++) {
                            array2[i] = temp[i];
                        }
                        array1 = NumberProcessUtil.copyByteArray(array1, array2);
                    }
            	}else{
            		counttemp = 0;
            	}

                count += counttemp;
                process.printLog("收到文件 " + counttemp + " 字节, 共 " + count + " 字节");
                if (counttemp == 0) {
                    process.printLog("read == 000000000");
                } else if (counttemp == -1) {
                    break;
                }
                if(fileOut != null)
                    fileOut.write(temp, 0, counttemp);
                // acknowledge every 2048 bytes and at the end of the file
                if(count >= length ){
                	// Once the total reaches length, ZWb is sent back with false as the second
                	// argument and the loop ends.
                	process.getCommand().sendData("ZWb", false);
                	break;
                }else if(count%2048 == 0){
                    process.getCommand().sendData("ZWb", false);
                }

            } while (count < length && counttemp != -1);
            long end = new Date().getTime();
            // Transfer time in whole seconds, reported as the message text of code 3.
            long total_time = (end - start) / 1000;
            process.printLog("文件共接收了：" + count + "用时：" + total_time);

            int time_photo_over = (int) ((System.currentTimeMillis() - process.getCommand().getStartTime()) / 1000);
            process.commandCallback(3,
                    total_time + "",
                    array1, time_photo_over);

        }
        // Runs after every branch, so each photo gets its own file and no stream stays open
        // between replies.
        closeFileOut();

    }

    /**
     * Close errors are only printed; fileOut is set to null either way, so a second call does
     * nothing.
     */
    private void closeFileOut() {
        if(fileOut != null)
        {
        	try {
				fileOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        	fileOut = null;
        }
    }

    /**
     * Maps the name of the command last sent to the reply header expected for it: most map to the
     * same text, the X commands map to their lowercase form ("XPOS" gives "xpos"), and any other
     * name yields null.
     */
    private String commandSendToReceive(String previousCommand) {
        String commandString = null;
        if (previousCommand.equals("HTBT")) {
            commandString = RECEIVE_COMMAND_HEARTBEAT;
        } else if (previousCommand.equals("TKPH")) {
            commandString = RECEIVE_COMMAND_PHOTOGRAPH;
        } else if (previousCommand.equals("GETP")) {
            commandString = RECEIVE_COMMAND_PHOTO_GET;
        } else if (previousCommand.equals("LST2")) {
            commandString = RECEIVE_COMMAND_PHOTO_SUCCEED;
        } else if (previousCommand.equals("LST1")) {
            commandString = RECEIVE_COMMAND_PHOTO_FAILURE;
        } else if (previousCommand.equals("LST0")) {
            commandString = RECEIVE_COMMAND_PHOTO_NO;
        } else if (previousCommand.equals("BARC")) {
            commandString = RECEIVE_COMMAND_BARCODE;
        } else if (previousCommand.equals("INFO")) {
            commandString = RECEIVE_COMMAND_DEVICEINFO;
        } else if (previousCommand.equals("ECHO")) {
            commandString = RECEIVE_COMMAND_DEBUG;
        } else if (previousCommand.equals("BSET")) {
            commandString = RECEIVE_COMMAND_BSET;
        } else if (previousCommand.equals("LED1")) {
            commandString = RECEIVE_COMMAND_OPENLED;
        } else if (previousCommand.equals("LED0")) {
            commandString = RECEIVE_COMMAND_CLOSELED;
        } else if (previousCommand.equals("SED1")) {
            commandString = RECEIVE_COMMAND_OPENSED;
        } else if (previousCommand.equals("SED0")) {
            commandString = RECEIVE_COMMAND_CLOSESED;
        } else if (previousCommand.equals("DEL0")) {
            commandString = RECEIVE_COMMAND_CLEARDEVICE;
        } else if (previousCommand.equals("XPOS")) {
            commandString = RECEIVE_COMMAND_XPOS;
        } else if (previousCommand.equals("XUPB")) {
            commandString = RECEIVE_COMMAND_XUPB;
        } else if (previousCommand.equals("XDUP")) {
            commandString = RECEIVE_COMMAND_XDUP;
        } else if (previousCommand.equals("XINF")) {
            commandString = RECEIVE_COMMAND_XINF;
        } else if (previousCommand.equals("XMD5")) {
            commandString = RECEIVE_COMMAND_XMD5;
        } else if (previousCommand.equals("XXXR")) {
            commandString = RECEIVE_COMMAND_XXXR;
        } else if (previousCommand.equals("XXXV")) {
            commandString = RECEIVE_COMMAND_XXXV;
        }
        return commandString;
    }
	/**
	 * savePic is read only when a photo transfer starts, so a change takes effect from the next
	 * photo.
	 */
	public Boolean getSavePic() {
		return savePic;
	}
	public void setSavePic(Boolean savePic) {
		this.savePic = savePic;
	}


}
