package app.securestore;

/**
 * A command waiting to be sent in a session.
 */
public interface PendingCommand {
}
