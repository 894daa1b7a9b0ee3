/*
 * Plain holder for the image-length reply: code, result, the total image length and a token
 * string. The ints read 0 and the token null until set, and nothing checks that length is
 * positive.
 */
package com.velnodor.suregna.blekit.bean;

public class BleImageLengthResult {

    private int code;
    private int result;
    private int length;
    private String token;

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

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
