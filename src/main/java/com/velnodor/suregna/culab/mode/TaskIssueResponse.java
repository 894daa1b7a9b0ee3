/*
 * Holds a task's integer id and integer test status; both are 0 until set.
 */
package com.velnodor.suregna.culab.mode;

public class TaskIssueResponse {
    private int taskId;
    private int testStatus;

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }

    public int getTestStatus() {
        return testStatus;
    }

    public void setTestStatus(int testStatus) {
        this.testStatus = testStatus;
    }
}
