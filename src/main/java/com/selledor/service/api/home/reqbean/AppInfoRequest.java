/*
 * Request bean of five string properties describing the client: platform, OS version, app version,
 * device version and cell info. It only stores values, with one getter and setter per field, and
 * each field stays null until set. Unlike the response beans, it is not Serializable.
 */
package com.selledor.service.api.home.reqbean;

public class AppInfoRequest {
    private String platform;
    private String osVersion;
    private String appVersion;
    private String deviceVersion;
    private String cellInfo;

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public String getCellInfo() {
        return cellInfo;
    }

    public void setCellInfo(String cellInfo) {
        this.cellInfo = cellInfo;
    }
}
