/*
 * Holds a token string, a list of TestStep entries and an integer test status. setSteps stores the
 * list it is given, and the list is null until set.
 */
package com.velnodor.suregna.culab.mode;

import java.util.List;

public class TaskTokenResponse {
    private String token;
    private List<TestStep> steps;
    private int testStatus;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public List<TestStep> getSteps() {
        return steps;
    }

    public void setSteps(List<TestStep> steps) {
        this.steps = steps;
    }

    public int getTestStatus() {
        return testStatus;
    }

    public void setTestStatus(int testStatus) {
        this.testStatus = testStatus;
    }
}
