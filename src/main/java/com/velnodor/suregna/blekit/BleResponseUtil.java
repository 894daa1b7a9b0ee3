/*
 * Decodes the byte payloads of command replies into typed result beans and checks a trailing
 * CRC-32. parser is the entry point: it drops null input or any reply whose code is not 888, then
 * picks a decoder by matching the command string case-insensitively against BleRequest's
 * constants. Each decoder reads a one-byte code and usually a one-byte result, then
 * command-specific fields. Decoders return null rather than throwing when the array is too short
 * or an embedded length runs past its end. No state is kept between calls, so every method can be
 * called on its own.
 */
package com.velnodor.suregna.blekit;

import com.velnodor.suregna.blekit.bean.BleCmdResult;
import com.velnodor.suregna.blekit.bean.BleDeviceInfoResult;
import com.velnodor.suregna.blekit.bean.BleImageDataResult;
import com.velnodor.suregna.blekit.bean.BleImageLengthResult;
import com.velnodor.suregna.blekit.bean.BleNetworkInfoResult;
import com.velnodor.suregna.blekit.bean.BleRequest;
import com.velnodor.suregna.blekit.bean.BleResult;
import com.velnodor.suregna.blekit.bean.BleVoltageResult;

import java.util.zip.CRC32;

public class BleResponseUtil {

    /**
     * Commands outside the lists below, such as CMD_RESTART, fall through to null, so a null
     * return means either a rejected reply or an unhandled command.
     */
    public static Object parser(BleCmdResult bleCmdResult) {
        if (bleCmdResult == null) {
            return null;
        }
        if (bleCmdResult.getCode() != 888) {
            return null;
        }
        // These eight commands reply with only the code and result bytes, so they share the
        // two-byte decoder.
        if (BleRequest.CMD_NETWORK_STATUS.equalsIgnoreCase(bleCmdResult.getCmd())
                || BleRequest.CMD_NETWORK_REMOVE.equalsIgnoreCase(bleCmdResult.getCmd())
                || BleRequest.CMD_TASK.equalsIgnoreCase(bleCmdResult.getCmd())
                || BleRequest.CMD_RESET.equalsIgnoreCase(bleCmdResult.getCmd())
                || BleRequest.CMD_NETWORK_ADD.equalsIgnoreCase(bleCmdResult.getCmd())
                || BleRequest.CMD_BATTERY_LED.equalsIgnoreCase(bleCmdResult.getCmd())
                || BleRequest.CMD_BUTTON_THRESHOLD.equalsIgnoreCase(bleCmdResult.getCmd())
                || BleRequest.CMD_UPGRADE.equalsIgnoreCase(bleCmdResult.getCmd())) {
            return parserBleResult(bleCmdResult.getData());
        }
        if (BleRequest.CMD_NETWORK_INFO.equalsIgnoreCase(bleCmdResult.getCmd())) {
            return parserBleNetworkInfoResult(bleCmdResult.getData());
        }
        if (BleRequest.CMD_DEVICE_INFO.equalsIgnoreCase(bleCmdResult.getCmd())) {
            return parserBleDeviceInfoResult(bleCmdResult.getData());
        }
        if (BleRequest.CMD_IMAGE_LENGTH.equalsIgnoreCase(bleCmdResult.getCmd())) {
            return parserBleImageLengthResult(bleCmdResult.getData());
        }
        if (BleRequest.CMD_IMAGE_DATA.equalsIgnoreCase(bleCmdResult.getCmd())) {
            return parserBleImageDataResult(bleCmdResult.getData());
        }
        if (BleRequest.CMD_VOLTAGE.equalsIgnoreCase(bleCmdResult.getCmd())) {
            return parserBleVoltageResult(bleCmdResult.getData());
        }
        return null;
    }

    /**
     * Layout is code at 0, result at 1, the int at 2 as offset, the int at 6 as chunk length, and
     * chunk bytes from index 10; arrays under 14 bytes are rejected before any field is read.
     */
    public static BleImageDataResult parserBleImageDataResult(byte[] data) {
        if (data == null) {
            return null;
        }
        if (data.length < 14) {
            return null;
        }
        BleImageDataResult bleImageDataResult = new BleImageDataResult();
        bleImageDataResult.setCode(data[0] & 0xFF);
        bleImageDataResult.setResult(data[1] & 0xFF);
        bleImageDataResult.setOffset(BleCommonUtil.bytesToInt(data, 2));
        bleImageDataResult.setLength(BleCommonUtil.bytesToInt(data, 6));
        // Chunk bytes are copied only when result is 200; any other result returns the header
        // fields with no data. Example: a 30-byte array allows a length up to 20, copied from
        // indices 10 to 29.
        if (bleImageDataResult.getResult() == 200) {
            if (bleImageDataResult.getLength() > data.length - 10) {
                return null;
            }
            if (bleImageDataResult.getLength() > 0) {
                byte[] imageData = new byte[bleImageDataResult.getLength()];
                System.arraycopy(data, 10, imageData, 0, bleImageDataResult.getLength());
                bleImageDataResult.setData(imageData);
            }
        }
        return bleImageDataResult;
    }

    /**
     * Reads code, result and the int at offset 2 as voltage; the 6-byte minimum is checked before
     * any of them is read.
     */
    public static BleVoltageResult parserBleVoltageResult(byte[] data) {
        if (data == null) {
            return null;
        }
        if (data.length < 6) {
            return null;
        }
        BleVoltageResult bleVoltageResult = new BleVoltageResult();
        bleVoltageResult.setCode(data[0] & 0xFF);
        bleVoltageResult.setResult(data[1] & 0xFF);
        bleVoltageResult.setVoltage(BleCommonUtil.bytesToInt(data, 2));
        return bleVoltageResult;
    }

    /**
     * After code, result and the int at offset 2, byte 6 is an unsigned token length and the token
     * text follows from index 7.
     */
    public static BleImageLengthResult parserBleImageLengthResult(byte[] data) {
        if (data == null) {
            return null;
        }
        if (data.length < 7) {
            return null;
        }
        BleImageLengthResult bleImageLengthResult = new BleImageLengthResult();
        bleImageLengthResult.setCode(data[0] & 0xFF);
        bleImageLengthResult.setResult(data[1] & 0xFF);
        bleImageLengthResult.setLength(BleCommonUtil.bytesToInt(data, 2));
        int tokenLength = data[6] & 0xFF;
        // Example: with tokenLength 5 the array needs at least 12 bytes (indices 7 to 11),
        // otherwise null is returned.
        if (7 + tokenLength > data.length) {
            return null;
        }
        if (tokenLength > 0) {
            bleImageLengthResult.setToken(BleCommonUtil.bytes2String(data, 7, tokenLength));
        }
        return bleImageLengthResult;
    }

    /**
     * Shared decoder for replies carrying just code and result; any extra bytes are ignored.
     */
    public static BleResult parserBleResult(byte[] data) {
        if (data == null) {
            return null;
        }
        if (data.length < 2) {
            return null;
        }
        BleResult bleResult = new BleResult();
        bleResult.setCode(data[0] & 0xFF);
        bleResult.setResult(data[1] & 0xFF);
        return bleResult;
    }

    /**
     * Layout is code, then length-prefixed device code, software and hardware fields; unlike the
     * other decoders, no result byte is read.
     */
    public static BleDeviceInfoResult parserBleDeviceInfoResult(byte[] data) {
        if (data == null) {
            return null;
        }
        if (data.length < 8) {
            return null;
        }
        BleDeviceInfoResult bleDeviceInfoResult = new BleDeviceInfoResult();
        bleDeviceInfoResult.setCode(data[0] & 0xFF);
        // Read as a signed byte, so a length byte of 0x80 or above becomes negative and is
        // rejected by the next check.
        int deviceCodeLength = data[1];
        // The >= keeps room for the software length byte that follows the device code.
        if (deviceCodeLength < 0 || 2 + deviceCodeLength >= data.length) {
            return null;
        }
        if (deviceCodeLength > 0) {
            bleDeviceInfoResult.setDeviceCode(BleCommonUtil.bytes2String(data, 2, deviceCodeLength));
        }
        int softwareLength = data[2 + deviceCodeLength];
        if (softwareLength < 0 || 2 + deviceCodeLength + 1 + softwareLength >= data.length) {
            return null;
        }
        if (softwareLength > 0) {
            // Only the first byte of the software field is stored, whatever its declared length.
            bleDeviceInfoResult.setSoftware(data[2 + deviceCodeLength + 1] & 0xFF);
        }
        int hardwareLength = data[2 + deviceCodeLength + 1 + softwareLength];
        // Example: an 8-byte array with device code length 3 and software length 1 puts the
        // hardware length at index 7; a positive value there would need index 8, so null is
        // returned.
        if (hardwareLength > 0 && 2 + deviceCodeLength + 2 + softwareLength >= data.length) {
            return null;
        }
        if (hardwareLength > 0) {
            bleDeviceInfoResult.setHardware(data[2 + deviceCodeLength + 2 + softwareLength] & 0xFF);
        }
        return bleDeviceInfoResult;
    }

    /**
     * Four length-prefixed fields follow code and result: SSID, password and IP as text, MAC as a
     * hex string.
     */
    public static BleNetworkInfoResult parserBleNetworkInfoResult(byte[] data) {
        if (data == null) {
            return null;
        }
        if (data.length < 10) {
            return null;
        }
        BleNetworkInfoResult bleNetworkInfoResult = new BleNetworkInfoResult();
        bleNetworkInfoResult.setCode(data[0] & 0xFF);
        bleNetworkInfoResult.setResult(data[1] & 0xFF);
        int ssidLength = data[2] & 0xFF;
        // Each check uses >= so the array still holds the next field's length byte after this
        // field.
        if (3 + ssidLength >= data.length) {
            return null;
        }
        if (ssidLength > 0) {
            bleNetworkInfoResult.setSsid(BleCommonUtil.bytes2String(data, 3, ssidLength));
        }
        int passwordLength = data[3 + ssidLength] & 0xFF;
        if (3 + ssidLength + 1 + passwordLength >= data.length) {
            return null;
        }
        if (passwordLength > 0) {
            bleNetworkInfoResult.setPassword(BleCommonUtil.bytes2String(data, 3 + ssidLength + 1, passwordLength));
        }
        int ipLength = data[3 + ssidLength + 1 + passwordLength] & 0xFF;
        if (3 + ssidLength + 2 + passwordLength + ipLength >= data.length) {
            return null;
        }
        if (ipLength > 0) {
            bleNetworkInfoResult.setIp(BleCommonUtil.bytes2String(data, 3 + ssidLength + 2 + passwordLength, ipLength));
        }
        int macLength = data[3 + ssidLength + 2 + passwordLength + ipLength] & 0xFF;
        // The MAC is the last field, so > is used here and its bytes may end exactly at the array
        // end. Example: lengths 4, 8, 9 and 6 give 3+4+1+8+1+9+1+6 = 33, the smallest array
        // accepted.
        if (3 + ssidLength + 3 + passwordLength + ipLength + macLength > data.length) {
            return null;
        }
        if (macLength > 0) {
            bleNetworkInfoResult.setMac(BleCommonUtil.bytes2HexString(data, 3 + ssidLength + 3 + passwordLength + ipLength, macLength));
        }
        return bleNetworkInfoResult;
    }

    /**
     * Computes CRC-32 over every byte except the first and the last four, then compares it with
     * the int stored in those last four bytes. Example: for a 10-byte array the CRC covers indices
     * 1 to 5 and is compared with the int at index 6. Arrays of four bytes or fewer return false.
     */
    public static boolean crc32(byte[] data) {
        if (data == null) {
            return false;
        }
        if (data.length <= 4) {
            return false;
        }
        CRC32 crc32 = new CRC32();
        crc32.update(data, 1, data.length - 1 - 4);
        long value = crc32.getValue();
        // The cast keeps the low 32 bits, so the CRC can be compared with the int that bytesToInt
        // returns.
        int crc_value = (int) value;
        int i_data = BleCommonUtil.bytesToInt(data, data.length - 4);
        return i_data == crc_value;
    }
}
