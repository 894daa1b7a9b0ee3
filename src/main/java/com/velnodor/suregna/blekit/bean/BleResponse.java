/*
 * Pairs a raw command reply with its decoded form.
 */
package com.velnodor.suregna.blekit.bean;

import com.velnodor.suregna.blekit.BleResponseUtil;

public class BleResponse {

    private BleCmdResult bleCmdResult;
    private Object bleResult;

    public BleCmdResult getBleCmdResult() {
        return bleCmdResult;
    }

    /**
     * Setting the raw reply decodes it at once via BleResponseUtil.parser and replaces any earlier
     * bleResult. The result becomes null when the reply is rejected or its command is unhandled.
     */
    public void setBleCmdResult(BleCmdResult bleCmdResult) {
        this.bleCmdResult = bleCmdResult;
        this.setBleResult(BleResponseUtil.parser(bleCmdResult));
    }

    // BleResult, BleNetworkInfoResult, BleDeviceInfoResult,
    // BleImageLengthResult, BleImageDataResult or BleVoltageResult
    public Object getBleResult() {
        return bleResult;
    }

    public void setBleResult(Object bleResult) {
        this.bleResult = bleResult;
    }
}
