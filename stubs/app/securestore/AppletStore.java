package app.securestore;

import com.assaabloy.seos.access.apdu.SeosApduFactory;

import javacard.framework.APDU;
import javacard.framework.Applet;
import javacard.framework.ISO7816;
import javacard.framework.ISOException;
import javacard.framework.Util;

/**
 * Stand-in for the vendor's Seos applet, which no registry serves. It keeps the file-system state
 * that its install data gives after its AID length and AID: SELECT answers with that state, the
 * clear command empties it, the initialize command stores the configuration it carries, and any
 * other command gets SW_INS_NOT_SUPPORTED.
 */
public class AppletStore extends Applet {

    private byte[] state;

    private AppletStore(byte[] state) {
        this.state = state;
    }

    public static void store(byte[] buffer, short offset, byte length) {
        short stateOffset = (short) (offset + 1 + buffer[offset]);
        byte[] state = new byte[offset + length - stateOffset];
        Util.arrayCopy(buffer, stateOffset, state, (short) 0, (short) state.length);
        new AppletStore(state).register(buffer, (short) (offset + 1), buffer[offset]);
    }

    @Override
    public void process(APDU apdu) {
        byte[] buffer = apdu.getBuffer();
        if (selectingApplet()) {
            Util.arrayCopyNonAtomic(state, (short) 0, buffer, (short) 0, (short) state.length);
            apdu.setOutgoingAndSend((short) 0, (short) state.length);
            return;
        }
        switch (buffer[ISO7816.OFFSET_INS]) {
            case SeosApduFactory.INS_CLEAR_FILE_SYSTEM:
                state = new byte[0];
                break;
            case SeosApduFactory.INS_INITIALIZE_FILE_SYSTEM:
                state = new byte[apdu.setIncomingAndReceive()];
                Util.arrayCopy(buffer, ISO7816.OFFSET_CDATA, state, (short) 0, (short) state.length);
                break;
            default:
                ISOException.throwIt(ISO7816.SW_INS_NOT_SUPPORTED);
        }
    }
}
