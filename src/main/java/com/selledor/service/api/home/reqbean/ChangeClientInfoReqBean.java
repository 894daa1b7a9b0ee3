/*
 * Carries client profile, cycle and device settings as one mutable bean with a getter and setter
 * for every field. Values pass through unchanged: dates and cycle lengths are raw strings with no
 * parsing or checks here. Optional numbers use Integer so an unset value stays null.
 * deviceConnType, serviceStatus and regularPeriod are primitives that read as 0 or false when
 * never set.
 */
package com.selledor.service.api.home.reqbean;

public class ChangeClientInfoReqBean {
    private String username;
    private String nickname;
    /**
     * girlBirthday, boyBirthday and lastBleeding are kept as raw strings. No format is checked, so
     * any text, empty or null, is stored as given.
     */
    private String girlBirthday;
    private String boyBirthday;
    private String lastBleeding;
    /**
     * cycle, commonCycle, minCycle and maxCycle are strings here, while ClientInfoResponse stores
     * the same names as int. Moving a value between the two beans needs parsing, and a non-numeric
     * string only fails at that point.
     */
    private String cycle;
    /**
     * The preferred test time fields are boxed, so null can mark a value that was never set,
     * distinct from 0. Unboxing a null one into an int throws NullPointerException.
     */
    private Integer preferTestTime;
    private Integer preferTestTime61;
    private Integer preferTestTime62;
    private Integer preferTestTime63;
    private Integer preferTestTime64;
    private Integer preferTestTimeAm;
    private Integer preferTestTimeOther;
    private String blePassword;
    private String deviceNo;
    private String commonCycle;
    private String minCycle;
    private String maxCycle;
    /**
     * The explicit null initialisers match Java's default for object fields, so they change
     * nothing at runtime.
     */
    private String wechatUnionID = null;
    private String headImgUrl = null;
    /**
     * deviceConnType and serviceStatus are primitive ints, so a bean that never had them set still
     * reports 0. Code reading it cannot tell that from a real 0.
     */
    private int deviceConnType;
    /**
     * bleedingDays is boxed and can be null, unlike the int of the same name in
     * ClientInfoResponse. Copying a null into that int throws NullPointerException on unboxing.
     */
    private Integer bleedingDays;
    private boolean regularPeriod;
    private int serviceStatus;

    public String getHeadImgUrl() {
        return headImgUrl;
    }

    public void setHeadImgUrl(String headImgUrl) {
        this.headImgUrl = headImgUrl;
    }

    public String getWechatUnionID() {
        return wechatUnionID;
    }

    public void setWechatUnionID(String wechatUnionID) {
        this.wechatUnionID = wechatUnionID;
    }

    public Integer getBleedingDays() {
        return bleedingDays;
    }

    public void setBleedingDays(Integer bleedingDays) {
        this.bleedingDays = bleedingDays;
    }

    /**
     * regularPeriod is a primitive boolean exposed with the is prefix, so it defaults to false and
     * bean tools see the property as regularPeriod.
     */
    public boolean isRegularPeriod() {
        return regularPeriod;
    }

    public void setRegularPeriod(boolean regularPeriod) {
        this.regularPeriod = regularPeriod;
    }

    public int getDeviceConnType() {
        return deviceConnType;
    }

    public void setDeviceConnType(int deviceConnType) {
        this.deviceConnType = deviceConnType;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * This getter sits apart from its setter further down, but both target preferTestTimeOther.
     */
    public Integer getPreferTestTimeOther() {
        return preferTestTimeOther;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getMinCycle() {
        return minCycle;
    }

    public void setMinCycle(String minCycle) {
        this.minCycle = minCycle;
    }

    public String getMaxCycle() {
        return maxCycle;
    }

    public void setMaxCycle(String maxCycle) {
        this.maxCycle = maxCycle;
    }

    public void setPreferTestTimeOther(Integer preferTestTimeOther) {
        this.preferTestTimeOther = preferTestTimeOther;
    }

    public String getBlePassword() {
        return blePassword;
    }

    public void setBlePassword(String blePassword) {
        this.blePassword = blePassword;
    }

    public Integer getPreferTestTimeAm() {
        return preferTestTimeAm;
    }

    public void setPreferTestTimeAm(Integer preferTestTimeAm) {
        this.preferTestTimeAm = preferTestTimeAm;
    }

    public String getCommonCycle() {
        return commonCycle;
    }

    public void setCommonCycle(String commonCycle) {
        this.commonCycle = commonCycle;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public String getCycle() {
        return cycle;
    }

    public void setCycle(String cycle) {
        this.cycle = cycle;
    }

    public Integer getPreferTestTime64() {
        return preferTestTime64;
    }

    public void setPreferTestTime64(Integer preferTestTime64) {
        this.preferTestTime64 = preferTestTime64;
    }

    public Integer getPreferTestTime63() {
        return preferTestTime63;
    }

    public void setPreferTestTime63(Integer preferTestTime63) {
        this.preferTestTime63 = preferTestTime63;
    }

    public Integer getPreferTestTime62() {
        return preferTestTime62;
    }

    public void setPreferTestTime62(Integer preferTestTime62) {
        this.preferTestTime62 = preferTestTime62;
    }

    public Integer getPreferTestTime61() {
        return preferTestTime61;
    }

    public void setPreferTestTime61(Integer preferTestTime61) {
        this.preferTestTime61 = preferTestTime61;
    }

    public Integer getPreferTestTime() {
        return preferTestTime;
    }

    public void setPreferTestTime(Integer preferTestTime) {
        this.preferTestTime = preferTestTime;
    }

    public String getBoyBirthday() {
        return boyBirthday;
    }

    public void setBoyBirthday(String boyBirthday) {
        this.boyBirthday = boyBirthday;
    }

    public String getGirlBirthday() {
        return girlBirthday;
    }

    public void setGirlBirthday(String girlBirthday) {
        this.girlBirthday = girlBirthday;
    }

    public String getLastBleeding() {
        return lastBleeding;
    }

    public void setLastBleeding(String lastBleeding) {
        this.lastBleeding = lastBleeding;
    }

    public int getServiceStatus() {
        return serviceStatus;
    }

    public void setServiceStatus(int serviceStatus) {
        this.serviceStatus = serviceStatus;
    }
}
