/*
 * Holds the date testing starts as a plain string, which is null when the answer lacks it.
 */
package com.selledor.service.api.home.resbean;

public class TestStartTimeResponse {
    private String startTestDate;

    public String getStartTestDate() {
        return startTestDate;
    }

    public void setStartTestDate(String startTestDate) {
        this.startTestDate = startTestDate;
    }
}
