package com.norvevo.cordova.mobilekey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Xml;

import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.norvevo.assaabloy.AssaAbloyMobileKeysFacade;

import invitationservice.InvitationService;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class NorvevoMobileKeyTest {

    private static final int OK = PluginResult.Status.OK.ordinal();

    private InvitationService invitationService;
    private Activity activity;
    private CordovaWebViewImpl webView;
    private CordovaPlugin plugin;

    @Before
    public void setUp() throws Exception {
        AssaAbloyMobileKeysFacade.instance = null;
        invitationService = new InvitationService("inviter", "secret");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @After
    public void tearDown() {
        invitationService.close();
    }

    /** Loads the plugin as Cordova does: the feature from plugin.xml, created by the PluginManager. */
    private void load(String password) throws Exception {
        ConfigXmlParser parser = new ConfigXmlParser();
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new FileReader("plugin.xml"));
        parser.parse(xml);
        CordovaPreferences preferences = parser.getPreferences();
        preferences.set("com.norvevo.mobilekey.lock_service_code", 2);
        preferences.set("com.norvevo.mobilekey.app_id", "DOORS");
        preferences.set("com.norvevo.mobilekey.invite_code_username", "inviter");
        preferences.set("com.norvevo.mobilekey.invite_code_password", password);
        preferences.set("com.norvevo.mobilekey.invite_url", invitationService.getUrl());
        preferences.set("com.norvevo.mobilekey.key_prefix", "Door");
        webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(activity, preferences));
        webView.init(new CordovaInterfaceImpl(activity), parser.getPluginEntries(), preferences);
        plugin = webView.getPluginManager().getPlugin("NorvevoMobileKey");
    }

    private PluginResult call(String action, Object... args) throws Exception {
        final AtomicReference<PluginResult> result = new AtomicReference<>();
        CallbackContext callbackContext = new CallbackContext("id", webView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result.set(pluginResult);
            }
        };
        assertTrue(plugin.execute(action, new JSONArray(args), callbackContext));
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    private void register() throws Exception {
        assertEquals("phone", call("register", "phone").getStrMessage());
    }

    private static Calendar inDays(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, days);
        return calendar;
    }

    @Test
    public void loadedByCordovaAnswersItsActions() throws Exception {
        load("secret");

        assertTrue(plugin instanceof NorvevoMobileKey);
        assertEquals("1", call("isSupported").getMessage());
        assertTrue(call("generateName").getStrMessage().matches("Door\\d+"));
        assertFalse(plugin.execute("unlockAll", new JSONArray(), new CallbackContext("id", webView)));
    }

    @Test
    public void withoutBluetoothLeIsNotSupported() throws Exception {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        load("secret");

        assertEquals("0", call("isSupported").getMessage());
    }

    @Test
    public void registerSetsUpTheEndpoint() throws Exception {
        load("secret");
        assertEquals("0", call("isSetup").getMessage());

        register();

        assertEquals("1", call("isSetup").getMessage());
    }

    @Test
    public void registerReportsRefusedCredentialsAndAMissingName() throws Exception {
        load("wrong");

        PluginResult refused = call("register", "phone");
        assertEquals(PluginResult.Status.ERROR.ordinal(), refused.getStatus());
        assertTrue(refused.getStrMessage().contains("401"));
        assertTrue(call("register").getStrMessage().startsWith("Action register failed with exception: "));
        assertEquals("0", call("isSetup").getMessage());
    }

    @Test
    public void updateBringsTheIssuedKeys() throws Exception {
        load("secret");
        assertEquals("[]", call("getKeys").getMessage());
        assertEquals(PluginResult.Status.ERROR.ordinal(), call("update").getStatus());
        register();
        MobileKeysApi.getInstance().getMobileKeys().issueKey("Front door", "1001", inDays(30));
        MobileKeysApi.getInstance().getMobileKeys().issueKey("Old office", "1002", inDays(-1));
        assertEquals("0", call("hasKeys").getMessage());

        assertEquals(OK, call("update").getStatus());

        assertEquals("1", call("hasKeys").getMessage());
        assertEquals("[{\"label\":\"Front door\",\"card\":\"1001\"},{\"label\":\"Old office\",\"card\":\"1002\"}]",
                call("getKeys").getMessage());
    }

    @Test
    public void scanningReportsReaderEventsUntilStopped() throws Exception {
        load("secret");
        ReaderConnectionController controller = MobileKeysApi.getInstance().getReaderConnectionController();
        final List<String> events = new ArrayList<>();
        IntentFilter filter = new IntentFilter(AssaAbloyMobileKeysFacade.ACTION_READER_ENGAGED);
        filter.addAction(AssaAbloyMobileKeysFacade.ACTION_LOCK_OPENED);
        filter.addAction(AssaAbloyMobileKeysFacade.ACTION_READER_ERROR);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getAction());
            }
        }, filter);
        Reader reader = new Reader("00:11:22:33:44:55", true);

        assertEquals(OK, call("startScanning").getStatus());
        assertFalse(controller.isScanning());
        register();
        MobileKeysApi.getInstance().getMobileKeys().issueKey("Front door", "1001", inDays(30));
        call("update");
        assertEquals(OK, call("startScanning").getStatus());
        assertTrue(controller.isScanning() && controller.isHceEnabled());

        controller.onReaderConnectionOpened(reader, OpeningType.APPLICATION_SPECIFIC);
        controller.onReaderConnectionClosed(reader, new OpeningResult(OpeningStatus.SUCCESS));
        controller.onReaderConnectionFailed(reader, OpeningType.APPLICATION_SPECIFIC, OpeningStatus.OUT_OF_RANGE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        assertEquals(OK, call("stopScanning").getStatus());
        assertFalse(controller.isScanning() || controller.isHceEnabled());
        controller.onReaderConnectionOpened(reader, OpeningType.APPLICATION_SPECIFIC);
        assertEquals(OK, call("startScanning").getStatus());
        controller.onReaderConnectionOpened(reader, OpeningType.APPLICATION_SPECIFIC);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(AssaAbloyMobileKeysFacade.ACTION_READER_ENGAGED, AssaAbloyMobileKeysFacade.ACTION_LOCK_OPENED,
                AssaAbloyMobileKeysFacade.ACTION_READER_ERROR, AssaAbloyMobileKeysFacade.ACTION_READER_ENGAGED), events);
    }
}
