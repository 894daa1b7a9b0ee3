// Stand-in for the Huawei HMS Scan Kit: one code that the scan view (RemoteView) decoded, with its text.
package com.huawei.hms.ml.scan;

/** One decoded code. */
public class HmsScan {
    private final String originalValue;

    public HmsScan(String originalValue) {
        this.originalValue = originalValue;
    }

    public String getOriginalValue() {
        return originalValue;
    }
}
