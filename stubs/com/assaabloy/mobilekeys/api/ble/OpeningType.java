package com.assaabloy.mobilekeys.api.ble;

/**
 * Stand-in for the Mobile Keys SDK's opening type (the SDK is served by no registry).
 */
public enum OpeningType {
    APPLICATION_SPECIFIC
}
