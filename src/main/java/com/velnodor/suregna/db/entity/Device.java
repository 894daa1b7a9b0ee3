/*
 * Maps a DEVICE row that ties a user to a device code, a Bluetooth name and a Bluetooth PIN, all
 * nullable strings. The user column is a foreign key with foreignAutoRefresh, so reading a Device
 * also loads the referenced User's fields. Unlike the other entities, equals and hashCode are
 * built on the user, not on the id.
 */
package com.velnodor.suregna.db.entity;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**设备管理实体类*/
@DatabaseTable(tableName = "DEVICE")
public class Device extends BaseEntity{

	private static final long serialVersionUID = 9152291226890176040L;
	
	public static final String USER_ID = "user_id";
	public static final String DEVICE_CODE = "device_code";
	public static final String BT_NAME = "bt_name";
	public static final String BT_PIN = "bt_pin";
	
	/**
	 * Saved as the User's id in user_id; canBeNull lets a device exist with no user, and such
	 * devices all hash and compare alike.
	 */
	@DatabaseField(columnName = USER_ID, canBeNull = true, foreign = true, foreignAutoRefresh = true)
	private User user;
	
	//设备编码
	@DatabaseField(columnName = DEVICE_CODE, canBeNull = true, dataType=DataType.STRING, useGetSet = true)
    private String deviceCode;
    
    //设备的蓝牙名称
    @DatabaseField(columnName = BT_NAME, canBeNull = true, dataType=DataType.STRING, useGetSet = true)
    private String btName;
    
    //设备的蓝牙pin
    @DatabaseField(columnName = BT_PIN, canBeNull = true, dataType=DataType.STRING, useGetSet = true)
    private String btPin;
     
    public void setUser(User user) {
		this.user = user;
	}
    
    public User getUser() {
		return user;
	}
    
    public void setDeviceCode(String deviceCode) {
		this.deviceCode = deviceCode;
	}
    
    public String getDeviceCode() {
		return deviceCode;
	}
    
    public void setBtName(String btName) {
		this.btName = btName;
	}

	public String getBtName() {
		return btName;
	}
	
	public void setBtPin(String strBtPin) {
		this.btPin = strBtPin;
	}

	public String getBtPin() {
		return btPin;
	}
	
	/**
	 * The hash comes from the user alone, and a null user gives 31. Devices with equal users hash
	 * alike and, by equals below, count as one in a HashSet even when their ids or codes differ.
	 */
	@Override
    public int hashCode() {
    	final int prime = 31;
    	int result = 1;
    	result = prime * result + ((user == null) ? 0 : user.hashCode());
    	return result;
    }
    
    @Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Device other = (Device) obj;
		if (user == null) {
			if (other.user != null)
				return false;
		} else if (!user.equals(other.user))
			return false;
		return true;
	}
}
