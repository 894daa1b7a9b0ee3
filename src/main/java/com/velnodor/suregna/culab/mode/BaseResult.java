/*
 * Holds one integer error code, 0 until set.
 */
package com.velnodor.suregna.culab.mode;

public class BaseResult {
    private int errCode;

    public int getErrCode() {
        return errCode;
    }

    public void setErrCode(int errCode) {
        this.errCode = errCode;
    }
}
