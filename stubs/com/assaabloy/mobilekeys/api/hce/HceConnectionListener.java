package com.assaabloy.mobilekeys.api.hce;

/**
 * Stand-in for the Mobile Keys SDK's HCE session listener (the SDK is served by no registry).
 */
public interface HceConnectionListener {

    void onHceSessionOpened();

    void onHceSessionInfo(HceConnectionEvent.HceConnectionInfoType type);

    void onHceSessionClosed(int result);
}
