package app.securestore;

/**
 * The Mobile Keys context that a session is opened in.
 */
public interface MobileKeysContext {
}
