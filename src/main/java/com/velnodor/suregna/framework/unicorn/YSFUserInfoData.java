package com.velnodor.suregna.framework.unicorn;

/**
 * One key/value entry of the customer service's user data, serialised with fastjson.
 */
public class YSFUserInfoData {

    private String key;
    private String value;

    public YSFUserInfoData(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
