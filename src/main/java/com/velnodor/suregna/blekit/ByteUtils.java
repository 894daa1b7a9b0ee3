/*
 * Writes an int as 4 little-endian bytes, low byte first; for example 0x01020304 becomes 04 03 02
 * 01.
 */
package com.velnodor.suregna.blekit;

/**
 * int转为4byte，低字节在前，与BleCommonUtil.bytesToInt读取方式一致
 */
public class ByteUtils {

    public static byte[] intToBytes(int value) {
        byte[] src = new byte[4];
        src[0] = (byte) (value & 0xFF);
        src[1] = (byte) ((value >> 8) & 0xFF);
        src[2] = (byte) ((value >> 16) & 0xFF);
        src[3] = (byte) ((value >> 24) & 0xFF);
        return src;
    }
}
