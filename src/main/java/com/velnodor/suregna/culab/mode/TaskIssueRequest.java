/*
 * Groups the parameters of one task for one device as a plain bean: the device number, an action
 * name, an expiry time kept as a string, a flag asking for a result, an integer time and a
 * free-form option.
 */
package com.velnodor.suregna.culab.mode;

public class TaskIssueRequest {
    private String expireTime;
    private String deviceNo;
    private String action;
    private boolean needResult;
    private int time;
    /**
     * Typed as Object, so callers may attach any value. Nothing in this class checks the value's
     * shape.
     */
    private Object option;

    public String getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(String expireTime) {
        this.expireTime = expireTime;
    }

    public String getDeviceNo() {
        return deviceNo;
    }

    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public boolean isNeedResult() {
        return needResult;
    }

    public void setNeedResult(boolean needResult) {
        this.needResult = needResult;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }

    public Object getOption() {
        return option;
    }

    public void setOption(Object option) {
        this.option = option;
    }
}
