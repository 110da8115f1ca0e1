package app.securestore;

/**
 * Where a session writes its application output.
 */
public interface ApplicationOutput {
}
