package com.norvevo.assaabloy;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.MobileKeysListener;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.ble.ScanMode;
import com.assaabloy.mobilekeys.api.ble.TapOpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.TwistAndGoOpeningTrigger;
import com.assaabloy.mobilekeys.api.hce.HceConnectionCallback;
import com.assaabloy.mobilekeys.api.hce.HceConnectionEvent;
import com.assaabloy.mobilekeys.api.hce.HceConnectionListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton around the Mobile Keys SDK. It registers the endpoint, keeps the fetched
 * key list, drives BLE scanning and HCE, and reports reader events as local broadcasts.
 */
public class AssaAbloyMobileKeysFacade implements MobileKeysListener {

    private static final String TAG = AssaAbloyMobileKeysFacade.class.getSimpleName();

    public static final String ACTION_LOCK_OPENED = "act-lock-opened";
    public static final String ACTION_READER_ERROR = "act-reader-err";
    public static final String ACTION_READER_ENGAGED = "act-reader-engaged";

    private static final int HOTP_LENGTH = 6;
    /**
     * Milliseconds, as taken by Vibrator.vibrate(long).
     */
    private static final int VIBRATION_DURATION = 300;

    private MobileKeys mobileKeys = null;

    public static AssaAbloyMobileKeysFacade instance;

    private boolean isScanningStarted;
    private ReaderConnectionController mReaderConnectionController;

    private String invitationUrl;
    private String invCodeUsername;
    private String invCodePassword;

    private List<MobileKey> availableMobileKeys;
    private Context context;
    private Handler transactionCallbackHandler;


    private int lockServiceCode;
    private ReaderConnectionListener readerConnectionListener;
    private HceConnectionListener hceConnectionListener;
    private ReaderConnectionCallback readerConnectionCallback;
    private HceConnectionCallback hceConnectionCallback;

    private AssaAbloyMobileKeysFacade(){ }

    public static synchronized AssaAbloyMobileKeysFacade getInstance(){
        if( instance == null )
            instance = new AssaAbloyMobileKeysFacade();

        return instance;
    }

    @Override
    public void onMobileKeysChanged(int changes) {

        // The change value is a bit set; both bits may be set at once and are tested
        // independently.
        if(1 == (changes & 1)){
            Log.d(TAG, "ASSA ABLOY startup finished 0");
        }

        if(2 == (changes & 2)){
            Log.d(TAG, "ASSA ABLOY startup changed 0");
        }
    }

    public synchronized void setup(Context context, int lockServiceCode,
                                               String appId,
                                               String appDescription,
                                               String invCodeUsername, String invCodePassword, String invitationUrl) {

        this.context = context;

        // Only enable support for BLE devices with Android 4.3 (api level 18) or higher
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {

            // These values are stored only on supported devices; elsewhere they stay unset.
            this.lockServiceCode = lockServiceCode;
            this.invCodeUsername = invCodeUsername;
            this.invCodePassword = invCodePassword;
            this.invitationUrl = invitationUrl;

            ApiConfiguration apiConfiguration = new ApiConfiguration.Builder()
                    .setApplicationId(appId)
                    .setApplicationDescription(appDescription)
                    .build();

            // Either twist-and-go or tap opens a session, limited to readers matching
            // lockServiceCode.
            ScanConfiguration scanConfiguration = new ScanConfiguration.Builder(Arrays.<OpeningTrigger>asList(
                    new TwistAndGoOpeningTrigger(context),
                    new TapOpeningTrigger(context)
            ), lockServiceCode)
                    .build();

            scanConfiguration.setRssiSensitivity(RssiSensitivity.NORMAL);
            scanConfiguration.setScanMode(ScanMode.OPTIMIZE_PERFORMANCE);

            MobileKeysApi.getInstance().initialize(context, apiConfiguration, scanConfiguration);
            mobileKeys = MobileKeysApi.getInstance().getMobileKeys();
            mobileKeys.addListener(this);

            mReaderConnectionController = MobileKeysApi.getInstance().getReaderConnectionController();

            if( mobileKeys != null ){
                // The Handler is bound to the Looper of the thread that calls setup, so setup must
                // run on a thread with a Looper. Every SDK result delivered through
                // transactionCallbackHandler then reaches the caller on that thread.
                transactionCallbackHandler = new Handler();

                // Online, startup is followed by an endpoint update, which also refreshes the
                // keys. Offline, only the keys already stored on the device are loaded.
                if (isActiveNetworkConnectionAvailable()) {
                    mobileKeys.applicationStartup(new MobileKeysCallback() {

                        @Override
                        public void handleMobileKeysTransactionCompleted() {
                            Log.d(TAG, "ASSA ABLOY startup finished");

                            AssaAbloyMobileKeysFacade.this.updateEndpoint(null);
                        }

                        @Override
                        public void handleMobileKeysTransactionFailed(MobileKeysException e) {

                            Log.e(TAG, "ASSA ABLOY startup failed: " + fetchErrorMessage(e));
                        }
                    });
                } else {
                    fetchAvailableMobileKeys(null, true);
                }

            }
        }
    }

    /**
     * True only after setup ran on an API 18+ device with Bluetooth LE. Otherwise every public
     * operation is a no-op.
     */
    public synchronized boolean isSetup(){
        return mobileKeys != null;
    }

    /**
     * Any MobileKeysException while checking is reported as not set up.
     */
    public boolean isEndpointSetup(){
        boolean result = false;

        try{
            if( isSetup() && mobileKeys.isEndpointSetupComplete() )
                result = true;
        } catch (MobileKeysException e){}

        return result;
    }

    /**
     * Any exception, such as a missing permission, is logged and treated as no connection.
     */
    private boolean isActiveNetworkConnectionAvailable() {

        boolean isActiveNetworkConnectionAvailable = false;

        try{
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();

            if (info != null && info.isAvailable() && info.isConnected()) {
                isActiveNetworkConnectionAvailable = true;
            }
        }catch (Exception e){
            Log.d(TAG, e.toString());
        }

        return isActiveNetworkConnectionAvailable;
    }

    /**
     * Order of calls: onStarted, then onOK or onError, then onFinished. When offline,
     * onNoActiveConnection is called instead of all of these. isCanceled is checked before results
     * are delivered, and a canceled callback gets none of them.
     */
    public interface MobileKeysTransactionCallback{

        void onStarted();

        void onOK();

        void onError(String errorMessage);

        void onFinished();

        boolean isCanceled();

        void onNoActiveConnection();
    }

    /**
     * Fetches an invitation code over HTTP with basic auth and hands it to endpointSetup. When
     * setup has not completed, nothing happens and the callback is never called.
     */
    public void registerEndpoint( final String endpointName,  final MobileKeysTransactionCallback regCallback){

        if (isSetup()) {

            if ( !isActiveNetworkConnectionAvailable() ) {
                if( regCallback != null )
                   regCallback.onNoActiveConnection();
            } else {

                if( regCallback != null )
                    regCallback.onStarted();

                new AsyncTask<Void, Void, String>() {
                    String invErrMsg;

                    @Override
                    protected String doInBackground(final Void... params) {
                        String invitationCode = null;
                        HttpURLConnection conn = null;

                        try {

                            // Example: username "u" and password "p" give "u:p", which Base64
                            // encodes to "dTpw", so the header is "Basic dTpw". NO_WRAP keeps a
                            // line break out of the header value.
                            String authString = "Basic " + Base64.encodeToString(String.format("%s:%s", invCodeUsername, invCodePassword).getBytes(), Base64.NO_WRAP);

                            String postBodyString = new JSONObject().put("endpointId", String.valueOf(endpointName)).toString();

                            URL url = new URL(invitationUrl);
                            conn = (HttpURLConnection) url.openConnection();
                            conn.setDoOutput(true);
                            conn.setInstanceFollowRedirects(false);
                            conn.setRequestMethod("POST");
                            conn.setRequestProperty("Content-Type", "application/vnd.assaabloy-com.credential-2.4+json");
                            conn.setRequestProperty("charset", "utf-8");
                            conn.setRequestProperty("Authorization", authString);

                            byte[] postData = postBodyString.getBytes();

                            conn.setRequestProperty("Content-Length", Integer.toString(postData.length));
                            conn.setUseCaches(false);
                            conn.getOutputStream().write(postData);

                            // This sends the request. For a status of 400 or above, getInputStream
                            // throws, which lands in the catch and becomes invErrMsg.
                            conn.getResponseCode();

                            InputStream inputStream = conn.getInputStream();

                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            int b;
                            while ((b = inputStream.read()) != -1) {
                                baos.write(b);
                            }

                            String resBody = new String(baos.toByteArray());

                            JSONObject j = new JSONObject(resBody);

                            // A missing key throws JSONException and a non-string value throws
                            // ClassCastException. Both are caught and leave invitationCode null.
                            invitationCode = (String) j.get("invitationCode");

                        } catch (Exception e) {
                            invErrMsg = e.toString();
                            Log.e(TAG, "get invitation request err: " + invErrMsg);

                        } finally {
                            if (conn != null) {
                                conn.disconnect();
                            }
                        }

                        // The invitation code is never written to the log; only whether one was
                        // received.
                        Log.d(TAG, String.format("endpointName: %s , invitationCode:%s", endpointName, invitationCode != null ? "<redacted>" : null));
                        return invitationCode;
                    }

                    @Override
                    protected void onPostExecute(final String invitationCode) {

                        // A null code means the HTTP step failed and invErrMsg holds the reason.
                        // onPostExecute already runs on the main thread, so this branch calls
                        // regCallback directly instead of posting.
                        if( invitationCode != null ) {

                            mobileKeys.endpointSetup(new MobileKeysCallback() {

                                @Override
                                public void handleMobileKeysTransactionCompleted() {
                                    Log.d(TAG, "register endpoint OK");

                                    if (regCallback != null) {

                                        // SDK transaction callbacks are posted through
                                        // transactionCallbackHandler, so
                                        // MobileKeysTransactionCallback methods run on the setup
                                        // thread and never on the SDK's thread.
                                        transactionCallbackHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // A canceled callback gets nothing at all, not even
                                                // onFinished.
                                                if( !regCallback.isCanceled() ){
                                                    regCallback.onOK();
                                                    regCallback.onFinished();
                                                }
                                            }
                                        });

                                    }
                                }

                                @Override
                                public void handleMobileKeysTransactionFailed(MobileKeysException e) {
                                    final String errMsg = fetchErrorMessage(e);
                                    Log.e(TAG, "register endpoint error: " + errMsg);

                                    if (regCallback != null) {
                                        transactionCallbackHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                if( !regCallback.isCanceled() ) {
                                                    regCallback.onError(errMsg);
                                                    regCallback.onFinished();
                                                }
                                            }
                                        });
                                    }
                                }

                            }, invitationCode);
                        } else {
                            if( regCallback != null ){
                                if( !regCallback.isCanceled() ){
                                    regCallback.onError(invErrMsg);
                                    regCallback.onFinished();
                                }
                            }
                        }
                    }

                }.execute();
            }

        }
    }

    /**
     * Contacts the service to refresh the endpoint, then refreshes the key list. On success, onOK
     * and onFinished come from fetchAvailableMobileKeys, not from here. Does nothing, with no
     * callback, when setup has not completed.
     */
    public void updateEndpoint( final MobileKeysTransactionCallback updateCallback ) {

        if (isSetup() ) {

            if ( !isActiveNetworkConnectionAvailable() ) {
                if (updateCallback != null) {
                    updateCallback.onNoActiveConnection();
                }

            } else {

                if( updateCallback != null)
                    updateCallback.onStarted();

                mobileKeys.endpointUpdate(new MobileKeysCallback() {

                    @Override
                    public void handleMobileKeysTransactionCompleted() {

                        if (updateCallback != null ){
                            transactionCallbackHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // If the caller canceled in the meantime, the key list is not
                                    // refreshed at all.
                                    if(!updateCallback.isCanceled() )
                                        fetchAvailableMobileKeys(updateCallback, true);
                                }
                            });
                        } else {
                            // With no caller callback, as after startup, the key list is still
                            // refreshed.
                            fetchAvailableMobileKeys(null, true);
                        }
                    }

                    @Override
                    public void handleMobileKeysTransactionFailed(MobileKeysException e) {
                        final String errMsg = fetchErrorMessage(e);

                        Log.e(TAG, "update endpoint error: " + errMsg);

                        if (updateCallback != null) {
                            transactionCallbackHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if( !updateCallback.isCanceled()) {
                                        updateCallback.onError(errMsg);
                                        updateCallback.onFinished();
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Reads the locally stored keys in the background and replaces availableMobileKeys. isSelfCall
     * true suppresses onStarted because the caller has already sent it. onOK or onError followed
     * by onFinished are still delivered unless canceled.
     */
    private void fetchAvailableMobileKeys( final MobileKeysTransactionCallback fetchKeysCallback, final boolean isSelfCall ){

        if( isSetup() ) {

            if( !isSelfCall && fetchKeysCallback != null )
                fetchKeysCallback.onStarted();

            new AsyncTask<Void, Void, List<MobileKey>>() {

                MobileKeysException fetchKeysErr;

                @Override
                protected List<MobileKey> doInBackground(final Void... params) {
                    List<MobileKey> avKeyList = null;

                    try {
                        avKeyList = mobileKeys.listMobileKeys();

                    } catch (MobileKeysException e) {
                        fetchKeysErr = e;

                        Log.e(TAG, "Failed to fetch mobile keys: " + fetchKeysErr.getMessage());
                    }

                    return avKeyList;
                }

                @Override
                protected void onPostExecute(final List<MobileKey> avKeyList) {
                    // On error the previous availableMobileKeys stay in place, so an old list can
                    // outlive a failed refresh.
                    if (fetchKeysErr == null) {
                        availableMobileKeys = avKeyList;

                        if ( fetchKeysCallback != null && !fetchKeysCallback.isCanceled() ){
                            fetchKeysCallback.onOK();
                            fetchKeysCallback.onFinished();
                        }

                    } else {
                        if( fetchKeysCallback != null && !fetchKeysCallback.isCanceled() ) {
                            fetchKeysCallback.onError(fetchErrorMessage(fetchKeysErr));
                            fetchKeysCallback.onFinished();
                        }
                    }

                    // Scanning is stopped when no unexpired key remains. It is never started here;
                    // starting is left to startScanning.
                    if (!containsMobileKeys()) {
                        Log.d(TAG, "No available mobile keys");

                        stopScanning();
                    } else {
                        Log.d(TAG, "Available mobile keys count: " + availableMobileKeys.size());
                    }
                }
            }.execute();
        }
    }

    /**
     * Returns null for a null exception. An empty message falls back to the cause message, and an
     * error code is appended, so "Timeout" with code X gives "Timeout : X".
     */
    private String fetchErrorMessage( final MobileKeysException e ) {
        String errMsg = null;

        if( e != null ) {
            errMsg = e.getMessage();

            if( TextUtils.isEmpty(errMsg) )
                errMsg = e.getCauseMessage();

            if( e.getErrorCode() != null )
                errMsg += " : " + e.getErrorCode();

        }

        return errMsg;
    }

    /**
     * Scanning runs only while an unexpired key exists. Without one, a running scan is stopped.
     * Repeated calls do not start scanning twice.
     */
    public void startScanning(){

        if( isSetup() ) {
            if( !containsMobileKeys() ) {
                if (isScanning()) {
                    stopScanning();
                }
            } else {
                if (!isScanning()) {
                    startBleService();
                }
            }
        }

    }

    public void stopScanning() {

        if( isSetup() ) {
            if (isScanning()) {
                stopBleService();
            }
        }
    }

    /**
     * Returns null, not an empty array, when no key is valid. Once one key is valid, labels of
     * expired keys are included too.
     */
    public String[] getAvailableMobileKeyLabels() {
        String[] labels = null;
        if (!containsMobileKeys()) {
            labels = null;
        } else {
            labels = new String[availableMobileKeys.size()];
            for (int i = 0; i < labels.length; i++) {
                labels[i] = availableMobileKeys.get(i).getLabel();
            }
        }
        return labels;
    }


    /**
     * Lists every fetched key, expired ones included. A key whose fields fail to serialize is
     * still added with the fields set so far.
     */
    public JSONArray getAvailableMobileKeys() {

        JSONArray availableMobKeys = new JSONArray();

        for( int i = 0; availableMobileKeys != null && i < availableMobileKeys.size();i++){
            MobileKey mKey = availableMobileKeys.get(i);

            JSONObject jsonObj = new JSONObject();

            try{
                jsonObj.put( "label", mKey.getLabel() );
                jsonObj.put( "card", mKey.getCardNumber() );
            }catch (JSONException e){

            }

            availableMobKeys.put(jsonObj);
        }

        return availableMobKeys;
    }

    /**
     * True as soon as one key has an end date later than now; expired keys are skipped. False for
     * a null or empty list.
     */
    public boolean containsMobileKeys() {
        long currTime = System.currentTimeMillis();
        if (availableMobileKeys != null && !availableMobileKeys.isEmpty()) {
            for (MobileKey mKey : availableMobileKeys) {
                Log.d(TAG, "exp: " + mKey.getEndDate().getTime());
                Log.d(TAG, "label: " + mKey.getLabel());
                Log.d(TAG, "cardnumber: " + mKey.getCardNumber());

                Log.d(TAG, "key: " + mKey);
                if (mKey.getEndDate().getTimeInMillis() > currTime) {
                    return true;
                } else {
                    Log.d(TAG, "expired key : " + mKey);
                }
            }

        }
        return false;
    }


    /**
     * Registers new reader and HCE receivers on every call; stopBleService unregisters them.
     * Broadcasts ACTION_READER_ENGAGED on open, ACTION_LOCK_OPENED only when a session closes with
     * SUCCESS, and ACTION_READER_ERROR on failure.
     */
    private void startBleService() {

        final Vibrator vibrator = (Vibrator) context.getSystemService( Context.VIBRATOR_SERVICE );

        readerConnectionListener = new ReaderConnectionListener() {

            @Override
            public void onReaderConnectionOpened(Reader reader, OpeningType openingType) {
                Log.d(TAG, String.format("Bluetooth session opened. Reader: %s. Type: %s.", reader == null ? "none" : reader.address(), openingType.toString()));

                if( vibrator != null ){
                    vibrator.vibrate( VIBRATION_DURATION );
                }

                LocalBroadcastManager.getInstance(AssaAbloyMobileKeysFacade.this.context).sendBroadcast( new Intent( AssaAbloyMobileKeysFacade.ACTION_READER_ENGAGED ) );
            }

            @Override
            public void onReaderConnectionClosed(Reader reader, OpeningResult openingResult) {
                Log.d(TAG, String.format("Bluetooth session closed. Reader: %s. Status: %s.", reader == null ? "none" : reader.address(), openingResult.getOpeningStatus().toString()));

                if(openingResult.getOpeningStatus() == OpeningStatus.SUCCESS) {

                    LocalBroadcastManager.getInstance(AssaAbloyMobileKeysFacade.this.context)
                            .sendBroadcast(new Intent(AssaAbloyMobileKeysFacade.ACTION_LOCK_OPENED));
                }
            }

            @Override
            public void onReaderConnectionFailed(Reader reader, OpeningType openingType, OpeningStatus openingStatus) {
                Log.d(TAG, String.format("Bluetooth session failed. Reader: %s. Type: %s. Status: %s.", reader == null ? "none" : reader.address(), openingType.toString(), openingStatus.toString()));

                LocalBroadcastManager.getInstance(AssaAbloyMobileKeysFacade.this.context)
                        .sendBroadcast(new Intent(AssaAbloyMobileKeysFacade.ACTION_READER_ERROR));
            }
        };

        // The application context keeps the receiver independent of whichever component passed the
        // context in.
        readerConnectionCallback = new ReaderConnectionCallback(context.getApplicationContext());
        readerConnectionCallback.registerReceiver(readerConnectionListener);

        // HCE session events are received but ignored.
        hceConnectionListener = new HceConnectionListener() {

            @Override
            public void onHceSessionOpened() {
            }

            @Override
            public void onHceSessionInfo(HceConnectionEvent.HceConnectionInfoType type) {
            }

            @Override
            public void onHceSessionClosed(int result) {
            }
        };

        hceConnectionCallback = new HceConnectionCallback(context.getApplicationContext());
        hceConnectionCallback.registerReceiver(hceConnectionListener);

        // The flag is set before the controller calls, so a throwing start still reads as
        // scanning.
        isScanningStarted = true;

        mReaderConnectionController.startScanning();
        mReaderConnectionController.enableHce();
    }

    private void stopBleService() {
        isScanningStarted = false;

        mReaderConnectionController.stopScanning();
        mReaderConnectionController.disableHce();
        readerConnectionCallback.unregisterReceiver();
        hceConnectionCallback.unregisterReceiver();
    }

    /**
     * Reflects only this class's own flag, not the controller's actual state.
     */
    private boolean isScanning() {
        return isScanningStarted;
    }

}
