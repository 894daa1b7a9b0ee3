/*
 * Holds the answer to taking ownership of a device: a success flag that stays false unless set,
 * and a message text.
 */
package com.selledor.service.api.home.resbean;

/**
 * Answer of take_device_owner.
 */
public class DeviceActiveResponse {
    private boolean success;
    private String msg;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
