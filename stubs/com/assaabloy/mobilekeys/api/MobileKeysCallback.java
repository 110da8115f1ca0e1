package com.assaabloy.mobilekeys.api;

/**
 * Stand-in for the Mobile Keys SDK's transaction callback (the SDK is served by no registry).
 */
public interface MobileKeysCallback {

    void handleMobileKeysTransactionCompleted();

    void handleMobileKeysTransactionFailed(MobileKeysException e);
}
