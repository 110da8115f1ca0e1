package com.norvevo.assaabloy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AssaAbloyMobileKeysFacadeTest {

    private Application application;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /** A new facade set up as the plugin does it. */
    private AssaAbloyMobileKeysFacade setUpFacade() {
        AssaAbloyMobileKeysFacade.instance = null;
        AssaAbloyMobileKeysFacade facade = AssaAbloyMobileKeysFacade.getInstance();
        facade.setup(application, 2, "DOORS", "Doors", "inviter", "secret", "unused");
        return facade;
    }

    /** The endpoint registered on the device, as an earlier registration left it. */
    private MobileKeys registeredEndpoint() {
        MobileKeys mobileKeys = MobileKeysApi.getInstance().getMobileKeys();
        mobileKeys.endpointSetup(new MobileKeysCallback() {
            @Override
            public void handleMobileKeysTransactionCompleted() {
            }

            @Override
            public void handleMobileKeysTransactionFailed(MobileKeysException e) {
            }
        }, "invitation");
        return mobileKeys;
    }

    private static Calendar inDays(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void update(AssaAbloyMobileKeysFacade facade) throws InterruptedException {
        final boolean[] finished = new boolean[1];
        facade.updateEndpoint(new AssaAbloyMobileKeysFacade.MobileKeysTransactionCallback() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onOK() {
            }

            @Override
            public void onError(String errorMessage) {
            }

            @Override
            public void onFinished() {
                finished[0] = true;
            }

            @Override
            public boolean isCanceled() {
                return false;
            }

            @Override
            public void onNoActiveConnection() {
            }
        });
        await(() -> finished[0]);
    }

    @Test
    public void setupUpdatesOnlineAndLoadsTheStoredKeysOffline() throws InterruptedException {
        setUpFacade();
        MobileKeys mobileKeys = registeredEndpoint();
        mobileKeys.issueKey("Front door", "1001", inDays(30));

        AssaAbloyMobileKeysFacade online = setUpFacade();
        await(online::containsMobileKeys);
        assertArrayEquals(new String[] {"Front door"}, online.getAvailableMobileKeyLabels());

        mobileKeys.issueKey("Garage", "1002", inDays(30));
        shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AssaAbloyMobileKeysFacade offline = setUpFacade();
        await(offline::containsMobileKeys);
        assertArrayEquals(new String[] {"Front door"}, offline.getAvailableMobileKeyLabels());
    }

    @Test
    public void labelsAreGivenOnlyWithAnUnexpiredKey() throws InterruptedException {
        AssaAbloyMobileKeysFacade facade = setUpFacade();
        MobileKeys mobileKeys = registeredEndpoint();
        mobileKeys.issueKey("Old office", "1002", inDays(-1));
        update(facade);
        assertNull(facade.getAvailableMobileKeyLabels());

        mobileKeys.issueKey("Front door", "1001", inDays(30));
        update(facade);
        assertArrayEquals(new String[] {"Old office", "Front door"}, facade.getAvailableMobileKeyLabels());
    }
}
