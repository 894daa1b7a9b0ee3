/*
 * Holds one device's record as a plain bean, with each field reached through a getter/setter pair,
 * and renders itself as JSON through fastjson in toString. The port, ip and deviceNo accessors
 * override Device's, so values set through a Device reference are stored in this class's own
 * fields. DeviceRecordManager writes instances with fastjson's toJSONString and reads them back
 * with parseObject. The getters therefore decide which properties go into the JSON, and the
 * setters decide which properties come back.
 */
package com.velnodor.suregna.culab.mode;

import com.alibaba.fastjson.JSON;

public class DeviceFromServer extends Device {

    private String deviceNo;
    private String ip;
    private String mac;
    private int port;
    private boolean ocuppied;   // 设备是否被占用
    private String ocuppiedIp;  // 被占用的 ip
    private String ocuppiedLanIp;
    private String ocuppiedUsername;    // 被占用的用户名
    private boolean existTasks; // 是否存在任务
    private String apMac;   // 当前链接 Wifi 的 mac
    private String apSsid;  // 当前链接的 wifi 名称
    private boolean apIsHotspot;    // 当前Wifi是否为热点
    private boolean online;
    private String wanIp;   // 外网ip
    private String lanIp;   // 内网ip
    private String schema;  // 类型
    private String appConnPassword;
    private int useStatus;
    private boolean available;
    private String owner;
    private String updateDate;
    private boolean secondHand;
    private int deviceSubConnType;
    private int status;
    private int deviceConnType;

    /**
     * fastjson's parseObject can build an instance through this no-argument constructor and then
     * fill it through the setters. Every field starts at its Java default: null, false or 0.
     */
    public DeviceFromServer() {

    }

    public boolean isSecondHand() {
        return secondHand;
    }

    public void setSecondHand(boolean secondHand) {
        this.secondHand = secondHand;
    }

    /**
     * DeviceInfo.isBle reads this sub-type together with getDeviceConnType(). Changing the numbers
     * stored here changes what isBle reports.
     */
    public int getDeviceSubConnType() {
        return deviceSubConnType;
    }

    public void setDeviceSubConnType(int deviceSubConnType) {
        this.deviceSubConnType = deviceSubConnType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * DeviceInfo compares this value with UserInfo.DEVICE_CONN_TYPE_WIFI.
     */
    public int getDeviceConnType() {
        return deviceConnType;
    }

    public void setDeviceConnType(int deviceConnType) {
        this.deviceConnType = deviceConnType;
    }

    public String getApSsid() {
        return apSsid;
    }

    public void setApSsid(String apSsid) {
        this.apSsid = apSsid;
    }

    public String getOcuppiedLanIp() {
        return ocuppiedLanIp;
    }

    public void setOcuppiedLanIp(String ocuppiedLanIp) {
        this.ocuppiedLanIp = ocuppiedLanIp;
    }

    /**
     * Returns this class's own port field. Callers that go through Device's getPort therefore see
     * what setPort stored here.
     */
    @Override
    public int getPort() {
        return port;
    }

    @Override
    public void setPort(int port) {
        this.port = port;
    }

    public boolean isApIsHotspot() {
        return apIsHotspot;
    }

    public void setApIsHotspot(boolean apIsHotspot) {
        this.apIsHotspot = apIsHotspot;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public String getWanIp() {
        return wanIp;
    }

    public void setWanIp(String wanIp) {
        this.wanIp = wanIp;
    }

    public String getLanIp() {
        return lanIp;
    }

    public void setLanIp(String lanIp) {
        this.lanIp = lanIp;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getAppConnPassword() {
        return appConnPassword;
    }

    public void setAppConnPassword(String appConnPassword) {
        this.appConnPassword = appConnPassword;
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

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    /**
     * Like getPort, this returns the subclass field rather than anything Device keeps itself.
     */
    @Override
    public String getIp() {
        return ip;
    }

    @Override
    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * The device number is the identifier that DeviceRecordManager.setLastDeviceNo stores
     * separately under its own key.
     */
    @Override
    public String getDeviceNo() {
        return deviceNo;
    }

    @Override
    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public boolean isOcuppied() {
        return ocuppied;
    }

    public void setOcuppied(boolean ocuppied) {
        this.ocuppied = ocuppied;
    }

    public String getOcuppiedIp() {
        return ocuppiedIp;
    }

    public void setOcuppiedIp(String ocuppiedIp) {
        this.ocuppiedIp = ocuppiedIp;
    }

    public String getOcuppiedUsername() {
        return ocuppiedUsername;
    }

    public void setOcuppiedUsername(String ocuppiedUsername) {
        this.ocuppiedUsername = ocuppiedUsername;
    }

    public boolean isExistTasks() {
        return existTasks;
    }

    public void setExistTasks(boolean existTasks) {
        this.existTasks = existTasks;
    }

    public String getApMac() {
        return apMac;
    }

    public void setApMac(String apMac) {
        this.apMac = apMac;
    }

    /**
     * fastjson builds the string from the public getters. Boolean is-getters such as isOnline
     * appear as keys without the "is" prefix, for example "online".
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
