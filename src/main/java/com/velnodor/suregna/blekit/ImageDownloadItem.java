/*
 * Accumulates received image chunks for one device into a single JPEG file under the configured
 * image directory. It tracks how many bytes have been written against the expected total. Each
 * saveImageData call appends at the end of that file, so chunks must be passed in arrival order.
 */
package com.velnodor.suregna.blekit;

import com.velnodor.suregna.util.AppConfig;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;

public class ImageDownloadItem {

    public final static int BLOCK_LENGTH = 2 * 1024;

    private String deviceCode;
    private int totalLength;
    private int nowLength;
    private String imagePath;

    public ImageDownloadItem(int totalLength, String deviceCode) {
        this.totalLength = totalLength;
        this.deviceCode = deviceCode;
        nowLength = 0;
        // The millisecond timestamp gives each download from the same device a distinct file name.
        imagePath = AppConfig.FILE_IMAGE_DIR_ROOT + File.separator + deviceCode + "-" + new Date().getTime() + ".jpg";
    }

    /**
     * Writes the first length bytes of appendData at the file's current end; the write position
     * comes from the file length, not from offset. Returns false when the file cannot be created.
     */
    public boolean saveImageData(byte[] appendData, int offset, int length) {
        File file = new File(imagePath);
        if (!file.exists()) {
            boolean isSuccess = false;
            try {
                isSuccess = file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (!isSuccess) {
                return false;
            }
        }
        RandomAccessFile randomFile = null;
        try {
            randomFile = new RandomAccessFile(imagePath, "rw");
            long fileLength = randomFile.length();
            randomFile.seek(fileLength);
            randomFile.write(appendData, 0, length);
            // Counted only after the write succeeds, so a failed write leaves nowLength unchanged.
            nowLength += length;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (randomFile != null) {
                try {
                    randomFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    public int getTotalLength() {
        return totalLength;
    }

    public int getNowLength() {
        return nowLength;
    }

    public String getImagePath() {
        return imagePath;
    }
}
