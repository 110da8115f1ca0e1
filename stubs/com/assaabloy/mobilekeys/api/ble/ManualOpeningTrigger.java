package com.assaabloy.mobilekeys.api.ble;

import com.assaabloy.mobilekeys.api.MobileKeysApi;

import java.util.List;

/**
 * Stand-in for the Mobile Keys SDK's manual trigger (the SDK is served by no registry): the readers in range, sessions and
 * connection events are those of the initialized API's reader controller.
 */
public abstract class ManualOpeningTrigger extends OpeningTrigger {

    public abstract OpeningTriggerAction onScanReceived(Reader reader);

    public abstract void onNoReadersInRange();

    protected List<Reader> listReaders() {
        return MobileKeysApi.getInstance().getReaderConnectionController().listReaders();
    }

    protected void openReader(Reader reader, OpeningType openingType) {
        connectionListener().onReaderConnectionOpened(reader, openingType);
    }

    protected ReaderConnectionListener connectionListener() {
        return MobileKeysApi.getInstance().getReaderConnectionController();
    }
}
