/*
 * Plain holder for one image-data reply: code and result, the offset and length the chunk covers,
 * and the chunk bytes. The data array is stored and returned as the same reference, so changes to
 * it are seen by every holder; it is null until set.
 */
package com.velnodor.suregna.blekit.bean;

public class BleImageDataResult {

    private int code;
    private int result;
    private int offset;
    private int length;
    private byte[] data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
