package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Mobile Keys SDK's BLE and HCE controller (the SDK is served by no registry).
 * The device's side (a reader in range, a session opening, closing or failing) is driven by
 * {@link #readerInRange} and the listener methods; events reach the registered listeners only
 * while scanning.
 */
public class ReaderConnectionController implements ReaderConnectionListener {

    private final List<ReaderConnectionListener> listeners = new CopyOnWriteArrayList<>();
    private final List<Reader> readersInRange = new CopyOnWriteArrayList<>();
    private volatile boolean scanning;
    private volatile boolean hceEnabled;

    public void startScanning() {
        scanning = true;
    }

    public void stopScanning() {
        scanning = false;
    }

    public void enableHce() {
        hceEnabled = true;
    }

    public void disableHce() {
        hceEnabled = false;
    }

    public boolean isScanning() {
        return scanning;
    }

    public boolean isHceEnabled() {
        return hceEnabled;
    }

    public void addListener(ReaderConnectionListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ReaderConnectionListener listener) {
        listeners.remove(listener);
    }

    public void readerInRange(Reader reader) {
        readersInRange.add(reader);
    }

    public List<Reader> listReaders() {
        return new ArrayList<>(readersInRange);
    }

    @Override
    public void onReaderConnectionOpened(Reader reader, OpeningType openingType) {
        for (ReaderConnectionListener listener : receivers()) {
            listener.onReaderConnectionOpened(reader, openingType);
        }
    }

    @Override
    public void onReaderConnectionClosed(Reader reader, OpeningResult openingResult) {
        for (ReaderConnectionListener listener : receivers()) {
            listener.onReaderConnectionClosed(reader, openingResult);
        }
    }

    @Override
    public void onReaderConnectionFailed(Reader reader, OpeningType openingType, OpeningStatus openingStatus) {
        for (ReaderConnectionListener listener : receivers()) {
            listener.onReaderConnectionFailed(reader, openingType, openingStatus);
        }
    }

    private List<ReaderConnectionListener> receivers() {
        return scanning ? listeners : Collections.<ReaderConnectionListener>emptyList();
    }
}
