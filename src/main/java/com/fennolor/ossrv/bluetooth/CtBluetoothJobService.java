/*
 * Runs Bluetooth connect, disconnect, profile-init, discovery, pairing and unpairing requests one
 * at a time on a JobIntentService worker thread, turning each asynchronous request into a blocking
 * wait. Each handler checks the device is non-null, asks the device or the shared device manager
 * to start the operation, then polls its state in sleep loops until it reaches the target or the
 * wait runs out. On success a handler returns, in some cases after broadcasting a connected or
 * disconnected callback. On timeout most handlers broadcast ACTION_REQUEST_ERROR with the device
 * and an ERROR_ code. Connect, disconnect, pairing and unpairing first stop any running discovery,
 * and all handlers share one static CtBluetoothDeviceManager created on the first onCreate.
 */
package com.fennolor.ossrv.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.fennolor.lib.utility.CtUtilityIntent;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.List;

/**
 * JobIntentService hands work to onHandleWork serially on one background thread, so a long poll
 * (up to about 30 s for a disconnect) delays every request queued after it.
 */
public class CtBluetoothJobService extends JobIntentService {

    /**
     * JobId
     */
    private static final       int JOB_ID = 1;

    /**
     * An intent sent if a request to the Bluetooth Service failed.
     * It includes two parts of information:
     * - the error type related to the workflow performed on selected device
     * - the device which encountered the error
     */
    public static final String ACTION_REQUEST_ERROR = "com.fennolor.ossrv.bluetooth.intent.ACTION_REQUEST_ERROR";
    /**
     * An intent extra containing an integer code representing the error type from one of the ERROR_ static
     * integers defined in this class.
     */
    public static final String EXTRA_ERROR = "com.fennolor.ossrv.bluetooth.intent.EXTRA_REQUEST";
    /**
     * Integer connection state carried by the two state-change callback requests; onHandleWork
     * passes -1 when it is absent.
     */
    public static final String EXTRA_STATE = "com.fennolor.ossrv.bluetooth..extra.EXTRA_STATE";

    /**
     * Error code constants
     */
    public static final int ERROR_CONNECT      = 1;
    public static final int ERROR_DISCONNECT   = 2;
    public static final int ERROR_PAIRING      = 3;
    public static final int ERROR_UNPAIRING    = 4;
    /**
     * Sent as the error code after a profile-init request times out, following ERROR_CONNECT to
     * ERROR_UNPAIRING, which are sent by the other handlers.
     */
    public static final int ERROR_INIT_PROFILE = 5;

    /**
     * Request Actions
     */
    private static final String ACTION_REQUEST  = "com.fennolor.ossrv.bluetooth.intent.ACTION_REQUEST";
    /**
     * Request types associated with an ACTION_REQUEST intent.
     */
    private static final String EXTRA_REQUEST           = "com.fennolor.ossrv.bluetooth.intent.EXTRA_REQUEST";
    /**
     * Values of EXTRA_REQUEST read in onHandleWork; an intent without the extra yields 0, which
     * matches no case and is ignored.
     */
    private static final int    REQUEST_CONNECT         = 0x01;
    private static final int    REQUEST_DISCONNECT      = 0x02;
    private static final int    REQUEST_INIT_PROFILE    = 0x03;
    private static final int    REQUEST_START_DISCOVERY = 0x04;
    private static final int    REQUEST_STOP_DISCOVERY  = 0x05;
    private static final int    REQUEST_PAIRING         = 0x06;
    private static final int    REQUEST_UNPAIRING       = 0x07;
    /**
     * These two requests carry a raw BluetoothDevice and a state rather than a manager-resolved
     * device, and are forwarded to the manager's state-change callbacks.
     */
    private static final int    REQUEST_STATE_CHANGE_CALLBACK       = 0x08;
    private static final int    REQUEST_STATE_CHANGE_ERROR_CALLBACK = 0x09;

    /**
     * Callback Actions
     */
    final static String ACTION_DEVICE_CONNECTED    = "com.fennolor.ossrv.bluetooth.intent.ACTION_DEVICE_CONNECTED";
    final static String ACTION_DEVICE_DISCONNECTED = "com.fennolor.ossrv.bluetooth.intent.ACTION_DEVICE_DISCONNECTED";

    /**
     * Logging
     */
    private static final String TAG = "CtBluetoothJobService";

    /**
     * Generic poll: 30 waits of 500 ms, so each poll loop below lasts at most 15000 ms.
     */
    private static final int CALLBACK_WAIT_NUMWAITS = 30;
    private static final int CALLBACK_WAIT_PERWAIT_TIME = 500;
    private static final int CALLBACK_WAIT_MAXTIME = CALLBACK_WAIT_NUMWAITS * CALLBACK_WAIT_PERWAIT_TIME;

    /**
     * Profile init polls faster and gives up sooner: 5 waits of 200 ms, 1000 ms in total.
     */
    private static final int CALLBACK_WAIT_NUMWAITS_INIT_PROFILE = 5;
    private static final int CALLBACK_WAIT_PERWAIT_TIME_INIT_PROFILE = 200;
    private static final int CALLBACK_WAIT_MAXTIME_INIT_PROFILE = CALLBACK_WAIT_NUMWAITS_INIT_PROFILE * CALLBACK_WAIT_PERWAIT_TIME_INIT_PROFILE;

    /**
     * Shared by every instance of the service and set only once, so onHandleWork relies on
     * onCreate having run first, which the service lifecycle ensures.
     */
    private static CtBluetoothDeviceManager s_BTDevManager;

    /**
     * All work uses the fixed JOB_ID, so every enqueued request lands in the same serial queue.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, CtBluetoothJobService.class, JOB_ID, work);
    }

    public CtBluetoothJobService() {
        super();
    }


    @Override
    protected void onHandleWork(Intent intent) {
        CtUtilityLogger.v(TAG, "onHandleIntent");

        // The device is read for every request; lookups through the manager may yield null, and
        // each device handler then does nothing.
        int request = intent.getIntExtra(EXTRA_REQUEST, 0);
        BluetoothDevice btDev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

        switch(request) {
            case REQUEST_CONNECT:
                handlerConnect(s_BTDevManager.getBluetoothDeviceByBTDev(btDev));
                break;

            case REQUEST_DISCONNECT:
                handlerDisconnect(s_BTDevManager.getBluetoothDeviceByBTDev(btDev));
                break;

            case REQUEST_INIT_PROFILE:
                handlerInitProfile(s_BTDevManager.getBluetoothDeviceByBTDev(btDev));
                break;

            case REQUEST_START_DISCOVERY:
                handlerStartDiscovery();
                break;

            case REQUEST_STOP_DISCOVERY:
                handlerStopDiscovery();
                break;

            case REQUEST_PAIRING:
                handlerPairing(s_BTDevManager.getBluetoothDeviceByBTDev(btDev));
                break;

            case REQUEST_UNPAIRING:
                handlerUnpairing(s_BTDevManager.getBluetoothDeviceByBTDev(btDev));
                break;

            case REQUEST_STATE_CHANGE_CALLBACK:
                // The state-change callbacks are delivered here, so the manager sees them on the
                // worker thread, in order with the other queued requests.
                handlerStateChangeCallback(btDev, intent.getIntExtra(EXTRA_STATE, -1));
                break;

            case REQUEST_STATE_CHANGE_ERROR_CALLBACK:
                handlerStateChangeErrorCallback(btDev, intent.getIntExtra(EXTRA_STATE, -1));
                break;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        CtUtilityLogger.v(TAG, "onCreate");

        if ( s_BTDevManager == null )
        {
            s_BTDevManager = CtBluetoothDeviceManager.instance();
            // Only the first service instance initialises the manager, using the application
            // context.
            s_BTDevManager.init(getApplicationContext(), 1);
        }
    }

    /**
     * Tries the phone profile first, then the media (A2DP) profile, and reports exactly one
     * outcome: ACTION_DEVICE_CONNECTED on media connect, a reconnect request when both profiles
     * failed and the device allows a retry, or an ERROR_CONNECT broadcast otherwise.
     */
    private void handlerConnect(CtBluetoothDevice btDev) {
        CtUtilityLogger.v(TAG, "handlerConnect");
        if ( btDev != null ) {
            // Discovery is stopped first, which may itself block for up to 15 s.
            handlerStopDiscovery(); // before connect

            // stays true unless a phone profile connect request was issued
            boolean bPhoneConnectFailed = true;
            boolean bMediaConnectFailed = false;
            // The phone wait loop runs only if the device supports the phone profile and accepted
            // the connect request; its result does not stop the media attempt below.
            if ( btDev.supportPhoneProfile() && btDev.jobHandlerConnectPhoneProfile() ){
                bPhoneConnectFailed = false;

                int iWait = 0;
                boolean bConnectedPhone = false;

                // Because the connected check sits at the top, the loop exits one wait after the
                // phone reports connected; with no connection it runs all 30 waits, re-requesting
                // at waits 0, 10 and 20.
                for (iWait=0; iWait < CALLBACK_WAIT_NUMWAITS; iWait ++){
                    if ( bConnectedPhone == true ){
                        break;
                    }
                    try {
                        Thread.sleep(CALLBACK_WAIT_PERWAIT_TIME);
                    }
                    catch(InterruptedException e) {}

                    bConnectedPhone = btDev.isConnectedPhone();

                    // Re-issue the phone profile connect on every 10th wait while still not connected
                    if ( (iWait % 10) == 0 )
                    {
                        if ( bConnectedPhone == false ){
                            btDev.jobHandlerConnectPhoneProfile();
                        }
                    }

                    CtUtilityLogger.i(TAG, "handlerConnect - Headset Connect State:" + bConnectedPhone);
                }
            }

            // A rejected media request counts as a media failure straight away.
            if ( btDev.jobHandlerConnectMediaProfile() ) {
                // The previous sink state is kept so a drop from connecting back to disconnected
                // can be told apart from never having started.
                int prevState = CtBluetoothA2dpHelper.getSinkState(btDev.getBluetoothDevice());
                for (int iWait = 0; iWait < CALLBACK_WAIT_NUMWAITS; iWait ++){
                    try {
                        Thread.sleep(CALLBACK_WAIT_PERWAIT_TIME);
                    }
                    catch(InterruptedException e) {}

                    int currentState = CtBluetoothA2dpHelper.getSinkState(btDev.getBluetoothDevice());

                    if ( currentState != prevState ){
                        CtUtilityLogger.i(TAG, "handlerConnect - State:" + prevState + "->" + currentState);
                    }

                    // 2 = connected
                    if ( currentState >= CtBluetoothA2dpHelper.STATE_CONNECTED ){
                        CtUtilityLogger.i(TAG, "handlerConnect - connected");

                        btDev.clearConnectingPending();

                        Intent callback = new Intent(CtUtilityIntent.getAppSpecificIntent(getApplicationContext(), ACTION_DEVICE_CONNECTED));
                        callback.putExtra(BluetoothDevice.EXTRA_DEVICE, btDev.getBluetoothDevice());
                        getApplicationContext().sendBroadcast(callback);

                        return;
                    }

                    // connecting (1) dropped back to disconnected (0)
                    if ( prevState == CtBluetoothA2dpHelper.STATE_CONNECTING && currentState == CtBluetoothA2dpHelper.STATE_DISCONNECTED ) {
                        // This is the only path inside the loop that marks media as failed;
                        // running out of waits leaves bMediaConnectFailed false.
                        bMediaConnectFailed = true;
                        CtUtilityLogger.e(TAG, "handlerConnect - connection failed");
                        break;
                    }

                    prevState = currentState;
                }
            } else {
                bMediaConnectFailed = true;
            }

            // Example: phone unsupported (phone flag stays true) and the sink drops from
            // connecting to disconnected (media flag true), so both flags are true and the retry
            // path is taken.
            if ( bMediaConnectFailed && bPhoneConnectFailed ){
                // On retry no error is broadcast; a fresh connect request goes through
                // CtBluetoothService instead.
                if ( btDev.retryConnectOnFailure() ) {
                    CtBluetoothService.requestConnect(getApplicationContext(), btDev.getBluetoothDevice());
                } else {
                    Intent intent = new Intent(CtUtilityIntent.getAppSpecificIntent(getApplicationContext(), ACTION_REQUEST_ERROR));
                    intent.putExtra(BluetoothDevice.EXTRA_DEVICE, btDev.getBluetoothDevice());
                    // The code goes under EXTRA_REQUEST, whose string value matches EXTRA_ERROR,
                    // so a receiver reading EXTRA_ERROR gets ERROR_CONNECT.
                    intent.putExtra(EXTRA_REQUEST, ERROR_CONNECT);
                    getApplicationContext().sendBroadcast(intent);

                    CtUtilityLogger.e(TAG, btDev.getFriendlyName() + " connect failed");
                }
            } else{
                // Reached whenever at least one flag is false, for example when the phone profile
                // connected but media never reached connected within 15 s, or when the phone
                // request was issued and media dropped back to disconnected.
                Intent intent = new Intent(CtUtilityIntent.getAppSpecificIntent(getApplicationContext(), ACTION_REQUEST_ERROR));
                intent.putExtra(BluetoothDevice.EXTRA_DEVICE, btDev.getBluetoothDevice());
                intent.putExtra(EXTRA_REQUEST, ERROR_CONNECT);
                getApplicationContext().sendBroadcast(intent);

                CtUtilityLogger.e(TAG, btDev.getFriendlyName() + " connect timeout");
            }
        }
    }

    /**
     * Disconnects phone then media, each with its own 15 s poll, and broadcasts
     * ACTION_DEVICE_DISCONNECTED as soon as both profiles report disconnected.
     */
    private void handlerDisconnect(CtBluetoothDevice btDev) {
        CtUtilityLogger.v(TAG, "handlerDisconnect");
        if ( btDev != null ){
            handlerStopDiscovery(); // before disconnect

            btDev.jobHandlerDisconnectPhoneProfile();

            int iWait = 0;
            for (iWait = 0; iWait < CALLBACK_WAIT_NUMWAITS; iWait ++){
                try {
                    Thread.sleep(CALLBACK_WAIT_PERWAIT_TIME);
                } catch(InterruptedException e) {}

                // Once the phone is down, the method either finishes (media also down) or breaks
                // to the media phase; if the phone never drops, the full 15 s passes before moving
                // on.
                if ( btDev.isConnectedPhone() == false ){
                    if ( btDev.isConnectedMedia() == false ) {
                        btDev.clearDisconnectingPending();

                        CtUtilityLogger.i(TAG, "handlerDisconnect - disconnected");
                        Intent callback = new Intent(CtUtilityIntent.getAppSpecificIntent(getApplicationContext(), ACTION_DEVICE_DISCONNECTED));
                        callback.putExtra(BluetoothDevice.EXTRA_DEVICE, btDev.getBluetoothDevice());
                        getApplicationContext().sendBroadcast(callback);
                        return;
                    }
                    else
                        break;
                }
            }

            // The media disconnect is requested even when the first loop timed out with the phone
            // still connected.
            btDev.jobHandlerDisconnectMediaProfile();
            for (iWait = 0; iWait < CALLBACK_WAIT_NUMWAITS; iWait ++) {
                try {
                    Thread.sleep(CALLBACK_WAIT_PERWAIT_TIME);
                } catch(InterruptedException e) {}

                if ( btDev.isConnectedMedia() == false ) {
                    btDev.clearDisconnectingPending();

                    CtUtilityLogger.i(TAG, "handlerDisconnect - disconnected");
                    Intent callback = new Intent(CtUtilityIntent.getAppSpecificIntent(getApplicationContext(), ACTION_DEVICE_DISCONNECTED));
                    callback.putExtra(BluetoothDevice.EXTRA_DEVICE, btDev.getBluetoothDevice());
                    getApplicationContext().sendBroadcast(callback);
                    return;
                }
            }

            // Both waits ran out; the error broadcast leaves clearing the disconnecting-pending
            // flag to CtBluetoothDevice.handleBluetoothServiceError.
            Intent intent = new Intent(CtUtilityIntent.getAppSpecificIntent(getApplicationContext(), ACTION_REQUEST_ERROR));
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, btDev.getBluetoothDevice());
            intent.putExtra(EXTRA_REQUEST, ERROR_DISCONNECT);
            getApplicationContext().sendBroadcast(intent);

            CtUtilityLogger.e(TAG, btDev.getFriendlyName() + " disconnect timeout");
        }
    }

    /**
     * Unlike connect, a successful init sends no callback; only a timeout is reported, as
     * ERROR_INIT_PROFILE.
     */
    private void handlerInitProfile(CtBluetoothDevice btDev) {
        CtUtilityLogger.v(TAG, "handlerInitProfile");
        if ( btDev != null ) {
            btDev.jobHandlerInitProfiles();

            // At most 5 × 200 ms = 1000 ms passes before the error is sent.
            for (int iWait = 0; iWait < CALLBACK_WAIT_NUMWAITS_INIT_PROFILE; iWait ++){
                try{
                    Thread.sleep(CALLBACK_WAIT_PERWAIT_TIME_INIT_PROFILE); // expecting callback within CALLBACK_WAIT_MAXTIME_INIT_PROFILE ms
                }
                catch(InterruptedException e){}

                if (btDev.isProfileReady()) {
                    return;
                }
            }

            Intent intent = new Intent(CtUtilityIntent.getAppSpecificIntent(getApplicationContext(), ACTION_REQUEST_ERROR));
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, btDev.getBluetoothDevice());
            intent.putExtra(EXTRA_REQUEST, ERROR_INIT_PROFILE);
            getApplicationContext().sendBroadcast(intent);

            CtUtilityLogger.e(TAG, btDev.getFriendlyName() + " init profile timeout");
        }
    }

    /**
     * Does nothing when scanning is already on; a start request the manager rejects skips the wait
     * and goes straight to the timeout log.
     */
    private void handlerStartDiscovery() {
        CtUtilityLogger.v(TAG, "handlerStartDiscovery");
        if (s_BTDevManager.isScanning() == false) {
            if ( s_BTDevManager.jobHandlerStartScanning() ) {
                for (int iWait = 0; iWait < CALLBACK_WAIT_NUMWAITS; iWait ++){
                    try {
                        Thread.sleep(CALLBACK_WAIT_PERWAIT_TIME);// expecting callback within CALLBACK_WAIT_MAXTIME ms
                    } catch(InterruptedException e) {}

                    if ( s_BTDevManager.isScanning() ){
                        return;
                    }
                }
            }

            // Failure here is only logged, with no error broadcast.
            CtUtilityLogger.e(TAG, "Start Discovery timeout");
        }
    }

    /**
     * Used by the other handlers before acting on a device, so they may block for up to 15 s on
     * this step first.
     */
    private void handlerStopDiscovery() {
        CtUtilityLogger.v(TAG, "handlerStopDiscovery");
        if ( s_BTDevManager.isScanning() ) {
            if ( s_BTDevManager.jobHandlerStopScanning() ) {
                for (int iWait = 0; iWait < CALLBACK_WAIT_NUMWAITS; iWait ++){
                    try {
                        Thread.sleep(CALLBACK_WAIT_PERWAIT_TIME); // expecting callback within CALLBACK_WAIT_MAXTIME ms
                    }
                    catch(InterruptedException e) {}

                    if ( s_BTDevManager.isScanning() == false){
                        return;
                    }
                }
            }

            CtUtilityLogger.e(TAG, "Stop Discovery timeout");
        }
    }

    /**
     * For audio devices, clears existing A2DP sinks before pairing; after pairing it registers the
     * bond with the manager and starts a connect.
     */
    private void handlerPairing(CtBluetoothDevice btDev) {
        CtUtilityLogger.v(TAG, "handlerPairing");
        if ( btDev != null ) {
            handlerStopDiscovery(); // before pairing

            boolean isDisconnecting = false;
            // before pairing, disconnect non disconnected sink(s) (currently only a2dp)
            if ( btDev.isAudioDevice() ) {
                // Every sink not in the disconnected state is asked to disconnect; a null list is
                // skipped.
                List<BluetoothDevice> connectedSinks = CtBluetoothA2dpHelper.getNonDisconnectedSinks();
                if ( connectedSinks != null ) {
                    for ( BluetoothDevice sink : connectedSinks ) {
                        CtUtilityLogger.v(TAG, " handlerPairing() - " + sink.getName() + " disconnect...");
                        CtBluetoothA2dpHelper.disconnectSink(sink);
                        isDisconnecting = true;
                    }
                }
            }

            if ( isDisconnecting ){
                // Wait 2s before pairing after disconnect
                try {
                    Thread.sleep(2000);
                }
                catch(InterruptedException e) {}
            }

            // Pairing is requested only after the optional 2 s pause, so sink disconnects have
            // time to take effect.
            btDev.jobHandlerPairing();

            for (int iWait = 0; iWait < CALLBACK_WAIT_NUMWAITS; iWait ++){
                try {
                    Thread.sleep(CALLBACK_WAIT_PERWAIT_TIME); // expecting callback within CALLBACK_WAIT_MAXTIME ms
                }
                catch(InterruptedException e) {}

                // The manager is told about the new bond before connect() runs, and the
                // pairing-pending flag is cleared only after connect() returns.
                if ( btDev.isPaired() ) {
                    // Wait 2s to connect after paired
                    try {
                        Thread.sleep(2000);
                    }
                    catch(InterruptedException e) {}

                    s_BTDevManager.handleNewBondedDevice(btDev);

                    btDev.connect();
                    btDev.clearPairingPending();
                    return;
                }
            }

            // On timeout the pairing-pending flag is left set here and ERROR_PAIRING is broadcast.
            Intent intent = new Intent(CtUtilityIntent.getAppSpecificIntent(getApplicationContext(), CtBluetoothJobService.ACTION_REQUEST_ERROR));
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, btDev.getBluetoothDevice());
            intent.putExtra(CtBluetoothJobService.EXTRA_REQUEST, CtBluetoothJobService.ERROR_PAIRING);
            getApplicationContext().sendBroadcast(intent);

            CtUtilityLogger.e(TAG, btDev.getFriendlyName() + " pairing timeout");
        }
    }

    /**
     * A successful unpair returns silently; only a 15 s timeout produces ERROR_UNPAIRING.
     */
    private void handlerUnpairing(CtBluetoothDevice btDev) {
        CtUtilityLogger.v(TAG, "handlerUnpairing");
        if ( btDev != null ) {
            handlerStopDiscovery(); // before unpairing

            btDev.jobHandlerUnpairing();

            for (int iWait = 0; iWait < CALLBACK_WAIT_NUMWAITS; iWait ++) {
                try {
                    Thread.sleep(CALLBACK_WAIT_PERWAIT_TIME); // expecting callback within CALLBACK_WAIT_MAXTIME ms
                } catch(InterruptedException e) {}

                if ( btDev.isPaired() == false ) {
                    return;
                }
            }

            Intent intent = new Intent(CtUtilityIntent.getAppSpecificIntent(getApplicationContext(), CtBluetoothJobService.ACTION_REQUEST_ERROR));
            intent.putExtra(BluetoothDevice.EXTRA_DEVICE, btDev.getBluetoothDevice());
            intent.putExtra(CtBluetoothJobService.EXTRA_REQUEST, CtBluetoothJobService.ERROR_UNPAIRING);
            getApplicationContext().sendBroadcast(intent);

            CtUtilityLogger.e(TAG, btDev.getFriendlyName() + " unpairing timeout");
        }
    }

    /**
     * Broadcasts with no device are dropped; the state may be -1 when the intent lacked
     * EXTRA_STATE.
     */
    private void handlerStateChangeCallback(BluetoothDevice bluetoothDevice, int state) {
        CtUtilityLogger.v(TAG, "handlerStateChangeCallback");
        if ( bluetoothDevice != null )
            s_BTDevManager.deviceStateChangeCallback(bluetoothDevice, state);
    }

    /**
     * Same null handling as handlerStateChangeCallback, but forwarded to the manager's error
     * callback.
     */
    private void handlerStateChangeErrorCallback(BluetoothDevice bluetoothDevice, int state) {
        CtUtilityLogger.v(TAG, "handlerStateChangeErrorCallback");
        if ( bluetoothDevice != null )
            s_BTDevManager.deviceStateChangeErrorCallback(bluetoothDevice, state);
    }

}
