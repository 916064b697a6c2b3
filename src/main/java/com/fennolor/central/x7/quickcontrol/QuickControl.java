/*
 * Runs a notification-based quick control panel for the connected device. It decides when the
 * panel may be shown, turns button presses into device setting changes, and mirrors setting state
 * back into the view. The enable flag is loaded from shared preferences at construction, stored by
 * setEnable, and applied by onEnable, which attaches or detaches the device listener and informs
 * the control method. Device-listener events, Bluetooth observer events and the polling services
 * all end in onShowOrHideQuickControl, which recomputes canShow and passes the result to both the
 * control method and the view.
 */
package com.fennolor.central.x7.quickcontrol;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.fennolor.central.x7.SharedPreferenceConstants;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.HardwareControl;
import com.fennolor.central.x7.device.QuickControlSettings;
import com.fennolor.lib.soundcoreMgr.CtSoundCoreManager;
import com.fennolor.lib.utility.CtUtilityErrorSim;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilitySharedPreference;
import com.fennolor.logic.device.DeviceEvent;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManagerCallbackWrapper;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManagerEvents;

import java.util.Observable;
import java.util.Observer;

/**
 * Implements Observer so that the CtSoundCoreManager singleton can push Bluetooth events into
 * update.
 */
public class QuickControl implements QuickControlInterface, Observer {

    private final static String TAG = "QuickControl";
    private final static boolean ENABLE_DEFAULT = true;
    /**
     * Shared by every RefreshTask and writable from outside the class. A positive value makes a
     * task add 100 and skip the refresh. A task that does refresh sets it back to 0.
     */
    public static int REFRESH_TIME = 0;

    /**
     * Static, so it is shared by every instance and replaced by each constructor call.
     */
    private static Context mContext = null;

    /**
     * Static like mContext, so a second QuickControl replaces the view used by the first.
     */
    private static QuickControlView mView = null;
    private DeviceServices mDeviceServices = null;
    /**
     * Holds false only until the constructor calls loadEnable. After that it mirrors the stored
     * preference.
     */
    private boolean mEnable = false;
    private CtSoundCoreManager mServices;

    /**
     * Set once in the constructor to a PollingMethod. It receives enable, show and refresh signals
     * from this class.
     */
    private ControlMethod mControlMethod = null;

    /**
     * Quick control needs API level 11 (Honeycomb) or above. Both onEnable and canShow stop early
     * when this is false.
     */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * mContext must be assigned before loadEnable, because reading the preference goes through it.
     * The observer is registered before mControlMethod and mView exist, so an early update call
     * would reach them while they are still null.
     */
    public QuickControl(Context context, DeviceServices deviceServices) {
        CtUtilityLogger.v(TAG, "constructor call");
        mContext = context;
        mDeviceServices = deviceServices;

        loadEnable();
        mServices = CtSoundCoreManager.instance();
        mServices.addObserver(this);

        mControlMethod = new PollingMethod(this);
        mView = new QuickControlView(mContext);
    }

    /**
     * Applies the stored enable flag at app launch. This attaches the listener and updates the
     * panel without changing the saved value.
     */
    public void handleAppLaunch() {
        CtUtilityLogger.v(TAG, "handleAppLaunch()");
        onEnable();
    }

    /**
     * Does the same as handleAppLaunch, but after device boot.
     */
    public void handleBootCompleted() {
        CtUtilityLogger.v(TAG, "handleBootCompleted()");
        onEnable();
    }

    /**
     * Static so that callers without an instance can read the flag. It returns true when nothing
     * has been stored yet.
     */
    public static boolean getEnabledSetting(Context context) {
        return CtUtilitySharedPreference.getPreference(context, SharedPreferenceConstants.SHARED_PREF_FILE, SharedPreferenceConstants.KEY_QUICK_CONTROL_ENABLE, ENABLE_DEFAULT);
    }

    private void loadEnable() {
        mEnable = getEnabledSetting(mContext);
    }

    private void saveEnable() {
        CtUtilitySharedPreference.setPreference(mContext, SharedPreferenceConstants.SHARED_PREF_FILE, SharedPreferenceConstants.KEY_QUICK_CONTROL_ENABLE, mEnable);
    }

    /**
     * Persists the new flag before applying it, so a later loadEnable in a new instance sees the
     * same value.
     */
    public void setEnable(boolean enable) {
        CtUtilityLogger.v(TAG, "setEnable() - enable: " + enable);
        mEnable = enable;

        saveEnable();

        onEnable();
    }

    @Override
    public boolean isEnabled() {
        return mEnable;
    }

    /**
     * When the platform is unsupported this returns before the control method or the view hear
     * about the change.
     */
    private void onEnable() {
        CtUtilityLogger.v(TAG, "onEnable()");

        // make sure running on Android Honeycomb or newer
        if (!QuickControl.isSupported()) return;

        if (mEnable) {
            mDeviceServices.addListener(mDeviceServicesListener);
        } else {
            mDeviceServices.removeListener(mDeviceServicesListener);
        }

        // The control method is told on disable as well as on enable, so it can stop its own work.
        mControlMethod.onEnable(mEnable);

        // Recomputes visibility last, after the listener and the control method reflect the new
        // flag.
        onShowOrHideQuickControl();
    }

    /**
     * Forwards the event only while error simulation is switched on. Otherwise the call does
     * nothing.
     */
    public void simulateError( CtUtilityErrorSim.SIMULATED_ERROR_EVENT simulateEvent ) {
        if ( CtUtilityErrorSim.isErrorSimulationEnabled() ) {
            mDeviceServices.simulateError( simulateEvent );
        }
    }

    /** return true to show, else false to hide */
    public boolean canShow() {
        // Android >= Honeycomb
        if (!QuickControl.isSupported()) return false;

        // Enabled
        if (!mEnable) return false;

        // Active Device
        if(mDeviceServices.getActiveDevice() == null) return false;

        // create notification icon ONLY IF connected to the device
        if (mDeviceServices.connectDevice() == false) return false;

        // Is an SB X7 device connected?
        if(!mDeviceServices.isSbX7Connected()) return false;

        // Reached only when all five checks pass. connectDevice() is called each time visibility
        // is computed.
        return true;
    }


    /**
     * Maps each button to the same setButton call. BUTTON_REFRESH sets nothing. The notification
     * is then redrawn using mEnable, not the full canShow result.
     */
    private void updateView(QuickControlViewButton button) {

        CtUtilityLogger.d(TAG, "updateView()");

        switch(button) {
            case BUTTON_SURROUND:
                setButton(QuickControlViewButton.BUTTON_SURROUND);
                break;
            case BUTTON_CRYSTALIZER:
                setButton(QuickControlViewButton.BUTTON_CRYSTALIZER);
                break;
            case BUTTON_BASS:
                setButton(QuickControlViewButton.BUTTON_BASS);
                break;
            case BUTTON_SMART_VOL:
                setButton(QuickControlViewButton.BUTTON_SMART_VOL);
                break;
            case BUTTON_DIALOG_PLUS:
                setButton(QuickControlViewButton.BUTTON_DIALOG_PLUS);
                break;
            case BUTTON_EQUALIZER:
                setButton(QuickControlViewButton.BUTTON_EQUALIZER);
                break;
            case BUTTON_FX:
                setButton(QuickControlViewButton.BUTTON_FX);
                break;
            case BUTTON_REFRESH:
                break;
        }
        mView.updateNotify(mEnable);

    }

    private void setButton(QuickControlViewButton button){
        mView.setButton(button);
    }

    /**
     * Package-private entry point for QuickControlService, called on that service's worker thread
     * with the intent's target string.
     */
    void onNotify(String target) {
        CtUtilityLogger.v(TAG, "onNotify() - target: " + target);

        try {
            // getButton throws for an unknown target. So even the refresh target must resolve to a
            // button, or the call ends in the catch below.
            QuickControlViewButton button = getButton(target);

            // A refresh press only asks the control method to refresh. No setting is toggled and
            // no RefreshTask starts.
            if (QuickControlViewButton.BUTTON_REFRESH.targetName().equals(target)) {
                CtUtilityLogger.d(TAG, "onNotify() - REFRESH");
                mControlMethod.onRefresh();
                return;
            }

            // A button whose target name matches "Manual Refresh Button" (ignoring case) is logged
            // and dropped. Every other button is toggled.
            if (button.targetName().equalsIgnoreCase("Manual Refresh Button") == false) {
                // update from user input so we want to request control of the device
                toggleButton(button);

                CtUtilityLogger.i(TAG, "calling refresh of control method from asynctask A");

                // Starts a background refresh after the toggle has already written the new
                // setting.
                new RefreshTask().execute();

            } else {
                CtUtilityLogger.w(TAG, "onNotify() - invalid id");
                return;
            }

        } catch (IllegalArgumentException e) {
            // Unknown targets are logged and ignored, so a bad intent extra cannot end the
            // service.
            CtUtilityLogger.w(TAG, "onNotify()", e);
            return;
        }

    }

    /**
     * Inner class, so it reads mControlMethod and getQuickControlSettings from the enclosing
     * instance.
     */
    class RefreshTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {

            // With REFRESH_TIME at 0, the else branch runs. The wait loop makes no passes because
            // i starts at 0 and is not below 0. It then refreshes and stores 0 again.
            if(REFRESH_TIME > 0) {
                REFRESH_TIME += 100;
                CtUtilityLogger.i(TAG, "calling from outside");
            } else {
                // Counts up in 10 ms sleeps, so a bound of 300 would wait about 300 ms before
                // refreshing.
                int i = 0;
                while(i < REFRESH_TIME) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                    }

                    i += 10;
                }

                CtUtilityLogger.i(TAG, "calling from inside");

                // While the control method is listening, settings are read through
                // getQuickControlSettingsEnable instead of asking for a refresh.
                if(mControlMethod.isListening()) {
                    getQuickControlSettings().getQuickControlSettingsEnable();
                } else {
                    mControlMethod.onRefresh();
                }
                REFRESH_TIME = 0;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread after doInBackground has finished.
            this.cancel(true);
        }
    }

    /**
     * Static lookup shared with the services. It turns a null result from
     * QuickControlViewButton.get into an IllegalArgumentException that names the target.
     */
    public static QuickControlViewButton getButton(String target) {

        CtUtilityLogger.w(TAG, "Getting Button" + target);

        QuickControlViewButton button = QuickControlViewButton.get(target);
        if (button == null) {
            throw new IllegalArgumentException("invalid target: " + target);
        }
        return button;
    }



    /**
     * Flips one setting: it reads the current state from the view, inverts it, updates the view,
     * then writes the new value to the device settings.
     */
    private void toggleButton(QuickControlViewButton button) {

        // Without hardware control the press is dropped and the view is left unchanged.
        if (mDeviceServices.hardwareControl() == null) {
            CtUtilityLogger.w(TAG, "toggleButton() - control is null");
            return;
        }

        if (mDeviceServices.connectDevice()) {
            // DeviceServices.requestControl() can be invoked only when connected
            boolean requestedControl = !mDeviceServices.isInControl();

            if (requestedControl) {
                // Request control of new Device
                mDeviceServices.requestControl();
            }

            // Every branch follows the same order. It updates the view first so the panel shows
            // the new state at once, then runs checkListening, then writes the setting.
            if (QuickControlViewButton.BUTTON_SURROUND.targetName().equals(button.targetName()))           {

                boolean enable = mView.isSurroundEnabled();
                enable = !enable;
                updateButtonState(getButton(QuickControlViewButton.BUTTON_SURROUND.targetName()), enable);
                checkListening();
                mDeviceServices.quickControlSettings().setSurroundEnable(enable);

            } else if (QuickControlViewButton.BUTTON_CRYSTALIZER.targetName().equals(button.targetName())) {

                boolean enable = mView.isCrystalizerEnabled();
                enable = !enable;
                updateButtonState(getButton(QuickControlViewButton.BUTTON_CRYSTALIZER.targetName()), enable);
                checkListening();
                mDeviceServices.quickControlSettings().setCrystalizerEnable(enable);

            } else if (QuickControlViewButton.BUTTON_BASS.targetName().equals(button.targetName())) {

                boolean enable = mView.isBassEnabled();
                enable = !enable;
                updateButtonState(getButton(QuickControlViewButton.BUTTON_BASS.targetName()), enable);
                checkListening();
                mDeviceServices.quickControlSettings().setBassEnable(enable);

            } else if (QuickControlViewButton.BUTTON_SMART_VOL.targetName().equals(button.targetName())) {

                boolean enable = mView.isSmartVolEnabled();
                enable = !enable;
                updateButtonState(getButton(QuickControlViewButton.BUTTON_SMART_VOL.targetName()), enable);
                checkListening();
                mDeviceServices.quickControlSettings().setSmartVolumeEnable(enable);

            } else if (QuickControlViewButton.BUTTON_DIALOG_PLUS.targetName().equals(button.targetName())) {

                boolean enable = mView.isDialogPlusEnabled();
                enable = !enable;
                updateButtonState(getButton(QuickControlViewButton.BUTTON_DIALOG_PLUS.targetName()), enable);
                checkListening();
                mDeviceServices.quickControlSettings().setDialogPlusEnable(enable);

            } else if (QuickControlViewButton.BUTTON_EQUALIZER.targetName().equals(button.targetName())) {

                boolean enable = mView.isEqualizerEnabled();
                enable = !enable;
                updateButtonState(getButton(QuickControlViewButton.BUTTON_EQUALIZER.targetName()), enable);
                checkListening();
                mDeviceServices.quickControlSettings().setGraphicEQEnable(enable);

            } else  if (QuickControlViewButton.BUTTON_FX.targetName().equals(button.targetName()))           {

                boolean enable = mView.isFxEnabled();
                enable = !enable;
                updateButtonState(getButton(QuickControlViewButton.BUTTON_FX.targetName()), enable);
                checkListening();
                mDeviceServices.quickControlSettings().setVoiceFXEnable(enable);

            }

            // Refreshes after the write so the control method picks up the device state, whichever
            // button was pressed.
            mControlMethod.onRefresh();

            if (requestedControl) {
                mDeviceServices.releaseControl();
            }
        } else {
            CtUtilityLogger.w(TAG, "toggleHardwareButton() - cannot open device services!");
            // If the connection fails, visibility is recomputed, which hides the panel when
            // canShow no longer holds.
            onShowOrHideQuickControl();
        }
    }

    /**
     * Asks for a refresh only when the control method is not already listening for changes.
     */
    public void checkListening() {
        if(!mControlMethod.isListening()) {
            mControlMethod.onRefresh();
        }
    }

    /** in milliseconds */
    public int getPollingInterval() {
        // Returns -1 when the control method is not a PollingMethod. The setter below logs and
        // ignores the value in that case.
        if (mControlMethod instanceof PollingMethod) {
            return ((PollingMethod) mControlMethod).getPollingInterval();
        } else {
            CtUtilityLogger.w(TAG, "getPollingInterval() - not in polling mode!!");
            return -1;
        }

    }

    /** in milliseconds */
    public void setPollingInterval(int intervalInMilliseconds) {
        CtUtilityLogger.v(TAG, "setPollingInterval() - intervalInMilliseconds: " + intervalInMilliseconds);
        if (mControlMethod instanceof PollingMethod) {
            ((PollingMethod) mControlMethod).setPollingInterval(intervalInMilliseconds);
        } else {
            CtUtilityLogger.w(TAG, "setPollingInterval() - not in polling mode!!");
        }

    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public boolean connectDevice() {
        return mDeviceServices.connectDevice();
    }

    @Override
    public HardwareControl getHardwareControl() {
        return mDeviceServices.hardwareControl();
    }

    @Override
    public void onShowOrHideQuickControl() {
        CtUtilityLogger.v(TAG, "onShowOrHideQuickControl()");
        boolean canShow = canShow();
        // The control method and the view get the same canShow value, so polling state and panel
        // visibility stay in step.
        mControlMethod.onShow(canShow);
        mView.updateNotify(canShow);
    }

    @Override
    public QuickControlSettings getQuickControlSettings() {
        return mDeviceServices.quickControlSettings();
    }

    @Override
    public void updateButtonState(QuickControlViewButton button, boolean on) {
        CtUtilityLogger.d(TAG, "Received Callback: " + button.targetName() + " to ON equal:" + on);
        mView.setButtonState(button, on);
        updateView(button);
    }

    /* DeviceServices.Listener */
    private DeviceServices.Listener mDeviceServicesListener = new DeviceServices.Listener() {

        @Override
        public void eventCallback(DeviceEvent evt) {
            CtUtilityLogger.v(TAG, "eventCallback() - event: " + evt);
            // Ready, control-revoked and disconnected events each change whether canShow can pass,
            // so each one recomputes visibility.
            switch (evt) {
                case eDeviceEvent_DeviceReady:
                    // fall through
                case eDeviceEvent_ControlRevoke:
                    // fall through
                case eDeviceEvent_Disconnected:
                    onShowOrHideQuickControl();
                    break;
                default:
                    CtUtilityLogger.d(TAG, "eventCallback() - unhandled event: " + evt);
                    break;
            }
        }

    };

    @Override
    public DeviceServices getDeviceServices() {
        return mDeviceServices;
    }

    @Override
    public void update(Observable observable, Object argument) {
        // Ignores notifications from any other Observable, and arguments that are not callback
        // wrappers.
        if (observable.equals(mServices)) {
            if (argument instanceof CtBluetoothDeviceManagerCallbackWrapper) {
                CtBluetoothDeviceManagerCallbackWrapper event = (CtBluetoothDeviceManagerCallbackWrapper) argument;
                handleEvent(event);
            }
        }
    }

    /**
     * Only two event kinds matter here. Bluetooth turning off, or any device state change,
     * recomputes panel visibility.
     */
    private void handleEvent(
            CtBluetoothDeviceManagerCallbackWrapper event) {
        if (event.getEvent() == CtBluetoothDeviceManagerEvents.BT_STATE_CHANGED) {
            CtBluetoothDeviceManagerCallbackWrapper stateCallBack =
                    (CtBluetoothDeviceManagerCallbackWrapper) event.getParam(0);
            // The state is nested: param 0 of the event is another wrapper, whose own param 0
            // holds the adapter state. It is parsed from its string form. Adapter states other
            // than STATE_OFF are ignored.
            int state = Integer.parseInt(stateCallBack.getParam(0).toString());
            if (state == BluetoothAdapter.STATE_OFF) {
                onShowOrHideQuickControl();
            }
        } else if (event.getEvent() == CtBluetoothDeviceManagerEvents.DEVICE_STATE_CHANGED) {

            // Logs "Disconnected" for every DEVICE_STATE_CHANGED event, whatever the new state is.
            CtUtilityLogger.v(TAG, "handleEvent() - Device State Changed: Disconnected");

            onShowOrHideQuickControl();
        }

    }

}
