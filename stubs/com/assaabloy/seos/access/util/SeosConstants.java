package com.assaabloy.seos.access.util;

/**
 * Stand-in for the Seos library's constants (the library is served by no registry): the AIDs
 * that the stand-in applets are installed under.
 */
public final class SeosConstants {

    private SeosConstants() {
    }

    public static byte[] getSeosAppletAid() {
        return new byte[] {(byte) 0xA0, 0x00, 0x00, 0x04, 0x40, 0x00, 0x01, 0x01, 0x00, 0x01};
    }

    public static byte[] getSeosFileSystemAppletAid() {
        return new byte[] {(byte) 0xA0, 0x00, 0x00, 0x04, 0x40, 0x00, 0x01, 0x01, 0x00, 0x02};
    }
}
