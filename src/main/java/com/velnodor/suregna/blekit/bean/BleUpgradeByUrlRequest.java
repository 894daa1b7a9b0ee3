/*
 * Request payload that asks for a software upgrade from a URL, encoded as a software byte, a
 * 16-bit URL length and the URL bytes.
 */
package com.velnodor.suregna.blekit.bean;

import com.velnodor.suregna.blekit.BleCommonUtil;

public class BleUpgradeByUrlRequest extends BleRequest {

    private String url;
    private int software;

    public BleUpgradeByUrlRequest(String url, int software) {
        this.url = url;
        this.software = software;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getSoftware() {
        return software;
    }

    public void setSoftware(int software) {
        this.software = software;
    }

    @Override
    public byte[] getBytes() {
        // A non-positive software value, a null or empty URL, or a URL under 10 encoded bytes
        // yields null.
        if (software <= 0) {
            return null;
        }
        if (url == null) {
            return null;
        }
        if (url.isEmpty()) {
            return null;
        }
        if (url.getBytes().length < 10) {
            return null;
        }
        int urlLength = url.getBytes().length;
        // Example: a 20-byte URL gives 23 bytes, with software at 0, the length in bytes 1-2 and
        // the URL from byte 3. Only the low 8 bits of software are sent.
        int totalLength = 1 + 2 + urlLength;
        byte[] bytes = new byte[totalLength];
        bytes[0] = (byte) (software & 0xFF);
        System.arraycopy(BleCommonUtil.int16ToBytes(urlLength), 0, bytes, 1, 2);
        System.arraycopy(url.getBytes(), 0, bytes, 1 + 2, urlLength);
        return bytes;
    }
}
