package app.securestore;

/**
 * A request for a file system: its parameters are the Seos applet's initial file-system state.
 */
public class FileSystemRequest {

    private final byte[] parameters;

    public FileSystemRequest(byte[] parameters) {
        this.parameters = parameters;
    }

    public byte[] getParameters() {
        return parameters;
    }
}
