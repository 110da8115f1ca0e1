package app.securestore;

/**
 * Told of a session's progress.
 */
public interface SessionListener {
}
