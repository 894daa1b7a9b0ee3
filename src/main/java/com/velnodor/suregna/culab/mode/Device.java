/*
 * Holds a device number together with an ip string and an int port. There are no checks: port is 0
 * and the strings are null until set.
 */
package com.velnodor.suregna.culab.mode;

public class Device {
    private String deviceNo;
    private String ip;
    private int port;

    public String getDeviceNo() {
        return deviceNo;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }
}
