/*
 * Describes one user event for posting: its id, name, times, the test types it covers, cycle
 * figures and a free list of extra key/value maps. Each field but extra is reached through a
 * getter and setter pair, while extra is read and filled directly.
 */
package com.selledor.service.api.home.reqbean;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Boxed numbers stay null, and so out of the posted JSON, unless set.
 */
public class EventRequest {
    /**
     * Extra key/value objects of the event, e.g. {"pregnantPositive": true}.
     */
    public List<Map<String, Object>> extra = new ArrayList<>();
    private String eventId;
    private String eventName;
    private String createTime;
    private String startTestDate;
    /**
     * The getter returns and the setter stores this same array, so changing an element of the
     * caller's array afterwards changes the request too.
     */
    private String[] testTypes;
    /**
     * The cycle and bleeding figures are Integer, not int, so an unset value is null instead of 0,
     * and unboxing a null one into an int throws NullPointerException.
     */
    private Integer commonCycle;
    private Integer minCycle;
    private Integer maxCycle;
    private Integer bleedingDays;
    /**
     * Boolean, so it has three states: true, false, and null when never set.
     */
    private Boolean regularPeriod;

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getStartTestDate() {
        return startTestDate;
    }

    public void setStartTestDate(String startTestDate) {
        this.startTestDate = startTestDate;
    }

    public String[] getTestTypes() {
        return testTypes;
    }

    public void setTestTypes(String[] testTypes) {
        this.testTypes = testTypes;
    }

    public Integer getCommonCycle() {
        return commonCycle;
    }

    public void setCommonCycle(Integer commonCycle) {
        this.commonCycle = commonCycle;
    }

    public Integer getMinCycle() {
        return minCycle;
    }

    public void setMinCycle(Integer minCycle) {
        this.minCycle = minCycle;
    }

    public Integer getMaxCycle() {
        return maxCycle;
    }

    public void setMaxCycle(Integer maxCycle) {
        this.maxCycle = maxCycle;
    }

    public Integer getBleedingDays() {
        return bleedingDays;
    }

    public void setBleedingDays(Integer bleedingDays) {
        this.bleedingDays = bleedingDays;
    }

    public Boolean getRegularPeriod() {
        return regularPeriod;
    }

    public void setRegularPeriod(Boolean regularPeriod) {
        this.regularPeriod = regularPeriod;
    }
}
