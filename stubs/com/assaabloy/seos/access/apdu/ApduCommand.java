package com.assaabloy.seos.access.apdu;

/**
 * Stand-in for the Seos library's command APDU (the library is served by no registry).
 */
public class ApduCommand {

    private final byte[] bytes;

    public ApduCommand(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] toBytes() {
        return bytes.clone();
    }
}
