package com.fennolor.lib.soundcoreMgr;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * @hide
 */
class FeatureManager extends Observable {

    // Used for showing log
    private static final String TAG = "FeatureManager";

// =============================================================================
//                      Feature Query Utilities Begin
// =============================================================================

    // indicates if features has been queried. If not, need to query features before using CtSBs controllers
    boolean mFeatureQueried = false;

    // indicates general feature is supported in current device
    boolean mIsGeneralSupported = false;

    // indicates feature "Malcolm Effects" is supported in current device
    boolean mIsMalcolmEfxSupported = false;

    // indicates feature "Hardware Control" is supported in current device
    boolean mIsHwCtrlSupported = false;

    // indicates feature "advance Control" is supported in current device
    boolean mIsAdvCtrlSupported = false;

    // indicates feature "Feature Control" is supported in current device
    boolean mIsFeatureCtrlSupported = false;

    // indicates feature "Malcolm Profile" is supported in current device
    boolean mIsMalcolmProfileSupported = false;

    // mask of supported "Malcolm Sub Feature"
    int mSupportedMalcolmSubFeatureMask = 0;

    // array of supported malcolm parameter in Normal Profile of the device
    SparseIntArray mMalcolmParamConfig = null;

    // array of supported malcolm parameter in VIP Profile of the device
    SparseIntArray mMalcolmParamConfigVIP = null;

    // array of supported malcolm parameter in DDD Profile of the device
    SparseIntArray mMalcolmParamConfigDDD = null;

    // custom ranges of malcolm parameter in Normal Profile
    SparseArray<stParamRange> mMalcolmParamCustomRange = null;

    // custom ranges of malcolm parameter in VIP Profile
    SparseArray<stParamRange> mMalcolmParamCustomRangeVIP = null;

    // custom ranges of malcolm parameter in DDD Profile
    SparseArray<stParamRange> mMalcolmParamCustomRangeDDD = null;

    // indicates audio control is supported
    boolean mIsAudioControlSupported = false;

    // indicates Hardware button monitoring is supported
    boolean mIsHwButtonSupported = false;

    // indicates battery control is supported
    boolean mIsBatteryControlSupported = false;

    // indicates spk config control is supported
    boolean mIsSpeakerConfigurationSupported = false;

    // indicates mixer control is supported
    boolean mIsMixerControlSupported = false;

    // indicates speaker model selection control is supported
    boolean mIsSpeakerModelSelectionControlSupported = false;

    // indicates speaker preset selection control is supported
    boolean mIsSpeakerPresetSelectionControlSupported = false;

    // mask of supported "Hardware Sub Feature"
    long mSupportedHardwareSubFeatureMask = 0;

    // mask of supported "Hardware Button"
    long mSupportedHardwareButtonMask = 0;

    // indicates which button is available for getting status
    long mSupportedHardwareButtonStatusSupportMask = 0;

    // indicate which speaker configuration the device supported
    int mSupportedSpeakerConfigurationMask = 0;

    // indicates BT auto connection is supported
    boolean mIsBTAutoConnectSupported = false;

    // indicates Room Calibration control is supported
    boolean mIsRoomCalibrationSupported = false;

    // indicates Modular System Setup is supported
    boolean mIsBTModularSystemSetupSupported = false;

    // indicates I2C pass through control is supported
    boolean mIsI2CPassthroughSupported = false;

    // indicates supports LED control
    boolean mIsLEDControlSupported = false;

    // indicates supports jack selector control
    boolean mIsJackSelectorControlSupported = false;

    // indicates supports white noise control
    boolean mIsWhiteNoiseControlSupported = false;

    // indicates which LED is available
    long mSupportedLEDControlMask = 0;

    // List of stored supported jack selector control be queried
    ArrayList<Integer> mSupportedJackSelectorControlList = null;

    // indicates MssUIAck Feature is Supported
    boolean mIsMssUIAckSupported = false;

// =============================================================================
//                      Feature Query Utilities End
// =============================================================================

// =============================================================================
//                      Controller-Related Utilities Begin
// =============================================================================

    // battery control
    stBatteryControl mBatteryControl = null;

    // feature control
    stFeatureControl mFeatureControl = null;

    // audio control
    ArrayList<stAudioControl> mAudioControlList = null;

    // malcolm profile info
    ArrayList<stProfileInfo> mMalcolmProfilePlayback = null;
    /**
     * Record profiles are held apart from playback ones; profile type 1 in getNumMalcolmProfile
     * and getMalcolmProfileInfo selects this list.
     */
    ArrayList<stProfileInfo> mMalcolmProfileRecord = null;
    /**
     * Index 0 holds the playback count and index 1 the record count. The array is filled in place
     * and never replaced, so a reference taken earlier keeps seeing current values.
     */
    byte[] mProfileTotal = {0,0};

    // initialization all the tasks
    InitializationProgress mInitProgress = null;
    /**
     * Kept so that reset() and onQueryCompleted() can detach this exact observer from
     * mInitProgress before dropping it.
     */
    Observer mInitProgressObserver = null;   // observer for progress

// =============================================================================
//                      Controller-Related Utilities End
// =============================================================================

    /*
     * clears all queried info and features and drops any ongoing query
     */
    void reset() {
        // Clearing this first makes callers treat the device as not yet queried, even while the
        // fields below are still being cleared.
        mFeatureQueried = false;

        // The controller fields mBatteryControl, mFeatureControl and mAudioControlList are not
        // cleared here; they keep the last query's values until onQueryCompleted overwrites them.
        mMalcolmProfilePlayback = null;
        mMalcolmProfileRecord = null;
        // The counts are zeroed in place rather than by a new array, so the array object stays the
        // same one.
        mProfileTotal[0] = 0;
        mProfileTotal[1] = 0;

        mIsGeneralSupported = false;
        mIsMalcolmEfxSupported = false;
        mIsHwCtrlSupported = false;
        mIsAdvCtrlSupported = false;
        mIsFeatureCtrlSupported = false;
        mIsMalcolmProfileSupported = false;
        mSupportedMalcolmSubFeatureMask = 0;
        mMalcolmParamConfig = null;
        mMalcolmParamConfigVIP = null;
        mMalcolmParamConfigDDD = null;
        mMalcolmParamCustomRange = null;
        mMalcolmParamCustomRangeVIP = null;
        mMalcolmParamCustomRangeDDD = null;

        mIsAudioControlSupported = false;
        mIsHwButtonSupported = false;
        mIsBatteryControlSupported = false;
        mIsSpeakerConfigurationSupported = false;
        mIsMixerControlSupported = false;
        mIsSpeakerModelSelectionControlSupported = false;
        mIsSpeakerPresetSelectionControlSupported = false;
        mSupportedHardwareSubFeatureMask = 0;
        mSupportedHardwareButtonMask = 0;
        mSupportedHardwareButtonStatusSupportMask = 0;
        mSupportedSpeakerConfigurationMask = 0;
        mIsBTAutoConnectSupported = false;
        mIsRoomCalibrationSupported = false;
        mIsBTModularSystemSetupSupported = false;
        mIsI2CPassthroughSupported = false;

        mIsLEDControlSupported = false;
        mIsJackSelectorControlSupported = false;
        mIsWhiteNoiseControlSupported = false;
        mSupportedLEDControlMask = 0;
        mSupportedJackSelectorControlList = null;

        // Detach before dropping the reference so a late completion of the abandoned query cannot
        // call onQueryCompleted and overwrite the cleared state.
        if( mInitProgressObserver != null ) {
            if (mInitProgress != null) {
                mInitProgress.deleteObserver(mInitProgressObserver);
            }
            mInitProgressObserver = null;
        }
        // Set to null even when no observer was attached, so startQueryFeatures is never blocked
        // by a stale progress object.
        mInitProgress = null;
    }

    /** Handler class that handles Malcolm responses relating to current task. */
    ResponseHandler mResponseHandler = new ResponseHandler() {
        @Override
        public void onResponse(byte[] response) {
            // A response goes to the running initialization first. It is passed on to the next
            // handler only when no query is running or processResponse returns false, meaning the
            // query did not use it.
            if( ((mInitProgress == null)? true : !mInitProgress.processResponse(response)) ) {
                callNextHandler(response);
            }
        }
    };

    /**
     * Returns the same handler instance every time, so it can be registered once and still follows
     * whichever query is current.
     */
    ResponseHandler getResponseHandler() {
        return mResponseHandler;
    }

    /*
     * user clicks connect (Bluetooth) / plug-in device (SPP)
     * sync task to query info and features
     */
    void startQueryFeatures () {
        // Runs once per connect or plug-in. A second call while a query is running is ignored, not
        // restarted.
        CtUtilityLogger.v(TAG, "startQueryFeatures");
        // check if there is ongoing process
        if (mInitProgress != null) {
            CtUtilityLogger.w(TAG, "startQueryFeatures() - querying already in progress!!");
            return;
        }

        // Clears all state from the previous device before the new query fills it in, so no stale
        // flags mix with new results.
        reset();

        // callback
        mInitProgressObserver = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                onQueryCompleted();
            }
        };
        // The observer is added before startInitialization so a completion notified during that
        // call is not missed.
        mInitProgress = new InitializationProgress();
        mInitProgress.addObserver(mInitProgressObserver);
        mInitProgress.startInitialization();
    }

    /**
     * Called only through the progress observer. It relies on mInitProgress being non-null,
     * because reset() detaches the observer before nulling it.
     */
    void onQueryCompleted() {
        // get info and features
        CtUtilityLogger.v(TAG, "query features completed");

        // Copied from the progress object rather than set to true, so a query that finished
        // without success still leaves mFeatureQueried false.
        mFeatureQueried = mInitProgress.mFeatureQueried;
        mIsGeneralSupported = mInitProgress.mIsGeneralSupported;
        mIsMalcolmEfxSupported = mInitProgress.mIsMalcolmEfxSupported;
        mIsHwCtrlSupported = mInitProgress.mIsHwCtrlSupported;
        mIsAdvCtrlSupported = mInitProgress.mIsAdvCtrlSupported;
        mIsFeatureCtrlSupported = mInitProgress.mIsFeatureCtrlSupported;
        mIsMalcolmProfileSupported = mInitProgress.mIsMalcolmProfileSupported;
        mSupportedMalcolmSubFeatureMask = mInitProgress.mSupportedMalcolmSubFeatureMask;
        mMalcolmParamConfig = mInitProgress.mMalcolmParamConfig;
        mMalcolmParamConfigVIP = mInitProgress.mMalcolmParamConfigVIP;
        mMalcolmParamConfigDDD = mInitProgress.mMalcolmParamConfigDDD;
        mMalcolmParamCustomRange = mInitProgress.mMalcolmParamCustomRange;
        mMalcolmParamCustomRangeVIP = mInitProgress.mMalcolmParamCustomRangeVIP;
        mMalcolmParamCustomRangeDDD = mInitProgress.mMalcolmParamCustomRangeDDD;
        mIsAudioControlSupported = mInitProgress.mIsAudioControlSupported;
        mIsHwButtonSupported = mInitProgress.mIsHwButtonSupported;
        mIsBatteryControlSupported = mInitProgress.mIsBatteryControlSupported;
        mIsSpeakerConfigurationSupported = mInitProgress.mIsSpeakerConfigurationSupported;
        mIsMixerControlSupported = mInitProgress.mIsMixerControlSupported;
        mIsSpeakerModelSelectionControlSupported = mInitProgress.mIsSpeakerModelSelectionControlSupported;
        mIsSpeakerPresetSelectionControlSupported = mInitProgress.mIsSpeakerPresetSelectionControlSupported;
        mSupportedHardwareSubFeatureMask = mInitProgress.mSupportedHardwareSubFeatureMask;
        mSupportedHardwareButtonMask = mInitProgress.mSupportedHardwareButtonMask;
        mSupportedHardwareButtonStatusSupportMask = mInitProgress.mSupportedHardwareButtonStatusSupportMask;
        mSupportedSpeakerConfigurationMask = mInitProgress.mSupportedSpeakerConfigurationMask;
        mIsBTAutoConnectSupported = mInitProgress.mIsBTAutoConnectSupported;
        mIsRoomCalibrationSupported = mInitProgress.mIsRoomCalibrationSupported;
        mIsBTModularSystemSetupSupported = mInitProgress.mIsBTModularSystemSetupSupported;
        mIsI2CPassthroughSupported = mInitProgress.mIsI2CPassthroughSupported;

        mIsLEDControlSupported = mInitProgress.mIsLEDControlSupported;
        mIsJackSelectorControlSupported = mInitProgress.mIsJackSelectorControlSupported;
        mIsWhiteNoiseControlSupported = mInitProgress.mIsWhiteNoiseControlSupported;
        mSupportedLEDControlMask = mInitProgress.mSupportedLEDControlMask;
        mSupportedJackSelectorControlList = mInitProgress.mSupportedJackSelectorControlList;

        // get controllers
        mBatteryControl = mInitProgress.mBatteryControl;
        mFeatureControl = mInitProgress.mFeatureControl;
        mAudioControlList = mInitProgress.mAudioControlList;
        mMalcolmProfilePlayback = mInitProgress.mMalcolmProfilePlayback;
        mMalcolmProfileRecord = mInitProgress.mMalcolmProfileRecord;
        // Copied element by element into the existing array, so the array reference held here
        // never changes.
        mProfileTotal[0] = mInitProgress.mProfileTotal[0];
        mProfileTotal[1] = mInitProgress.mProfileTotal[1];

        // delete initialization progress
        mInitProgress.deleteObserver(mInitProgressObserver);
        // Clearing mInitProgress allows a later startQueryFeatures to run, and mResponseHandler
        // then forwards every response to the next handler.
        mInitProgress = null;
        mInitProgressObserver = null;

        // notify observers
        setChanged();
        // Observers are notified only after every field and controller has been copied, so they
        // never see a partly filled state.
        notifyObservers();
    }

    // profileType: 0 = playback profile, 1 = record profile
    int getNumMalcolmProfile(byte profileType) {
        // Any profileType other than 0 or 1 gives 0, and a missing list also counts as 0. For
        // example, type 2 gives 0.
        if (profileType == 0) {
            return (mMalcolmProfilePlayback != null) ? mMalcolmProfilePlayback.size() : 0;
        }
        else if (profileType == 1) {
            return (mMalcolmProfileRecord != null) ? mMalcolmProfileRecord.size() : 0;
        }
        return 0;
    }

    stProfileInfo getMalcolmProfileInfo(byte profileType, int profileIndex) {
        // The size check also covers the null lists, since getNumMalcolmProfile returns 0 for
        // them. A negative profileIndex passes this check, and get() then throws.
        if (profileIndex < getNumMalcolmProfile(profileType)) {
            if (profileType == 0)
                return mMalcolmProfilePlayback.get(profileIndex) ;
            else if (profileType == 1)
                return mMalcolmProfileRecord.get(profileIndex);
        }
        // Reached for an unknown type or an index at or past the count.
        return null;
    }
}
