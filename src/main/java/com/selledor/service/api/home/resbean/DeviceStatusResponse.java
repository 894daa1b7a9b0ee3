/*
 * Carries a device's number, code, bluetooth password and usage state as returned by the status
 * lookup.
 */
package com.selledor.service.api.home.resbean;

/**
 * Answer of device_status: useStatus 1-3/200 usable, 4/5 faulty (see HomeTestActivity).
 */
public class DeviceStatusResponse {
    private String deviceNo;
    private String deviceCode;
    private String blePassword;
    /**
     * Primitive, so an answer without useStatus reads as 0, which falls in neither group listed
     * above.
     */
    private int useStatus;
    /**
     * A flag of its own that is read separately from useStatus; nothing here derives one from the
     * other.
     */
    private boolean available;

    public String getDeviceNo() {
        return deviceNo;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public String getBlePassword() {
        return blePassword;
    }

    public void setBlePassword(String blePassword) {
        this.blePassword = blePassword;
    }

    public int getUseStatus() {
        return useStatus;
    }

    public void setUseStatus(int useStatus) {
        this.useStatus = useStatus;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }
}
