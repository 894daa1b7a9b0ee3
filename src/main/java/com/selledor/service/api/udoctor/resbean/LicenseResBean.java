/*
 * Wraps the encrypted license returned by the server together with the server time, a
 * first-request flag and an ignore-check flag. The license is decrypted lazily into a LicenseJson:
 * getLicenseJson calls encodeAESLicense the first time and caches the result. setLicense clears
 * that cache, so the next getLicenseJson decrypts the new value.
 */
package com.selledor.service.api.udoctor.resbean;

import com.selledor.service.crypto.AESUtils;
import com.selledor.service.utils.LogUtil;
import com.google.gson.Gson;

/**
 * <b>功能：</b>LicenseResBean<br>
 */
public class LicenseResBean {
    /*加密后的当前license*/
    private String license;

    /*是否首次请求*/
    private boolean isFirstRequest;

    /*当前服务器时间*/
    private String serverTime;

    /*是否忽略期限检查*/
    private boolean ignoreCheck;

    /**
     * Stored with getKey/setKey only; getLicenseJson decrypts with the key passed to it, not with
     * this field.
     */
    private String key;

    /*解密后的license，setLicense时清空*/
    private LicenseJson licenseJson;

    public String getLicense() {
        return license;
    }

    public void setLicense(String license) {
        // Clearing the cached object first means a later getLicenseJson cannot return the parsed
        // form of the previous license.
        this.licenseJson = null;
        this.license = license;
    }

    public boolean isFirstRequest() {
        return isFirstRequest;
    }

    public void setFirstRequest(boolean firstRequest) {
        isFirstRequest = firstRequest;
    }

    public String getServerTime() {
        return serverTime;
    }

    public void setServerTime(String serverTime) {
        this.serverTime = serverTime;
    }

    public boolean isIgnoreCheck() {
        return ignoreCheck;
    }

    public void setIgnoreCheck(boolean ignoreCheck) {
        this.ignoreCheck = ignoreCheck;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * 解析证书
     *
     * @param key 用于解密证书的 AES key
     */
    public LicenseJson getLicenseJson(String key) {
        // Only a non-null result is cached, so a failed decryption is retried on every call. Once
        // a result is cached, the key argument of later calls has no effect until setLicense
        // resets it.
        if (licenseJson == null)
            licenseJson = encodeAESLicense(key);
        return licenseJson;
    }

    /***
     * 解密加密的证书并封装为对象
     *
     * @param key 用于解密证书的 AES key
     * @return 解密失败或为空时返回 null
     */
    private LicenseJson encodeAESLicense(String key) {
        // Starts empty so that a decryption exception leaves it as "" and the method returns null
        // instead of parsing.
        String licenseJSON = "";
        try {
            String temp = license;
            licenseJSON = AESUtils.decryptBase64(temp, key);
        } catch (Exception e) {
            // The exception is printed and swallowed; the caller only sees a null return.
            e.printStackTrace();
        }
        Gson gson = new Gson();
        // Writes the decrypted plaintext to the application log at error level.
        LogUtil.e("licenseJSON", licenseJSON);
        LicenseJson result = null;
        // Gson can still throw JsonSyntaxException here if the decrypted text is not valid JSON.
        if (!licenseJSON.equals(""))
            result = gson.fromJson(licenseJSON, LicenseJson.class);
        return result;
    }

    /**
     * Inner class filled by Gson, which matches JSON keys to these field names.
     */
    public class LicenseJson {
        /*应用的id*/
        private String appId;

        /*发布日期*/
        private String issueDate;

        /*设备最大授权数*/
        private int maxCount;

        /*截止日期*/
        private String deadDate;

        /*请求服务器更新间隔*/
        private Float updateInterval;

        /*申请设备ID*/
        private String applyDevice;

        private String vendor;

        private String username;

        private String extra;

        public String getAppId() {
            return appId;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getIssueDate() {
            return issueDate;
        }

        public void setIssueDate(String issueDate) {
            this.issueDate = issueDate;
        }

        public int getMaxCount() {
            return maxCount;
        }

        public void setMaxCount(int maxCount) {
            this.maxCount = maxCount;
        }

        public String getDeadDate() {
            return deadDate;
        }

        public void setDeadDate(String deadDate) {
            this.deadDate = deadDate;
        }

        /**
         * Boxed, so it is null when the decrypted JSON has no updateInterval key. A missing
         * maxCount reads as 0 instead, because that field is a primitive int.
         */
        public Float getUpdateInterval() {
            return updateInterval;
        }

        public void setUpdateInterval(Float updateInterval) {
            this.updateInterval = updateInterval;
        }

        public String getApplyDevice() {
            return applyDevice;
        }

        public void setApplyDevice(String applyDevice) {
            this.applyDevice = applyDevice;
        }

        public String getVendor() {
            return vendor;
        }

        public void setVendor(String vendor) {
            this.vendor = vendor;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getExtra() {
            return extra;
        }

        public void setExtra(String extra) {
            this.extra = extra;
        }

    }

}
