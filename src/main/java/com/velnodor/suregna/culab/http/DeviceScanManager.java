/*
 * Holds one private DeviceScanner field and has no methods.
 */
package com.velnodor.suregna.culab.http;

public class DeviceScanManager {
    private DeviceScanner deviceScanner;
}
