/*
 * Settings holder with four string values exposed through plain getters and setters. The fields
 * are package-private, so code in the same package can also read or write them directly. No setter
 * checks or converts its value, and null is stored as given.
 */
package com.velnodor.suregna.framework.bean;

public class ServerSetting {

    String buyDeviceUrl;
    String testDayGoodUrl;
    String shopUrl;
    String wechatName;

    public String getBuyDeviceUrl() {
        return buyDeviceUrl;
    }

    public void setBuyDeviceUrl(String buyDeviceUrl) {
        this.buyDeviceUrl = buyDeviceUrl;
    }

    public String getTestDayGoodUrl() {
        return testDayGoodUrl;
    }

    public void setTestDayGoodUrl(String testDayGoodUrl) {
        this.testDayGoodUrl = testDayGoodUrl;
    }

    public String getShopUrl() {
        return shopUrl;
    }

    public void setShopUrl(String shopUrl) {
        this.shopUrl = shopUrl;
    }

    public String getWechatName() {
        return wechatName;
    }

    public void setWechatName(String wechatName) {
        this.wechatName = wechatName;
    }
}
