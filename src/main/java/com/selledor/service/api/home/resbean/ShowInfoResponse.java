/*
 * Groups the texts and picture link that describe one result, with a nested brief made of a text
 * and an explanation, and an integer result type. It is a plain Serializable bean with getters and
 * setters.
 */
package com.selledor.service.api.home.resbean;

import java.io.Serializable;

/**
 * Display texts of a result, stored as JSON in TestDataResult.showInfo (fastjson). resultType 1:
 * the user should consult.
 */
public class ShowInfoResponse implements Serializable {
    private String title;
    private String subtitle;
    private Brief brief;
    private String hint;
    private String range;
    private String imgUrl;
    private String message;
    /**
     * Primitive, so a result with no type reads as 0, which is not the consult value noted above.
     */
    private int resultType;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public Brief getBrief() {
        return brief;
    }

    public void setBrief(Brief brief) {
        this.brief = brief;
    }

    public String getHint() {
        return hint;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getResultType() {
        return resultType;
    }

    public void setResultType(int resultType) {
        this.resultType = resultType;
    }

    /**
     * Static, so it can be built without an outer instance. It implements Serializable because the
     * brief field is written along with the outer object; a non-serializable type there would make
     * Java serialization throw NotSerializableException whenever brief is set.
     */
    public static class Brief implements Serializable {
        private String text;
        private String exp;

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getExp() {
            return exp;
        }

        public void setExp(String exp) {
            this.exp = exp;
        }
    }
}
