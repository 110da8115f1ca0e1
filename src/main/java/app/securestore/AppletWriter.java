package app.securestore;

/**
 * Installs an applet on the card by calling its static installer with the install data.
 */
public interface AppletWriter {

    void write(byte[] buffer, Short offset, Byte length);
}
