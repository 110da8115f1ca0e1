package com.norvevo.assaabloy.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomOpeningTriggerTest {

    private final List<String> sessions = new ArrayList<>();
    private Application application;
    private CustomOpeningTrigger trigger;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        trigger = new CustomOpeningTrigger(application);
        MobileKeysApi.getInstance().initialize(application, new ApiConfiguration.Builder().build(),
                new ScanConfiguration.Builder(Arrays.<OpeningTrigger>asList(trigger), 2).build());
        MobileKeysApi.getInstance().getReaderConnectionController().startScanning();
        new ReaderConnectionCallback(application).registerReceiver(new ReaderConnectionListener() {
            @Override
            public void onReaderConnectionOpened(Reader reader, OpeningType openingType) {
                sessions.add("opened " + reader.address());
            }

            @Override
            public void onReaderConnectionClosed(Reader reader, OpeningResult openingResult) {
            }

            @Override
            public void onReaderConnectionFailed(Reader reader, OpeningType openingType, OpeningStatus openingStatus) {
                sessions.add("failed " + reader + " " + openingStatus);
            }
        });
    }

    private List<String> send(String action) {
        application.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        return announcements();
    }

    private List<String> announcements() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(application).getBroadcastIntents()) {
            if (intent.getAction().contains("LOCK_IN_RANGE")) {
                actions.add(intent.getAction());
            }
        }
        return actions;
    }

    @Test
    public void announcesEntryOnceAndNoReaderEachTimeWithoutOpening() {
        Reader reader = new Reader("door", true);

        assertNull(trigger.onScanReceived(reader));
        assertNull(trigger.onScanReceived(reader));
        trigger.onNoReadersInRange();
        trigger.onNoReadersInRange();

        assertEquals(Arrays.asList("LOCK_IN_RANGE", "NO_LOCK_IN_RANGE", "NO_LOCK_IN_RANGE"), announcements());
    }

    @Test
    public void openRequestOpensTheFirstReaderInMotionRange() {
        MobileKeysApi.getInstance().getReaderConnectionController().readerInRange(new Reader("door", true));
        MobileKeysApi.getInstance().getReaderConnectionController().readerInRange(new Reader("gate", true));

        send(CustomOpeningTrigger.OPEN_LOCK);

        assertEquals(Arrays.asList("opened door"), sessions);
    }

    @Test
    public void openRequestWithoutANearReaderReportsOutOfRange() {
        send(CustomOpeningTrigger.OPEN_LOCK);
        MobileKeysApi.getInstance().getReaderConnectionController().readerInRange(new Reader("door", false));
        send(CustomOpeningTrigger.OPEN_LOCK);

        assertEquals(Arrays.asList("failed null OUT_OF_RANGE", "failed null OUT_OF_RANGE"), sessions);
    }

    @Test
    public void statusRequestIsAnsweredWithTheCurrentState() {
        assertEquals(Arrays.asList("NO_LOCK_IN_RANGE"), send(CustomOpeningTrigger.LOCK_STATUS));
        trigger.onScanReceived(new Reader("door", true));

        assertEquals(Arrays.asList("NO_LOCK_IN_RANGE", "LOCK_IN_RANGE", "LOCK_IN_RANGE"), send(CustomOpeningTrigger.LOCK_STATUS));
    }
}
