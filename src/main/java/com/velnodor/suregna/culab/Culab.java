/*
 * Static helpers for a device protocol: an int to four big-endian bytes, four little-endian bytes
 * to an int, and parsers that turn newline-separated, tab-separated replies into WifiScanResult
 * and WifiListNetwork lists. phraseString decodes \xNN escapes, relying on getOneByte and getChar
 * to turn two lowercase hex digits into one byte. The list parsers never return null, and
 * malformed lines are skipped rather than reported.
 */
package com.velnodor.suregna.culab;

import com.velnodor.suregna.culab.mode.WifiListNetwork;
import com.velnodor.suregna.culab.mode.WifiScanResult;

import java.util.ArrayList;
import java.util.List;

public class Culab {
	
	public static int DEVICE_CONN_TYPE_ANY = 100;
	public static int DEVICE_CONN_TYPE_UNKNOWN = 10;
	public static int DEVICE_CONN_TYPE_BT = 20;
	public static int DEVICE_CONN_TYPE_WIFI = 30;
	
	
	/**
	 * Most significant byte first: 0x01020304 gives {1, 2, 3, 4}.
	 */
	public static byte[] intToBytes(int i) {
		// local order: high bytes ----> low bytes
		byte[] ret = new byte[4];
		ret[0] = (byte) ((i >> 24) & 0xFF); //高8位。
		ret[1] = (byte) ((i >> 16) & 0xFF);
		ret[2] = (byte) ((i >> 8) & 0xFF);
		ret[3] = (byte) ((i) & 0xFF); //低8位

		return ret;
	}
	
	/**
	 * Reads four bytes from start with the least significant byte first, so {4, 3, 2, 1} at start
	 * 0 gives 0x01020304. The & 0xFF masks stop negative bytes from sign-extending, and start + 3
	 * must lie inside the buffer.
	 */
	public static int bytesToInt(byte[] buffer, int start) {
		int i = 0;
		i |= ( (int) buffer[start]) & 0xFF;
		i |= (((int) buffer[start+1]) & 0xFF ) << 8;
		i |= (((int) buffer[start+2]) & 0xFF ) << 16;
		i |= (((int) buffer[start+3]) & 0xFF ) << 24;
		return i;
	}
	
	public static List<WifiScanResult> phraseScanResult(byte [] data) {
		List<WifiScanResult> resultList = new ArrayList<WifiScanResult>();
		if (data == null || data.length <= 0) {
			return resultList;
		}
		
		// Decoded with the platform default charset.
		String ssidList = new String(data);
		String [] ssid = ssidList.split("\n");
		// A reply with no newline splits to a single element and yields an empty list, even if
		// that one line is a well-formed entry.
		if (ssid == null || ssid.length <= 1) {
			return resultList;
		}
		
		for (int i=0; i<ssid.length; i++) {
			WifiScanResult result = phraseOneScanResult(ssid[i]);
			if ( result != null ) {
				resultList.add(result);
			}
		}
		
		return resultList;
	}
	
	private static WifiScanResult phraseOneScanResult(String ssid) {
		if (ssid == null || ssid.isEmpty()) {
			return null;
		}
		
		WifiScanResult result = new WifiScanResult();
		String [] pro = ssid.split("\t");
		// Only lines with exactly five tab-separated fields are kept, in the order bssid,
		// frequency, signal level, flags, ssid; all values stay strings.
		if (pro == null || pro.length != 5) {
			return null;
		}
		result.setBssid(pro[0]);
		result.setFrequency(pro[1]);
		result.setSignalLevel(pro[2]);
		result.setFlags(pro[3]);
		result.setSsid(pro[4]);
		
		return result;
	}
	
	public static List<WifiListNetwork> phraseListNetwork(byte [] data) {
		List<WifiListNetwork> resultList = new ArrayList<WifiListNetwork>();
		if (data == null || data.length <= 0) {
			return resultList;
		}
		
		String ssidList = new String(data);
		String [] ssid = ssidList.split("\n");
		if (ssid == null || ssid.length <= 1) {
			return resultList;
		}
		
		for (int i=0; i<ssid.length; i++) {
			WifiListNetwork result = phraseOneListNetwork(ssid[i]);
			if ( result != null ) {
				resultList.add(result);
			}
		}
		
		return resultList;
	}
	
	private static WifiListNetwork phraseOneListNetwork(String ssid) {
		if (ssid == null || ssid.isEmpty()) {
			return null;
		}
		
		WifiListNetwork result = new WifiListNetwork();
		String [] pro = ssid.split("\t");
		// Needs at least a network id, an ssid and one flag field; every field from the third on
		// is joined into one string wrapped in bars, so fields "A" and "B" give "|A|B|".
		if (pro == null || pro.length < 3) {
			return null;
		}
		result.setNetworkId(pro[0]);
		result.setSsid(pro[1]);
		String proString = "|";
		for (int i=2; i<pro.length; i++) {
			proString += pro[i] + "|";
		}
		result.setFlags(proString);
		
		return result;
	}
	
	// decodes "\xNN" escapes (lowercase hex) into raw bytes
	public static String phraseString(String str) {
		if (str == null || str.isEmpty()) {
			return null;
		}
		
		byte [] bstrByte = str.getBytes();
		// Output can only shrink, since each four-byte escape becomes one byte, so the input
		// length is always enough.
		byte [] buffer = new byte[bstrByte.length];
		int bufferLen = 0;
		for (int i=0; i<bstrByte.length; i++) {
			// An escape is taken only when a backslash has three more bytes after it, the next is
			// 'x' and both following bytes are lowercase hex digits; uppercase hex or a short tail
			// is copied through byte by byte. The length test comes before the index reads, so i+1
			// to i+3 are never read out of range.
			if (bstrByte[i] != '\\' || i > (bstrByte.length-4) || bstrByte[i+1] != 'x'
					|| !((bstrByte[i+2]>='0'&&bstrByte[i+2]<='9')||(bstrByte[i+2]>='a'&&bstrByte[i+2]<='f'))
						|| !((bstrByte[i+3]>='0'&&bstrByte[i+3]<='9')||(bstrByte[i+3]>='a'&&bstrByte[i+3]<='f')) ) {
				buffer[bufferLen] = bstrByte[i];
				bufferLen++;
				continue;
			}
			buffer[bufferLen] = getOneByte(bstrByte[i+2], bstrByte[i+3]);
			bufferLen++;
			// Skips the 'x' and the two hex digits, and the loop increment moves past the
			// backslash, so "a\x41b" becomes the bytes a, 0x41, b.
			i += 3;
		}
		
		byte [] outBuffer = new byte[bufferLen];
		System.arraycopy(buffer, 0, outBuffer, 0, bufferLen);
		
		return new String(outBuffer);
	}
	
	private static byte getOneByte(byte first, byte second) {
		byte temp = 0;
		// The high digit goes into the top nibble: 'f','f' gives 15 << 4 | 15 = 255, stored as the
		// byte -1.
		temp |= getChar(first) << 4;
		temp |= getChar(second);
		return temp;
	}
	
	private static byte getChar(byte c) {
		if (c >= '0' && c <= '9') {
			c -= '0';
			return c;
		}
		
		if (c >= 'a' && c <= 'f') {
			// Subtracting 'a' - 10 maps 'a' to 10 and 'f' to 15; any other byte falls through to
			// 0.
			c -= ('a' - 10);
			return c;
		}
		
		return 0;
	}
}
