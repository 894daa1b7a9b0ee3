/*
 * Two independent static helpers: one reads a byte range from a file, clipped to the file's end,
 * and one computes a CRC-32 checksum over a byte array.
 */
package com.selledor.bluetooth;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

/**
 * 蓝牙工具类
 */

public  class BtUtil {
    /**
     * 读取文件指定部分位置转化成byte数组（二进制字节数组）
     * @param upgradeFile 文件
     * @param byteOffset 开始读取的位置
     * @param byteCount 要读取的字节数
     * @return 读取到的字节数组
     * @throws IOException
     */
    public static byte[] getFileByte(File upgradeFile,int byteOffset ,int byteCount) throws IOException {
        if(byteCount > Integer.MAX_VALUE){
            System.out.println("file too big...");
            return new byte[0];
        }
        long fileLength = upgradeFile.length();
        // An offset at or past the end of the file yields an empty array rather than an exception.
        if(byteOffset >= fileLength){
            System.out.println("byteOffset >= fileLength");
            return new byte[0];

        }
        // Clips the count to the bytes left: for a 100-byte file with offset 90 and count 20, only
        // 10 bytes are read.
        if(byteOffset +byteCount >fileLength){
            byteCount = (int)(fileLength-byteOffset);
        }
        FileInputStream in = new FileInputStream(upgradeFile);
        int offset=0;
        int numRead = 0;
        in.skip(byteOffset);
        byte[] bytes = new byte[byteCount];
        // Loops because a single read may return fewer bytes than asked; it stops when the array
        // is full or the stream ends.
        while (offset < bytes.length
                && (numRead = in.read(bytes, offset, bytes.length-offset)) >=0) {
            offset += numRead;
            byteCount -= numRead;
        }
        in.close();
        return bytes;
    }

    /**
     * 获取byte数组的校验码
     * @param bytes
     * @return
     */
    public static long getCrc32(byte[] bytes){
        CRC32 crc32 = new CRC32();
        crc32.update(bytes);
        // CRC-32 is an unsigned 32-bit value, so the long result lies between 0 and 4,294,967,295.
        return crc32.getValue(); // 得到校验码

    }
}
