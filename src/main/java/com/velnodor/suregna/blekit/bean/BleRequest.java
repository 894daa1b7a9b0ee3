/*
 * Base of every outgoing payload: it holds the four-letter command codes and requires subclasses
 * to produce their body bytes through getBytes.
 */
package com.velnodor.suregna.blekit.bean;

public abstract class BleRequest {

    /**
     * BleResponseUtil.parser compares reply commands against these codes case-insensitively.
     */
    public final static String CMD_DEVICE_INFO = "DVIF";
    public final static String CMD_IMAGE_LENGTH = "IMGL";
    public final static String CMD_IMAGE_DATA = "GIMG";
    public final static String CMD_NETWORK_STATUS = "NWST";
    public final static String CMD_NETWORK_REMOVE = "NWRM";
    public final static String CMD_TASK = "TASK";
    public final static String CMD_RESET = "REST";
    public final static String CMD_NETWORK_ADD = "NWAD";
    public final static String CMD_NETWORK_INFO = "NWIF";
    public final static String CMD_RESTART = "REBT";
    public final static String CMD_VOLTAGE = "GVOL";
    public final static String CMD_BATTERY_LED = "STBV";
    public final static String CMD_BUTTON_THRESHOLD = "STTV";
    public final static String CMD_UPGRADE = "UPSW";

    /**
     * Some subclasses return null when their fields cannot form a valid payload.
     */
    public abstract byte[] getBytes();

}
