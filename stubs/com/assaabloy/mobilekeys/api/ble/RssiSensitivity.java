package com.assaabloy.mobilekeys.api.ble;

/**
 * Stand-in for the Mobile Keys SDK's RSSI sensitivity (the SDK is served by no registry).
 */
public enum RssiSensitivity {
    NORMAL
}
