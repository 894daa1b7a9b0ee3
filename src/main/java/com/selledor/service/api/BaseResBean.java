/*
 * Plain mutable holder with no checks. Callbacks receive it typed to the parsed body, such as
 * BaseResBean<ReagentResponse> on success or a string map on failure.
 */
package com.selledor.service.api;

/**
 * Envelope of one server answer: HTTP status (0 = no answer), raw body and the parsed body.
 */
public class BaseResBean<T> {
    private int code;
    private String result;
    /**
     * May be null; CaptureActivity checks it before reading the body code.
     */
    private T resultObj;
    private String codeDescription;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public T getResultObj() {
        return resultObj;
    }

    public void setResultObj(T resultObj) {
        this.resultObj = resultObj;
    }

    public String getCodeDescription() {
        return codeDescription;
    }

    public void setCodeDescription(String codeDescription) {
        this.codeDescription = codeDescription;
    }
}
