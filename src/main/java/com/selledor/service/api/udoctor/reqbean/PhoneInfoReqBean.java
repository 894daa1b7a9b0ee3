/*
 * Gathers facts about the phone for a log report: identifiers, network and bluetooth addresses,
 * brand, model, OS version and number, plus a nested SystemInfoReqBean.
 */
package com.selledor.service.api.udoctor.reqbean;

/**
 * Phone facts for the log report; id is the server's id for this phone.
 */
public class PhoneInfoReqBean {
    /**
     * Long, not long, so it stays null until set, unlike the primitive id in SystemInfoReqBean,
     * which reads 0 when unset.
     */
    private Long id;
    private String uniqueId;
    /**
     * The identifier fields are plain strings kept as given, and nothing here checks their format.
     */
    private String imei;
    /**
     * wlanMac and btMac are separate addresses, and either may be null while the other is set.
     */
    private String wlanMac;
    private String btMac;
    private String phoneBrand;
    private String phoneModel;
    private String osVersion;
    private String phoneNumber;
    /**
     * Held by reference, so changes made to the nested bean after it is set also show in this
     * object.
     */
    private SystemInfoReqBean systemInfo;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getWlanMac() {
        return wlanMac;
    }

    public void setWlanMac(String wlanMac) {
        this.wlanMac = wlanMac;
    }

    public String getBtMac() {
        return btMac;
    }

    public void setBtMac(String btMac) {
        this.btMac = btMac;
    }

    public String getPhoneBrand() {
        return phoneBrand;
    }

    public void setPhoneBrand(String phoneBrand) {
        this.phoneBrand = phoneBrand;
    }

    public String getPhoneModel() {
        return phoneModel;
    }

    public void setPhoneModel(String phoneModel) {
        this.phoneModel = phoneModel;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public SystemInfoReqBean getSystemInfo() {
        return systemInfo;
    }

    public void setSystemInfo(SystemInfoReqBean systemInfo) {
        this.systemInfo = systemInfo;
    }
}
