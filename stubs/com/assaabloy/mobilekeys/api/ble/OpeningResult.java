package com.assaabloy.mobilekeys.api.ble;

/**
 * Stand-in for the Mobile Keys SDK's session result (the SDK is served by no registry).
 */
public class OpeningResult {

    private final OpeningStatus openingStatus;

    public OpeningResult(OpeningStatus openingStatus) {
        this.openingStatus = openingStatus;
    }

    public OpeningStatus getOpeningStatus() {
        return openingStatus;
    }
}
