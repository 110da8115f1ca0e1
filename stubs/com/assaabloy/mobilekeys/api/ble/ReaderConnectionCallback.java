package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

import com.assaabloy.mobilekeys.api.MobileKeysApi;

/**
 * Stand-in for the Mobile Keys SDK's reader event receiver (the SDK is served by no registry): the listener gets the events
 * of the initialized API's reader controller.
 */
public class ReaderConnectionCallback {

    private ReaderConnectionListener listener;

    public ReaderConnectionCallback(Context context) {
    }

    public void registerReceiver(ReaderConnectionListener listener) {
        this.listener = listener;
        MobileKeysApi.getInstance().getReaderConnectionController().addListener(listener);
    }

    public void unregisterReceiver() {
        MobileKeysApi.getInstance().getReaderConnectionController().removeListener(listener);
    }
}
