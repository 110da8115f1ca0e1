package app.securestore;

import javacard.framework.AID;
import javacard.framework.Applet;

/**
 * A channel to the card that holds the Seos applets.
 */
public interface AppletChannel {

    void installApplet(AID aid, AppletWriter writer, byte[] installData, short offset, byte length);

    AID lookupAid(byte[] buffer, short offset, byte length);

    Applet getApplet(AID aid);

    void writeByte(byte data);

    void reset();

    ChannelResponse select(AID aid);

    ChannelResponse transmit(ChannelCommand command);

    void close();
}
