/*
 * Bundles one test picture with facts about its paper and timing: the bytes, bar code, test type,
 * test and plan times, and debug and dilution flags.
 */
package com.selledor.service.api.home.reqbean;

/**
 * Only the query of upload_test_pic and the picture part are sent; see ApiRest.sendImage.
 */
public class UploadImageRequest {
    /**
     * Primitive int, so an unset transport type is 0.
     */
    private int transportType;
    /**
     * The getter returns and the setter keeps the caller's array itself, not a copy, so later
     * writes to that array change what is read here.
     */
    private byte[] picByte;
    private String barCode;
    private String testType;
    /**
     * Times are kept as plain strings, and no format is checked here.
     */
    private String testTime;
    private String planTime;
    /**
     * Both flags are primitive and read as false until set.
     */
    private boolean debug;
    private boolean diluted;

    public int getTransportType() {
        return transportType;
    }

    public void setTransportType(int transportType) {
        this.transportType = transportType;
    }

    public byte[] getPicByte() {
        return picByte;
    }

    public void setPicByte(byte[] picByte) {
        this.picByte = picByte;
    }

    public String getBarCode() {
        return barCode;
    }

    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }

    public String getTestType() {
        return testType;
    }

    public void setTestType(String testType) {
        this.testType = testType;
    }

    public String getTestTime() {
        return testTime;
    }

    public void setTestTime(String testTime) {
        this.testTime = testTime;
    }

    public String getPlanTime() {
        return planTime;
    }

    public void setPlanTime(String planTime) {
        this.planTime = planTime;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isDiluted() {
        return diluted;
    }

    public void setDiluted(boolean diluted) {
        this.diluted = diluted;
    }
}
