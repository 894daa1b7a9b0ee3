/*
 * Plain holder for a device-info reply: a code, the device code string and the software and
 * hardware numbers, set and read with no checks. Until the setters run, the ints read 0 and
 * deviceCode reads null, so 0 cannot be told apart from never set.
 */
package com.velnodor.suregna.blekit.bean;

public class BleDeviceInfoResult {

    private int code;
    private String deviceCode;
    private int software;
    private int hardware;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public int getSoftware() {
        return software;
    }

    public void setSoftware(int software) {
        this.software = software;
    }

    public int getHardware() {
        return hardware;
    }

    public void setHardware(int hardware) {
        this.hardware = hardware;
    }
}
