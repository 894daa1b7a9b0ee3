/*
 * Plain holder for a forecast tip's title, description and suggestion text, which the constructor
 * sets together.
 */
package com.velnodor.suregna.framework.bean;

public class LhForecastTip {
    public String title;
    public String description;
    public String suggest;

    public LhForecastTip(String title, String description, String suggest) {
        this.title = title;
        this.description = description;
        this.suggest = suggest;
    }
}
