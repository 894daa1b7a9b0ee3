/*
 * Serializable carrier for one person's registration data: profile strings, cycle values, device
 * and activity names, a Bluetooth password and login fields (phone, sms, password, token), plus an
 * int user status. Every value except userStatus is kept as a String, so no parsing, trimming or
 * format checks happen here, and callers must convert and validate before relying on any value.
 */
package com.velnodor.suregna.entity.vo;

import java.io.Serializable;

public class PersonRegisterVo implements Serializable {
	/**
	 * A fixed serial version lets serialized instances stay readable while the field set stays
	 * compatible.
	 */
	private static final long serialVersionUID = -4551364431418744471L;

	private String nickname;
	/**
	 * Birthdays are plain strings, and this class enforces no date format.
	 */
	private String girlBirthday;
	private String boyBirthday;
	private String wechat;
	private String wechatUnionID;
	/**
	 * The cycle values are stored as raw strings, so nothing here checks that they parse as
	 * numbers or that minCycle is at most maxCycle.
	 */
	private String lastCycle;
	private String previousCycle;
	private String ofenCycle;
	private String minCycle;
	private String maxCycle;
	private String preferTestTime;
	private String deviceCode;
	private String deviceName;
	private String activityName;
	
	/**
	 * Kept exactly as given, with no encoding or masking applied by this class.
	 */
	private String blePassword;
	private String phone;
	private String sms;
	private String password;
	private String token;
	/**
	 * Defaults to 0 when never set, and the meaning of each value is decided by the code that
	 * reads it.
	 */
	private int userStatus;

	public String getMinCycle() {
		return minCycle;
	}

	public String getBlePassword() {
		return blePassword;
	}

	public String getPreferTestTime() {
		return preferTestTime;
	}

	public void setPreferTestTime(String preferTestTime) {
		this.preferTestTime = preferTestTime;
	}

	public void setBlePassword(String blePassword) {
		this.blePassword = blePassword;
	}

	public void setMinCycle(String minCycle) {
		this.minCycle = minCycle;
	}

	public String getMaxCycle() {
		return maxCycle;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public int getUserStatus() {
		return userStatus;
	}

	public void setUserStatus(int userStatus) {
		this.userStatus = userStatus;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setMaxCycle(String maxCycle) {
		this.maxCycle = maxCycle;
	}

	public String getDeviceCode() {
		return deviceCode;
	}

	public void setDeviceCode(String deviceCode) {
		this.deviceCode = deviceCode;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getGirlBirthday() {
		return girlBirthday;
	}

	public void setGirlBirthday(String girlBirthday) {
		this.girlBirthday = girlBirthday;
	}

	public String getWechat() {
		return wechat;
	}

	public void setWechat(String wechat) {
		this.wechat = wechat;
	}

	public String getBoyBirthday() {
		return boyBirthday;
	}

	public void setBoyBirthday(String boyBirthday) {
		this.boyBirthday = boyBirthday;
	}

	public String getLastCycle() {
		return lastCycle;
	}

	public void setLastCycle(String lastCycle) {
		this.lastCycle = lastCycle;
	}

	public String getPreviousCycle() {
		return previousCycle;
	}

	public void setPreviousCycle(String previousCycle) {
		this.previousCycle = previousCycle;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getSms() {
		return sms;
	}

	public void setSms(String sms) {
		this.sms = sms;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getActivityName() {
		return activityName;
	}

	public void setActivityName(String activityName) {
		this.activityName = activityName;
	}

	public String getOfenCycle() {
		return ofenCycle;
	}

	public void setOfenCycle(String ofenCycle) {
		this.ofenCycle = ofenCycle;
	}

	public String getWechatUnionID() {
		return wechatUnionID;
	}

	public void setWechatUnionID(String wechatUnionID) {
		this.wechatUnionID = wechatUnionID;
	}

	/**
	 * This static accessor exposes the serial version constant and needs no instance, unlike the
	 * other getters.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
}
