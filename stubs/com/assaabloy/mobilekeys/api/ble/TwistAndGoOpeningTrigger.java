package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

/**
 * Stand-in for the Mobile Keys SDK's twist-and-go trigger (the SDK is served by no registry). The twist is a device gesture
 * that this stand-in does not sense, so it never opens a session by itself.
 */
public class TwistAndGoOpeningTrigger extends OpeningTrigger {

    public TwistAndGoOpeningTrigger(Context context) {
    }
}
