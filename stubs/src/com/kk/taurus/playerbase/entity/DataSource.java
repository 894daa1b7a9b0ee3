// Stand-in for PlayerBase (com.kk.taurus.playerbase): a plain stand-in, videos are not played.
package com.kk.taurus.playerbase.entity;

public class DataSource {
    private String data;
    private String title;

    public DataSource(String data) {
        this.data = data;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
