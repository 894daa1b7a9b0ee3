/*
 * Request payload that sends an SSID and password as two length-prefixed byte strings.
 */
package com.velnodor.suregna.blekit.bean;

public class BleNetworkAddRequest extends BleRequest {

    private String ssid;
    private String password;

    public BleNetworkAddRequest(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public byte[] getBytes() {
        // Null or empty credentials yield null instead of a payload, so callers must check the
        // result.
        if (ssid == null || password == null) {
            return null;
        }
        if (ssid.isEmpty() || password.isEmpty()) {
            return null;
        }
        // String.getBytes uses the platform default charset, so lengths count encoded bytes, not
        // characters.
        int ssidLength = ssid.getBytes().length;
        int passwordLength = password.getBytes().length;
        int totalLength = 2 + ssidLength + passwordLength;
        byte[] bytes = new byte[totalLength];
        // Layout is [ssidLen][ssid][passwordLen][password], and each length byte keeps only the
        // low 8 bits. Example: a 4-byte SSID and 8-byte password give 14 bytes, with the password
        // length at index 5.
        bytes[0] = (byte) (ssidLength & 0xFF);
        System.arraycopy(ssid.getBytes(), 0, bytes, 1, ssidLength);
        bytes[1 + ssidLength] = (byte) (passwordLength & 0xFF);
        System.arraycopy(password.getBytes(), 0, bytes, 1 + ssidLength + 1, passwordLength);
        return bytes;
    }
}
