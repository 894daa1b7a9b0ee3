package com.velnodor.suregna.blekit.bean;

import com.velnodor.suregna.blekit.BleCommonUtil;

/**
 * One command reply: cmd, the result code (888 CRC ok, 800..806 errors), the reassembled payload
 * and the request it answers.
 */
public class BleCmdResult {

    private String cmd;
    private int code;
    private String msg;
    private byte[] data;
    private BleRequest request;

    /**
     * Length field of the first notification of a reply, or -1 when its header is not this cmd.
     */
    public int getLength(byte[] value) {
        if (value == null || value.length < 8 || !BleCommonUtil.isCmd(cmd, value)) {
            return -1;
        }
        return BleCommonUtil.bytesToInt(value, 4);
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public BleRequest getRequest() {
        return request;
    }

    public void setRequest(BleRequest request) {
        this.request = request;
    }
}
