/*
 * Reply envelope with an integer code, a message and a nested TaskIssueResponse. Each field holds
 * its default (0 or null) until set.
 */
package com.velnodor.suregna.culab.mode;

public class TaskIssueBaseResponse {
    private int code;
    private String message;
    private TaskIssueResponse task;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public TaskIssueResponse getTask() {
        return task;
    }

    public void setTask(TaskIssueResponse task) {
        this.task = task;
    }
}
