package com.selledor.bluetooth;

/**
 * Byte conversions of the device frames, all big-endian.
 */
public class NumberProcessUtil {

    public static byte[] int2byte(int value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }

    public static byte[] short2Byte(short value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] long2Byte(long value) {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++) {
            bytes[i] = (byte) (value >> (56 - 8 * i));
        }
        return bytes;
    }

    /**
     * a followed by b; a may be null.
     */
    public static byte[] copyByteArray(byte[] a, byte[] b) {
        if (a == null) {
            return b.clone();
        }
        byte[] bytes = new byte[a.length + b.length];
        System.arraycopy(a, 0, bytes, 0, a.length);
        System.arraycopy(b, 0, bytes, a.length, b.length);
        return bytes;
    }

    /**
     * Bytes from (inclusive) to to (exclusive); null when that range is empty.
     */
    public static byte[] cutByteArray(byte[] bytes, int from, int to) {
        if (from >= to) {
            return null;
        }
        byte[] cut = new byte[to - from];
        System.arraycopy(bytes, from, cut, 0, to - from);
        return cut;
    }

    public static Integer byte2int(byte[] bytes) {
        return byte2long(bytes).intValue();
    }

    /**
     * The bytes read as one unsigned big-endian number.
     */
    public static Long byte2long(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xFF);
        }
        return value;
    }
}
