/*
 * Carries one status or data message from BluetoothCenter to its callback: a numeric code,
 * optional text, a response as a string or bytes, elapsed whole seconds, and the center that sent
 * it. callBackMsg fills every field except responseObj.
 */
package com.selledor.bluetooth;

import java.io.Serializable;

public class BtCallBackBean implements Serializable{
	
	private static final long serialVersionUID = -8824249970811663742L;
	
	private int messageCode;
	private String message;
	private byte[] responseByte;
	/**
	 * BluetoothCenter.callBackMsg never sets this, so beans it builds leave it null.
	 */
	private Object responseObj;
	private String responseStr;
	/**
	 * Whole seconds; 0 when the message carries no timing.
	 */
	private int useTime;

	private BluetoothCenter btCenter;

	public int getMessageCode() {
		return messageCode;
	}
	public void setMessageCode(int messageCode) {
		this.messageCode = messageCode;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	/**
	 * Stores and returns the array as given, so a receiver that changes it changes the sender's
	 * array.
	 */
	public byte[] getResponseByte() {
		return responseByte;
	}
	public void setResponseByte(byte[] responseByte) {
		this.responseByte = responseByte;
	}
	public Object getResponseObj() {
		return responseObj;
	}
	public void setResponseObj(Object responseObj) {
		this.responseObj = responseObj;
	}
	public String getResponseStr() {
		return responseStr;
	}
	public void setResponseStr(String responseStr) {
		this.responseStr = responseStr;
	}
	public int getUseTime() {
		return useTime;
	}
	public void setUseTime(int useTime) {
		this.useTime = useTime;
	}

	public BluetoothCenter getBtCenter() {
		return btCenter;
	}

	public void setBtCenter(BluetoothCenter btCenter) {
		this.btCenter = btCenter;
	}

	public static long getSerialVersionUID() {
		return serialVersionUID;
	}
}
