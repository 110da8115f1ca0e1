package com.assaabloy.mobilekeys.api.ble;

/**
 * Stand-in for the Mobile Keys SDK's reader session listener (the SDK is served by no registry).
 */
public interface ReaderConnectionListener {

    void onReaderConnectionOpened(Reader reader, OpeningType openingType);

    void onReaderConnectionClosed(Reader reader, OpeningResult openingResult);

    void onReaderConnectionFailed(Reader reader, OpeningType openingType, OpeningStatus openingStatus);
}
