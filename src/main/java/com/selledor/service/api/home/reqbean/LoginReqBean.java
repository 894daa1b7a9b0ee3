/*
 * Holds login input: a user name, password, country code and SMS code, each a plain string that
 * stays null until set. Whether a call fills the password, the SMS code or both is decided by the
 * caller, not by this bean.
 */
package com.selledor.service.api.home.reqbean;

public class LoginReqBean {
    private String username;
    private String password;
    private String countryCode;
    private String smsCode;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getSmsCode() {
        return smsCode;
    }

    public void setSmsCode(String smsCode) {
        this.smsCode = smsCode;
    }
}
