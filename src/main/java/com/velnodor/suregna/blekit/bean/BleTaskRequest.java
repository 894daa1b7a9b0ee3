/*
 * Builds the variable-length task payload from fixed capture settings, a required token and an
 * optional JSON-encoded option object. When xclk is positive, a trailing clock value and green
 * gain are appended. Setters only store values, and getBytes validates and packs them on each
 * call. The option object is serialised with fastjson and sent as its JSON text.
 */
package com.velnodor.suregna.blekit.bean;

import com.alibaba.fastjson.JSON;
import com.velnodor.suregna.blekit.BleCommonUtil;

public class BleTaskRequest extends BleRequest {

    private int exposure;
    private int time;
    private String token;
    private int blueGain;
    private int redGain;
    private boolean ledOnOff;
    private int quality;
    private int compressionMode;
    private int imageType;
    private int imageSize;
    private Object option;
    private int xclk;
    private int greenGain;

    public int getXclk() {
        return xclk;
    }

    public void setXclk(int xclk) {
        this.xclk = xclk;
    }

    public int getGreenGain() {
        return greenGain;
    }

    public void setGreenGain(int greenGain) {
        this.greenGain = greenGain;
    }

    public int getExposure() {
        return exposure;
    }

    public void setExposure(int exposure) {
        this.exposure = exposure;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getBlueGain() {
        return blueGain;
    }

    public void setBlueGain(int blueGain) {
        this.blueGain = blueGain;
    }

    public int getRedGain() {
        return redGain;
    }

    public void setRedGain(int redGain) {
        this.redGain = redGain;
    }

    public boolean isLedOnOff() {
        return ledOnOff;
    }

    public void setLedOnOff(boolean ledOnOff) {
        this.ledOnOff = ledOnOff;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    public int getCompressionMode() {
        return compressionMode;
    }

    public void setCompressionMode(int compressionMode) {
        this.compressionMode = compressionMode;
    }

    public int getImageType() {
        return imageType;
    }

    public void setImageType(int imageType) {
        this.imageType = imageType;
    }

    public int getImageSize() {
        return imageSize;
    }

    public void setImageSize(int imageSize) {
        this.imageSize = imageSize;
    }

    public Object getOption() {
        return option;
    }

    public void setOption(Object option) {
        this.option = option;
    }

    @Override
    public byte[] getBytes() {
        // A token is required: a null or empty token, or one longer than 64 encoded bytes, gives
        // no payload.
        if (token == null) {
            return null;
        }
        if (token.isEmpty()) {
            return null;
        }
        int tokenLength = token.getBytes().length;
        if (tokenLength > 64) {
            return null;
        }
        // Only option lengths below 255 are sent; a larger option is sent as length 0 with no
        // body.
        int optionLength = option == null ? 0 : JSON.toJSON(option).toString().getBytes().length;
        if (optionLength >= 255) {
            optionLength = 0;
        }
        // Ten fixed bytes (exposure, time, quality, flags, blue gain, red gain, token length,
        // option length) plus the token and option. Example: an 8-byte token, no option and xclk 0
        // give 18 bytes; a positive xclk adds five more, for 23.
        int totalLength = 2 + 2 + 1 + 1 + 1 + 1 + 1 + 1 + tokenLength + optionLength;
        if (xclk > 0) {
            totalLength = totalLength + 4 + 1;
        }
        byte[] bytes = new byte[totalLength];
        System.arraycopy(BleCommonUtil.int16ToBytes(exposure), 0, bytes, 0, 2);
        System.arraycopy(BleCommonUtil.int16ToBytes(time), 0, bytes, 2, 2);
        bytes[4] = (byte) (quality & 0xFF);
        // Flag byte: LED in bits 0-1 (3 or 0), imageType in bits 2-3, compressionMode in bits 4-5
        // and imageSize in bits 6-7. Each value must fit two bits, because the 0xFF mask does not
        // clip it and a wider value overlaps the next field. Example: LED on, imageType 1,
        // compressionMode 2 and imageSize 1 give 3|4|32|64 = 103.
        bytes[5] = (byte) ((ledOnOff ? 3 : 0) | ((imageSize & 0xFF) << 6) | ((compressionMode & 0xFF) << 4) | ((imageType & 0xFF) << 2));
        bytes[6] = (byte) (blueGain & 0xFF);
        bytes[7] = (byte) (redGain & 0xFF);
        bytes[8] = (byte) (tokenLength & 0xFF);
        System.arraycopy(token.getBytes(), 0, bytes, 9, tokenLength);
        // The option length byte is written even when it is zero, so the receiver always finds it
        // right after the token.
        bytes[9 + tokenLength] = (byte) (optionLength & 0xFF);
        if (optionLength > 0) {
            System.arraycopy(JSON.toJSON(option).toString().getBytes(), 0, bytes, 9 + tokenLength + 1, optionLength);
        }
        // Example: with an 8-byte token and no option, xclk fills bytes 18-21 and greenGain fills
        // byte 22.
        if (xclk > 0) {
            System.arraycopy(BleCommonUtil.intToBytes(xclk), 0, bytes, 9 + tokenLength + 1 + optionLength, 4);
            bytes[9 + tokenLength + 1 + optionLength + 4] = (byte) (greenGain & 0xFF);
        }
        return bytes;
    }
}
