/*
 * Extends the server-side device record with three locally held values, a BLE flag, hasDays (which
 * starts true) and a BLE state, and derives the BLE answer from the inherited connection types.
 */
package com.velnodor.suregna.culab.mode;

import com.velnodor.suregna.db.entity.UserInfo;

public class DeviceInfo extends DeviceFromServer {
    private boolean isBle = false;
    private boolean hasDays = true;
    private int bleState;

    public DeviceInfo() {

    }

    /**
     * For example, isBle is true when the connection type equals UserInfo.DEVICE_CONN_TYPE_WIFI
     * and the sub-type is 1. It is false for any other sub-type.
     */
    public boolean isBle() {
        return this.getDeviceConnType() == UserInfo.DEVICE_CONN_TYPE_WIFI && this.getDeviceSubConnType() == 1;
    }

    public void setBle(boolean isBle) {
        this.isBle = isBle;
    }

    public boolean isHasDays() {
        return hasDays;
    }

    public void setHasDays(boolean hasDays) {
        this.hasDays = hasDays;
    }

    public int getBleState() {
        return bleState;
    }

    public void setBleState(int bleState) {
        this.bleState = bleState;
    }
}
