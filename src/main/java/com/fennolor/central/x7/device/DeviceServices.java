/*
 * Builds one DeviceControl, hands it to a set of feature-setting objects, exposes them through
 * accessors, and tracks a connected device and an active device. DeviceControl notifications reach
 * this class through an Observer registered in the constructor. handleDeviceEvent first refreshes
 * the cached devices or flags and then forwards the event to every registered Listener. The active
 * device is set only when the connected device's broadcast name matches one of two prefixes and
 * DeviceControl reports the device ready. cleanup detaches the observer, cleans each feature
 * object and nulls every reference, while cleanupListeners only drops listeners and leaves the
 * services in place.
 */
package com.fennolor.central.x7.device;

import android.content.Context;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.ListenersChecker;
import com.fennolor.central.x7.SBCentralConfig;
import com.fennolor.central.x7.SCDevice;
import com.fennolor.central.x7.USBDevice;
import com.fennolor.lib.soundcoreMgr.BtSoundCoreDevice;
import com.fennolor.lib.soundcoreMgr.CtSoundCoreManager;
import com.fennolor.lib.soundcoreMgr.SoundCoreDevice;
import com.fennolor.lib.soundcoreMgr.UsbSoundCoreDevice;
import com.fennolor.lib.soundcoreMgr.stFeatureControl;
import com.fennolor.lib.utility.CtUtilityErrorSim;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.logic.device.DeviceControl;
import com.fennolor.logic.device.DeviceEvent;
import com.fennolor.logic.device.DeviceEventCallback;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

public class DeviceServices {

    /**
     * Receives every DeviceEvent that reaches handleDeviceEvent, called after this class has
     * updated its own device state for that event.
     */
    public interface Listener {
        void eventCallback(DeviceEvent event);
    }

    private static final String TAG = "DeviceServices";
    /**
     * Shared control object: every feature object built in the constructor gets this same
     * instance, and most query methods here delegate to it. It is null after cleanup, so methods
     * that delegate to it must not be called then.
     */
    private DeviceControl mServices;

    private XfiSettings mXfiSettings;
    private CrystalVoice mCrystalVoice;
    private DDDSettings mDDDSettings;
    private ScoutModeSettings mScoutModeSettings;
    private AutoStandby mAutoStandbySettings;
    private SpkConfigurationSettings mSpkConfigurationSettings;
    private SpkSetupSettings mSpkSetupSettings;
    private RoomCalibration mRoomCalibration;
    private EqSettings mEqSettings;
    private QuickControlSettings mQuickControlSettings;
    private ProfileSettings mProfileSettings;
    private HardwareControl mHardwareControl;
    private AutoConnect mAutoConnect;
    private LEDControl mLEDControl;
    private JackSelectorControl mJackSelectorControl;
    private BatteryMonitor mBatteryMonitor;
    private UserProfileSettings mUserProfileSettings;

    /**
     * A HashSet, so adding the same listener twice registers it once.
     */
    private HashSet<DeviceServices.Listener> mListeners;

    /**
     * Device chosen by updateConnectedDevice; null when nothing is attached or the sound-core
     * device is of an unrecognised type.
     */
    private SCDevice mConnectedDevice;
    /**
     * The connected device when it also passes the name test and is ready, null otherwise;
     * isDeviceReady tests just this field.
     */
    private SCDevice mActiveDevice;

    /**
     * Notifications that are not a DeviceEventCallback, null included, are dropped here.
     */
    private Observer mObserver = new Observer() {

        @Override
        public void update(Observable observable, Object event) {

            if(event != null && event instanceof DeviceEventCallback) {
                handleDeviceEvent((DeviceEventCallback)event);
            }
        }
    };

    /**
     * Set by a ControlRevoke event and cleared by requestControl or by setControlRevoked(false).
     */
    private boolean m_IsControlRevoked = false;

    /**
     * Changed only through its setter; nothing in this class reads it.
     */
    private boolean m_IsRFcommFailFromDeviceMainPage = false;
    /**
     * Set by an RFComm connect failure event; only the setter clears it.
     */
    private boolean m_HasRfcommFailed = false;

    public DeviceServices(Context ctx) {
        mServices = null;

        mXfiSettings = null;
        mCrystalVoice = null;
        mDDDSettings = null;
        mScoutModeSettings = null;
        mAutoStandbySettings = null;
        mSpkConfigurationSettings = null;
        mSpkSetupSettings = null;
        mRoomCalibration = null;
        mEqSettings = null;
        mQuickControlSettings = null;
        mProfileSettings = null;
        mHardwareControl = null;
        mAutoConnect = null;
        mLEDControl = null;
        mJackSelectorControl = null;
        mBatteryMonitor = null;
        mUserProfileSettings = null;

        mListeners = null;

        // The control object must exist before the feature objects, since each of them takes it as
        // a constructor argument.
        mServices = new DeviceControl(ctx, SBCentralConfig.instance());

        mXfiSettings = new XfiSettings(mServices);
        mCrystalVoice = new CrystalVoice(ctx, mServices);
        mDDDSettings = new DDDSettings(mServices);
        mScoutModeSettings = new ScoutModeSettings(mServices);
        mAutoStandbySettings = new AutoStandby(mServices);
        mSpkConfigurationSettings = new SpkConfigurationSettings(mServices);
        mSpkSetupSettings = new SpkSetupSettings(ctx, mServices);
        mRoomCalibration = new RoomCalibration(ctx, mServices);
        mEqSettings = new EqSettings(ctx, mServices);
        mQuickControlSettings = new QuickControlSettings(mServices);
        mHardwareControl = new HardwareControl(mServices);
        mProfileSettings = new ProfileSettings(mServices);
        mAutoConnect = new AutoConnect(mServices);
        mLEDControl = new LEDControl(mServices);
        mJackSelectorControl = new JackSelectorControl(mServices);
        mBatteryMonitor = new BatteryMonitor(ctx);
        mUserProfileSettings = new UserProfileSettings(ctx, mServices);

        mListeners = new HashSet<DeviceServices.Listener>();

        // The observer is attached first and the current state is then read once, so the devices
        // are known even before any event arrives.
        mServices.addObserver(mObserver);
        updateActiveDevice();
    }

    public void addListener(DeviceServices.Listener listener) {
        if(!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeListener(DeviceServices.Listener listener) {
        if(mListeners.contains(listener)) {
            mListeners.remove(listener);
        }
    }

    /**
     * Drops this class's listeners and asks each feature object to drop its own, but keeps the
     * feature objects and the observer, unlike cleanup. ListenersChecker.check runs while the set
     * still holds the listeners.
     */
    public void cleanupListeners() {
        CtUtilityLogger.v(TAG, "cleanupListeners()");
        ListenersChecker.check(TAG, mListeners);
        mListeners.clear();
        mXfiSettings.cleanupListeners();
        mCrystalVoice.cleanupListeners();
        mDDDSettings.cleanupListeners();
        mScoutModeSettings.cleanupListeners();
        mAutoStandbySettings.cleanupListeners();
        mSpkConfigurationSettings.cleanupListeners();
        mSpkSetupSettings.cleanupListeners();
        mRoomCalibration.cleanupListeners();
        mQuickControlSettings.cleanupListeners();
        mEqSettings.cleanupListeners();
        mHardwareControl.cleanupListeners();
        mProfileSettings.cleanupListeners();
        mAutoConnect.cleanupListeners();
        mLEDControl.cleanupListeners();
        mJackSelectorControl.cleanupListeners();
        mBatteryMonitor.cleanupListeners();
        mUserProfileSettings.cleanupListeners();
    }

    /**
     * Full teardown: clears listeners and cached devices, detaches the observer before the feature
     * objects are cleaned and nulled so later notifications from mServices no longer reach
     * handleDeviceEvent, then drops mServices. Every accessor returns null afterwards.
     */
    public void cleanup() {
        CtUtilityLogger.v(TAG, "cleanup()");
        ListenersChecker.check(TAG, mListeners);
        mListeners.clear();
        mActiveDevice = null;
        mConnectedDevice = null;

        mServices.deleteObserver(mObserver);

        mXfiSettings.cleanup();
        mCrystalVoice.cleanup();
        mDDDSettings.cleanup();
        mScoutModeSettings.cleanup();
        mAutoStandbySettings.cleanup();
        mSpkConfigurationSettings.cleanup();
        mSpkSetupSettings.cleanup();
        mRoomCalibration.cleanup();
        mEqSettings.cleanup();
        mQuickControlSettings.cleanup();
        mHardwareControl.cleanup();
        mProfileSettings.cleanup();
        mAutoConnect.cleanup();
        mLEDControl.cleanup();
        mJackSelectorControl.cleanup();
        mBatteryMonitor.cleanup();
        mUserProfileSettings.cleanup();

        mXfiSettings = null;
        mCrystalVoice = null;
        mDDDSettings = null;
        mScoutModeSettings = null;
        mAutoStandbySettings = null;
        mSpkConfigurationSettings = null;
        mSpkSetupSettings = null;
        mRoomCalibration = null;
        mEqSettings = null;
        mQuickControlSettings = null;
        mHardwareControl = null;
        mProfileSettings = null;
        mAutoConnect = null;
        mLEDControl = null;
        mJackSelectorControl = null;
        mBatteryMonitor = null;
        mUserProfileSettings = null;

        mServices = null;
    }

    public XfiSettings xfiSettings() {
        return mXfiSettings;
    }

    public CrystalVoice crystalVoice() {
        return mCrystalVoice;
    }

    public DDDSettings dddSettings() {
        return mDDDSettings;
    }

    public ScoutModeSettings scoutModeSettings() {
        return mScoutModeSettings;
    }

    public AutoStandby autoStandby() {
        return mAutoStandbySettings;
    }

    public SpkConfigurationSettings spkConfigurationSettings() {
        return mSpkConfigurationSettings;
    }

    public SpkSetupSettings spkSetupSettings() {
        return mSpkSetupSettings;
    }

    public RoomCalibration roomCalibration() {
        return mRoomCalibration;
    }

    public EqSettings eqSettings() {
        return mEqSettings;
    }

    public QuickControlSettings quickControlSettings() {
        return mQuickControlSettings;
    }

    public ProfileSettings profileSettings() {
        return mProfileSettings;
    }

    public HardwareControl hardwareControl() {
        return mHardwareControl;
    }

    public AutoConnect autoConnect() {
        return mAutoConnect;
    }

    public LEDControl ledControl() {
        return mLEDControl;
    }

    public JackSelectorControl jackSelectorControl() {
        return mJackSelectorControl;
    }

    public BatteryMonitor batteryMonitor(){
        return mBatteryMonitor;
    }

    public UserProfileSettings userProfileSettings() {
        return mUserProfileSettings;
    }

    public SCDevice getActiveDevice() {
        return mActiveDevice;
    }

    public SCDevice getConnectedDevice() {
        return mConnectedDevice;
    }

    public void doSupportedDeviceCheck() {
        mServices.doSupportedDeviceCheck();
    }

    /**
     * Forwards the simulated error only when error simulation is enabled; otherwise the call does
     * nothing.
     */
    public void simulateError(CtUtilityErrorSim.SIMULATED_ERROR_EVENT errorEvent) {
        if(CtUtilityErrorSim.isErrorSimulationEnabled()) {
            mServices.simulateError(errorEvent);
        }
    }

    /**
     * A Bluetooth sound-core device maps to the device manager's connected media device, a USB one
     * is wrapped in a new USBDevice, and with no active sound-core device the device manager's
     * connected device is used. An active device of any other type gives null. The result, null
     * included, replaces the cached device unless the two are equal.
     */
    private void updateConnectedDevice() {
        SCDevice newConnectedDevice = null;

        SoundCoreDevice currActiveSoundCoreDevice = CtSoundCoreManager.instance().getActiveDevice();
        if(currActiveSoundCoreDevice != null) {
            if(currActiveSoundCoreDevice instanceof BtSoundCoreDevice) {
                newConnectedDevice = AppServices.instance().deviceManager().getConnectedMediaDevice();
            }
            else if(currActiveSoundCoreDevice instanceof UsbSoundCoreDevice){
                newConnectedDevice = new USBDevice((UsbSoundCoreDevice)currActiveSoundCoreDevice);
            }
        }
        else {
            newConnectedDevice = AppServices.instance().deviceManager().getConnectedDevice();
        }

        if(mConnectedDevice == null) {
            mConnectedDevice = newConnectedDevice;
        }
        else if(!mConnectedDevice.equals(newConnectedDevice)) {
            mConnectedDevice = newConnectedDevice;
        }
    }

    /**
     * The broadcast name is lower-cased with the English locale so the prefix match does not
     * depend on the device locale. With no connected device the result is false.
     */
    public boolean isSbX7Connected() {

        if(mConnectedDevice != null) {
            String deviceBroadcastName =
                    mConnectedDevice.deviceBroadcastName().toLowerCase(Locale.ENGLISH);

            if(   deviceBroadcastName.startsWith("sound blaster x7")
               || deviceBroadcastName.startsWith("sb x7")) {
                return true;
            }
        }

        return false;
    }

    /**
     * The connected device is refreshed first because the name test reads it. It becomes active
     * only if that test passes and mServices reports it ready; otherwise the active device is
     * cleared.
     */
    private void updateActiveDevice() {
        updateConnectedDevice();
        if(isSbX7Connected() && mServices.isDeviceReady()) {
            mActiveDevice = mConnectedDevice;
        }
        else {
            mActiveDevice = null;
        }
    }

    /**
     * Unlike isSbX7Connected, this asks the configuration whether the connected device's broadcast
     * name is supported; false when no device is connected.
     */
    public boolean isCurrentDeviceSupported() {
        boolean isCurrentDeviceSupported = false;

        if(mConnectedDevice != null) {
            isCurrentDeviceSupported =
                    SBCentralConfig.instance().isDeviceSupported(mConnectedDevice.deviceBroadcastName());
        }

        return isCurrentDeviceSupported;
    }

    /**
     * Resets the control object before querying features again, so the query starts from a reset
     * state; retryQueryDeviceFeatures alone skips the reset.
     */
    public void retryInitCurrentDevice() {
        mServices.reset();
        mServices.retryQueryDeviceFeatures();
    }

    public void retryQueryDeviceFeatures() {
        mServices.retryQueryDeviceFeatures();
    }

    public int getActiveDeviceId() {
        return mServices.getDeviceId();
    }

    public boolean supportMalcolmEffects() {
        return mServices.supportMalcolmEffects();
    }

    public boolean supportDolbyDigitalDecoding() {
        return mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_DD);
    }

    public boolean supportMixerSettings() {
        return mServices.supportMixerSettings();
    }

    /**
     * Linear scan of four fixed device IDs against the ID from mServices; for example ID 12485
     * gives true, and any ID not in the array gives false.
     */
    public boolean supportRemoteControl() {
        int[] deviceIdWithRemoteControlSupport = {12482, 12485,
                                                  12486, 12487};
        boolean isDeviceIdWithRemoteControlSupport = false;

        int currActiveDeviceId = mServices.getDeviceId();
        for(int i = 0; i < deviceIdWithRemoteControlSupport.length; i++) {
            if(deviceIdWithRemoteControlSupport[i] == currActiveDeviceId) {
                isDeviceIdWithRemoteControlSupport = true;
                break;
            }
        }

        return isDeviceIdWithRemoteControlSupport;
    }

    /**
     * Only one device ID qualifies, and it is also in the supportRemoteControl list, so back-panel
     * support implies remote control support.
     */
    public boolean supportRemoteBackPanelControl() {
        return (mServices.getDeviceId() == 12486);
    }

    /**
     * Always false, whatever device is connected.
     */
    public boolean supportRoomCalibration() {
        return false;
    }

    /**
     * Sends the status request and then the availability request; it returns nothing itself.
     */
    public void getFeatureControlSettings() {
        mServices.getFeatureControlStatus();
        mServices.getFeatureControlAvailability();
    }

    public boolean supportRestoreDefault() {
        return mServices.isFeatureControlSupported(stFeatureControl.Feature.RESTORE_DEFAULT);
    }

    public boolean restoreDefault() {
        return mServices.restoreDefault();
    }

    public void registerClientForDeviceCallback(Object obj) {
        mServices.registerClientForDeviceCallback(obj);
    }

    public void unRegisterClientForDeviceCallback(Object obj) {
        mServices.unRegisterClientForDeviceCallback(obj);
    }

    public boolean connectDevice() {
        return mServices.connectDevice();
    }

    /**
     * The revoke flag is cleared whether or not a request was sent, so a caller already in control
     * also resets it.
     */
    public void requestControl() {
        if(!mServices.isInControl()) {
            mServices.requestControl();
        }
        m_IsControlRevoked = false;
    }

    public void releaseControl() {
        if(mServices.isInControl()) {
            mServices.releaseControl();
        }
    }

    public boolean isInControl() {
        return mServices.isInControl();
    }

    /**
     * Reads the cached active device, not mServices, so it reflects the state as of the last
     * updateActiveDevice call.
     */
    public boolean isDeviceReady() {
        return (mActiveDevice != null);
    }

    /**
     * Cached state is updated before listeners are notified, so a listener that calls
     * getActiveDevice sees the new state. Every event, handled or not, reaches the listeners.
     */
    private void handleDeviceEvent(DeviceEventCallback event) {
        DeviceEvent devEvent = event.event();
        CtUtilityLogger.v(TAG, "handleDeviceEvent - " + devEvent);
        switch(devEvent) {

            // Disconnect, device switch and ready events all re-run the full connected-plus-active
            // check.
            case eDeviceEvent_Disconnected:
            case eDeviceEvent_DeviceSwitched:
            case eDeviceEvent_DeviceReady: {
                updateActiveDevice();
                break;
            }

            case eDeviceEvent_ControlStateError: {
                updateActiveDevice();
                break;
            }

            // Revocation only records the flag; the active device is left unchanged.
            case eDeviceEvent_ControlRevoke: {
                m_IsControlRevoked = true;
                break;
            }

            // Only the connected device is refreshed here; the active device changes only on a
            // later event that calls updateActiveDevice, such as DeviceReady.
            case eDeviceEvent_Connected: {
                updateConnectedDevice();
                break;
            }

            // The flag is set before the active device is recomputed and stays true until
            // setRfcommFailed(false).
            case eDeviceEvent_RFCommConnectFailure: {
                m_HasRfcommFailed = true;
                updateActiveDevice();
                break;
            }

            case eDeviceEvent_DeviceHang: {
                updateActiveDevice();
                break;
            }

            default: {
                CtUtilityLogger.i(TAG, "handleDeviceEvent() - unhandled event: " + devEvent);
            }
        }

        // Iterates over a copy so a listener may add or remove listeners during its callback
        // without breaking the loop.
        for(Listener listener : new LinkedList<Listener>(mListeners)) {
            listener.eventCallback(devEvent);
        }
    }

    public boolean isRFcommFailFromDeviceMainPage() {
        return m_IsRFcommFailFromDeviceMainPage;
    }

    public void setRFcommFailFromDeviceMainPage(boolean isRFcommFailFromDeviceMainPage) {
        m_IsRFcommFailFromDeviceMainPage = isRFcommFailFromDeviceMainPage;
    }

    public boolean isControlRevoked() {
        return m_IsControlRevoked;
    }

    public void setControlRevoked(boolean isControlRevokedFromDevice) {
        m_IsControlRevoked = isControlRevokedFromDevice;
    }

    public boolean hasRfcommFailed() {
        return m_HasRfcommFailed;
    }

    public void setRfcommFailed(boolean hasRfcommFailed) {
        m_HasRfcommFailed = hasRfcommFailed;
    }
}
