package com.assaabloy.mobilekeys.api.ble;

/**
 * Stand-in for the Mobile Keys SDK's opening status (the SDK is served by no registry).
 */
public enum OpeningStatus {
    SUCCESS,
    OUT_OF_RANGE
}
