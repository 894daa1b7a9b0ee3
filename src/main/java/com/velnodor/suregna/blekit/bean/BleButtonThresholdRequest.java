/*
 * Request payload carrying three thresholds, packed as consecutive 16-bit fields into a 6-byte
 * array.
 */
package com.velnodor.suregna.blekit.bean;

import com.velnodor.suregna.blekit.BleCommonUtil;

public class BleButtonThresholdRequest extends BleRequest {

    private int shortValue;
    private int longOnValue;
    private int longOffValue;

    public int getShortValue() {
        return shortValue;
    }

    public void setShortValue(int shortValue) {
        this.shortValue = shortValue;
    }

    public int getLongOnValue() {
        return longOnValue;
    }

    public void setLongOnValue(int longOnValue) {
        this.longOnValue = longOnValue;
    }

    public int getLongOffValue() {
        return longOffValue;
    }

    public void setLongOffValue(int longOffValue) {
        this.longOffValue = longOffValue;
    }

    @Override
    public byte[] getBytes() {
        // Short value goes at offsets 0-1, long-on at 2-3 and long-off at 4-5; any new field must
        // extend totalLength and take the next free offset.
        int totalLength = 2 * 3;
        byte[] bytes = new byte[totalLength];
        System.arraycopy(BleCommonUtil.int16ToBytes(shortValue), 0, bytes, 0, 2);
        System.arraycopy(BleCommonUtil.int16ToBytes(longOnValue), 0, bytes, 2, 2);
        System.arraycopy(BleCommonUtil.int16ToBytes(longOffValue), 0, bytes, 4, 2);
        return bytes;
    }
}
