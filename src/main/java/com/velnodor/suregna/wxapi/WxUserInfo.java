/*
 * Read-only WeChat profile holding the nickname, avatar image URL and unionid, with getters but no
 * setters.
 */
package com.velnodor.suregna.wxapi;

/**
 * WeChat user profile as answered by sns/userinfo.
 */
public class WxUserInfo {

    private String nickname;
    private String headimgurl;
    private String unionid;

    public String getNickname() {
        return nickname;
    }

    public String getHeadimgurl() {
        return headimgurl;
    }

    public String getUnionid() {
        return unionid;
    }
}
