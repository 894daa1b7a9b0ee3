/*
 * Carries the description of one test-paper type as plain mutable properties: a title in several
 * forms, a unit, a barcode and image reference, timing values, a low/high limit pair and six
 * TestMethodResponse variants split by Wifi and dilution. Nothing is computed. Each getter returns
 * what its setter last stored, and object fields stay null until set.
 */
package com.selledor.service.api.home.bean;

import java.io.Serializable;

/**
 * Implements Serializable without declaring serialVersionUID, so Java derives the stream version
 * from the class structure. Adding, removing or retyping a field changes that version, and objects
 * serialized before the change then fail to deserialize.
 */
public class PaperResponse implements Serializable {
    private String code;
    private boolean charge;//是否收费

    private String title;//标题
    private String shortTitle;//短标题
    private String unit;//单位
    private boolean isQualitative;//是否是定性排卵试纸
    private String memo;//注意事项
    private String shortMemo;//注意事项（缩略）
    private String imageUrl;//图片
    private String barcode;//对应条码
    /**
     * The explicit false matches the default for a primitive boolean. Both isScanBatchBarcode and
     * getScanBatchBarcode read this same field.
     */
    private boolean scanBatchBarcode = false;//是否允许扫描批次码试纸识别
    /**
     * exposure and duration default to 0 when never set, and a reader cannot tell that from an
     * explicit zero.
     */
    private int exposure; //曝光时间
    private String sampleTypeTitle; //样本类型标题
    private int duration;//检测时长
    /**
     * limitLow and limitHigh are independent doubles that default to 0.0. No setter checks that
     * the low value is below the high one.
     */
    private double limitLow;//低值区域
    private double limitHigh;//高值区域
    private String titleEn;

    /**
     * These Wifi dilution 2 and 3 accessors are declared above their fields. Java allows this
     * because field declaration order does not limit method access.
     */
    public TestMethodResponse getTestMethodWifiDilute2() {
        return testMethodWifiDilute2;
    }

    public TestMethodResponse getTestMethodWifiDilute3() {
        return testMethodWifiDilute3;
    }

    public void setTestMethodWifiDilute3(TestMethodResponse testMethodWifiDilute3) {
        this.testMethodWifiDilute3 = testMethodWifiDilute3;
    }

    public void setTestMethodWifiDilute2(TestMethodResponse testMethodWifiDilute2) {
        this.testMethodWifiDilute2 = testMethodWifiDilute2;
    }

    /**
     * Each test method variant is a separate reference and setting one never fills another. A
     * paper with only testMethod set returns null from the other five getters.
     */
    private TestMethodResponse testMethod; //测试方法
    private TestMethodResponse testMethodDilute; //测试方法(稀释)
    private TestMethodResponse testMethodWifi; //测试方法(Wifi)
    private TestMethodResponse testMethodWifiDilute; //测试方法(Wifi)(稀释)
    private TestMethodResponse testMethodWifiDilute2; //测试方法(Wifi)(稀释2)
    private TestMethodResponse testMethodWifiDilute3; //测试方法(Wifi)(稀释3)
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public TestMethodResponse getTestMethodDilute() {
        return testMethodDilute;
    }

    public void setTestMethodDilute(TestMethodResponse testMethodDilute) {
        this.testMethodDilute = testMethodDilute;
    }

    public TestMethodResponse getTestMethodWifi() {
        return testMethodWifi;
    }

    public void setTestMethodWifi(TestMethodResponse testMethodWifi) {
        this.testMethodWifi = testMethodWifi;
    }

    public TestMethodResponse getTestMethodWifiDilute() {
        return testMethodWifiDilute;
    }

    public void setTestMethodWifiDilute(TestMethodResponse testMethodWifiDilute) {
        this.testMethodWifiDilute = testMethodWifiDilute;
    }

    public boolean isCharge() {
        return charge;
    }

    public void setCharge(boolean charge) {
        this.charge = charge;
    }


    public boolean isScanBatchBarcode() {
        return scanBatchBarcode;
    }

    public double getLimitLow() {
        return limitLow;
    }

    public void setLimitLow(double limitLow) {
        this.limitLow = limitLow;
    }

    public double getLimitHigh() {
        return limitHigh;
    }

    public void setLimitHigh(double limitHigh) {
        this.limitHigh = limitHigh;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getTitleEn() {
        return titleEn;
    }

    public void setTitleEn(String titleEn) {
        this.titleEn = titleEn;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public int getExposure() {
        return exposure;
    }

    public void setExposure(int exposure) {
        this.exposure = exposure;
    }

    public String getSampleTypeTitle() {
        return sampleTypeTitle;
    }

    public void setSampleTypeTitle(String sampleTypeTitle) {
        this.sampleTypeTitle = sampleTypeTitle;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getShortTitle() {
        return shortTitle;
    }

    public void setShortTitle(String shortTitle) {
        this.shortTitle = shortTitle;
    }

    /**
     * Under JavaBeans naming, isQualitative() and setQualitative form a property called
     * qualitative, not isQualitative, so bean-based binders map the field under that shorter name.
     */
    public boolean isQualitative() {
        return isQualitative;
    }

    public void setQualitative(boolean qualitative) {
        isQualitative = qualitative;
    }

    public String getShortMemo() {
        return shortMemo;
    }

    public void setShortMemo(String shortMemo) {
        this.shortMemo = shortMemo;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * This is a second getter for scanBatchBarcode, next to isScanBatchBarcode. Both return the
     * same value, so bean tools may find either accessor style for one property.
     */
    public boolean getScanBatchBarcode() {
        return scanBatchBarcode;
    }

    public void setScanBatchBarcode(boolean scanBatchBarcode) {
        this.scanBatchBarcode = scanBatchBarcode;
    }

    public TestMethodResponse getTestMethod() {
        return testMethod;
    }

    public void setTestMethod(TestMethodResponse testMethod) {
        this.testMethod = testMethod;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
