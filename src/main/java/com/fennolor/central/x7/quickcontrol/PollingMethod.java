/*
 * Quick-control strategy based on polling. While quick control is enabled, a
 * QuickControlPollingTimer runs QuickControlPollingService at a stored interval, and a settings
 * listener pushes each reported feature state to its quick-control button. The interval is loaded
 * from shared preferences at construction, with 0 replaced by the default, and saved on every
 * change. onEnable and onRefresh connect the device, attach the listener and request the current
 * enable states; disabling stops the timer and detaches the listener.
 */
package com.fennolor.central.x7.quickcontrol;

import android.os.Handler;

import com.fennolor.central.x7.QuickControlPollingTimer;
import com.fennolor.central.x7.SharedPreferenceConstants;
import com.fennolor.central.x7.device.QuickControlSettings;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilitySharedPreference;

/** This class is for support the QuickControl feature polling from device. **/
class PollingMethod extends ControlMethod {

    private static final String TAG = "PollingMethod";
    /**
     * Default polling interval in milliseconds (60 s), used when nothing is stored or the stored
     * value is 0.
     */
    private static final int POLLING_DEFAULT = 60000;

    /**
     * Current interval in milliseconds; a value of 0 or less means no timer runs.
     */
    private int mPollingInterval = -1;
    Handler mHandler = new Handler();
    private QuickControlPollingTimer mTimer = null;
    /**
     * Set once the settings listener is attached, and reported by isListening.
     */
    private boolean mQuickControlListening = false;

    PollingMethod(QuickControlInterface callback) {
        super(callback);
        // The super constructor has already stored the callback, which this load needs for
        // quickControl().getContext().
        loadPollingInterval();
    }

    @Override
    public void init() {
        // Do nothing.
    }

    @Override
    public void uninit() {
        // Do nothing.
    }

    private void loadPollingInterval() {
        mPollingInterval = CtUtilitySharedPreference.getPreference(quickControl().getContext(), SharedPreferenceConstants.SHARED_PREF_FILE, SharedPreferenceConstants.KEY_QUICK_CONTROL_POLLING_INTERVAL, POLLING_DEFAULT);
        // A stored 0 is replaced by 60000 and written back, so later loads read 60000; negative
        // values are kept as they are and keep the timer off.
        if (mPollingInterval == 0) {
            mPollingInterval = POLLING_DEFAULT;
            savePollingInterval();
        }
    }

    private void savePollingInterval() {
        CtUtilitySharedPreference.setPreference(quickControl().getContext(), SharedPreferenceConstants.SHARED_PREF_FILE, SharedPreferenceConstants.KEY_QUICK_CONTROL_POLLING_INTERVAL, mPollingInterval);
    }

    public int getPollingInterval() {
        return mPollingInterval;
    }

    public void setPollingInterval(int interval) {
        CtUtilityLogger.v(TAG, "setPollingInterval() - interval(ms): " + interval);

        // Setting the same value does nothing, so there is no redundant save or timer restart.
        if (mPollingInterval != interval) {
            mPollingInterval = interval;
            savePollingInterval();

            // A positive interval restarts the timer with the new period only while quick control
            // is enabled; otherwise it is only saved and takes effect at the next onEnable. For
            // example, setting 30000 while enabled restarts the timer at 30 s.
            if (mPollingInterval > 0) {
                if (quickControl().isEnabled()) {
                    if (mTimer == null) {
                        mTimer = new QuickControlPollingTimer();
                        mTimer.init(quickControl().getContext(), QuickControlPollingService.class);
                    }
                    mTimer.startTimerService(mPollingInterval);
                }
            } else {
                if (mTimer != null) {
                    mTimer.stopTimerService();
                    mTimer = null;
                }
            }
        }
    }

    @Override
    public void onEnable(boolean enable) {
        CtUtilityLogger.v(TAG, "onEnable() - enable: " + enable);

        if (enable) {
            if (quickControl().connectDevice()) {
                // An existing timer is reused and not restarted, so it keeps its current period.
                if (mTimer == null && mPollingInterval > 0) {
                    mTimer = new QuickControlPollingTimer();
                    mTimer.init(quickControl().getContext(), QuickControlPollingService.class);
                    mTimer.startTimerService(mPollingInterval);
                }

                QuickControlSettings settings = quickControl().getQuickControlSettings();
                if (settings != null) {
                    settings.addListener(mQuickControlSettingsListener);
                    // Requests the current enable states; the answers arrive through the listener
                    // callbacks, which update the buttons.
                    settings.getQuickControlSettingsEnable();
                    mQuickControlListening = true;
                } else {
                    CtUtilityLogger.w(TAG, "addQuickControlSettingsListener() - QuickControlSettings is not available");
                }
            } else {
                CtUtilityLogger.w(TAG, "connectRFComm() - fail to connect rfcomm.");
            }
        } else {
            // Stops the timer first, then detaches the listener; the listening flag is cleared
            // only when the settings object is available.
            if (mTimer != null) {
                mTimer.stopTimerService();
                mTimer = null;
            }

            QuickControlSettings settings = quickControl().getQuickControlSettings();
            if (settings != null) {
                settings.removeListener(mQuickControlSettingsListener);
                mQuickControlListening = false;
            } else {
                CtUtilityLogger.w(TAG, "remove QuickControlSettingsListener() - HardwareControl is not available");
            }
        }
    }

    @Override
    public void onShow(boolean show) {
        CtUtilityLogger.v(TAG, "onShow() - show: " + show);
        if (show) {
            onRefresh();
        }
    }

    @Override
    public void onRefresh() {
        CtUtilityLogger.v(TAG, "onRefresh()");

        // Refresh repeats the enable-time subscription and state request but leaves the polling
        // timer alone.
        if (quickControl().connectDevice()) {
            QuickControlSettings settings = quickControl().getQuickControlSettings();
            if (settings != null) {
                settings.addListener(mQuickControlSettingsListener);
                settings.getQuickControlSettingsEnable();
                mQuickControlListening = true;
            } else {
                CtUtilityLogger.w(TAG, "add QuickControlSettingsListener() - opening device, QuickControlSettings is not available");
            }
        } else {
            CtUtilityLogger.w(TAG, "connectRFComm() - fail to connect rfcomm");
        }
    }

    @Override
    public boolean isListening() {
       return mQuickControlListening;
    }

    /**
     * Each callback finds its button through QuickControl.getButton using the button's target
     * name, then passes the reported state to updateButtonState.
     */
    private final QuickControlSettings.Listener mQuickControlSettingsListener = new QuickControlSettings.Listener() {
		@Override
		public void updateSurroundEnable(boolean value) {
		    QuickControlViewButton button = QuickControl.getButton(QuickControlViewButton.BUTTON_SURROUND.targetName());
			quickControl().updateButtonState(button, value);
			CtUtilityLogger.w(TAG,"XfiSettings Listener SBX updated to ON equal to: " + value);
		}

        @Override
        public void updateCrystalizerEnable(boolean value) {
            QuickControlViewButton button = QuickControl.getButton(QuickControlViewButton.BUTTON_CRYSTALIZER.targetName());
            quickControl().updateButtonState(button, value);
        }

        @Override
        public void updateBassEnable(boolean value) {
            QuickControlViewButton button = QuickControl.getButton(QuickControlViewButton.BUTTON_BASS.targetName());
            quickControl().updateButtonState(button, value);
        }

        @Override
        public void updateSmartVolEnable(boolean value) {
            QuickControlViewButton button = QuickControl.getButton(QuickControlViewButton.BUTTON_SMART_VOL.targetName());
            quickControl().updateButtonState(button, value);
        }

        @Override
        public void updateDialogPlusEnable(boolean value) {
            QuickControlViewButton button = QuickControl.getButton(QuickControlViewButton.BUTTON_DIALOG_PLUS.targetName());
            quickControl().updateButtonState(button, value);
        }

        @Override
		public void updateMasterEnable(boolean value) {
			// A master-enable change updates no single button; instead it requests all the enable
			// states again, ignoring value.
			quickControl().getQuickControlSettings().getQuickControlSettingsEnable();
		}

		@Override
		public void updateGraphicEQEnable(boolean value) {
			 QuickControlViewButton button = QuickControl.getButton(QuickControlViewButton.BUTTON_EQUALIZER.targetName());
			 quickControl().updateButtonState(button, value);
			 CtUtilityLogger.w(TAG,"EQSettings Listener updated to ON equal to: " + value);
        }

        @Override
        public void updateVoiceFXEnable(boolean value) {
            QuickControlViewButton button = QuickControl.getButton(QuickControlViewButton.BUTTON_FX.targetName());
            quickControl().updateButtonState(button, value);
        }
    };
}
