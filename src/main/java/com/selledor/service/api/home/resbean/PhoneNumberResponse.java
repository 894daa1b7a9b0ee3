package com.selledor.service.api.home.resbean;

/**
 * Answer of username_verify: status 110 means the name is free.
 */
public class PhoneNumberResponse {
    private int status;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
