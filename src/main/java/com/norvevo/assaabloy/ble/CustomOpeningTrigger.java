/*
 * Wraps the lock SDK's manual opening trigger so that other parts of the app talk to it through
 * broadcasts. Scan callbacks keep one in-range flag and broadcast its changes. A LOCK_STATUS
 * broadcast asks for that flag again, and an OPEN_LOCK broadcast opens the first reader the SDK
 * lists. The constructor registers both receivers, so broadcasts are only heard once an instance
 * exists.
 */
package com.norvevo.assaabloy.ble;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.assaabloy.mobilekeys.api.ble.ManualOpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;

import java.util.List;

public class CustomOpeningTrigger extends ManualOpeningTrigger {

    public static final String LOCK_IN_RANGE = "LOCK_IN_RANGE";
    public static final String NO_LOCK_IN_RANGE = "NO_LOCK_IN_RANGE";
    public static final String OPEN_LOCK = "OPEN_LOCK";
    public static final String LOCK_STATUS = "LOCK_STATUS";
    /**
     * Set by the first scan and cleared by onNoReadersInRange; the status receiver reads it to
     * answer queries.
     */
    private boolean lockInRange;
    private final BroadcastReceiver openReceiver = new OpenBroadcastReceiver();
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Replies to a LOCK_STATUS query by broadcasting the current flag, so a listener that
            // missed the last change can still learn the state.
            context.sendBroadcast(new Intent(lockInRange ? LOCK_IN_RANGE : NO_LOCK_IN_RANGE));
        }
    };

    private Context context;

    public CustomOpeningTrigger(Context context) {
        // Receivers are registered on the application context, not on the context passed in.
        this.context = context.getApplicationContext();
        this.context.registerReceiver(openReceiver, new IntentFilter(OPEN_LOCK));
        this.context.registerReceiver(statusReceiver, new IntentFilter(LOCK_STATUS));
    }

    @Override
    public OpeningTriggerAction onScanReceived(Reader reader) {
        // Only the change to in range is broadcast, so repeated scans send LOCK_IN_RANGE once. No
        // scan opens a reader: that waits for an open broadcast.
        if (!lockInRange) {
            context.sendBroadcast(new Intent(LOCK_IN_RANGE));
            lockInRange = true;
        }
        return null;
    }

    @Override
    public void onNoReadersInRange() {
        // Unlike the in-range case, this broadcasts on every call, and clearing the flag makes the
        // next scan broadcast LOCK_IN_RANGE again.
        context.sendBroadcast(new Intent(NO_LOCK_IN_RANGE));
        lockInRange = false;
    }

    private class OpenBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            List<Reader> readers = listReaders();
            // Only the first listed reader is tried; an empty list gives null, which validReader
            // rejects.
            Reader reader = readers.isEmpty() ? null : readers.get(0);

            if (validReader(reader)) {
                openReader(reader, OpeningType.APPLICATION_SPECIFIC);
            }
        }

        private boolean validReader(Reader bleReader) {
            if (bleReader != null && bleReader.isInMotionRange()) {
                return true;
            }
            // A missing reader or one outside motion range is reported to the connection listener
            // as an OUT_OF_RANGE failure with a null reader.
            connectionListener().onReaderConnectionFailed(null, OpeningType.APPLICATION_SPECIFIC, OpeningStatus.OUT_OF_RANGE);
            return false;
        }

    }

}
