/*
 * Holds one primitive id, 0 until set, for the phone facts in a log report.
 */
package com.selledor.service.api.udoctor.reqbean;

public class SystemInfoReqBean {
    private long id;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }
}
