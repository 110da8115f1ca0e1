package com.assaabloy.seos.access.apdu;

/**
 * Stand-in for the Seos library's command factory (the library is served by no registry): the
 * file-system commands of the Seos applet stand-in, in the proprietary class 0x80.
 */
public final class SeosApduFactory {

    public static final byte INS_CLEAR_FILE_SYSTEM = (byte) 0xE0;
    public static final byte INS_INITIALIZE_FILE_SYSTEM = (byte) 0xE2;
    private static final byte CLA_PROPRIETARY = (byte) 0x80;

    private SeosApduFactory() {
    }

    public static ApduCommand clearFileSystemCommand() {
        return new ApduCommand(new byte[] {CLA_PROPRIETARY, INS_CLEAR_FILE_SYSTEM, 0x00, 0x00});
    }

    public static ApduCommand initializeFileSystemCommand(byte[] config) {
        byte[] command = new byte[5 + config.length];
        command[0] = CLA_PROPRIETARY;
        command[1] = INS_INITIALIZE_FILE_SYSTEM;
        command[4] = (byte) config.length;
        System.arraycopy(config, 0, command, 5, config.length);
        return new ApduCommand(command);
    }
}
