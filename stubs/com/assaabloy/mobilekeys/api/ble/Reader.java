package com.assaabloy.mobilekeys.api.ble;

/**
 * Stand-in for the Mobile Keys SDK's BLE reader (the SDK is served by no registry).
 */
public class Reader {

    private final String address;
    private final boolean inMotionRange;

    public Reader(String address, boolean inMotionRange) {
        this.address = address;
        this.inMotionRange = inMotionRange;
    }

    public String address() {
        return address;
    }

    public boolean isInMotionRange() {
        return inMotionRange;
    }
}
