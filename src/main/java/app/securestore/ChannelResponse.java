package app.securestore;

/**
 * A response APDU, data then status word, received over an AppletChannel.
 */
public class ChannelResponse {

    private final byte[] bytes;

    public ChannelResponse(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
