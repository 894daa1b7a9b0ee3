/*
 * Three string properties, title, memo and image URL, each null until set. TestMethodResponse
 * holds a list of these, and both are Serializable.
 */
package com.selledor.service.api.home.bean;

import java.io.Serializable;

/**
 * One step of a test method.
 */
public class StepResponse implements Serializable {
    private String title;
    private String memo;
    private String imageUrl;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }
}
