/*
 * Plain holder for a voltage reply: code, result and the voltage as an int, whose unit the class
 * does not fix; all read 0 until set.
 */
package com.velnodor.suregna.blekit.bean;

public class BleVoltageResult {

    private int code;
    private int result;
    private int voltage;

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

    public int getVoltage() {
        return voltage;
    }

    public void setVoltage(int voltage) {
        this.voltage = voltage;
    }
}
