package com.assaabloy.mobilekeys.api;

/**
 * Stand-in for the Mobile Keys SDK's change listener (the SDK is served by no registry).
 */
public interface MobileKeysListener {

    void onMobileKeysChanged(int change);
}
