/*
 * Plain holder for a network-info reply: code and result, plus the Wi-Fi name and password, IP and
 * MAC as strings. Each string is kept exactly as set and reads null until a setter runs; the ints
 * read 0 until then.
 */
package com.velnodor.suregna.blekit.bean;

public class BleNetworkInfoResult {

    private int code;
    private int result;
    private String ssid;
    private String password;
    private String ip;
    private String mac;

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

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }
}
