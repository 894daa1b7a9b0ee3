/*
 * Reports a device's connection state together with its number, the time of the change and a cell
 * id, all as plain fields with getters and setters.
 */
package com.selledor.service.api.home.reqbean;

/**
 * status 20 = connected, 40 = closed.
 */
public class DeviceStatusRequest {
    /**
     * Primitive, so a request whose status is never set carries 0, which is neither listed value.
     */
    private int status;
    private String deviceNo;
    private String updateDate;
    private String cellId;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public String getCellId() {
        return cellId;
    }

    public void setCellId(String cellId) {
        this.cellId = cellId;
    }
}
