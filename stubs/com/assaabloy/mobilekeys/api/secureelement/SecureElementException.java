package com.assaabloy.mobilekeys.api.secureelement;

/**
 * Stand-in for the Mobile Keys SDK's secure element failure (the SDK is served by no registry).
 */
public class SecureElementException extends RuntimeException {

    public SecureElementException(String message) {
        super(message);
    }
}
