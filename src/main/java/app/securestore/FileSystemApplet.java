package app.securestore;

/**
 * The file-system applet, as SeosFileSystem hands it out: it holds the request and session context
 * that it was initialized with.
 */
public interface FileSystemApplet {

    void initialize(FileSystemRequest request, SessionContext context);

    FileSystemRequest getRequest();

    SessionContext getContext();
}
