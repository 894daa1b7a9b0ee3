/*
 * A single advice entry: its text is in desc, which is null until set.
 */
package com.selledor.service.api.home.resbean;

public class StageDescription {
    private String desc;

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
