/*
 * Carries one device code as the body of a bind-device request; the value stays null until set.
 */
package com.selledor.service.api.home.reqbean;

public class BindDeviceRequest {
    private String deviceCode;

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }
}
