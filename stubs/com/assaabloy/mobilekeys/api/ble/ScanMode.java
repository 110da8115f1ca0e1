package com.assaabloy.mobilekeys.api.ble;

/**
 * Stand-in for the Mobile Keys SDK's scan mode (the SDK is served by no registry).
 */
public enum ScanMode {
    OPTIMIZE_PERFORMANCE
}
