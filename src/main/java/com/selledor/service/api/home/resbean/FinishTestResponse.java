/*
 * Holds the server's answer when a test is finished: a numeric code that is 0 if absent, and a
 * comment text.
 */
package com.selledor.service.api.home.resbean;

public class FinishTestResponse {
    private int code;
    private String comment;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
