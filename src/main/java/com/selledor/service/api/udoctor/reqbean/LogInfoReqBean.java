/*
 * Carries one log report: a type, its text content and the phone's facts as a nested
 * PhoneInfoReqBean, each null until set.
 */
package com.selledor.service.api.udoctor.reqbean;

public class LogInfoReqBean {
    private String type;
    private String content;
    /**
     * The nested bean is held by reference, so later changes to it show in this report.
     */
    private PhoneInfoReqBean phoneInfo;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public PhoneInfoReqBean getPhoneInfo() {
        return phoneInfo;
    }

    public void setPhoneInfo(PhoneInfoReqBean phoneInfo) {
        this.phoneInfo = phoneInfo;
    }
}
