/*
 * Holds sign-up input: a user name, password and country code, plus two wechat fields, all plain
 * strings with getters and setters.
 */
package com.selledor.service.api.home.reqbean;

public class RegisterReqBean {
    private String username;
    private String password;
    private String countryCode;
    /**
     * Nothing here requires either wechat field to be set, and an unset one stays null, so a
     * request can go out with only the first three fields filled.
     */
    private String wechat;
    private String wechatUnionID;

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

    public String getWechat() {
        return wechat;
    }

    public void setWechat(String wechat) {
        this.wechat = wechat;
    }

    public String getWechatUnionID() {
        return wechatUnionID;
    }

    public void setWechatUnionID(String wechatUnionID) {
        this.wechatUnionID = wechatUnionID;
    }
}
