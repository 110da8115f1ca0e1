package com.assaabloy.mobilekeys.api.ble;

import java.util.List;

/**
 * Stand-in for the Mobile Keys SDK's scan configuration (the SDK is served by no registry).
 */
public class ScanConfiguration {

    private final List<OpeningTrigger> openingTriggers;
    private final int lockServiceCode;
    private RssiSensitivity rssiSensitivity;
    private ScanMode scanMode;

    private ScanConfiguration(List<OpeningTrigger> openingTriggers, int lockServiceCode) {
        this.openingTriggers = openingTriggers;
        this.lockServiceCode = lockServiceCode;
    }

    public void setRssiSensitivity(RssiSensitivity rssiSensitivity) {
        this.rssiSensitivity = rssiSensitivity;
    }

    public void setScanMode(ScanMode scanMode) {
        this.scanMode = scanMode;
    }

    public static class Builder {
        private final List<OpeningTrigger> openingTriggers;
        private final int lockServiceCode;

        public Builder(List<OpeningTrigger> openingTriggers, int lockServiceCode) {
            this.openingTriggers = openingTriggers;
            this.lockServiceCode = lockServiceCode;
        }

        public ScanConfiguration build() {
            return new ScanConfiguration(openingTriggers, lockServiceCode);
        }
    }
}
