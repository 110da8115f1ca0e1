/*
 * Exposes the mobile-keys facade to Cordova JavaScript as a plugin. initialize sets the facade up
 * once from config preferences. execute then hands each known action name to a single worker
 * thread, which uses reflection to call the method of that name. Each action answers through its
 * CallbackContext: yes/no queries send 1 or 0, and register and update answer later from the
 * facade's transaction callbacks.
 */
package com.norvevo.cordova.mobilekey;

import android.util.Log;

import com.norvevo.assaabloy.AssaAbloyMobileKeysFacade;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class NorvevoMobileKey extends CordovaPlugin {

    /**
     * Each name here must match a method below taking (JSONArray, CallbackContext). A name with no
     * such method fails at run time and reaches JavaScript as an error callback.
     */
    private static final List<String> knownActions = Arrays.asList("isSupported", "isSetup", "register", "update", "hasKeys", "getKeys", "startScanning", "stopScanning", "generateName");

    /**
     * One thread, so actions run one at a time in the order execute received them, off the thread
     * that called execute.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(1);

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        try {
            // Keys missing from the config fall back to 0, "none" or the given invitation
            // endpoint.
            AssaAbloyMobileKeysFacade.getInstance().setup(
                    this.cordova.getActivity().getApplicationContext(),
                    preferences.getInteger("com.norvevo.mobilekey.lock_service_code", 0),
                    preferences.getString("com.norvevo.mobilekey.app_id", "none"),
                    preferences.getString("com.norvevo.mobilekey.android_app_description", "none"),
                    preferences.getString("com.norvevo.mobilekey.invite_code_username", "none"),
                    preferences.getString("com.norvevo.mobilekey.invite_code_password", "none"),
                    preferences.getString("com.norvevo.mobilekey.invite_url", "https://credential-services.sci.assaabloy.com/endpoint/invitation"));
        } catch (Exception e) {
            // A failed setup is only logged, and the plugin keeps accepting actions; isSupported
            // then reports whatever the facade's isSetup returns.
            Log.e("NorvevoMobileKey", "failed to setup");
        }
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        // Returning false tells Cordova the action is not handled. Returning true means the result
        // arrives later through callbackContext.
        if (knownActions.contains(action)) {
            // Known actions are dispatched by name to the package-private method of the same name
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // getDeclaredMethod also finds the package-private methods below. Any
                        // exception, including one thrown inside the action and wrapped by invoke,
                        // ends in the error callback.
                        Method method = NorvevoMobileKey.class.getDeclaredMethod(action, JSONArray.class, CallbackContext.class);
                        method.invoke(NorvevoMobileKey.this, args, callbackContext);
                    } catch (Exception e) {
                        callbackContext.error("Action " + action + " failed with exception: " + e.getMessage());
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * This reports setup of the facade itself, while isSetup below reports setup of the endpoint.
     */
    void isSupported(JSONArray data, CallbackContext callbackContext) {
        boolean isSetup = AssaAbloyMobileKeysFacade.getInstance().isSetup();
        callbackContext.success(isSetup ? 1 : 0);
    }

    void isSetup(JSONArray data, CallbackContext callbackContext) {
        boolean isSetup = AssaAbloyMobileKeysFacade.getInstance().isEndpointSetup();
        callbackContext.success(isSetup ? 1 : 0);
    }

    void generateName(JSONArray data, CallbackContext callbackContext) {
        String prefix = preferences.getString("com.norvevo.mobilekey.key_prefix", "NorvevoMobileKey");
        // nextInt(Integer.MAX_VALUE) gives 0 to 2147483646, for example "NorvevoMobileKey123".
        // Names are not guaranteed to be unique.
        String name = prefix + new Random().nextInt(Integer.MAX_VALUE);
        callbackContext.success(name);
    }

    void register(JSONArray data, CallbackContext callbackContext) throws JSONException {
        // A missing first argument throws JSONException, which the dispatcher's catch turns into
        // an error callback.
        final String endpointName = data.getString(0);
        AssaAbloyMobileKeysFacade.getInstance().registerEndpoint(endpointName, new AssaAbloyMobileKeysFacade.MobileKeysTransactionCallback() {
            @Override
            public void onStarted() {
            }

            @Override
            public boolean isCanceled() {
                // Returning false means this plugin never cancels a registration once started.
                return false;
            }

            @Override
            public void onNoActiveConnection() {
            }

            @Override
            public void onOK() {
                // On success the endpoint name that was passed in is sent back to JavaScript.
                callbackContext.success(endpointName);
            }

            @Override
            public void onError(String assaAbloyErrMsg) {
                callbackContext.error(assaAbloyErrMsg);
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * Follows the same callback pattern as register, but success carries no payload.
     */
    void update(JSONArray data, CallbackContext callbackContext) {
        AssaAbloyMobileKeysFacade.getInstance().updateEndpoint(new AssaAbloyMobileKeysFacade.MobileKeysTransactionCallback() {
            @Override
            public void onStarted() {
            }

            @Override
            public boolean isCanceled() {
                return false;
            }

            @Override
            public void onNoActiveConnection() {
            }

            @Override
            public void onOK() {
                callbackContext.success();
            }

            @Override
            public void onError(String assaAbloyErrMsg) {
                callbackContext.error(assaAbloyErrMsg);
            }

            @Override
            public void onFinished() {
            }
        });
    }

    void hasKeys(JSONArray data, CallbackContext callbackContext) {
        // Sends 1 if the facade holds any mobile keys, otherwise 0.
        callbackContext.success(AssaAbloyMobileKeysFacade.getInstance().containsMobileKeys() ? 1 : 0);
    }

    void getKeys(JSONArray data, CallbackContext callbackContext) {
        try {
            JSONArray keys = AssaAbloyMobileKeysFacade.getInstance().getAvailableMobileKeys();
            callbackContext.success(keys);
        } catch (Exception e) {
            Log.e("NorvevoMobileKey", e.getMessage());
            callbackContext.error("Action getKeys failed with exception: " + e.getMessage());
        }
    }

    void startScanning(JSONArray data, CallbackContext callbackContext) {
        AssaAbloyMobileKeysFacade.getInstance().startScanning();
        // Success is sent as soon as scanning is started; it does not wait for any reader to be
        // found.
        callbackContext.success();
    }

    void stopScanning(JSONArray data, CallbackContext callbackContext) {
        AssaAbloyMobileKeysFacade.getInstance().stopScanning();
        // Success is sent right after the facade is asked to stop scanning.
        callbackContext.success();
    }
}
