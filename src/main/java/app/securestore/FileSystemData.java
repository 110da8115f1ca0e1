package app.securestore;

import com.assaabloy.seos.access.util.SeosConstants;

/**
 * What a file-system upload installs: the file-system applet's install data, the Seos applet's
 * install payload and the file-system configuration. Install data begins with the applet's AID
 * length and AID.
 */
public class FileSystemData {

    /**
     * Format version 1, no files.
     */
    private static final FileSystemData DEFAULT = new FileSystemData(new byte[] {0x01, 0x00});

    private final byte[] fileSystemConfig;

    public FileSystemData(byte[] fileSystemConfig) {
        this.fileSystemConfig = fileSystemConfig;
    }

    public static FileSystemData getDefault() {
        return DEFAULT;
    }

    public byte[] getFileSystemConfig() {
        return fileSystemConfig.clone();
    }

    public byte[] getAppletData() {
        return buildInstallData(SeosConstants.getSeosFileSystemAppletAid(), new byte[0]);
    }

    public byte[] buildPayload(byte[] parameters) {
        return buildInstallData(SeosConstants.getSeosAppletAid(), parameters);
    }

    private static byte[] buildInstallData(byte[] aid, byte[] data) {
        byte[] installData = new byte[1 + aid.length + data.length];
        installData[0] = (byte) aid.length;
        System.arraycopy(aid, 0, installData, 1, aid.length);
        System.arraycopy(data, 0, installData, 1 + aid.length, data.length);
        return installData;
    }
}
