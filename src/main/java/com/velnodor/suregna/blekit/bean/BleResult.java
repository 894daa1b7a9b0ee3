/*
 * Plain holder for a reply that carries only a code and a result, both 0 until set.
 */
package com.velnodor.suregna.blekit.bean;

public class BleResult {

    private int code;
    private int result;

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
}
