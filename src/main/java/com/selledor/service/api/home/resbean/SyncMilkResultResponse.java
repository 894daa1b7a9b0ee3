/*
 * Reuses the general result bean for each milk entry, so milk results and other results share one
 * shape; testData is null until set.
 */
package com.selledor.service.api.home.resbean;

import java.util.List;

/**
 * One page of milk results.
 */
public class SyncMilkResultResponse {
    private List<SyncResultResponse> testData;

    public List<SyncResultResponse> getTestData() {
        return testData;
    }

    public void setTestData(List<SyncResultResponse> testData) {
        this.testData = testData;
    }
}
