/*
 * Groups application settings into one mutable bean: several page URLs, a cso-prefixed group of
 * name, certificate, key and credential strings, a list of BLE device prefixes, and boolean
 * feature switches. Every field has a plain getter and setter, and nothing is derived or checked.
 */
package com.selledor.service.api.home.resbean;

import java.util.ArrayList;

public class AppConfigResponse {
    private String buyTestCountUrl;
    private String buyDeviceUrl;
    private String shopUrl;
    private String faqUrl;
    private String introUrl;
    private String testDayGoodUrl;
    private String share4TestCountUrl;

    private String csoName;
    private String csoCert;
    private String csoAppKey;
    private String csoUsername;
    private String csoPassword;
    /**
     * useHx is a Boolean object, not a primitive, so it is null until set. Using it directly in an
     * if, or assigning it to a boolean, then throws NullPointerException.
     * Boolean.TRUE.equals(getUseHx()) reads null as false.
     */
    private Boolean useHx;
    /**
     * Declared as ArrayList rather than List, so the setter accepts only that concrete type. The
     * field stays null until set.
     */
    private ArrayList<String> bleDevicePrefix;
    /**
     * showTestDay, forceCheckWifiBeforeTest, autoUploadDeviceLog and allowImmediateTest are
     * primitives, so each reads false when never set.
     */
    private boolean showTestDay;

    private boolean forceCheckWifiBeforeTest;
    private boolean autoUploadDeviceLog;

    private boolean allowImmediateTest;

    public boolean isAllowImmediateTest() {
        return allowImmediateTest;
    }

    public void setAllowImmediateTest(boolean allowImmediateTest) {
        this.allowImmediateTest = allowImmediateTest;
    }

    public String getFaqUrl() {
        return faqUrl;
    }

    public void setFaqUrl(String faqUrl) {
        this.faqUrl = faqUrl;
    }

    public String getIntroUrl() {
        return introUrl;
    }

    public void setIntroUrl(String introUrl) {
        this.introUrl = introUrl;
    }

    public String getTestDayGoodUrl() {
        return testDayGoodUrl;
    }

    public void setTestDayGoodUrl(String testDayGoodUrl) {
        this.testDayGoodUrl = testDayGoodUrl;
    }

    public String getShare4TestCountUrl() {
        return share4TestCountUrl;
    }

    public void setShare4TestCountUrl(String share4TestCountUrl) {
        this.share4TestCountUrl = share4TestCountUrl;
    }


    public ArrayList<String> getBleDevicePrefix() {
        return bleDevicePrefix;
    }

    /**
     * Stores the caller's list reference without copying, and the getter hands back that same
     * object. Changes made through either reference show up in this bean.
     */
    public void setBleDevicePrefix(ArrayList<String> bleDevicePrefix) {
        this.bleDevicePrefix = bleDevicePrefix;
    }

    public String getShopUrl() {
        return shopUrl;
    }

    public void setShopUrl(String shopUrl) {
        this.shopUrl = shopUrl;
    }

    public String getBuyDeviceUrl() {
        return buyDeviceUrl;
    }

    public void setBuyDeviceUrl(String buyDeviceUrl) {
        this.buyDeviceUrl = buyDeviceUrl;
    }

    public String getBuyTestCountUrl() {
        return buyTestCountUrl;
    }

    public void setBuyTestCountUrl(String buyTestCountUrl) {
        this.buyTestCountUrl = buyTestCountUrl;
    }

    public String getCsoAppKey() {
        return csoAppKey;
    }

    public void setCsoAppKey(String csoAppKey) {
        this.csoAppKey = csoAppKey;
    }

    public String getCsoCert() {
        return csoCert;
    }

    public void setCsoCert(String csoCert) {
        this.csoCert = csoCert;
    }

    public String getCsoName() {
        return csoName;
    }

    public void setCsoName(String csoName) {
        this.csoName = csoName;
    }

    /**
     * Returns the boxed value, null included. The get prefix rather than is follows the JavaBeans
     * rule that is applies only to primitive boolean.
     */
    public Boolean getUseHx() {
        return useHx;
    }

    public void setUseHx(Boolean useHx) {
        this.useHx = useHx;
    }

    public String getCsoUsername() {
        return csoUsername;
    }

    public void setCsoUsername(String csoUsername) {
        this.csoUsername = csoUsername;
    }

    public String getCsoPassword() {
        return csoPassword;
    }

    public void setCsoPassword(String csoPassword) {
        this.csoPassword = csoPassword;
    }

    public boolean isShowTestDay() {
        return showTestDay;
    }

    public void setShowTestDay(boolean showTestDay) {
        this.showTestDay = showTestDay;
    }

    public boolean isForceCheckWifiBeforeTest() {
        return forceCheckWifiBeforeTest;
    }

    public void setForceCheckWifiBeforeTest(boolean forceCheckWifiBeforeTest) {
        this.forceCheckWifiBeforeTest = forceCheckWifiBeforeTest;
    }

    public boolean isAutoUploadDeviceLog() {
        return autoUploadDeviceLog;
    }

    public void setAutoUploadDeviceLog(boolean autoUploadDeviceLog) {
        this.autoUploadDeviceLog = autoUploadDeviceLog;
    }
}
