package com.velnodor.suregna.blekit;

import com.velnodor.suregna.blekit.bean.BleImageDataRequest;
import com.velnodor.suregna.blekit.bean.BleNetworkAddRequest;
import com.velnodor.suregna.blekit.bean.BleRequest;
import com.velnodor.suregna.blekit.bean.BleTaskRequest;
import com.velnodor.suregna.blekit.bean.BleUpgradeByUrlRequest;

import java.util.zip.CRC32;

/**
 * Builds request packets as a 4-byte command, a 4-byte length, the body, then a 4-byte CRC32 of
 * the body. The length field counts body plus CRC, so a 3-byte body gives length 7 and a 15-byte
 * packet. An empty body gives an 8-byte packet with length 0 and no CRC.
 */
public class BleRequestUtil {

    /**
     * 构建完整的请求包
     * 4byte命令符 ＋ 4byte包长度 ＋ 数据包 ＋ 4byte CRC(数据包)
     *
     * @param cmd          4byte命令符
     * @param bleroRequest 数据
     * @return 请求包
     */
    public static byte[] getBleRequest(String cmd, BleRequest bleroRequest) {
        if (null == bleroRequest || null == cmd) {
            return null;
        }
        // A null body aborts with null, but an empty body still yields a header-only packet.
        byte[] bodyBytes = bleroRequest.getBytes();
        if (null == bodyBytes) {
            return null;
        }
        return getBleRequest(cmd, bodyBytes);
    }

    /**
     * 构建完整的请求包
     * 4byte命令符 ＋ 4byte包长度 ＋ 数据包 ＋ 4byte CRC(数据包)
     *
     * @param cmd              4byte命令符
     * @param bleroTaskRequest 数据
     * @return 请求包
     */
    public static byte[] getBleRequest(String cmd, BleTaskRequest bleroTaskRequest) {
        if (null == bleroTaskRequest || null == cmd) {
            return null;
        }
        byte[] bodyBytes = bleroTaskRequest.getBytes();
        if (null == bodyBytes) {
            return null;
        }
        return getBleRequest(cmd, bodyBytes);
    }

    /**
     * 构建完整的请求包
     * 4byte命令符 ＋ 4byte包长度 ＋ 数据包 ＋ 4byte CRC(数据包)
     *
     * @param cmd                     4byte命令符
     * @param bleroUpgradeByUrlRequest 数据
     * @return 请求包
     */
    public static byte[] getBleRequest(String cmd, BleUpgradeByUrlRequest bleroUpgradeByUrlRequest) {
        if (null == bleroUpgradeByUrlRequest || null == cmd) {
            return null;
        }
        byte[] bodyBytes = bleroUpgradeByUrlRequest.getBytes();
        if (null == bodyBytes) {
            return null;
        }
        return getBleRequest(cmd, bodyBytes);
    }

    /**
     * 构建完整的请求包
     * 4byte命令符 ＋ 4byte包长度 ＋ 数据包 ＋ 4byte CRC(数据包)
     *
     * @param cmd                    4byte命令符
     * @param bleNetworkAddRequest 数据
     * @return 请求包
     */
    public static byte[] getBleRequest(String cmd, BleNetworkAddRequest bleNetworkAddRequest) {
        if (null == bleNetworkAddRequest || null == cmd) {
            return null;
        }
        byte[] bodyBytes = bleNetworkAddRequest.getBytes();
        if (null == bodyBytes) {
            return null;
        }
        return getBleRequest(cmd, bodyBytes);
    }

    /**
     * 构建完整的请求包
     * 4byte命令符 ＋ 4byte包长度 ＋ 数据包 ＋ 4byte CRC(数据包)
     *
     * @param cmd                4byte命令符
     * @param imageDataRequest 数据
     * @return 请求包
     */
    public static byte[] getBleRequest(String cmd, BleImageDataRequest imageDataRequest) {
        if (null == imageDataRequest || null == cmd) {
            return null;
        }
        byte[] bodyBytes = imageDataRequest.getBytes();
        if (null == bodyBytes) {
            return null;
        }
        return getBleRequest(cmd, bodyBytes);
    }

    /**
     * 构建完整的请求包
     * 4byte命令符 ＋ 4byte包长度 ＋ 数据包 ＋ 4byte CRC(数据包)
     *
     * @param cmd      4byte命令符
     * @param bodyStr 特定指令对应的指令参数
     * @return 请求包
     */
    public static byte[] getBleRequest(String cmd, String bodyStr) {
        // cmd is checked by character count, while the header copies the first four bytes of its
        // default-charset encoding.
        if (null == cmd || cmd.length() != 4) {
            return null;
        }
        byte[] byt;
        int bodyBytesLen = 0;
        // A null or empty bodyStr means no body and no CRC are written.
        if (null != bodyStr && !bodyStr.isEmpty()) {
            // body长度 ＋ CRC长度
            bodyBytesLen = bodyStr.getBytes().length + 4;
        }
        // 包总数据长度 命令符 ＋ 包长度头 ＋ body长度 ＋ CRC长度
        int totalLen = 8 + bodyBytesLen;
        byt = new byte[totalLen];
        //调用特定方式组合请求包,若包头设置错误返回
        if (!setBleRequestHeader(byt, cmd)) {
            return null;
        }
        //调用特定方式组合请求包,若请求包包长度段设置错误返回
        if (!setBleRequestLength(byt, bodyBytesLen)) {
            return null;
        }
        //调用特定方式组合请求包,若body属性设置错误返回
        if (bodyBytesLen > 0 && !setBleRequestBody(byt, bodyStr)) {
            return null;
        }
        return byt;
    }

    /**
     * 构建完整的请求包
     * 4byte命令符 ＋ 4byte包长度 ＋ 数据包 ＋ 4byte CRC(数据包)
     *
     * @param cmd 4byte命令符
     * @return 请求包
     */
    public static byte[] getBleRequest(String cmd) {
        // The empty body string yields the bare 8-byte header packet.
        return getBleRequest(cmd, "");

    }

    /**
     * 构建完整的请求包
     * 4byte命令符 ＋ 4byte包长度 ＋ 数据包 ＋ 4byte CRC(数据包)
     *
     * @param cmd      4byte命令符
     * @param bodyBytes 特定指令对应的指令参数
     * @return 请求包
     */
    public static byte[] getBleRequest(String cmd, byte[] bodyBytes) {
        if (null == cmd || cmd.length() != 4) {
            return null;
        }
        byte[] byt;
        int bodyBytesLen = 0;
        if (null != bodyBytes && bodyBytes.length > 0) {
            // body长度 ＋ CRC长度
            bodyBytesLen = bodyBytes.length + 4;
        }
        // 包总数据长度 命令符 ＋ 包长度头 ＋ body长度 ＋ CRC长度
        int totalLen = 8 + bodyBytesLen;
        byt = new byte[totalLen];
        //调用特定方式组合请求包,若包头设置错误返回
        if (!setBleRequestHeader(byt, cmd)) {
            return null;
        }
        //调用特定方式组合请求包,若请求包包长度段设置错误返回
        if (!setBleRequestLength(byt, bodyBytesLen)) {
            return null;
        }
        //调用特定方式组合请求包,若body属性设置错误返回
        if (bodyBytesLen > 0 && !setBleRequestBody(byt, bodyBytes)) {
            return null;
        }
        return byt;
    }

    /**
     * 封包包头
     * Mgram头属性4byte命令符 填充到请求包
     *
     * @param byt    dataSource
     * @param cmdStr 目标固件指令名
     * @return 是否成功
     */
    private static boolean setBleRequestHeader(byte[] byt, String cmdStr) {
        if (null == byt || byt.length < 4 || null == cmdStr || cmdStr.length() != 4) {
            return false;
        }
        System.arraycopy(cmdStr.getBytes(), 0, byt, 0, 4);
        return true;
    }

    /**
     * 封包包长头
     * 1.Mgram包 4byte 包长度头（计算方式：Mgram  body + CRC length）
     *
     * @param byt       dataSource
     * @param bodyBytesLen 包大小
     * @return 是否成功
     */
    private static boolean setBleRequestLength(byte[] byt, int bodyBytesLen) {
        // A negative length is rejected; zero is valid for packets without a body.
        if (null == byt || byt.length < 8 || bodyBytesLen < 0) {
            return false;
        }
        System.arraycopy(ByteUtils.intToBytes(bodyBytesLen), 0, byt, 4, 4);
        return true;
    }

    /**
     * 封包包体body
     *
     * @param byt     dataSource
     * @param bodyStr bodyStr
     * @return 是否成功
     */
    private static boolean setBleRequestBody(byte[] byt, String bodyStr) {
        // 12 is the 8 header bytes plus the 4 CRC bytes that surround the body.
        if (null == byt || null == bodyStr || byt.length < bodyStr.getBytes().length + 12) {
            return false;
        }
        byte[] bodyByte = bodyStr.getBytes();
        int bodyLen = bodyByte.length;
        CRC32 crc32 = new CRC32();
        crc32.update(bodyByte, 0, bodyLen);
        // The cast keeps the low 32 bits, so the bit pattern is unchanged. CRC32 of "123456789" is
        // 0xCBF43926, which is stored as the int -873187034.
        int cc = (int) crc32.getValue();
        // 添加body部分byte
        System.arraycopy(bodyByte, 0, byt, 8, bodyLen);
        // CRC添加
        System.arraycopy(ByteUtils.intToBytes(cc), 0, byt, 8 + bodyLen, 4);
        return true;
    }

    /**
     * 封包包体body
     *
     * @param byt       dataSource
     * @param bodyBytes 特定指令携带参数
     * @return 是否成功
     */
    private static boolean setBleRequestBody(byte[] byt, byte[] bodyBytes) {
        // The buffer must hold 8 header bytes, the body and 4 CRC bytes; getBleRequest always
        // sizes it that way.
        if (null == byt || null == bodyBytes || byt.length < bodyBytes.length + 12) {
            return false;
        }

        int bodyLen = bodyBytes.length;
        CRC32 crc32 = new CRC32();
        crc32.update(bodyBytes, 0, bodyLen);
        int cc = (int) crc32.getValue();
        // 添加body部分byte
        System.arraycopy(bodyBytes, 0, byt, 8, bodyLen);
        // CRC添加
        System.arraycopy(ByteUtils.intToBytes(cc), 0, byt, 8 + bodyLen, 4);
        return true;
    }
}
