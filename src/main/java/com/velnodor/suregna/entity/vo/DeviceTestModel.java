/*
 * Mutable serializable holder for one device test's settings: a bar code, an exposure value, image
 * names and four other int values, each read and written through a getter and setter pair.
 */
package com.velnodor.suregna.entity.vo;

import java.io.Serializable;

public class DeviceTestModel implements Serializable {

	/**
	 * A fixed serial version keeps serialized instances readable across builds as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = -2809303064377185592L;

	private String barCode;
	
	/**
	 * The int fields default to 0 when no setter has been called.
	 */
	private int exposureAbsolute;

	/**
	 * The setter stores the caller's array reference and the getter returns that same reference,
	 * so later edits by either side show through here.
	 */
	private String[] imagesName;

	private int interal;

	private int fromNow;

	private int count;

	private int testTime;

	public String getBarCode() {
		return barCode;
	}

	public void setBarCode(String barCode) {
		this.barCode = barCode;
	}

	public String[] getImagesName() {
		return imagesName;
	}

	public void setImagesName(String[] imagesName) {
		this.imagesName = imagesName;
	}

	public int getInteral() {
		return interal;
	}

	public void setInteral(int interal) {
		this.interal = interal;
	}

	public int getFromNow() {
		return fromNow;
	}

	public void setFromNow(int fromNow) {
		this.fromNow = fromNow;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getTestTime() {
		return testTime;
	}

	public void setTestTime(int testTime) {
		this.testTime = testTime;
	}

	public int getExposureAbsolute() {
		return exposureAbsolute;
	}

	public void setExposureAbsolute(int exposureAbsolute) {
		this.exposureAbsolute = exposureAbsolute;
	}
	
}
