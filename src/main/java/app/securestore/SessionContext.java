package app.securestore;

/**
 * The context of the session that a file system is uploaded for.
 */
public class SessionContext {
}
