/*
 * Request payload that packs ten integer settings, each as a 16-bit field via int16ToBytes, into a
 * fixed 20-byte array. The setters only store values and getBytes does the packing on demand. Each
 * call therefore encodes whatever values were last set.
 */
package com.velnodor.suregna.blekit.bean;

import com.velnodor.suregna.blekit.BleCommonUtil;

public class BleBatteryLedRequest extends BleRequest {

    private int lowValue;
    private int led1Value;
    private int led2Value;
    private int led3Value;
    private int led4Value;
    private int led1ChargeValue;
    private int led2ChargeValue;
    private int led3ChargeValue;
    private int led4ChargeValue;
    private int noChargeGain;

    public int getNoChargeGain() {
        return noChargeGain;
    }

    public void setNoChargeGain(int noChargeGain) {
        this.noChargeGain = noChargeGain;
    }

    public int getLowValue() {
        return lowValue;
    }

    public void setLowValue(int lowValue) {
        this.lowValue = lowValue;
    }

    public int getLed1Value() {
        return led1Value;
    }

    public void setLed1Value(int led1Value) {
        this.led1Value = led1Value;
    }

    public int getLed2Value() {
        return led2Value;
    }

    public void setLed2Value(int led2Value) {
        this.led2Value = led2Value;
    }

    public int getLed3Value() {
        return led3Value;
    }

    public void setLed3Value(int led3Value) {
        this.led3Value = led3Value;
    }

    public int getLed4Value() {
        return led4Value;
    }

    public void setLed4Value(int led4Value) {
        this.led4Value = led4Value;
    }

    public int getLed1ChargeValue() {
        return led1ChargeValue;
    }

    public void setLed1ChargeValue(int led1ChargeValue) {
        this.led1ChargeValue = led1ChargeValue;
    }

    public int getLed2ChargeValue() {
        return led2ChargeValue;
    }

    public void setLed2ChargeValue(int led2ChargeValue) {
        this.led2ChargeValue = led2ChargeValue;
    }

    public int getLed3ChargeValue() {
        return led3ChargeValue;
    }

    public void setLed3ChargeValue(int led3ChargeValue) {
        this.led3ChargeValue = led3ChargeValue;
    }

    public int getLed4ChargeValue() {
        return led4ChargeValue;
    }

    public void setLed4ChargeValue(int led4ChargeValue) {
        this.led4ChargeValue = led4ChargeValue;
    }

    @Override
    public byte[] getBytes() {
        // Ten two-byte fields. The offsets fix the wire order: low value at 0, LED values 1 to 4
        // at 2 to 8, charge values 1 to 4 at 10 to 16, and noChargeGain at 18. The declaration
        // order of the fields plays no part. Example: led3ChargeValue lands in bytes 14 and 15.
        int totalLength = 2 * 10;
        byte[] bytes = new byte[totalLength];
        // Each call builds a fresh two-byte array and copies it in. Reordering these lines alone
        // does not change the layout, because the destination offsets are explicit.
        System.arraycopy(BleCommonUtil.int16ToBytes(lowValue), 0, bytes, 0, 2);
        System.arraycopy(BleCommonUtil.int16ToBytes(led1Value), 0, bytes, 2, 2);
        System.arraycopy(BleCommonUtil.int16ToBytes(led2Value), 0, bytes, 4, 2);
        System.arraycopy(BleCommonUtil.int16ToBytes(led3Value), 0, bytes, 6, 2);
        System.arraycopy(BleCommonUtil.int16ToBytes(led4Value), 0, bytes, 8, 2);
        System.arraycopy(BleCommonUtil.int16ToBytes(led1ChargeValue), 0, bytes, 10, 2);
        System.arraycopy(BleCommonUtil.int16ToBytes(led2ChargeValue), 0, bytes, 12, 2);
        System.arraycopy(BleCommonUtil.int16ToBytes(led3ChargeValue), 0, bytes, 14, 2);
        System.arraycopy(BleCommonUtil.int16ToBytes(led4ChargeValue), 0, bytes, 16, 2);
        System.arraycopy(BleCommonUtil.int16ToBytes(noChargeGain), 0, bytes, 18, 2);
        return bytes;
    }
}
