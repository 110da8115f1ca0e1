package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

/**
 * Stand-in for the Mobile Keys SDK's tap trigger (the SDK is served by no registry). Tapping is a device gesture that this
 * stand-in does not sense, so it never opens a session by itself.
 */
public class TapOpeningTrigger extends OpeningTrigger {

    public TapOpeningTrigger(Context context) {
    }
}
