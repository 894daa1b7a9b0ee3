package com.selledor.service.api.home.reqbean;

/**
 * The captcha also goes into the query of send_sms.
 */
public class SendSMSReqBean {
    private String username;
    private String captcha;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getCaptcha() {
        return captcha;
    }

    public void setCaptcha(String captcha) {
        this.captcha = captcha;
    }
}
