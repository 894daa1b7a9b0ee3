/*
 * Plain mutable holder for ten int settings and one int array. Each getter and setter returns or
 * stores the value unchanged, with no range checks. Unset ints read as 0 and the array reads as
 * null.
 */
package com.velnodor.suregna.Esp32.bean;

public class TaskOption {
    private int xclk;
    private int greenGain;
    private int imageSize;
    private int compressionMode;
    private int imageType;
    /**
     * Stored as an int rather than a boolean, so any value is accepted and kept as given.
     */
    private int ledOn;
    private int exposure;
    private int blueGain;
    private int redGain;
    private int quality;
    /**
     * Stays null until setA is called, so callers of getA must handle null.
     */
    private int[] a;

    public int getXclk() {
        return xclk;
    }

    public void setXclk(int xclk) {
        this.xclk = xclk;
    }

    public int getGreenGain() {
        return greenGain;
    }

    public void setGreenGain(int greenGain) {
        this.greenGain = greenGain;
    }

    public int getImageSize() {
        return imageSize;
    }

    public void setImageSize(int imageSize) {
        this.imageSize = imageSize;
    }

    public int getCompressionMode() {
        return compressionMode;
    }

    public void setCompressionMode(int compressionMode) {
        this.compressionMode = compressionMode;
    }

    public int getImageType() {
        return imageType;
    }

    public void setImageType(int imageType) {
        this.imageType = imageType;
    }

    public int getLedOn() {
        return ledOn;
    }

    public void setLedOn(int ledOn) {
        this.ledOn = ledOn;
    }

    public int getExposure() {
        return exposure;
    }

    public void setExposure(int exposure) {
        this.exposure = exposure;
    }

    public int getBlueGain() {
        return blueGain;
    }

    public void setBlueGain(int blueGain) {
        this.blueGain = blueGain;
    }

    public int getRedGain() {
        return redGain;
    }

    public void setRedGain(int redGain) {
        this.redGain = redGain;
    }

    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    /**
     * Returns the stored array reference itself, so changes made through it change this object's
     * state.
     */
    public int[] getA() {
        return a;
    }

    /**
     * Keeps the caller's array, not a copy, so later writes to that array show through getA.
     */
    public void setA(int[] a) {
        this.a = a;
    }
}
