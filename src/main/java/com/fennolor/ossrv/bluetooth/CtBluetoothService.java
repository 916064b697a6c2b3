/*
 * Runs Bluetooth device jobs (connect, disconnect, profile setup, discovery start and stop,
 * pairing, unpairing and state-change forwarding) on the IntentService worker thread, and offers
 * static request methods that pack a request code, a device and sometimes a state into an intent
 * for CtBluetoothJobService.enqueueWork. onHandleIntent reads the request code, maps the platform
 * device to the manager's CtBluetoothDevice and calls the matching handler. Each handler starts a
 * job on the device or on the shared static manager, then polls its state with fixed sleeps until
 * the goal is reached or the poll count runs out. Outcomes go out as app-specific broadcasts:
 * device connected, device disconnected, or request error carrying an error code under the request
 * extra key. onCreate sets up the shared manager, and every handler depends on it.
 */
package com.fennolor.ossrv.bluetooth;

import android.app.IntentService;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.fennolor.lib.utility.CtUtilityIntent;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.Iterator;
import java.util.List;

public class CtBluetoothService extends IntentService {
    /**
     * Error codes sent in ACTION_REQUEST_ERROR broadcasts. The handlers write the same values as
     * literals: connect 1, disconnect 2, pairing 3, unpairing 4 and init profile 5.
     */
    public static final int ERROR_CONNECT = 1;
    public static final int ERROR_DISCONNECT = 2;
    /**
     * Polling budget for most jobs: 30 checks, each after a 500 ms sleep, so one poll loop waits
     * at most 30 × 500 = 15000 ms.
     */
    private static final int CALLBACK_WAIT_NUMWAITS = 30;
    private static final int CALLBACK_WAIT_PERWAIT_TIME = 500;
    private static final int CALLBACK_WAIT_MAXTIME = CALLBACK_WAIT_NUMWAITS * CALLBACK_WAIT_PERWAIT_TIME;
    /**
     * Profile setup gets a shorter budget: 5 × 200 = 1000 ms.
     */
    private static final int CALLBACK_WAIT_NUMWAITS_INIT_PROFILE = 5;
    private static final int CALLBACK_WAIT_PERWAIT_TIME_INIT_PROFILE = 200;
    private static final int CALLBACK_WAIT_MAXTIME_INIT_PROFILE = CALLBACK_WAIT_NUMWAITS_INIT_PROFILE * CALLBACK_WAIT_PERWAIT_TIME_INIT_PROFILE;
    private static final String TAG = "CtBluetoothService";
    private static final String ACTION_REQUEST = "com.fennolor.ossrv.bluetooth.intent.ACTION_REQUEST";
    private static final String EXTRA_REQUEST = "com.fennolor.ossrv.bluetooth.intent.EXTRA_REQUEST";
    /**
     * Actions for the success broadcasts. Handlers send them in the form built by
     * CtUtilityIntent.getAppSpecificIntent, not as these strings stand.
     */
    static final String ACTION_DEVICE_DISCONNECTED = "com.fennolor.ossrv.bluetooth.intent.ACTION_DEVICE_DISCONNECTED";
    static final String ACTION_DEVICE_CONNECTED = "com.fennolor.ossrv.bluetooth.intent.ACTION_DEVICE_CONNECTED";
    public static final String ACTION_REQUEST_ERROR = "com.fennolor.ossrv.bluetooth.intent.ACTION_REQUEST_ERROR";
    /**
     * Holds the same string as EXTRA_REQUEST, so receivers can read the error code that the
     * handlers put under the request key through this name.
     */
    public static final String EXTRA_ERROR = "com.fennolor.ossrv.bluetooth.intent.EXTRA_REQUEST";
    public static final String EXTRA_STATE = "com.fennolor.ossrv.bluetooth..extra.EXTRA_STATE";
    /**
     * Request codes carried in the request extra. The request methods and the switch in
     * onHandleIntent use the same numbers as literals, so editing a constant here changes neither
     * side.
     */
    private static final int REQUEST_CONNECT = 1;
    private static final int REQUEST_DISCONNECT = 2;
    private static final int REQUEST_INIT_PROFILE = 3;
    private static final int REQUEST_START_DISCOVERY = 4;
    private static final int REQUEST_STOP_DISCOVERY = 5;
    private static final int REQUEST_PAIRING = 6;
    private static final int REQUEST_UNPAIRING = 7;
    private static final int REQUEST_STATE_CHANGE_CALLBACK = 8;
    private static final int REQUEST_STATE_CHANGE_ERROR_CALLBACK = 9;
    public static final int ERROR_PAIRING = 3;
    public static final int ERROR_UNPAIRING = 4;
    public static final int ERROR_INIT_PROFILE = 5;
    /**
     * Shared by every instance of this service in the process. It is created and initialised once
     * in onCreate, and every handler reads it.
     */
    private static CtBluetoothDeviceManager s_BTDevManager;

    public CtBluetoothService(String name) {
        super(name);
    }

    /**
     * The platform creates services through a no-argument constructor; the name passed up labels
     * the worker thread.
     */
    public CtBluetoothService() {
        super("com.fennolor.ossrv.bluetooth.CtBluetoothService");
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time. The long sleeps in the
     * handlers block only this thread, and later requests wait until the current one finishes.
     * Intents with no action, or with an action other than the app-specific form of
     * ACTION_REQUEST, are ignored.
     */
    protected void onHandleIntent(Intent intent) {
        CtUtilityLogger.v("CtBluetoothService", "onHandleIntent");
        String action = intent.getAction();
        if (action != null) {
            CtUtilityLogger.v("CtBluetoothService", "onHandleIntent - action - " + action);
            if (action.equals(CtUtilityIntent.getAppSpecificIntent(this, "com.fennolor.ossrv.bluetooth.intent.ACTION_REQUEST"))) {
                // A missing request code reads as 0, which matches no case, so nothing happens.
                int REQUEST = intent.getIntExtra("com.fennolor.ossrv.bluetooth.intent.EXTRA_REQUEST", 0);
                // Uses the same key as the platform's BluetoothDevice.EXTRA_DEVICE. Discovery
                // requests carry no device, so the value is null there and is not used.
                BluetoothDevice selectedBTDev = (BluetoothDevice)intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                switch (REQUEST) {
                    case 1:
                        // Device requests turn the platform device into the manager's
                        // CtBluetoothDevice. Each handler returns at once if that lookup yields
                        // null.
                        CtBluetoothDevice dev = s_BTDevManager.getBluetoothDeviceByBTDev(selectedBTDev);
                        this.handlerConnect(dev);
                        break;
                    case 2:
                        CtBluetoothDevice dev2 = s_BTDevManager.getBluetoothDeviceByBTDev(selectedBTDev);
                        this.handlerDisconnect(dev2);
                        break;
                    case 3:
                        CtBluetoothDevice dev3 = s_BTDevManager.getBluetoothDeviceByBTDev(selectedBTDev);
                        this.handlerInitProfile(dev3);
                        break;
                    case 4:
                        this.handlerStartDiscovery();
                        break;
                    case 5:
                        this.handlerStopDiscovery();
                        break;
                    case 6:
                        CtBluetoothDevice dev4 = s_BTDevManager.getBluetoothDeviceByBTDev(selectedBTDev);
                        this.handlerPairing(dev4);
                        break;
                    case 7:
                        CtBluetoothDevice dev5 = s_BTDevManager.getBluetoothDeviceByBTDev(selectedBTDev);
                        this.handlerUnpairing(dev5);
                        break;
                    case 8:
                        // State-change requests pass the raw platform device straight to the
                        // manager. A missing state reads as -1.
                        int STATE = intent.getIntExtra("com.fennolor.ossrv.bluetooth..extra.EXTRA_STATE", -1);
                        this.handlerStateChangeCallback(selectedBTDev, STATE);
                        break;
                    case 9:
                        int STATE2 = intent.getIntExtra("com.fennolor.ossrv.bluetooth..extra.EXTRA_STATE", -1);
                        this.handlerStateChangeErrorCallback(selectedBTDev, STATE2);
                        break;
                }
            }
        }

    }

    public void onCreate() {
        super.onCreate();
        CtUtilityLogger.v("CtBluetoothService", "onCreate");
        // This guard keeps the shared manager from being initialised again when the service is
        // re-created while the process lives on.
        if (s_BTDevManager == null) {
            s_BTDevManager = CtBluetoothDeviceManager.instance();
            s_BTDevManager.init(this.getApplicationContext(), 1);
        }

    }

    /**
     * Connects the phone profile first, if the device supports it, then the media profile, polling
     * each. On media success it broadcasts the connected action and returns. The two flags record
     * whether each profile step failed (1) or not (0), and together they choose the ending below.
     */
    private void handlerConnect(CtBluetoothDevice dev) {
        int iOSProfileConnectFailed = 0;
        int iMediaProfileConnectFailed = 0;
        CtUtilityLogger.v("CtBluetoothService", "handlerConnect");
        if (null == dev) {
            return;
        }

        // Stops any running scan first, so the connect does not overlap discovery. This call can
        // itself block for up to 15000 ms.
        this.handlerStopDiscovery();
        if (dev.supportPhoneProfile()) {
            boolean bConnected = false;
            if (dev.jobHandlerConnectPhoneProfile()) {
                // Polls the phone state every 500 ms for up to 15000 ms. At i = 0, 10 and 20
                // (about 0.5 s, 5.5 s and 10.5 s in) it reissues the connect if the phone is still
                // not connected.
                for (int i = 0; i < CALLBACK_WAIT_NUMWAITS; i++) {
                    try {
                        Thread.sleep(CALLBACK_WAIT_PERWAIT_TIME);
                    } catch (InterruptedException e) {
                    }

                    bConnected = dev.isConnectedPhone();
                    if (i % 10 == 0 && !bConnected) {
                        dev.jobHandlerConnectPhoneProfile();
                    }

                    CtUtilityLogger.i("CtBluetoothService", "handlerConnect - Headset Connect State:" + bConnected);
                    if (bConnected) {
                        break;
                    }
                }

                // Set to 0 once the connect job was accepted, whether or not the polling saw the
                // phone connect.
                iOSProfileConnectFailed = 0;
            } else {
                iOSProfileConnectFailed = 1;
            }
        } else {
            // A device without phone profile support counts as a failed phone step.
            iOSProfileConnectFailed = 1;
        }

        if (dev.jobHandlerConnectMediaProfile()) {
            // Keeps the last sink state so the loop can log changes and spot a drop from
            // CONNECTING to DISCONNECTED.
            int iLast = CtBluetoothA2dpHelper.getSinkState(dev.getBluetoothDevice());

            for (int i = 0; i < CALLBACK_WAIT_NUMWAITS; i++) {
                try {
                    Thread.sleep((long) CALLBACK_WAIT_PERWAIT_TIME);
                } catch (InterruptedException e) {
                }

                int iState = CtBluetoothA2dpHelper.getSinkState(dev.getBluetoothDevice());
                if (iState != iLast) {
                    CtUtilityLogger.i("CtBluetoothService", "handlerConnect - State:" + iLast + "->" + iState);
                }

                // Any state at or above STATE_CONNECTED counts as success, so this test depends on
                // the helper's state values being ordered numerically.
                if (iState >= CtBluetoothA2dpHelper.STATE_CONNECTED) {
                    iMediaProfileConnectFailed = 0;
                    CtUtilityLogger.i("CtBluetoothService", "handlerConnect - connected");
                    dev.clearConnectingPending();
                    Intent intent1 = new Intent(CtUtilityIntent.getAppSpecificIntent(this.getApplicationContext(), "com.fennolor.ossrv.bluetooth.intent.ACTION_DEVICE_CONNECTED"));
                    intent1.putExtra("android.bluetooth.device.extra.DEVICE", dev.getBluetoothDevice());
                    this.getApplicationContext().sendBroadcast(intent1);
                    return;
                }

                // A drop from connecting to disconnected between two polls ends the wait early.
                // For example, CONNECTING at 2.0 s and then DISCONNECTED at 2.5 s stops the loop
                // on its fifth pass.
                if (iLast == CtBluetoothA2dpHelper.STATE_CONNECTING && iState == CtBluetoothA2dpHelper.STATE_DISCONNECTED) {
                    iMediaProfileConnectFailed = 1;
                    CtUtilityLogger.e("CtBluetoothService", "handlerConnect - connection failed");
                    break;
                }

                iLast = iState;
            }
        } else {
            // A rejected media connect job counts as a failed media step.
            iMediaProfileConnectFailed = 1;
        }

        // Reached only when the media wait did not report connected. If either flag is 0, it
        // clears the pending state and broadcasts a request error with code 1. For example, an
        // accepted media job that never connects within 15000 ms leaves its flag at 0 and ends
        // here. The device's retry setting is consulted only when both flags are 1.
        if (iMediaProfileConnectFailed == 0 || iOSProfileConnectFailed == 0) {
            dev.clearConnectingPending();
            Intent intent = new Intent(CtUtilityIntent.getAppSpecificIntent(this.getApplicationContext(), "com.fennolor.ossrv.bluetooth.intent.ACTION_REQUEST_ERROR"));
            intent.putExtra("android.bluetooth.device.extra.DEVICE", dev.getBluetoothDevice());
            intent.putExtra("com.fennolor.ossrv.bluetooth.intent.EXTRA_REQUEST", 1);
            this.getApplicationContext().sendBroadcast(intent);
            CtUtilityLogger.e("CtBluetoothService", dev.getFriendlyName() + " connect timeout");
        } else if (dev.retryConnectOnFailure()) {
            // Queues a full connect again through the job service rather than looping here, so the
            // retry runs after this intent finishes. The connecting-pending state is left set for
            // that retry.
            requestConnect(this.getApplicationContext(), dev.getBluetoothDevice());
        } else {
            dev.clearConnectingPending();
            Intent intent = new Intent(CtUtilityIntent.getAppSpecificIntent(this.getApplicationContext(), "com.fennolor.ossrv.bluetooth.intent.ACTION_REQUEST_ERROR"));
            intent.putExtra("android.bluetooth.device.extra.DEVICE", dev.getBluetoothDevice());
            intent.putExtra("com.fennolor.ossrv.bluetooth.intent.EXTRA_REQUEST", 1);
            this.getApplicationContext().sendBroadcast(intent);
            CtUtilityLogger.e("CtBluetoothService", dev.getFriendlyName() + " connect failed");
        }

    }

    /**
     * Disconnects the phone profile, then the media profile. It broadcasts disconnected as soon as
     * both read not connected, and broadcasts a request error with code 2 if the media poll runs
     * out.
     */
    private void handlerDisconnect(CtBluetoothDevice dev) {
        CtUtilityLogger.v("CtBluetoothService", "handlerDisconnect");
        if (null == dev) {
            return;
        }

        this.handlerStopDiscovery();
        dev.jobHandlerDisconnectPhoneProfile();

        int i;
        boolean bConnected;
        // Waits up to 15000 ms for the phone side to drop. If media is also down it finishes
        // there; otherwise it breaks out to the media step. If the phone never drops, the loop
        // runs out and the media step still runs.
        for (i = 0; i < CALLBACK_WAIT_NUMWAITS; i++) {
            try {
                Thread.sleep(CALLBACK_WAIT_PERWAIT_TIME);
            } catch (InterruptedException e) {
            }

            bConnected = dev.isConnectedPhone();
            if (!bConnected) {
                if (!dev.isConnectedMedia()) {
                    dev.clearDisconnectingPending();
                    CtUtilityLogger.i("CtBluetoothService", "handlerDisconnect - disconnected");
                    Intent intent = new Intent(CtUtilityIntent.getAppSpecificIntent(this.getApplicationContext(), "com.fennolor.ossrv.bluetooth.intent.ACTION_DEVICE_DISCONNECTED"));
                    intent.putExtra("android.bluetooth.device.extra.DEVICE", dev.getBluetoothDevice());
                    this.getApplicationContext().sendBroadcast(intent);
                    return;
                }
                break;
            }
        }

        dev.jobHandlerDisconnectMediaProfile();

        // A second wait of up to 15000 ms, so one disconnect can take about 30000 ms plus any
        // stop-discovery wait.
        for (i = 0; i < CALLBACK_WAIT_NUMWAITS; i++) {
            try {
                Thread.sleep((long) CALLBACK_WAIT_PERWAIT_TIME);
            } catch (InterruptedException e) {
            }

            boolean bMediaConnected = dev.isConnectedMedia();
            if (!bMediaConnected) {
                dev.clearDisconnectingPending();
                CtUtilityLogger.i("CtBluetoothService", "handlerDisconnect - disconnected");
                Intent intent = new Intent(CtUtilityIntent.getAppSpecificIntent(this.getApplicationContext(), "com.fennolor.ossrv.bluetooth.intent.ACTION_DEVICE_DISCONNECTED"));
                intent.putExtra("android.bluetooth.device.extra.DEVICE", dev.getBluetoothDevice());
                this.getApplicationContext().sendBroadcast(intent);
                return;
            }
        }

        // Timeout path: clears the disconnecting-pending state before reporting, so the device is
        // not left marked as busy.
        dev.clearDisconnectingPending();
        Intent intent = new Intent(CtUtilityIntent.getAppSpecificIntent(this.getApplicationContext(), "com.fennolor.ossrv.bluetooth.intent.ACTION_REQUEST_ERROR"));
        intent.putExtra("android.bluetooth.device.extra.DEVICE", dev.getBluetoothDevice());
        intent.putExtra("com.fennolor.ossrv.bluetooth.intent.EXTRA_REQUEST", 2);
        this.getApplicationContext().sendBroadcast(intent);
        CtUtilityLogger.e("CtBluetoothService", dev.getFriendlyName() + " disconnect timeout");
    }

    /**
     * Starts profile setup and waits at most 5 × 200 = 1000 ms for isProfileReady. Success sends
     * nothing, while a timeout broadcasts a request error with code 5. No pending state is touched
     * here.
     */
    private void handlerInitProfile(CtBluetoothDevice dev) {
        CtUtilityLogger.v("CtBluetoothService", "handlerInitProfile");
        if (null == dev) {
            return;
        }

        dev.jobHandlerInitProfiles();
        for (int i = 0; i < CALLBACK_WAIT_NUMWAITS_INIT_PROFILE; i++) {
            try {
                Thread.sleep(CALLBACK_WAIT_PERWAIT_TIME_INIT_PROFILE);
            } catch (InterruptedException e) {
            }

            if (dev.isProfileReady()) {
                return;
            }
        }

        Intent intent = new Intent(CtUtilityIntent.getAppSpecificIntent(this.getApplicationContext(), "com.fennolor.ossrv.bluetooth.intent.ACTION_REQUEST_ERROR"));
        intent.putExtra("android.bluetooth.device.extra.DEVICE", dev.getBluetoothDevice());
        intent.putExtra("com.fennolor.ossrv.bluetooth.intent.EXTRA_REQUEST", 5);
        this.getApplicationContext().sendBroadcast(intent);
        CtUtilityLogger.e("CtBluetoothService", dev.getFriendlyName() + " init profile timeout");
    }

    /**
     * Does nothing if a scan is already running. Otherwise it starts one and polls for up to 15000
     * ms until isScanning turns true. A rejected start, or a scan that never appears, is only
     * logged; no broadcast is sent.
     */
    private void handlerStartDiscovery() {
        CtUtilityLogger.v("CtBluetoothService", "handlerStartDiscovery");
        if (!s_BTDevManager.isScanning()) {
            if (s_BTDevManager.jobHandlerStartScanning()) {
                for (int i = 0; i < CALLBACK_WAIT_NUMWAITS; i++) {
                    try {
                        Thread.sleep(CALLBACK_WAIT_PERWAIT_TIME);
                    } catch (InterruptedException e) {
                    }

                    if (s_BTDevManager.isScanning()) {
                        return;
                    }
                }
            }

            CtUtilityLogger.e("CtBluetoothService", "Start Discovery timeout");
        }
    }

    /**
     * Mirror of the start handler: it acts only while scanning and polls for up to 15000 ms until
     * scanning stops. A rejected stop or a timeout is only logged.
     */
    private void handlerStopDiscovery() {
        CtUtilityLogger.v("CtBluetoothService", "handlerStopDiscovery");
        if (s_BTDevManager.isScanning()) {
            if (s_BTDevManager.jobHandlerStopScanning()) {
                for (int i = 0; i < CALLBACK_WAIT_NUMWAITS; i++) {
                    try {
                        Thread.sleep(CALLBACK_WAIT_PERWAIT_TIME);
                    } catch (InterruptedException e) {
                    }

                    if (!s_BTDevManager.isScanning()) {
                        return;
                    }
                }
            }

            CtUtilityLogger.e("CtBluetoothService", "Stop Discovery timeout");
        }
    }

    /**
     * Prepares audio devices by dropping other sinks, starts pairing, and on success registers the
     * bond and starts a connect. A timeout broadcasts a request error with code 3.
     */
    private void handlerPairing(CtBluetoothDevice dev) {
        CtUtilityLogger.v("CtBluetoothService", "handlerPairing");
        if (null == dev) {
            return;
        }

        this.handlerStopDiscovery();
        boolean bDisconnectSinkRequiredForPairing = false;
        // For audio devices, every sink not in the disconnected state is disconnected before
        // pairing. The flag records whether any were, so the 2000 ms pause below happens only in
        // that case.
        if (dev.isAudioDevice()) {
            List<BluetoothDevice> listSink = CtBluetoothA2dpHelper.getNonDisconnectedSinks();
            if (listSink != null) {
                Iterator<BluetoothDevice> sinkIterator = listSink.iterator();

                while (sinkIterator.hasNext()) {
                    BluetoothDevice sink = sinkIterator.next();
                    CtUtilityLogger.v("CtBluetoothService", " handlerPairing() - " + sink.getName() + " disconnect...");
                    CtBluetoothA2dpHelper.disconnectSink(sink);
                    bDisconnectSinkRequiredForPairing = true;
                }
            }
        }

        try {
            if (bDisconnectSinkRequiredForPairing) {
                Thread.sleep(2000L);
            }
        } catch (InterruptedException e) {
        }

        dev.jobHandlerPairing();

        // Polls isPaired for up to 15000 ms. Once paired, it pauses 2000 ms, registers the bond
        // with the manager, starts a connect and clears the pairing-pending state, in that order.
        for (int i = 0; i < CALLBACK_WAIT_NUMWAITS; i++) {
            try {
                Thread.sleep(CALLBACK_WAIT_PERWAIT_TIME);
            } catch (InterruptedException e) {
            }

            boolean res = dev.isPaired();
            if (res) {
                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                }

                s_BTDevManager.handleNewBondedDevice(dev);
                dev.connect();
                dev.clearPairingPending();
                return;
            }
        }

        // Timeout path: clears the pairing-pending state, then reports the error.
        dev.clearPairingPending();
        Intent intent = new Intent(CtUtilityIntent.getAppSpecificIntent(this.getApplicationContext(), "com.fennolor.ossrv.bluetooth.intent.ACTION_REQUEST_ERROR"));
        intent.putExtra("android.bluetooth.device.extra.DEVICE", dev.getBluetoothDevice());
        intent.putExtra("com.fennolor.ossrv.bluetooth.intent.EXTRA_REQUEST", 3);
        this.getApplicationContext().sendBroadcast(intent);
        CtUtilityLogger.e("CtBluetoothService", dev.getFriendlyName() + " pairing timeout");
    }

    /**
     * Starts unpairing and polls for up to 15000 ms until the device no longer reads as paired.
     * Success sends nothing, and a timeout broadcasts a request error with code 4.
     */
    private void handlerUnpairing(CtBluetoothDevice dev) {
        CtUtilityLogger.v("CtBluetoothService", "handlerUnpairing");
        if (null == dev) {
            return;
        }

        this.handlerStopDiscovery();
        dev.jobHandlerUnpairing();

        for (int i = 0; i < CALLBACK_WAIT_NUMWAITS; i++) {
            try {
                Thread.sleep(CALLBACK_WAIT_PERWAIT_TIME);
            } catch (InterruptedException e) {
            }

            boolean res = !dev.isPaired();
            if (res) {
                return;
            }
        }

        Intent intent = new Intent(CtUtilityIntent.getAppSpecificIntent(this.getApplicationContext(), "com.fennolor.ossrv.bluetooth.intent.ACTION_REQUEST_ERROR"));
        intent.putExtra("android.bluetooth.device.extra.DEVICE", dev.getBluetoothDevice());
        intent.putExtra("com.fennolor.ossrv.bluetooth.intent.EXTRA_REQUEST", 4);
        this.getApplicationContext().sendBroadcast(intent);
        CtUtilityLogger.e("CtBluetoothService", dev.getFriendlyName() + " unpairing timeout");
    }

    /**
     * Forwards the state change to the shared manager; a null device is dropped silently.
     */
    private void handlerStateChangeCallback(BluetoothDevice dev, int state) {
        CtUtilityLogger.v("CtBluetoothService", "handlerStateChangeCallback");
        if (null != dev) {
            s_BTDevManager.deviceStateChangeCallback(dev, state);
        }

    }

    /**
     * Same as the state-change forwarder, but routed to the manager's error callback.
     */
    private void handlerStateChangeErrorCallback(BluetoothDevice dev, int state) {
        CtUtilityLogger.v("CtBluetoothService", "handlerStateChangeErrorCallback");
        if (null != dev) {
            s_BTDevManager.deviceStateChangeErrorCallback(dev, state);
        }

    }

    /**
     * Static entry point for other components. It builds an explicit intent for
     * CtBluetoothJobService with request code 1 and the device, then hands it to enqueueWork
     * without setting an action. dev must be non-null, since its name is logged first.
     */
    public static void requestConnect(Context context, BluetoothDevice dev) {
        CtUtilityLogger.v("CtBluetoothService", dev.getName() + " requestConnect");
        Intent intent = new Intent(context, CtBluetoothJobService.class);
        intent.putExtra("com.fennolor.ossrv.bluetooth.intent.EXTRA_REQUEST", 1);
        intent.putExtra("android.bluetooth.device.extra.DEVICE", dev);
        CtBluetoothJobService.enqueueWork(context, intent);
    }

    public static void requestDisconnect(Context context, BluetoothDevice dev) {
        CtUtilityLogger.v("CtBluetoothService", dev.getName() + " requestDisconnect");
        Intent intent = new Intent(context, CtBluetoothJobService.class);
        intent.putExtra("com.fennolor.ossrv.bluetooth.intent.EXTRA_REQUEST", 2);
        intent.putExtra("android.bluetooth.device.extra.DEVICE", dev);
        CtBluetoothJobService.enqueueWork(context, intent);
    }

    public static void requestInitProfile(Context context, BluetoothDevice dev) {
        CtUtilityLogger.v("CtBluetoothService", dev.getName() + " requestInitProfile");
        Intent intent = new Intent(context, CtBluetoothJobService.class);
        intent.putExtra("com.fennolor.ossrv.bluetooth.intent.EXTRA_REQUEST", 3);
        intent.putExtra("android.bluetooth.device.extra.DEVICE", dev);
        CtBluetoothJobService.enqueueWork(context, intent);
    }

    /**
     * Discovery requests carry only the request code (4 here, 5 for stop) and no device.
     */
    public static void requestStartDiscovery(Context context) {
        CtUtilityLogger.v("CtBluetoothService", "requestStartDiscovery");
        Intent intent = new Intent(context, CtBluetoothJobService.class);
        intent.putExtra("com.fennolor.ossrv.bluetooth.intent.EXTRA_REQUEST", 4);
        CtBluetoothJobService.enqueueWork(context, intent);
    }

    public static void requestStopDiscovery(Context context) {
        CtUtilityLogger.v("CtBluetoothService", "requestStopDiscovery");
        Intent intent = new Intent(context, CtBluetoothJobService.class);
        intent.putExtra("com.fennolor.ossrv.bluetooth.intent.EXTRA_REQUEST", 5);
        CtBluetoothJobService.enqueueWork(context, intent);
    }

    /**
     * Resolves an implicit service intent to an explicit one only when exactly one service
     * matches. Zero matches, several matches or a null list all give null. The result is a copy of
     * the input intent with its component set to the matching package and class.
     */
    public static Intent convertImplicitIntentToExplicitIntent(Intent implicitIntent, Context context) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfoList = pm.queryIntentServices(implicitIntent, 0);
        if (resolveInfoList != null && resolveInfoList.size() == 1) {
            ResolveInfo serviceInfo = resolveInfoList.get(0);
            ComponentName component = new ComponentName(serviceInfo.serviceInfo.packageName, serviceInfo.serviceInfo.name);
            Intent explicitIntent = new Intent(implicitIntent);
            explicitIntent.setComponent(component);
            return explicitIntent;
        } else {
            return null;
        }
    }

    /**
     * Queues a pairing request with code 6; dev must be non-null because its name is logged.
     */
    public static void requestPairing(Context context, BluetoothDevice dev) {
        CtUtilityLogger.v("CtBluetoothService", dev.getName() + " requestPairing");
        Intent intent = new Intent(context, CtBluetoothJobService.class);
        intent.putExtra("com.fennolor.ossrv.bluetooth.intent.EXTRA_REQUEST", 6);
        intent.putExtra("android.bluetooth.device.extra.DEVICE", dev);
        CtBluetoothJobService.enqueueWork(context, intent);
    }

    /**
     * Queues an unpairing request with code 7; dev must be non-null because its name is logged.
     */
    public static void requestUnpairing(Context context, BluetoothDevice dev) {
        CtUtilityLogger.v("CtBluetoothService", dev.getName() + " requestUnpairing");
        Intent intent = new Intent(context, CtBluetoothJobService.class);
        intent.putExtra("com.fennolor.ossrv.bluetooth.intent.EXTRA_REQUEST", 7);
        intent.putExtra("android.bluetooth.device.extra.DEVICE", dev);
        CtBluetoothJobService.enqueueWork(context, intent);
    }

    /**
     * Queues code 8 with both the device and the state, which onHandleIntent reads back under the
     * same state key.
     */
    public static void requestStateChangeCallback(Context context, BluetoothDevice dev, int state) {
        CtUtilityLogger.v("CtBluetoothService", dev.getName() + " requestStateChangeCallback");
        Intent intent = new Intent(context, CtBluetoothJobService.class);
        intent.putExtra("com.fennolor.ossrv.bluetooth.intent.EXTRA_REQUEST", 8);
        intent.putExtra("android.bluetooth.device.extra.DEVICE", dev);
        intent.putExtra("com.fennolor.ossrv.bluetooth..extra.EXTRA_STATE", state);
        CtBluetoothJobService.enqueueWork(context, intent);
    }

    /**
     * Queues code 9, which the manager receives as an error state change rather than a plain one.
     */
    public static void requestStateChangeErrorCallback(Context context, BluetoothDevice dev, int state) {
        CtUtilityLogger.v("CtBluetoothService", dev.getName() + " requestStateChangeErrorCallback");
        Intent intent = new Intent(context, CtBluetoothJobService.class);
        intent.putExtra("com.fennolor.ossrv.bluetooth.intent.EXTRA_REQUEST", 9);
        intent.putExtra("android.bluetooth.device.extra.DEVICE", dev);
        intent.putExtra("com.fennolor.ossrv.bluetooth..extra.EXTRA_STATE", state);
        CtBluetoothJobService.enqueueWork(context, intent);
    }
}
