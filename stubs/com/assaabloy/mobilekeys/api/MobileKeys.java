package com.assaabloy.mobilekeys.api;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Mobile Keys SDK's endpoint and key store (the SDK is served by no registry).
 * The credential service's side is {@link #issueKey}, which only a test calls: an update brings
 * the keys issued so far onto the device.
 */
public class MobileKeys {

    private static final int STARTUP_FINISHED = 1;
    private static final int KEYS_CHANGED = 2;

    private final List<MobileKeysListener> listeners = new CopyOnWriteArrayList<>();
    private final List<MobileKey> issuedKeys = new ArrayList<>();
    private final List<MobileKey> deviceKeys = new ArrayList<>();
    private String invitationCode;

    public void addListener(MobileKeysListener listener) {
        listeners.add(listener);
    }

    public void applicationStartup(MobileKeysCallback callback) {
        notifyListeners(STARTUP_FINISHED);
        callback.handleMobileKeysTransactionCompleted();
    }

    public synchronized boolean isEndpointSetupComplete() throws MobileKeysException {
        return invitationCode != null;
    }

    public void endpointSetup(MobileKeysCallback callback, String invitationCode) {
        if (invitationCode == null || invitationCode.isEmpty()) {
            callback.handleMobileKeysTransactionFailed(new MobileKeysException("Invalid invitation code", "INVALID_INVITATION_CODE"));
            return;
        }
        synchronized (this) {
            this.invitationCode = invitationCode;
        }
        callback.handleMobileKeysTransactionCompleted();
    }

    public void endpointUpdate(MobileKeysCallback callback) {
        synchronized (this) {
            if (invitationCode == null) {
                callback.handleMobileKeysTransactionFailed(new MobileKeysException("Endpoint is not set up", "ENDPOINT_NOT_SETUP"));
                return;
            }
            deviceKeys.clear();
            deviceKeys.addAll(issuedKeys);
        }
        notifyListeners(KEYS_CHANGED);
        callback.handleMobileKeysTransactionCompleted();
    }

    public synchronized List<MobileKey> listMobileKeys() throws MobileKeysException {
        return new ArrayList<>(deviceKeys);
    }

    /** The credential service issues a key to this endpoint. */
    public synchronized void issueKey(String label, String cardNumber, Calendar endDate) {
        issuedKeys.add(new MobileKey(label, cardNumber, endDate));
    }

    private void notifyListeners(int change) {
        for (MobileKeysListener listener : listeners) {
            listener.onMobileKeysChanged(change);
        }
    }
}
