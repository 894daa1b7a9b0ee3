/*
 * Body of an image-data request: getBytes packs offset and then length as 4 little-endian bytes
 * each into 8 bytes.
 */
package com.velnodor.suregna.blekit.bean;

import com.velnodor.suregna.blekit.ByteUtils;

/**
 * GIMG body: offset then length, 4 bytes each.
 */
public class BleImageDataRequest extends BleRequest {

    private int offset;
    private int length;

    public BleImageDataRequest(int offset, int length) {
        this.offset = offset;
        this.length = length;
    }

    public int getOffset() {
        return offset;
    }

    public int getLength() {
        return length;
    }

    @Override
    public byte[] getBytes() {
        // For example, offset 256 and length 512 give 00 01 00 00 00 02 00 00.
        byte[] bytes = new byte[8];
        System.arraycopy(ByteUtils.intToBytes(offset), 0, bytes, 0, 4);
        System.arraycopy(ByteUtils.intToBytes(length), 0, bytes, 4, 4);
        return bytes;
    }
}
