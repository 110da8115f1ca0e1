package com.assaabloy.mobilekeys.api.hce;

import android.content.Context;

/**
 * Stand-in for the Mobile Keys SDK's HCE event receiver (the SDK is served by no registry). No HCE reader talks to this
 * stand-in, so the listener is kept and never called.
 */
public class HceConnectionCallback {

    private HceConnectionListener listener;

    public HceConnectionCallback(Context context) {
    }

    public void registerReceiver(HceConnectionListener listener) {
        this.listener = listener;
    }

    public void unregisterReceiver() {
        listener = null;
    }
}
