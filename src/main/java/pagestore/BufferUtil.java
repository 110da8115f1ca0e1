package pagestore;

import javacard.framework.Util;

/**
 * Reads and folds the values that page records hold. A record starts with a BER length field:
 * one byte below 0x80 gives the content length itself, 0x81 and 0x82 are followed by one or two
 * bytes of it.
 */
public final class BufferUtil {

    private BufferUtil() {
    }

    public static short readShort(byte[] buffer, short offset) {
        return Util.getShort(buffer, offset);
    }

    /**
     * The number of bytes that the length field at offset takes.
     */
    public static short readLength(byte[] buffer, short offset) {
        switch (buffer[offset]) {
            case (byte) 0x81:
                return 2;
            case (byte) 0x82:
                return 3;
            default:
                return 1;
        }
    }

    /**
     * The unsigned content length that the length field at offset gives.
     */
    public static short readUnsigned(byte[] buffer, short offset) {
        switch (buffer[offset]) {
            case (byte) 0x81:
                return (short) (buffer[(short) (offset + 1)] & 0xFF);
            case (byte) 0x82:
                return Util.getShort(buffer, (short) (offset + 1));
            default:
                return (short) (buffer[offset] & 0xFF);
        }
    }

    /**
     * 1 when the byte at offset is set, else 0.
     */
    public static short readFlag(byte[] buffer, short offset) {
        return (short) (buffer[offset] != 0 ? 1 : 0);
    }

    /**
     * Adds the unsigned bytes of the range to value.
     */
    public static short checksum(byte[] buffer, short offset, short length, short value) {
        for (short i = offset; i < (short) (offset + length); i++) {
            value = (short) (value + (buffer[i] & 0xFF));
        }
        return value;
    }

    /**
     * Writes a XOR b into out and returns the offset after the last byte written.
     */
    public static short xor(byte[] a, short aOffset, byte[] b, short bOffset, byte[] out, short outOffset, short length) {
        for (short i = 0; i < length; i++) {
            out[(short) (outOffset + i)] = (byte) (a[(short) (aOffset + i)] ^ b[(short) (bOffset + i)]);
        }
        return (short) (outOffset + length);
    }
}
