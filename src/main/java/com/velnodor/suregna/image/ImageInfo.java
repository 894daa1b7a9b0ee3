/*
 * Bean holding one image download's token, file path and byte counts, stored as JSON by
 * ImageDownloadManager through its getters and setters.
 */
package com.velnodor.suregna.image;

public class ImageInfo {

    private String token;

    private String imagePath;

    /**
     * Bytes appended to the file so far, advanced by each saveImage call.
     */
    private int savedLength;

    private int totalLength;

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public int getTotalLength() {
        return totalLength;
    }

    public void setTotalLength(int totalLength) {
        this.totalLength = totalLength;
    }

    public int getSavedLength() {
        return savedLength;
    }

    public void setSavedLength(int savedLength) {
        this.savedLength = savedLength;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
