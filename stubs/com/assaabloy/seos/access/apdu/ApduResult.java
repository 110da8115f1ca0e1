package com.assaabloy.seos.access.apdu;

import java.util.Arrays;

/**
 * Stand-in for the Seos library's response APDU (the library is served by no registry): data
 * followed by a two-byte status word.
 */
public class ApduResult {

    private final byte[] bytes;

    public ApduResult(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getData() {
        return Arrays.copyOf(bytes, bytes.length - 2);
    }

    public int getStatusWord() {
        return (bytes[bytes.length - 2] & 0xFF) << 8 | bytes[bytes.length - 1] & 0xFF;
    }
}
