/*
 * Carries a client's full profile as one mutable bean: identity and contact strings, device
 * binding and connection-type codes, preferred test times, cycle and bleeding figures, service
 * dates and status, and paired max/used counters for tests and days. Accessors only store and
 * return values; remaining counts and date comparisons are left to callers. Numeric fields are
 * primitives that read 0 when never set. Cycle values are int here, while ChangeClientInfoReqBean
 * takes them as strings.
 */
package com.selledor.service.api.home.resbean;

public class ClientInfoResponse {
    /**
     * userUuid is reached through getUser_uuid and setUser_uuid, so JavaBeans-based tools see a
     * property named user_uuid rather than userUuid.
     */
    private String userUuid;

    /**
     * bindedDeviceNo, deviceNo and deviceCode are three separate strings, and setting one never
     * updates the others.
     */
    private String bindedDeviceNo;


    private int deviceSubConnType;

    /**
     * Preferred test times are primitive ints here, unlike the Integer fields of
     * ChangeClientInfoReqBean. A missing value becomes 0 and cannot be told apart from a real 0,
     * and copying a null Integer into one of these throws NullPointerException.
     */
    private int preferTestTime;
    private int preferTestTime61;
    private int preferTestTime62;
    private int preferTestTime63;
    private int preferTestTime64;

    private int preferTestTimeOther;
    private int preferTestTimeAm;

    private String cellId;
    private String retailer;
    private String username;
    private String nickname;
    private String blePassword;
    private String wechatUnionid;
    /**
     * wechatUnionID differs from wechatUnionid only by letter case, and Java treats them as two
     * fields holding separate values. getWechatUnionid and setWechatUnionid touch only the
     * lower-case one.
     */
    private String wechatUnionID;
    private String email;
    private String phone;
    private String address;
    private String wechat;
    private String headImgUrl;
    /**
     * nickname1 is stored separately from nickname, and neither accessor pair reads or writes the
     * other.
     */
    private String nickname1;
    //孕妈首次姨妈时间
    private String lastBleeding;
    private String girlBirthday;
    private String boyBirthday;

    /**
     * status is a string, separate from the int serviceStatus below, and nothing keeps the two in
     * step.
     */
    private String status;
    private String deviceCode;
    private String deviceNo;

    private String duduToken;
    /**
     * duduUsedCount and duduMaxCount are strings despite holding counts, so any arithmetic on them
     * needs parsing first. A non-numeric value fails only at that step.
     */
    private String duduUsedCount;//已用点点币
    private String duduMaxCount;//总共点点币


    /**
     * The service dates are unparsed strings. Comparing them as text orders them correctly only
     * when every value shares one fixed, zero-padded layout.
     */
    private String serviceBeginDate;//服务开始时间
    private String serviceExpireDate;//服务到期时间
    private int serviceSource;//服务券来源
    private int serviceStatus;//服务状态
    /**
     * Max and used counters come in pairs, and nothing enforces used ≤ max. With testMaxCount 10
     * and testUsedCount 3, a caller works out the remaining 7 itself.
     */
    private int testMaxCount;//可测试总数
    private int testUsedCount;//已测试总数

    private boolean hcgNewUi;
    private int bleedingDays;//姨妈天数
    private boolean regularPeriod;
    /**
     * freeMaxDay/freeUsedDay and testMaxDay/testUsedDay follow the same max/used pattern with no
     * check between them, so each pair can hold a used value above its max.
     */
    private int freeMaxDay;//政策天数总数
    private int freeUsedDay;//已测天数
    private int testMaxDay;
    private int testUsedDay;
    /**
     * connectionType, deviceConnType, expectedDeviceConnType and deviceSubConnType are independent
     * int codes. Each defaults to 0, and setting one leaves the others unchanged.
     */
    private int connectionType;
    private int deviceConnType;
    private int expectedDeviceConnType;
    /**
     * testTotalUsedCount is kept apart from testUsedCount, so resetting one leaves the other as it
     * was.
     */
    private int testTotalUsedCount;//累计测试总数

    /**
     * Cycle lengths are ints here while ChangeClientInfoReqBean carries them as strings. Mapping
     * between the two beans needs Integer.parseInt or similar, which throws NumberFormatException
     * on non-numeric text.
     */
    private int minCycle;
    private int maxCycle;
    private int commonCycle;

    private String csoUsername;
    private String csoPassword;
    private int wechatBindMode;
    private int cycle;

    /**
     * Only a getter is declared for userNo, above its field. A bean-property binder therefore sees
     * userNo as read-only, and it stays null unless something assigns the field directly.
     */
    public String getUserNo() {
        return userNo;
    }
    private String userNo;

    public String getNickname1() {
        return nickname1;
    }

    public void setNickname1(String nickname1) {
        this.nickname1 = nickname1;
    }

    public String getHeadImgUrl() {
        return headImgUrl;
    }

    public void setHeadImgUrl(String headImgUrl) {
        this.headImgUrl = headImgUrl;
    }

    public String getServiceExpireDate() {
        return serviceExpireDate;
    }

    public void setServiceExpireDate(String serviceExpireDate) {
        this.serviceExpireDate = serviceExpireDate;
    }

    public String getServiceBeginDate() {
        return serviceBeginDate;
    }

    public void setServiceBeginDate(String serviceBeginDate) {
        this.serviceBeginDate = serviceBeginDate;
    }

    public int getServiceSource() {
        return serviceSource;
    }

    public void setServiceSource(int serviceSource) {
        this.serviceSource = serviceSource;
    }

    public int getServiceStatus() {
        return serviceStatus;
    }

    public void setServiceStatus(int serviceStatus) {
        this.serviceStatus = serviceStatus;
    }

    public String getCellId() {
        return cellId;
    }

    public void setCellId(String cellId) {
        this.cellId = cellId;
    }

    public int getWechatBindMode() {
        return wechatBindMode;
    }

    public void setWechatBindMode(int wechatBindMode) {
        this.wechatBindMode = wechatBindMode;
    }

    /**
     * isHcgNewUi and isRegularPeriod use the is prefix of primitive boolean getters. Their
     * properties are named hcgNewUi and regularPeriod, and both default to false.
     */
    public boolean isHcgNewUi() {
        return hcgNewUi;
    }

    public void setHcgNewUi(boolean hcgNewUi) {
        this.hcgNewUi = hcgNewUi;
    }

    public boolean isRegularPeriod() {
        return regularPeriod;
    }

    public void setRegularPeriod(boolean regularPeriod) {
        this.regularPeriod = regularPeriod;
    }

    public int getBleedingDays() {
        return bleedingDays;
    }

    public void setBleedingDays(int bleedingDays) {
        this.bleedingDays = bleedingDays;
    }

    public int getFreeMaxDay() {
        return freeMaxDay;
    }

    public void setFreeMaxDay(int freeMaxDay) {
        this.freeMaxDay = freeMaxDay;
    }

    public int getFreeUsedDay() {
        return freeUsedDay;
    }

    public void setFreeUsedDay(int freeUsedDay) {
        this.freeUsedDay = freeUsedDay;
    }

    public int getDeviceSubConnType() {
        return deviceSubConnType;
    }

    public void setDeviceSubConnType(int deviceSubConnType) {
        this.deviceSubConnType = deviceSubConnType;
    }

    public String getBindedDeviceNo() {
        return bindedDeviceNo;
    }

    public void setBindedDeviceNo(String bindedDeviceNo) {
        this.bindedDeviceNo = bindedDeviceNo;
    }

    public String getUser_uuid() {
        return userUuid;
    }

    public void setUser_uuid(String userUuid) {
        this.userUuid = userUuid;
    }

    public int getExpectedDeviceConnType() {
        return expectedDeviceConnType;
    }

    public void setExpectedDeviceConnType(int expectedDeviceConnType) {
        this.expectedDeviceConnType = expectedDeviceConnType;
    }

    public int getDeviceConnType() {
        return deviceConnType;
    }

    public void setDeviceConnType(int deviceConnType) {
        this.deviceConnType = deviceConnType;
    }

    public int getTestMaxDay() {
        return testMaxDay;
    }

    public void setTestMaxDay(int testMaxDay) {
        this.testMaxDay = testMaxDay;
    }

    public int getTestUsedDay() {
        return testUsedDay;
    }

    public void setTestUsedDay(int testUsedDay) {
        this.testUsedDay = testUsedDay;
    }

    public int getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    public int getTestTotalUsedCount() {
        return testTotalUsedCount;
    }

    public void setTestTotalUsedCount(int testTotalUsedCount) {
        this.testTotalUsedCount = testTotalUsedCount;
    }

    public int getTestMaxCount() {
        return testMaxCount;
    }

    public void setTestMaxCount(int testMaxCount) {
        this.testMaxCount = testMaxCount;
    }

    public int getTestUsedCount() {
        return testUsedCount;
    }

    public void setTestUsedCount(int testUsedCount) {
        this.testUsedCount = testUsedCount;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getPreferTestTimeOther() {
        return preferTestTimeOther;
    }

    public void setPreferTestTimeOther(int preferTestTimeOther) {
        this.preferTestTimeOther = preferTestTimeOther;
    }

    public String getBlePassword() {
        return blePassword;
    }

    public void setBlePassword(String blePassword) {
        this.blePassword = blePassword;
    }

    /**
     * The preferTestTimeAm getter and setter are split apart in the class but both target the same
     * field.
     */
    public int getPreferTestTimeAm() {
        return preferTestTimeAm;
    }

    public String getLastBleeding() {
        return lastBleeding;
    }

    public void setLastBleeding(String lastBleeding) {
        this.lastBleeding = lastBleeding;
    }


    public void setPreferTestTimeAm(int preferTestTimeAm) {
        this.preferTestTimeAm = preferTestTimeAm;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    /**
     * cycle is a primitive int, so a profile with no cycle set reads as 0 rather than null.
     */
    public int getCycle() {
        return cycle;
    }

    public void setCycle(int cycle) {
        this.cycle = cycle;
    }

    public int getPreferTestTime64() {
        return preferTestTime64;
    }

    public void setPreferTestTime64(int preferTestTime64) {
        this.preferTestTime64 = preferTestTime64;
    }

    public int getPreferTestTime63() {
        return preferTestTime63;
    }

    public void setPreferTestTime63(int preferTestTime63) {
        this.preferTestTime63 = preferTestTime63;
    }

    public int getPreferTestTime62() {
        return preferTestTime62;
    }

    public void setPreferTestTime62(int preferTestTime62) {
        this.preferTestTime62 = preferTestTime62;
    }

    public int getPreferTestTime61() {
        return preferTestTime61;
    }

    public void setPreferTestTime61(int preferTestTime61) {
        this.preferTestTime61 = preferTestTime61;
    }

    public int getPreferTestTime() {
        return preferTestTime;
    }

    public void setPreferTestTime(int preferTestTime) {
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDeviceCode() {
        return deviceCode;
    }

    public void setDeviceCode(String deviceCode) {
        this.deviceCode = deviceCode;
    }

    public String getWechat() {
        return wechat;
    }

    public void setWechat(String wechat) {
        this.wechat = wechat;
    }

    public int getMaxCycle() {
        return maxCycle;
    }

    public void setMaxCycle(int maxCycle) {
        this.maxCycle = maxCycle;
    }

    public int getMinCycle() {
        return minCycle;
    }

    public void setMinCycle(int minCycle) {
        this.minCycle = minCycle;
    }

    /**
     * Reads and writes only the lower-case wechatUnionid field; the differently cased
     * wechatUnionID keeps its own value.
     */
    public String getWechatUnionid() {
        return wechatUnionid;
    }

    public void setWechatUnionid(String wechatUnionid) {
        this.wechatUnionid = wechatUnionid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    /**
     * commonCycle, minCycle and maxCycle are related by name only. No setter checks minCycle ≤
     * commonCycle ≤ maxCycle, so values such as 35, 21 and 30 are all accepted as given.
     */
    public int getCommonCycle() {
        return commonCycle;
    }

    public void setCommonCycle(int commonCycle) {
        this.commonCycle = commonCycle;
    }
}
