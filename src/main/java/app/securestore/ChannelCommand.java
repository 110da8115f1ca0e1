package app.securestore;

/**
 * A command APDU sent over an AppletChannel.
 */
public class ChannelCommand {

    private final byte[] bytes;

    public ChannelCommand(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
