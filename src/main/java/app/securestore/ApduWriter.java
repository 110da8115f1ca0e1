package app.securestore;

import javacard.framework.APDU;
import javacard.framework.Applet;

/**
 * The file-system applet. Its install data begins with its AID length and AID.
 */
public class ApduWriter extends Applet implements FileSystemApplet {

    private FileSystemRequest request;
    private SessionContext context;

    public static void write(byte[] buffer, short offset, byte length) {
        new ApduWriter().register(buffer, (short) (offset + 1), buffer[offset]);
    }

    @Override
    public void initialize(FileSystemRequest request, SessionContext context) {
        this.request = request;
        this.context = context;
    }

    @Override
    public FileSystemRequest getRequest() {
        return request;
    }

    @Override
    public SessionContext getContext() {
        return context;
    }

    @Override
    public void process(APDU apdu) {
    }
}
