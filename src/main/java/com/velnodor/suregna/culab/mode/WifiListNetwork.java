/*
 * Holds one listed network's id, SSID and flags, all as strings. Nothing here parses the id or
 * splits the flags.
 */
package com.velnodor.suregna.culab.mode;

public class WifiListNetwork {
    private String networkId;
    private String ssid;
    private String flags;

    public String getNetworkId() {
        return networkId;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getFlags() {
        return flags;
    }

    public void setFlags(String flags) {
        this.flags = flags;
    }
}
