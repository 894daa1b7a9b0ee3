/*
 * Holds one scan result with every field as a string, including frequency and signal level. Any
 * numeric comparison needs parsing by the caller, and every field is null until set.
 */
package com.velnodor.suregna.culab.mode;

public class WifiScanResult {
    private String bssid;
    private String frequency;
    private String signalLevel;
    private String flags;
    private String ssid;

    public String getBssid() {
        return bssid;
    }

    public void setBssid(String bssid) {
        this.bssid = bssid;
    }

    public String getFrequency() {
        return frequency;
    }

    public void setFrequency(String frequency) {
        this.frequency = frequency;
    }

    public String getSignalLevel() {
        return signalLevel;
    }

    public void setSignalLevel(String signalLevel) {
        this.signalLevel = signalLevel;
    }

    public String getFlags() {
        return flags;
    }

    public void setFlags(String flags) {
        this.flags = flags;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }
}
