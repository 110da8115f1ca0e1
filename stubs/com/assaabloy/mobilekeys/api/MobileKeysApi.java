package com.assaabloy.mobilekeys.api;

import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;

/**
 * Stand-in for the Mobile Keys SDK's entry point (the SDK is served by no registry). The device's
 * endpoint, keys and reader controller belong to the application: the same application keeps them
 * across initializations, a new one starts with an empty device.
 */
public class MobileKeysApi {

    private static final MobileKeysApi INSTANCE = new MobileKeysApi();

    private Context application;
    private MobileKeys mobileKeys;
    private ReaderConnectionController readerConnectionController;

    public static MobileKeysApi getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize(Context context, ApiConfiguration apiConfiguration, ScanConfiguration scanConfiguration) {
        if (context.getApplicationContext() != application) {
            application = context.getApplicationContext();
            mobileKeys = new MobileKeys();
            readerConnectionController = new ReaderConnectionController();
        }
    }

    public synchronized MobileKeys getMobileKeys() {
        return mobileKeys;
    }

    public synchronized ReaderConnectionController getReaderConnectionController() {
        return readerConnectionController;
    }
}
