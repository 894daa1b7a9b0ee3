/*
 * Wraps a PaperResponse list that starts empty, though the setter stores whatever reference it
 * receives, null included.
 */
package com.selledor.service.api.home.bean;

import java.util.ArrayList;
import java.util.List;

public class PapersResponse {
    private List<PaperResponse> testPapers = new ArrayList<>();

    public List<PaperResponse> getTestPapers() {
        return testPapers;
    }

    public void setTestPapers(List<PaperResponse> testPapers) {
        this.testPapers = testPapers;
    }
}
