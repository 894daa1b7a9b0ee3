/*
 * Holds the paper lookup answer: a body status and message, the barcode, a reaction time, a title
 * and paper details.
 */
package com.selledor.service.api.home.bean;

import java.io.Serializable;

/**
 * Answer of paperparam; reactiveTime is in seconds. Kept in Bundles and stored with fastjson.
 */
public class ReagentResponse implements Serializable {
    /**
     * A body status separate from the HTTP status in BaseResBean; CaptureActivity proceeds only on
     * 200.
     */
    private int code;
    /**
     * Shown to the user when code is not 200; when it is null, a generic message is shown instead.
     */
    private String message;
    private String barcode;
    private int reactiveTime;
    private String title;
    /**
     * Because this is a field of a Serializable bean, a non-null PaperResponse must itself be
     * Serializable for Bundle storage to work.
     */
    private PaperResponse paperInfo;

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

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public int getReactiveTime() {
        return reactiveTime;
    }

    public void setReactiveTime(int reactiveTime) {
        this.reactiveTime = reactiveTime;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public PaperResponse getPaperInfo() {
        return paperInfo;
    }

    public void setPaperInfo(PaperResponse paperInfo) {
        this.paperInfo = paperInfo;
    }
}
