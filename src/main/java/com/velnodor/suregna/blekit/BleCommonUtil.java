/*
 * Static byte helpers for the BLE packets: they match command headers, convert ints and hex, and
 * extract strings. bytesToInt reads little-endian while intToBytes writes big-endian, so
 * intToBytes(1) read back by bytesToInt gives 16777216.
 */
package com.velnodor.suregna.blekit;

/**
 * 常用的byte转换及判断机制
 */
public class BleCommonUtil {

    /**
     * 判断包指令是否正确,首字节相同且其余三个字节中任一相同即可,为了兼容客户端指令和服务端返回指令同名形式
     *
     * @param cmd  指令名称
     * @param byt8 服务器端返回的头指令
     * @return 是否是某条指令
     */
    public static boolean isCmd(String cmd, byte[] byt8) {
        if (null == cmd || null == byt8) {
            return false;
        }
        // Only the first four header bytes are compared, so longer arrays are accepted.
        if (byt8.length < 4) {
            return false;
        }
        byte[] cmdByte = cmd.getBytes();
        if (cmdByte.length != 4) {
            return false;
        }
        // A match needs byte 0 equal and any one of bytes 1 to 3 equal: "NWIF" matches header
        // "NXYF" through byte 3, but not "NXYZ".
        if (cmdByte[0] != byt8[0] || (cmdByte[1] != byt8[1] && cmdByte[2] != byt8[2] && cmdByte[3] != byt8[3])) {
            return false;
        }
        return true;
    }

    /**
     * 把byte转化为int，字节串采用低字节存储在前，高字节存储在后的方法
     *
     * @param bRefArr   数组
     * @param startByte 转换起始byte位置
     * @return int值
     */
    public static int bytesToInt(byte bRefArr[], int startByte) {
        // Bytes are summed little-endian from startByte: {0x01, 0x02, 0x00, 0x00} gives 513. Fewer
        // than four bytes left from startByte throws, and a top byte of 0x80 or more gives a
        // negative result.
        int iOutcome = 0;
        byte bLoop;
        for (int i = 0; i < 4; i++) {
            if (i == 0) {
                bLoop = bRefArr[i + startByte];
                iOutcome += (bLoop & 0xFF);//1
            } else if (i == 1) {
                bLoop = bRefArr[i + startByte];
                iOutcome += (bLoop & 0xFF) << (8);//2
            } else if (i == 2) {
                bLoop = bRefArr[i + startByte];
                iOutcome += (bLoop & 0xFF) << (8 * 2);//3
            } else if (i == 3) {
                bLoop = bRefArr[i + startByte];
                iOutcome += (bLoop & 0xFF) << (8 * 3);//4
            }
        }
        return iOutcome;
    }

    /**
     * 提取字符串内容，不做octet(8)解析
     *
     * @param buff  bytes
     * @param start 开始截取字段
     * @param len   截取长度，包含'\0'
     * @return null or 字符串
     */
    public static String bytes2String(byte[] buff, int start, int len) {
        try {
            // Decodes with the default charset and takes len as is, so a counted trailing zero
            // byte stays in the string. Bad bounds or a null buffer are caught and yield null.
            return (new String(buff, start, len));
        } catch (Exception e) {
            return (null);
        }
    }

    /**
     * byte转换为HexString
     *
     * @param buff  bytes
     * @param start 开始截取字段
     * @param len   截取长度
     * @return hex
     */
    public static String bytes2HexString(byte[] buff, int start, int len) {
        if (buff == null || start + len > buff.length) {
            return null;
        }
        StringBuilder outStrB = new StringBuilder();
        for (int i = 0; i < len; i++) {
            // Each byte becomes two uppercase hex digits: {0x0A, 0xFF} gives "0AFF", and len 0
            // gives an empty string.
            outStrB.append(String.format("%02X", buff[i + start]));
        }
        return outStrB.toString();
    }

    /**
     * int转换为byt
     *
     * @param length 数字
     * @return byte数组
     */
    public static byte[] int16ToBytes(int length) {
        byte[] lenByte = new byte[2];
        // Writes the low 16 bits big-endian: 300 gives {0x01, 0x2C}, and any higher bits are
        // dropped.
        lenByte[0] = (byte) ((length >> 8) & 0xff);
        lenByte[1] = (byte) (length >> 0 & 0xff);
        return lenByte;
    }

    /**
     * int转为4byte
     *
     * @param value 数字
     * @return byte数组
     */
    public static byte[] intToBytes(int value) {
        byte[] src = new byte[4];
        src[0] = (byte) ((value >> 24) & 0xFF);
        src[1] = (byte) ((value >> 16) & 0xFF);
        src[2] = (byte) ((value >> 8) & 0xFF);
        src[3] = (byte) (value & 0xFF);
        return src;

    }
}
