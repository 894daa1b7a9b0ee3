/*
 * Declares, without behaviour, the calls a device command sender offers: device commands, raw
 * sends of text or bytes, and state about the last command.
 */
package com.selledor.bluetooth.domuscope;

import java.io.File;

/**
 * Commands of the Domuscope device: sends, firmware upgrade, raw frames and the state of the last
 * command.
 */
public interface IDomuscopeCommand {
    void sendHeartbeat();
    void sendGetBarCode();
    void sendPhotographSperm(int gain, int exposure, byte led, int inner);
    void sendPhotographOther(int gain, int exposure, byte led, int inner);
    void sendPhotograph(int gain);
    void sendPhotograph(int gain, int exposure, byte led, int inner, byte sub, int offset);
    void sendGetPhoto(String photoName);
    void sendGetPhotoSucceed();
    void sendGetPhotoFailure();
    void sendGetPhotoNot();
    void sendDeviceInfo();
    void sendDebug(String msg);
    void sendSetNamePin(String name, String pin);
    void sendOpenLed();
    void sendCloseLed();
    void sendOpenSed();
    void sendCloseSed();
    void sendClearDevice();
    void sendRestart();
    void sendVersionInfo();
    void sendXpos(int location);
    /**
     * sendXpos comes in three forms: location only, location with a file name, or location with a
     * block length and total file length.
     */
    void sendXpos(int location, String filename);
    void sendXpos(int location, short blockLen, int fileLen);
    byte[] sendXupb(int location);
    void sendXupb(byte[] fileByte);
    void sendXdup();
    void sendXinf();
    void sendXmd5();
    void reSendCommand();
    void sendData(String commandStr, boolean b);
    void sendData(byte[] bytes, boolean b);
    /**
     * The previous command is exposed both as text and as bytes, each with its own getter and
     * setter.
     */
    String getPreviousCommand();
    byte[] getPreviousCommandByte();
    void setPreviousCommand(String previousCommand);
    void setPreviousCommandByte(byte[] previousCommandByte);
    File getFile();
    long getStartTime();
    /**
     * The finish flag has a public setter, so callers as well as implementations can change it.
     */
    boolean isCommandFinish();
    void setCommandFinish(boolean isCommandFinish);
}
