package com.assaabloy.mobilekeys.api.ble;

/**
 * Stand-in for the Mobile Keys SDK's opening trigger (the SDK is served by no registry).
 */
public abstract class OpeningTrigger {
}
