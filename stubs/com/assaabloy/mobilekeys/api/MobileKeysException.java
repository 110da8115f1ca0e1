package com.assaabloy.mobilekeys.api;

/**
 * Stand-in for the Mobile Keys SDK's checked exception (the SDK is served by no registry).
 */
public class MobileKeysException extends Exception {

    private final String errorCode;

    public MobileKeysException(String message, String errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getCauseMessage() {
        return getCause() == null ? null : getCause().getMessage();
    }

    public String getErrorCode() {
        return errorCode;
    }
}
