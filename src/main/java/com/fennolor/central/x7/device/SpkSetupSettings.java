/*
 * Keeps the app-side copy of per-speaker calibration (distance, delay, polarity, level and center
 * position) for the active speaker configuration, writes changes to the device through
 * DeviceControl, and passes them on to four kinds of listener. Reads go out as property requests
 * built per configuration. Replies come back asynchronously through mObserver, are routed by
 * property in handleParam, stored in mSpeakerSetup and pushed to listeners. Distance and delay are
 * two views of one value: each delay is derived from a speaker's distance relative to the longest
 * distance, which is kept in memory, in shared preferences and on the device. Speaker tests queue
 * timed white-noise start and stop messages on a static Handler that reaches the instance through
 * a weak reference.
 */
package com.fennolor.central.x7.device;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.SharedPreferenceConstants;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilitySharedPreference;
import com.fennolor.logic.device.DataStoreCallback;
import com.fennolor.logic.device.DeviceControl;
import com.fennolor.logic.device.GetParamCallback;
import com.fennolor.logic.device.Property;
import com.fennolor.logic.device.SpkProperty;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * An instance is used from construction until cleanup(). After cleanup the listener sets and
 * mServices are null, the notify helpers that read the sets into a local do nothing, and the
 * handler skips queued test messages. Public setters and getters that call mServices directly need
 * an instance that has not been cleaned up.
 */
public class SpkSetupSettings {

    private static final String TAG = "SpkSetupSettings";
    /**
     * Level bounds and step are used only by increaseSpeakerLevel and decreaseSpeakerLevel.
     * setSpeakerLevel and device replies store any value as given.
     */
    public static final float SPEAKER_LEVEL_MIN = -20.0f;
    public static final float SPEAKER_LEVEL_MAX = 20.0f;
    public static final float SPEAKER_LEVEL_STEP = 1.0f;
    /**
     * Distances are in centimetres, going by the log labels in calSpeakerDistance.
     * SPEAKER_DISTANCE_MIN is also the offset removed before the longest distance is persisted or
     * sent to the device, and added back when it is read.
     */
    public static final float SPEAKER_DISTANCE_MIN = 50.0f;
    public static final float SPEAKER_DISTANCE_MAX = 500.0f;
    public static final float SPEAKER_DISTANCE_STEP = 10.0f;
    /**
     * Delay bounds are in milliseconds and are applied in calSpeakerDelay before the division by
     * 1000. For distances inside 50 to 500 cm the largest gap is 450 cm, which gives 450 / 34.342
     * ≈ 13.1 ms, so the 15 ms upper bound is not reached in that range.
     */
    public static final float SPEAKER_DELAY_MIN = 0.0f;
    public static final float SPEAKER_DELAY_MAX = 15.0f;
    /**
     * Centimetres per millisecond, the unit pair calSpeakerDelay and calSpeakerDistance log. A 100
     * cm gap therefore gives 100 / 34.342 ≈ 2.91 ms of delay.
     */
    public static final float SPEED_OF_SOUND = 34.342f;

    /**
     * Message.what codes read by StaticSpeakerTestHandler.handleMessage. Start messages carry a
     * SpeakerTestDetails in obj; stop messages carry nothing.
     */
    public static final int START_SPEAKER_TEST = 1;
    public static final int STOP_SPEAKER_TEST = 2;

    /**
     * SPEAKER_TEST_DURATION is the spacing, in seconds, between queued single-speaker starts
     * (multiplied by 1000 for the Handler). Each start hands the device twice this value.
     * SPEAKER_TEST_REPEAT_CYCLE is the number of speaker/front-left pairs in a calibration test.
     * MULTI_SPEAKER_TEST_DURATION is the seconds before a multi-speaker test's stop message runs.
     */
    public static final int SPEAKER_TEST_DURATION = 2;
    public static final int SPEAKER_TEST_REPEAT_CYCLE = 15;
    public static final int MULTI_SPEAKER_TEST_DURATION = 120;

    private DeviceControl mServices;
    /**
     * All four sets are built with the same mServices and mObserver, so one observer serves every
     * listener kind. This is why removeSharedListener checks all four sets.
     */
    private SharedObserverListeners<SpkPolarityListener> mSpkPolarityListeners;
    private SharedObserverListeners<SpkPositionListener> mSpkPositionListeners;
    private SharedObserverListeners<SpkLevelListener> mSpkLevelListeners;
    private SharedObserverListeners<SpkTestListener> mSpkTestListeners;
    /**
     * Holds the last known distance, delay, polarity and level per speaker, plus the center
     * position. It is filled both by setters here and by device replies in handleParam, so it
     * reflects whichever came last.
     */
    private SpkSetup mSpeakerSetup;
    /**
     * Reference distance that every delay is measured against: delay = (longest - own distance) /
     * speed. It is kept in full centimetres in memory but persisted and sent to the device as
     * longest - 50.
     */
    private float mLongestSpeakerDistance;
    private SPEAKER_DISTANCE_UNIT mSpeakerDistanceUnit;
    private Context mContext;
    /**
     * Static, so a single handler is shared by all instances. Each constructor replaces it with
     * one bound to the new instance and to the Looper of the constructing thread. Messages still
     * queued on an older handler stay on that handler.
     */
    private static StaticSpeakerTestHandler sStaticSpeakerTestHandler;

    public SpkSetupSettings(Context context, DeviceControl services) {
        mLongestSpeakerDistance = SPEAKER_DISTANCE_MIN;
        mSpeakerDistanceUnit = SPEAKER_DISTANCE_UNIT.METRIC;

        mContext = context;
        mServices = services;
        mSpkPolarityListeners = new SharedObserverListeners<SpkPolarityListener>(mServices, mObserver);
        mSpkPositionListeners = new SharedObserverListeners<SpkPositionListener>(mServices, mObserver);
        mSpkLevelListeners = new SharedObserverListeners<SpkLevelListener>(mServices, mObserver);
        mSpkTestListeners = new SharedObserverListeners<SpkTestListener>(mServices, mObserver);
        sStaticSpeakerTestHandler = new StaticSpeakerTestHandler(this);

        mSpeakerSetup = new SpkSetup();
        // The preference holds the offset above the minimum, so the 0.0 default yields 50. A
        // stored 270 becomes 320 cm. This is the inverse of the "- SPEAKER_DISTANCE_MIN" applied
        // wherever the value is saved.
        mLongestSpeakerDistance = CtUtilitySharedPreference.getPreference(mContext, SharedPreferenceConstants.SHARED_PREF_FILE, SharedPreferenceConstants.KEY_SPK_SETUP_LONGEST_SPEAKER_DISTANCE, 0.0f);
        mLongestSpeakerDistance += SPEAKER_DISTANCE_MIN;

        // The unit is persisted as an enum ordinal, with METRIC's ordinal as the default when
        // nothing is stored.
        int unit = CtUtilitySharedPreference.getPreference(mContext, SharedPreferenceConstants.SHARED_PREF_FILE, SharedPreferenceConstants.KEY_SPK_SETUP_SPEAKER_DISTANCE_UNIT,
                SPEAKER_DISTANCE_UNIT.METRIC.ordinal());
        // An out-of-range stored ordinal, for example 5 with only two units, falls back to METRIC.
        // This stops values()[unit] from throwing.
        if (unit < 0 || unit >= SPEAKER_DISTANCE_UNIT.values().length) {
            unit = SPEAKER_DISTANCE_UNIT.METRIC.ordinal();
        }
        mSpeakerDistanceUnit = SPEAKER_DISTANCE_UNIT.values()[unit];
    }

    /**
     * Asks each listener set to drop its listeners. cleanup() calls this first, while the sets are
     * still referenced.
     */
    void cleanupListeners() {
        CtUtilityLogger.v(TAG, "cleanupListeners()");

        mSpkPolarityListeners.cleanupListeners();
        mSpkPositionListeners.cleanupListeners();
        mSpkLevelListeners.cleanupListeners();
        mSpkTestListeners.cleanupListeners();
    }

    /**
     * Order matters: listeners are cleaned up through the sets before the fields are nulled.
     * Nulling the sets makes the notify helpers skip their loops. A null mServices makes
     * StaticSpeakerTestHandler ignore pending start and stop messages.
     */
    void cleanup() {
        CtUtilityLogger.v(TAG, "cleanup()");
        cleanupListeners();

        mSpkPolarityListeners = null;
        mSpkPositionListeners = null;
        mSpkLevelListeners = null;
        mSpkTestListeners = null;

        mServices = null;
    }

    public void addSpkPolarityListener(SpkPolarityListener listener) {
        mSpkPolarityListeners.addListener(listener);
    }

    public void removeSpkPolarityListener(SpkPolarityListener listener) {
        removeSharedListener(mSpkPolarityListeners, listener);
    }

    public void addSpkPositionListener(SpkPositionListener listener) {
        mSpkPositionListeners.addListener(listener);
    }

    public void removeSpkPositionListener(SpkPositionListener listener) {
        removeSharedListener(mSpkPositionListeners, listener);
    }

    public void addSpkLevelListener(SpkLevelListener listener) {
        mSpkLevelListeners.addListener(listener);
    }

    public void removeSpkLevelListener(SpkLevelListener listener) {
        removeSharedListener(mSpkLevelListeners, listener);
    }

    public void addSpkTestListener(SpkTestListener listener) {
        mSpkTestListeners.addListener(listener);
    }

    public void removeSpkTestListener(SpkTestListener listener) {
        removeSharedListener(mSpkTestListeners, listener);
    }

    /** The four sets share mObserver: it stays attached while any of them has a listener. */
    private <T> void removeSharedListener(SharedObserverListeners<T> listeners, T listener) {
        listeners.removeListener(listener);
        // Only when all four sets are empty is the observer left as removeListener put it.
        // Example: removing the last level listener while a test listener is still registered
        // re-adds mObserver, so test-related replies keep arriving.
        if (!(mSpkPolarityListeners.isEmpty() && mSpkPositionListeners.isEmpty()
                && mSpkLevelListeners.isEmpty() && mSpkTestListeners.isEmpty())) {
            mServices.addObserver(mObserver);
        }
    }

    /**
     * Reports whether the device's sub-feature set includes speaker calibration. The other methods
     * here do not check this themselves.
     */
    public boolean supportSpeakerSetup() {
        return mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_SPEAKER_CALIBRATION);
    }

    public boolean supportWhiteNoiseControl() {
        return mServices.supportWhiteNoiseControl();
    }

    /**
     * Only requests the longest distance from the device; nothing returns here. If the reply comes
     * through mObserver as a DataStoreCallback with data index 2, handleLongestSpeakerDistance
     * stores it and then requests the delays, and handleSpeakerDelay turns each delay into the
     * distance listeners receive.
     */
    public void getSpeakerDistanceSettings() {
        mServices.getLongestSpeakerDistance();
    }

    /**
     * Requests the delay property of every speaker in the current configuration in one
     * getProperties call. The answers arrive later through handleParam, not as a return value.
     */
    public void getSpeakerDelaySettings() {
        ArrayList<SpkProperty> propList = new ArrayList<SpkProperty>();

        SpkConfigurationSettings.SPEAKER_CONFIGURATION speakerConfiguration = getCurrentSpeakerConfiguration();
        // The switch has no default. A configuration that matches none of these cases leaves
        // propList empty, and the guard below then sends no request.
        switch (speakerConfiguration) {
            case STEREO_2_0:
                propList.add(SpkProperty.Calibrator.Front_Right_Delay);
                propList.add(SpkProperty.Calibrator.Front_Left_Delay);
                break;
            case MULTI_CHANNEL_2_1:
                propList.add(SpkProperty.Calibrator.Subwoofer_Delay);
                propList.add(SpkProperty.Calibrator.Front_Right_Delay);
                propList.add(SpkProperty.Calibrator.Front_Left_Delay);
                break;
            case MULTI_CHANNEL_3_0:
                propList.add(SpkProperty.Calibrator.Center_Delay);
                propList.add(SpkProperty.Calibrator.Front_Right_Delay);
                propList.add(SpkProperty.Calibrator.Front_Left_Delay);
                break;
            case MULTI_CHANNEL_3_1:
                propList.add(SpkProperty.Calibrator.Subwoofer_Delay);
                propList.add(SpkProperty.Calibrator.Center_Delay);
                propList.add(SpkProperty.Calibrator.Front_Right_Delay);
                propList.add(SpkProperty.Calibrator.Front_Left_Delay);
                break;
            case MULTI_CHANNEL_4_0:
                propList.add(SpkProperty.Calibrator.Rear_Right_Delay);
                propList.add(SpkProperty.Calibrator.Rear_Left_Delay);
                propList.add(SpkProperty.Calibrator.Front_Right_Delay);
                propList.add(SpkProperty.Calibrator.Front_Left_Delay);
                break;
            case MULTI_CHANNEL_4_1:
                propList.add(SpkProperty.Calibrator.Subwoofer_Delay);
                propList.add(SpkProperty.Calibrator.Rear_Right_Delay);
                propList.add(SpkProperty.Calibrator.Rear_Left_Delay);
                propList.add(SpkProperty.Calibrator.Front_Right_Delay);
                propList.add(SpkProperty.Calibrator.Front_Left_Delay);
                break;
            case MULTI_CHANNEL_5_0:
                propList.add(SpkProperty.Calibrator.Rear_Right_Delay);
                propList.add(SpkProperty.Calibrator.Rear_Left_Delay);
                propList.add(SpkProperty.Calibrator.Center_Delay);
                propList.add(SpkProperty.Calibrator.Front_Right_Delay);
                propList.add(SpkProperty.Calibrator.Front_Left_Delay);
                break;
            case MULTI_CHANNEL_5_1:
                propList.add(SpkProperty.Calibrator.Subwoofer_Delay);
                propList.add(SpkProperty.Calibrator.Rear_Right_Delay);
                propList.add(SpkProperty.Calibrator.Rear_Left_Delay);
                propList.add(SpkProperty.Calibrator.Center_Delay);
                propList.add(SpkProperty.Calibrator.Front_Right_Delay);
                propList.add(SpkProperty.Calibrator.Front_Left_Delay);
                break;
        }

        // Skips the device call when no property was selected, so an empty array is never sent.
        if (propList.size() > 0) {
            SpkProperty[] propertys = propList.toArray(new SpkProperty[propList.size()]);
            mServices.getProperties(propertys);
        }
    }

    /**
     * Order matters. The new distance is stored first so updateLongestSpeakerDistance sees it. The
     * longest distance is settled before any delay is computed, because every delay is measured
     * against it.
     */
    public void setSpeakerDistance(SPEAKER_TYPE speakerType, float speaker_Distance) {
        updateSpeakerDistance(speakerType, speaker_Distance);
        updateLongestSpeakerDistance();

        // Only the changed speaker's stored delay is updated here. The delays of the other
        // speakers are recomputed below and written to the device, but not stored in
        // mSpeakerSetup.
        float speaker_Delay = calSpeakerDelay(speaker_Distance);
        updateSpeakerDelay(speakerType, speaker_Delay);

        // Every configured speaker's delay is rebuilt, not just the changed one, because a new
        // longest distance shifts all delays. Example: with front left at 300 and front right at
        // 250, moving front right to 350 makes 350 the longest, so front left goes from 0 to about
        // 1.46 ms.
        ArrayList<SpkProperty> propList = new ArrayList<SpkProperty>();
        ArrayList<Float> valueList = new ArrayList<Float>();

        // propList and valueList are filled in step, so index i of each names the same speaker;
        // setProperties relies on that pairing.
        SpkConfigurationSettings.SPEAKER_CONFIGURATION speakerConfiguration = getCurrentSpeakerConfiguration();
        switch (speakerConfiguration) {
            case STEREO_2_0:
                propList.add(SpkProperty.Calibrator.Front_Left_Delay);
                valueList.add(calSpeakerDelay(mSpeakerSetup.mFrontLeft.mDistance));
                propList.add(SpkProperty.Calibrator.Front_Right_Delay);
                valueList.add(calSpeakerDelay(mSpeakerSetup.mFrontRight.mDistance));
                break;
            case MULTI_CHANNEL_2_1:
                propList.add(SpkProperty.Calibrator.Front_Left_Delay);
                valueList.add(calSpeakerDelay(mSpeakerSetup.mFrontLeft.mDistance));
                propList.add(SpkProperty.Calibrator.Front_Right_Delay);
                valueList.add(calSpeakerDelay(mSpeakerSetup.mFrontRight.mDistance));
                propList.add(SpkProperty.Calibrator.Subwoofer_Delay);
                valueList.add(calSpeakerDelay(mSpeakerSetup.mSubwoofer.mDistance));
                break;
            case MULTI_CHANNEL_3_0:
                propList.add(SpkProperty.Calibrator.Front_Left_Delay);
                valueList.add(calSpeakerDelay(mSpeakerSetup.mFrontLeft.mDistance));
                propList.add(SpkProperty.Calibrator.Front_Right_Delay);
                valueList.add(calSpeakerDelay(mSpeakerSetup.mFrontRight.mDistance));
                propList.add(SpkProperty.Calibrator.Center_Delay);
                valueList.add(calSpeakerDelay(mSpeakerSetup.mCenter.mDistance));
                break;
            case MULTI_CHANNEL_3_1:
                propList.add(SpkProperty.Calibrator.Front_Left_Delay);
                valueList.add(calSpeakerDelay(mSpeakerSetup.mFrontLeft.mDistance));
                propList.add(SpkProperty.Calibrator.Front_Right_Delay);
                valueList.add(calSpeakerDelay(mSpeakerSetup.mFrontRight.mDistance));
                propList.add(SpkProperty.Calibrator.Center_Delay);
                valueList.add(calSpeakerDelay(mSpeakerSetup.mCenter.mDistance));
                propList.add(SpkProperty.Calibrator.Subwoofer_Delay);
                valueList.add(calSpeakerDelay(mSpeakerSetup.mSubwoofer.mDistance));
                break;
            case MULTI_CHANNEL_4_0:
                propList.add(SpkProperty.Calibrator.Front_Left_Delay);
                valueList.add(calSpeakerDelay(mSpeakerSetup.mFrontLeft.mDistance));
                propList.add(SpkProperty.Calibrator.Front_Right_Delay);
                valueList.add(calSpeakerDelay(mSpeakerSetup.mFrontRight.mDistance));
                propList.add(SpkProperty.Calibrator.Rear_Left_Delay);
                valueList.add(calSpeakerDelay(mSpeakerSetup.mRearLeft.mDistance));
                propList.add(SpkProperty.Calibrator.Rear_Right_Delay);
                valueList.add(calSpeakerDelay(mSpeakerSetup.mRearRight.mDistance));
                break;
            case MULTI_CHANNEL_4_1:
                propList.add(SpkProperty.Calibrator.Front_Left_Delay);
                valueList.add(calSpeakerDelay(mSpeakerSetup.mFrontLeft.mDistance));
                propList.add(SpkProperty.Calibrator.Front_Right_Delay);
                valueList.add(calSpeakerDelay(mSpeakerSetup.mFrontRight.mDistance));
                propList.add(SpkProperty.Calibrator.Rear_Left_Delay);
                valueList.add(calSpeakerDelay(mSpeakerSetup.mRearLeft.mDistance));
                propList.add(SpkProperty.Calibrator.Rear_Right_Delay);
                valueList.add(calSpeakerDelay(mSpeakerSetup.mRearRight.mDistance));
                propList.add(SpkProperty.Calibrator.Subwoofer_Delay);
                valueList.add(calSpeakerDelay(mSpeakerSetup.mSubwoofer.mDistance));
                break;
            case MULTI_CHANNEL_5_0:
                propList.add(SpkProperty.Calibrator.Front_Left_Delay);
                valueList.add(calSpeakerDelay(mSpeakerSetup.mFrontLeft.mDistance));
                propList.add(SpkProperty.Calibrator.Front_Right_Delay);
                valueList.add(calSpeakerDelay(mSpeakerSetup.mFrontRight.mDistance));
                propList.add(SpkProperty.Calibrator.Center_Delay);
                valueList.add(calSpeakerDelay(mSpeakerSetup.mCenter.mDistance));
                propList.add(SpkProperty.Calibrator.Rear_Left_Delay);
                valueList.add(calSpeakerDelay(mSpeakerSetup.mRearLeft.mDistance));
                propList.add(SpkProperty.Calibrator.Rear_Right_Delay);
                valueList.add(calSpeakerDelay(mSpeakerSetup.mRearRight.mDistance));
                break;
            case MULTI_CHANNEL_5_1:
                propList.add(SpkProperty.Calibrator.Front_Left_Delay);
                valueList.add(calSpeakerDelay(mSpeakerSetup.mFrontLeft.mDistance));
                propList.add(SpkProperty.Calibrator.Front_Right_Delay);
                valueList.add(calSpeakerDelay(mSpeakerSetup.mFrontRight.mDistance));
                propList.add(SpkProperty.Calibrator.Center_Delay);
                valueList.add(calSpeakerDelay(mSpeakerSetup.mCenter.mDistance));
                propList.add(SpkProperty.Calibrator.Rear_Left_Delay);
                valueList.add(calSpeakerDelay(mSpeakerSetup.mRearLeft.mDistance));
                propList.add(SpkProperty.Calibrator.Rear_Right_Delay);
                valueList.add(calSpeakerDelay(mSpeakerSetup.mRearRight.mDistance));
                propList.add(SpkProperty.Calibrator.Subwoofer_Delay);
                valueList.add(calSpeakerDelay(mSpeakerSetup.mSubwoofer.mDistance));
                break;
        }

        // The size check guards against an empty request and against the two lists falling out of
        // step. The loop unboxes each Float into the primitive array setProperties takes.
        if (propList.size() > 0 && propList.size() == valueList.size()) {
            SpkProperty[] propertys = propList.toArray(new SpkProperty[propList.size()]);
            float[] values = new float[valueList.size()];
            for (int i = 0; i < valueList.size(); i++) {
                values[i] = valueList.get(i);
            }
            mServices.setProperties(propertys, values);
        }

        // Position listeners hear only the distance the caller set. The other speakers' recomputed
        // delays are not announced, since their distances did not change.
        updateSpeakerDistanceListeners(speakerType, speaker_Distance);
    }

    public SPEAKER_DISTANCE_UNIT getSpeakerDistanceUnit() {
        return mSpeakerDistanceUnit;
    }

    /**
     * The unit is saved as its ordinal, so the order of SPEAKER_DISTANCE_UNIT constants defines
     * what the stored preference means. Reordering the constants changes how existing saved values
     * are read.
     */
    public void setSpeakerDistanceUnit(SPEAKER_DISTANCE_UNIT speakerDistanceUnit) {
        mSpeakerDistanceUnit = speakerDistanceUnit;
        CtUtilitySharedPreference.setPreference(mContext, SharedPreferenceConstants.SHARED_PREF_FILE, SharedPreferenceConstants.KEY_SPK_SETUP_SPEAKER_DISTANCE_UNIT, mSpeakerDistanceUnit.ordinal());
        
        // Stored distances are not converted. The same values are sent again to position listeners
        // for each speaker in the configuration, so they can redraw them in the new unit from
        // getSpeakerDistanceUnit().
        SpkConfigurationSettings.SPEAKER_CONFIGURATION speakerConfiguration = getCurrentSpeakerConfiguration();
        switch (speakerConfiguration) {
            case STEREO_2_0:
                updateSpeakerDistanceListeners(SPEAKER_TYPE.FRONT_LEFT, mSpeakerSetup.mFrontLeft.mDistance);
                updateSpeakerDistanceListeners(SPEAKER_TYPE.FRONT_RIGHT, mSpeakerSetup.mFrontRight.mDistance);
                break;
            case MULTI_CHANNEL_2_1:
                updateSpeakerDistanceListeners(SPEAKER_TYPE.FRONT_LEFT, mSpeakerSetup.mFrontLeft.mDistance);
                updateSpeakerDistanceListeners(SPEAKER_TYPE.FRONT_RIGHT, mSpeakerSetup.mFrontRight.mDistance);
                updateSpeakerDistanceListeners(SPEAKER_TYPE.SUBWOOFER, mSpeakerSetup.mSubwoofer.mDistance);
                break;
            case MULTI_CHANNEL_3_0:
                updateSpeakerDistanceListeners(SPEAKER_TYPE.FRONT_LEFT, mSpeakerSetup.mFrontLeft.mDistance);
                updateSpeakerDistanceListeners(SPEAKER_TYPE.FRONT_RIGHT, mSpeakerSetup.mFrontRight.mDistance);
                updateSpeakerDistanceListeners(SPEAKER_TYPE.CENTER, mSpeakerSetup.mCenter.mDistance);
                break;
            case MULTI_CHANNEL_3_1:
                updateSpeakerDistanceListeners(SPEAKER_TYPE.FRONT_LEFT, mSpeakerSetup.mFrontLeft.mDistance);
                updateSpeakerDistanceListeners(SPEAKER_TYPE.FRONT_RIGHT, mSpeakerSetup.mFrontRight.mDistance);
                updateSpeakerDistanceListeners(SPEAKER_TYPE.CENTER, mSpeakerSetup.mCenter.mDistance);
                updateSpeakerDistanceListeners(SPEAKER_TYPE.SUBWOOFER, mSpeakerSetup.mSubwoofer.mDistance);
                break;
            case MULTI_CHANNEL_4_0:
                updateSpeakerDistanceListeners(SPEAKER_TYPE.FRONT_LEFT, mSpeakerSetup.mFrontLeft.mDistance);
                updateSpeakerDistanceListeners(SPEAKER_TYPE.FRONT_RIGHT, mSpeakerSetup.mFrontRight.mDistance);
                updateSpeakerDistanceListeners(SPEAKER_TYPE.REAR_LEFT, mSpeakerSetup.mRearLeft.mDistance);
                updateSpeakerDistanceListeners(SPEAKER_TYPE.REAR_RIGHT, mSpeakerSetup.mRearRight.mDistance);
                break;
            case MULTI_CHANNEL_4_1:
                updateSpeakerDistanceListeners(SPEAKER_TYPE.FRONT_LEFT, mSpeakerSetup.mFrontLeft.mDistance);
                updateSpeakerDistanceListeners(SPEAKER_TYPE.FRONT_RIGHT, mSpeakerSetup.mFrontRight.mDistance);
                updateSpeakerDistanceListeners(SPEAKER_TYPE.REAR_LEFT, mSpeakerSetup.mRearLeft.mDistance);
                updateSpeakerDistanceListeners(SPEAKER_TYPE.REAR_RIGHT, mSpeakerSetup.mRearRight.mDistance);
                updateSpeakerDistanceListeners(SPEAKER_TYPE.SUBWOOFER, mSpeakerSetup.mSubwoofer.mDistance);
                break;
            case MULTI_CHANNEL_5_0:
                updateSpeakerDistanceListeners(SPEAKER_TYPE.FRONT_LEFT, mSpeakerSetup.mFrontLeft.mDistance);
                updateSpeakerDistanceListeners(SPEAKER_TYPE.FRONT_RIGHT, mSpeakerSetup.mFrontRight.mDistance);
                updateSpeakerDistanceListeners(SPEAKER_TYPE.CENTER, mSpeakerSetup.mCenter.mDistance);
                updateSpeakerDistanceListeners(SPEAKER_TYPE.REAR_LEFT, mSpeakerSetup.mRearLeft.mDistance);
                updateSpeakerDistanceListeners(SPEAKER_TYPE.REAR_RIGHT, mSpeakerSetup.mRearRight.mDistance);
                break;
            case MULTI_CHANNEL_5_1:
                updateSpeakerDistanceListeners(SPEAKER_TYPE.FRONT_LEFT, mSpeakerSetup.mFrontLeft.mDistance);
                updateSpeakerDistanceListeners(SPEAKER_TYPE.FRONT_RIGHT, mSpeakerSetup.mFrontRight.mDistance);
                updateSpeakerDistanceListeners(SPEAKER_TYPE.CENTER, mSpeakerSetup.mCenter.mDistance);
                updateSpeakerDistanceListeners(SPEAKER_TYPE.REAR_LEFT, mSpeakerSetup.mRearLeft.mDistance);
                updateSpeakerDistanceListeners(SPEAKER_TYPE.REAR_RIGHT, mSpeakerSetup.mRearRight.mDistance);
                updateSpeakerDistanceListeners(SPEAKER_TYPE.SUBWOOFER, mSpeakerSetup.mSubwoofer.mDistance);
                break;
        }
    }
    
    /**
     * Requests CenterEQ_Enable only for configurations with a center speaker. The reply is turned
     * into a CENTER_SPEAKER_POSITION in handleParam, which then notifies position listeners.
     */
    public void getCenterSpeakerPosition() {
        SpkConfigurationSettings.SPEAKER_CONFIGURATION speakerConfiguration = getCurrentSpeakerConfiguration();
        switch (speakerConfiguration) {
            case STEREO_2_0:
                // no center speaker
                break;
            case MULTI_CHANNEL_2_1:
                // no center speaker
                break;
            case MULTI_CHANNEL_3_0:
                mServices.getProperty(SpkProperty.Calibrator.CenterEQ_Enable);
                break;
            case MULTI_CHANNEL_3_1:
                mServices.getProperty(SpkProperty.Calibrator.CenterEQ_Enable);
                break;
            case MULTI_CHANNEL_4_0:
                // no center speaker
                break;
            case MULTI_CHANNEL_4_1:
                // no center speaker
                break;
            case MULTI_CHANNEL_5_0:
                mServices.getProperty(SpkProperty.Calibrator.CenterEQ_Enable);
                break;
            case MULTI_CHANNEL_5_1:
                mServices.getProperty(SpkProperty.Calibrator.CenterEQ_Enable);
                break;
        }
    }

    /**
     * ABOVE_SCREEN is written as true and BELOW_SCREEN as false, the same mapping handleParam
     * reads back. Listeners are not notified here; they hear of the position only through a device
     * reply.
     */
    public void setCenterSpeakerPosition(CENTER_SPEAKER_POSITION centerSpeakerPosition) {
        mSpeakerSetup.mCenterPosition = centerSpeakerPosition;
        mServices.setProperty(SpkProperty.Calibrator.CenterEQ_Enable, (centerSpeakerPosition == CENTER_SPEAKER_POSITION.ABOVE_SCREEN));
    }

    /**
     * Requests every configured speaker's inverse flag in one call. Replies come back as booleans
     * and go through handleSpeakerInverse.
     */
    public void getSpeakerPolaritySettings() {
        ArrayList<SpkProperty> propList = new ArrayList<SpkProperty>();

        SpkConfigurationSettings.SPEAKER_CONFIGURATION speakerConfiguration = getCurrentSpeakerConfiguration();
        switch (speakerConfiguration) {
            case STEREO_2_0:
                propList.add(SpkProperty.Calibrator.Front_Right_Inverse);
                propList.add(SpkProperty.Calibrator.Front_Left_Inverse);
                break;
            case MULTI_CHANNEL_2_1:
                propList.add(SpkProperty.Calibrator.Subwoofer_Inverse);
                propList.add(SpkProperty.Calibrator.Front_Right_Inverse);
                propList.add(SpkProperty.Calibrator.Front_Left_Inverse);
                break;
            case MULTI_CHANNEL_3_0:
                propList.add(SpkProperty.Calibrator.Center_Inverse);
                propList.add(SpkProperty.Calibrator.Front_Right_Inverse);
                propList.add(SpkProperty.Calibrator.Front_Left_Inverse);
                break;
            case MULTI_CHANNEL_3_1:
                propList.add(SpkProperty.Calibrator.Subwoofer_Inverse);
                propList.add(SpkProperty.Calibrator.Center_Inverse);
                propList.add(SpkProperty.Calibrator.Front_Right_Inverse);
                propList.add(SpkProperty.Calibrator.Front_Left_Inverse);
                break;
            case MULTI_CHANNEL_4_0:
                propList.add(SpkProperty.Calibrator.Rear_Right_Inverse);
                propList.add(SpkProperty.Calibrator.Rear_Left_Inverse);
                propList.add(SpkProperty.Calibrator.Front_Right_Inverse);
                propList.add(SpkProperty.Calibrator.Front_Left_Inverse);
                break;
            case MULTI_CHANNEL_4_1:
                propList.add(SpkProperty.Calibrator.Subwoofer_Inverse);
                propList.add(SpkProperty.Calibrator.Rear_Right_Inverse);
                propList.add(SpkProperty.Calibrator.Rear_Left_Inverse);
                propList.add(SpkProperty.Calibrator.Front_Right_Inverse);
                propList.add(SpkProperty.Calibrator.Front_Left_Inverse);
                break;
            case MULTI_CHANNEL_5_0:
                propList.add(SpkProperty.Calibrator.Rear_Right_Inverse);
                propList.add(SpkProperty.Calibrator.Rear_Left_Inverse);
                propList.add(SpkProperty.Calibrator.Center_Inverse);
                propList.add(SpkProperty.Calibrator.Front_Right_Inverse);
                propList.add(SpkProperty.Calibrator.Front_Left_Inverse);
                break;
            case MULTI_CHANNEL_5_1:
                propList.add(SpkProperty.Calibrator.Subwoofer_Inverse);
                propList.add(SpkProperty.Calibrator.Rear_Right_Inverse);
                propList.add(SpkProperty.Calibrator.Rear_Left_Inverse);
                propList.add(SpkProperty.Calibrator.Center_Inverse);
                propList.add(SpkProperty.Calibrator.Front_Right_Inverse);
                propList.add(SpkProperty.Calibrator.Front_Left_Inverse);
                break;
        }

        if (propList.size() > 0) {
            SpkProperty[] propertys = propList.toArray(new SpkProperty[propList.size()]);
            mServices.getProperties(propertys);
        }
    }

    /**
     * Stores the flag locally, then writes the one matching Inverse property. Unlike
     * setSpeakerPolarities, this method does not notify polarity listeners.
     */
    public void setSpeakerPolarity(SPEAKER_TYPE speakerType, boolean speaker_Inverse) {
        updateSpeakerPolarity(speakerType, speaker_Inverse);

        switch (speakerType) {
            case FRONT_LEFT:
                mServices.setProperty(SpkProperty.Calibrator.Front_Left_Inverse, speaker_Inverse);
                break;
            case FRONT_RIGHT:
                mServices.setProperty(SpkProperty.Calibrator.Front_Right_Inverse, speaker_Inverse);
                break;
            case CENTER:
                mServices.setProperty(SpkProperty.Calibrator.Center_Inverse, speaker_Inverse);
                break;
            case SUBWOOFER:
                mServices.setProperty(SpkProperty.Calibrator.Subwoofer_Inverse, speaker_Inverse);
                break;
            case REAR_LEFT:
                mServices.setProperty(SpkProperty.Calibrator.Rear_Left_Inverse, speaker_Inverse);
                break;
            case REAR_RIGHT:
                mServices.setProperty(SpkProperty.Calibrator.Rear_Right_Inverse, speaker_Inverse);
                break;
            case SIDE_LEFT:
                mServices.setProperty(SpkProperty.Calibrator.Side_Left_Inverse, speaker_Inverse);
                break;
            case SIDE_RIGHT:
                mServices.setProperty(SpkProperty.Calibrator.Side_Right_Inverse, speaker_Inverse);
                break;
        }
    }

    /**
     * Writes several inverse flags in one setProperties call. Local state and listeners are
     * updated only after that call, and only when at least one flag was collected.
     */
    public void setSpeakerPolarities(ArrayList<SpkPolarity> spkPolarities) {
        ArrayList<SpkProperty> propList = new ArrayList<SpkProperty>();
        ArrayList<Float> valueList = new ArrayList<Float>();

        for (SpkPolarity spkPolarity : spkPolarities) {
            // setProperties takes floats, so the boolean is sent as 1.0 for inverted and 0.0 for
            // normal.
            float value = spkPolarity.getInverted() ? 1.0f : 0.0f;
            // Every SPEAKER_TYPE constant has a case, so each input entry adds exactly one
            // property and one value. An empty input list adds none.
            switch (spkPolarity.getSpeakerType()) {
                case FRONT_LEFT:
                    propList.add(SpkProperty.Calibrator.Front_Left_Inverse);
                    valueList.add(value);
                    break;
                case FRONT_RIGHT:
                    propList.add(SpkProperty.Calibrator.Front_Right_Inverse);
                    valueList.add(value);
                    break;
                case CENTER:
                    propList.add(SpkProperty.Calibrator.Center_Inverse);
                    valueList.add(value);
                    break;
                case SUBWOOFER:
                    propList.add(SpkProperty.Calibrator.Subwoofer_Inverse);
                    valueList.add(value);
                    break;
                case REAR_LEFT:
                    propList.add(SpkProperty.Calibrator.Rear_Left_Inverse);
                    valueList.add(value);
                    break;
                case REAR_RIGHT:
                    propList.add(SpkProperty.Calibrator.Rear_Right_Inverse);
                    valueList.add(value);
                    break;
                case SIDE_LEFT:
                    propList.add(SpkProperty.Calibrator.Side_Left_Inverse);
                    valueList.add(value);
                    break;
                case SIDE_RIGHT:
                    propList.add(SpkProperty.Calibrator.Side_Right_Inverse);
                    valueList.add(value);
                    break;
            }
        }

        // With an empty input nothing is sent and no listener is called. Otherwise each entry is
        // stored and announced in input order, and a speaker listed twice is announced twice with
        // its later value last.
        if (propList.size() > 0  && propList.size() == valueList.size()) {
            SpkProperty[] propertys = propList.toArray(new SpkProperty[propList.size()]);
            float[] values = new float[valueList.size()];
            for (int i = 0; i < valueList.size(); i++) {
                values[i] = valueList.get(i);
            }
            mServices.setProperties(propertys, values);

            for (SpkPolarity spkPolarity : spkPolarities) {
                updateSpeakerPolarity(spkPolarity.getSpeakerType(), spkPolarity.getInverted());
                updateSpeakerPolarityListeners(spkPolarity.getSpeakerType(), spkPolarity.getInverted());
            }
        }
    }

    /**
     * Only tells polarity listeners to cancel; nothing is sent to the device and no stored flag is
     * changed.
     */
    public void cancelSpeakerPolarityCalibration() {
        SharedObserverListeners<SpkPolarityListener> polarityListeners = mSpkPolarityListeners;
        if (null != polarityListeners) {
            for (SpkPolarityListener listener : polarityListeners.getCopy()) {
                listener.cancelPolarityCalibration();
            }
        }
    }

    /**
     * Requests every configured speaker's level in one call. Replies come back as floats and go
     * through handleSpeakerLevel.
     */
    public void getSpeakerLevelSettings() {
        ArrayList<SpkProperty> propList = new ArrayList<SpkProperty>();

        SpkConfigurationSettings.SPEAKER_CONFIGURATION speakerConfiguration = getCurrentSpeakerConfiguration();
        switch (speakerConfiguration) {
            case STEREO_2_0:
                propList.add(SpkProperty.Calibrator.Front_Right_Level);
                propList.add(SpkProperty.Calibrator.Front_Left_Level);
                break;
            case MULTI_CHANNEL_2_1:
                propList.add(SpkProperty.Calibrator.Subwoofer_Level);
                propList.add(SpkProperty.Calibrator.Front_Right_Level);
                propList.add(SpkProperty.Calibrator.Front_Left_Level);
                break;
            case MULTI_CHANNEL_3_0:
                propList.add(SpkProperty.Calibrator.Center_Level);
                propList.add(SpkProperty.Calibrator.Front_Right_Level);
                propList.add(SpkProperty.Calibrator.Front_Left_Level);
                break;
            case MULTI_CHANNEL_3_1:
                propList.add(SpkProperty.Calibrator.Subwoofer_Level);
                propList.add(SpkProperty.Calibrator.Center_Level);
                propList.add(SpkProperty.Calibrator.Front_Right_Level);
                propList.add(SpkProperty.Calibrator.Front_Left_Level);
                break;
            case MULTI_CHANNEL_4_0:
                propList.add(SpkProperty.Calibrator.Rear_Right_Level);
                propList.add(SpkProperty.Calibrator.Rear_Left_Level);
                propList.add(SpkProperty.Calibrator.Front_Right_Level);
                propList.add(SpkProperty.Calibrator.Front_Left_Level);
                break;
            case MULTI_CHANNEL_4_1:
                propList.add(SpkProperty.Calibrator.Subwoofer_Level);
                propList.add(SpkProperty.Calibrator.Rear_Right_Level);
                propList.add(SpkProperty.Calibrator.Rear_Left_Level);
                propList.add(SpkProperty.Calibrator.Front_Right_Level);
                propList.add(SpkProperty.Calibrator.Front_Left_Level);
                break;
            case MULTI_CHANNEL_5_0:
                propList.add(SpkProperty.Calibrator.Rear_Right_Level);
                propList.add(SpkProperty.Calibrator.Rear_Left_Level);
                propList.add(SpkProperty.Calibrator.Center_Level);
                propList.add(SpkProperty.Calibrator.Front_Right_Level);
                propList.add(SpkProperty.Calibrator.Front_Left_Level);
                break;
            case MULTI_CHANNEL_5_1:
                propList.add(SpkProperty.Calibrator.Subwoofer_Level);
                propList.add(SpkProperty.Calibrator.Rear_Right_Level);
                propList.add(SpkProperty.Calibrator.Rear_Left_Level);
                propList.add(SpkProperty.Calibrator.Center_Level);
                propList.add(SpkProperty.Calibrator.Front_Right_Level);
                propList.add(SpkProperty.Calibrator.Front_Left_Level);
                break;
        }

        if (propList.size() > 0) {
            SpkProperty[] propertys = propList.toArray(new SpkProperty[propList.size()]);
            mServices.getProperties(propertys);
        }
    }

    /**
     * No clamping here: the level is stored, written to the device and announced exactly as
     * passed. Range limits are applied only by the increase and decrease helpers.
     */
    public void setSpeakerLevel(SPEAKER_TYPE speakerType, float speaker_Level) {
        updateSpeakerLevel(speakerType, speaker_Level);

        switch (speakerType) {
            case FRONT_LEFT:
                mServices.setProperty(SpkProperty.Calibrator.Front_Left_Level, speaker_Level);
                break;
            case FRONT_RIGHT:
                mServices.setProperty(SpkProperty.Calibrator.Front_Right_Level, speaker_Level);
                break;
            case CENTER:
                mServices.setProperty(SpkProperty.Calibrator.Center_Level, speaker_Level);
                break;
            case SUBWOOFER:
                mServices.setProperty(SpkProperty.Calibrator.Subwoofer_Level, speaker_Level);
                break;
            case REAR_LEFT:
                mServices.setProperty(SpkProperty.Calibrator.Rear_Left_Level, speaker_Level);
                break;
            case REAR_RIGHT:
                mServices.setProperty(SpkProperty.Calibrator.Rear_Right_Level, speaker_Level);
                break;
            case SIDE_LEFT:
                mServices.setProperty(SpkProperty.Calibrator.Side_Left_Level, speaker_Level);
                break;
            case SIDE_RIGHT:
                mServices.setProperty(SpkProperty.Calibrator.Side_Right_Level, speaker_Level);
                break;
        }

        updateSpeakerLevelListeners(speakerType, speaker_Level);
    }

    /**
     * Reads the stored level and steps it by 1 through setSpeakerLevel, so the device and
     * listeners follow. Example: 5 becomes 6, while a level of 20 or more is left unchanged.
     */
    public void increaseSpeakerLevel(SPEAKER_TYPE speakerType) {
        float currentSpeakerLevel = currentSpeakerLevel(speakerType);
        if (currentSpeakerLevel >= SPEAKER_LEVEL_MAX)
            return;
        setSpeakerLevel(speakerType, currentSpeakerLevel + SPEAKER_LEVEL_STEP);
    }

    /**
     * Mirror of increaseSpeakerLevel. Example: -3 becomes -4, while a level of -20 or less is left
     * unchanged.
     */
    public void decreaseSpeakerLevel(SPEAKER_TYPE speakerType) {
        float currentSpeakerLevel = currentSpeakerLevel(speakerType);
        if (currentSpeakerLevel <= SPEAKER_LEVEL_MIN)
            return;
        setSpeakerLevel(speakerType, currentSpeakerLevel - SPEAKER_LEVEL_STEP);
    }

    /**
     * Maps each constant to an integer key and back. The key is set in the constructor, and the
     * static block indexes every constant by it.
     */
    public static enum Setting {
        SPEAKER_SETUPT(1)
        ;

        int mSetting;

        /**
         * Filled once in the static initializer, after all constants exist. Example: key 1 maps to
         * SPEAKER_SETUPT.
         */
        static final SparseArray<Setting> LOOKUP = new SparseArray<Setting>();
        static {
            for(Setting setting : values()) {
                LOOKUP.put(setting.mSetting, setting);
            }
        }
        Setting(int setting) {
            mSetting = setting;
        }
        /**
         * Uses SparseArray.get, which returns null for a key that has no constant.
         */
        public static Setting lookup(int value) {
            return LOOKUP.get(value);
        }
        /**
         * Finds the constant's position with indexOfValue, which compares by reference, then
         * returns the key stored at that position.
         */
        public static int lookupKey(Setting setting) {
            int index = LOOKUP.indexOfValue(setting);
            return LOOKUP.keyAt(index);
        }
    }

    /**
     * SIDE_LEFT and SIDE_RIGHT have property mappings in the setters and in handleParam. However,
     * no configuration list here includes them, and getSpeakerTestChannelMask gives them mask 0.
     */
    public static enum SPEAKER_TYPE {
        FRONT_LEFT,
        FRONT_RIGHT,
        CENTER,
        SUBWOOFER,
        REAR_LEFT,
        REAR_RIGHT,
        SIDE_LEFT,
        SIDE_RIGHT
    }

    /**
     * Stored on the device as the CenterEQ_Enable flag: true means ABOVE_SCREEN and false means
     * BELOW_SCREEN.
     */
    public static enum CENTER_SPEAKER_POSITION {
        ABOVE_SCREEN,
        BELOW_SCREEN
    }

    public static enum SPEAKER_DISTANCE_UNIT {
        METRIC,
        ENGLISH
    }

    /**
     * Called once per changed speaker, through the method named for that speaker.
     * cancelPolarityCalibration is called only from cancelSpeakerPolarityCalibration.
     */
    public static interface SpkPolarityListener {
        public void updateFrontLeftSpeakerPolarity(boolean speaker_Inverse);
        public void updateFrontRightSpeakerPolarity(boolean speaker_Inverse);
        public void updateCenterSpeakerPolarity(boolean speaker_Inverse);
        public void updateSubwooferSpeakerPolarity(boolean speaker_Inverse);
        public void updateRearLeftSpeakerPolarity(boolean speaker_Inverse);
        public void updateRearRightSpeakerPolarity(boolean speaker_Inverse);
        public void updateSideLeftSpeakerPolarity(boolean speaker_Inverse);
        public void updateSideRightSpeakerPolarity(boolean speaker_Inverse);

        public void cancelPolarityCalibration();
    }

    /**
     * Distance callbacks come from user changes, device delay replies and unit changes. The center
     * position callback comes only from CenterEQ_Enable replies.
     */
    public static interface SpkPositionListener {
        public void updateCenterSpeakerPosition(CENTER_SPEAKER_POSITION centerSpeakerPosition);

        public void updateFrontLeftSpeakerDistance(float speaker_Distance);
        public void updateFrontRightSpeakerDistance(float speaker_Distance);
        public void updateCenterSpeakerDistance(float speaker_Distance);
        public void updateSubwooferSpeakerDistance(float speaker_Distance);
        public void updateRearLeftSpeakerDistance(float speaker_Distance);
        public void updateRearRightSpeakerDistance(float speaker_Distance);
        public void updateSideLeftSpeakerDistance(float speaker_Distance);
        public void updateSideRightSpeakerDistance(float speaker_Distance);
    }

    public static interface SpkLevelListener {
        public void updateFrontLeftSpeakerLevel(float speaker_Level);
        public void updateFrontRightSpeakerLevel(float speaker_Level);
        public void updateCenterSpeakerLevel(float speaker_Level);
        public void updateSubwooferSpeakerLevel(float speaker_Level);
        public void updateRearLeftSpeakerLevel(float speaker_Level);
        public void updateRearRightSpeakerLevel(float speaker_Level);
        public void updateSideLeftSpeakerLevel(float speaker_Level);
        public void updateSideRightSpeakerLevel(float speaker_Level);
    }

    /**
     * startWhiteNoiseControl calls exactly one of the two start callbacks per start: the
     * single-speaker one when the mask names one speaker, and the multi one when it names several.
     * The stopped callback runs on every stop, whether it was queued or called directly.
     */
    public static interface SpkTestListener {
        public void updateMultiSpeakerTestStarted(ArrayList<SpkSetupSettings.SPEAKER_TYPE> speaker_Test_Types);
        public void updateSpeakerTestStarted(SpkSetupSettings.SPEAKER_TYPE speaker_Test_Type);
        public void updateSpeakerTestStopped();
    }

    /**
     * Looked up through the app-wide services on every call, so each request builds its property
     * list from the configuration current at that moment. The result is not cached here.
     */
    private final SpkConfigurationSettings.SPEAKER_CONFIGURATION getCurrentSpeakerConfiguration() {
        return AppServices.instance().deviceServices().spkConfigurationSettings().currentSpeakerConfiguration();
    }

    /**
     * Shared by all four listener sets. GetParamCallback data carries property values;
     * DataStoreCallback data carries the stored longest distance. Null data and any other type are
     * ignored.
     */
    private Observer mObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (data != null) {
                if (data instanceof GetParamCallback) {
                    handleGetParam((GetParamCallback) data);
                } else if (data instanceof DataStoreCallback) {
                    handleLongestSpeakerDistance((DataStoreCallback) data);
                }
            }
        }
    };

    /**
     * A single callback can answer a batched getProperties request, so every ParamData in it is
     * handled in array order.
     */
    private void handleGetParam(GetParamCallback callback) {
        GetParamCallback.ParamData[] params = callback.params();
        for (GetParamCallback.ParamData param : params) {
            handleParam(param);
        }
    }

    /**
     * Matches the property against each known Calibrator property and reads the value as bool or
     * float to suit it. A property that matches none of them is ignored, and a null property is
     * only logged.
     */
    private void handleParam(GetParamCallback.ParamData param) {
        Property property = param.property();
        if (null == property) {
            CtUtilityLogger.d(TAG, "handleParam() - null property in callback");
            return;
        }

        // true maps to ABOVE_SCREEN, matching setCenterSpeakerPosition. The value is stored before
        // listeners are called, because updateCenterSpeakerPositionListeners reads it from
        // mSpeakerSetup.
        if (property.equals(SpkProperty.Calibrator.CenterEQ_Enable)) {
            mSpeakerSetup.mCenterPosition = param.boolValue() ? CENTER_SPEAKER_POSITION.ABOVE_SCREEN : CENTER_SPEAKER_POSITION.BELOW_SCREEN;
            updateCenterSpeakerPositionListeners();
        } else if (property.equals(SpkProperty.Calibrator.Front_Left_Delay)) {
            handleSpeakerDelay(SPEAKER_TYPE.FRONT_LEFT, param.floatValue());
        } else if (property.equals(SpkProperty.Calibrator.Front_Right_Delay)) {
            handleSpeakerDelay(SPEAKER_TYPE.FRONT_RIGHT, param.floatValue());
        } else if (property.equals(SpkProperty.Calibrator.Center_Delay)) {
            handleSpeakerDelay(SPEAKER_TYPE.CENTER, param.floatValue());
        } else if (property.equals(SpkProperty.Calibrator.Subwoofer_Delay)) {
            handleSpeakerDelay(SPEAKER_TYPE.SUBWOOFER, param.floatValue());
        } else if (property.equals(SpkProperty.Calibrator.Rear_Left_Delay)) {
            handleSpeakerDelay(SPEAKER_TYPE.REAR_LEFT, param.floatValue());
        } else if (property.equals(SpkProperty.Calibrator.Rear_Right_Delay)) {
            handleSpeakerDelay(SPEAKER_TYPE.REAR_RIGHT, param.floatValue());
        } else if (property.equals(SpkProperty.Calibrator.Side_Left_Delay)) {
            handleSpeakerDelay(SPEAKER_TYPE.SIDE_LEFT, param.floatValue());
        } else if (property.equals(SpkProperty.Calibrator.Side_Right_Delay)) {
            handleSpeakerDelay(SPEAKER_TYPE.SIDE_RIGHT, param.floatValue());
        } else if (property.equals(SpkProperty.Calibrator.Front_Left_Inverse)) {
            handleSpeakerInverse(SPEAKER_TYPE.FRONT_LEFT, param.boolValue());
        } else if (property.equals(SpkProperty.Calibrator.Front_Right_Inverse)) {
            handleSpeakerInverse(SPEAKER_TYPE.FRONT_RIGHT, param.boolValue());
        } else if (property.equals(SpkProperty.Calibrator.Center_Inverse)) {
            handleSpeakerInverse(SPEAKER_TYPE.CENTER, param.boolValue());
        } else if (property.equals(SpkProperty.Calibrator.Subwoofer_Inverse)) {
            handleSpeakerInverse(SPEAKER_TYPE.SUBWOOFER, param.boolValue());
        } else if (property.equals(SpkProperty.Calibrator.Rear_Left_Inverse)) {
            handleSpeakerInverse(SPEAKER_TYPE.REAR_LEFT, param.boolValue());
        } else if (property.equals(SpkProperty.Calibrator.Rear_Right_Inverse)) {
            handleSpeakerInverse(SPEAKER_TYPE.REAR_RIGHT, param.boolValue());
        } else if (property.equals(SpkProperty.Calibrator.Side_Left_Inverse)) {
            handleSpeakerInverse(SPEAKER_TYPE.SIDE_LEFT, param.boolValue());
        } else if (property.equals(SpkProperty.Calibrator.Side_Right_Inverse)) {
            handleSpeakerInverse(SPEAKER_TYPE.SIDE_RIGHT, param.boolValue());
        } else if (property.equals(SpkProperty.Calibrator.Front_Left_Level)) {
            handleSpeakerLevel(SPEAKER_TYPE.FRONT_LEFT, param.floatValue());
        } else if (property.equals(SpkProperty.Calibrator.Front_Right_Level)) {
            handleSpeakerLevel(SPEAKER_TYPE.FRONT_RIGHT, param.floatValue());
        } else if (property.equals(SpkProperty.Calibrator.Center_Level)) {
            handleSpeakerLevel(SPEAKER_TYPE.CENTER, param.floatValue());
        } else if (property.equals(SpkProperty.Calibrator.Subwoofer_Level)) {
            handleSpeakerLevel(SPEAKER_TYPE.SUBWOOFER, param.floatValue());
        } else if (property.equals(SpkProperty.Calibrator.Rear_Left_Level)) {
            handleSpeakerLevel(SPEAKER_TYPE.REAR_LEFT, param.floatValue());
        } else if (property.equals(SpkProperty.Calibrator.Rear_Right_Level)) {
            handleSpeakerLevel(SPEAKER_TYPE.REAR_RIGHT, param.floatValue());
        } else if (property.equals(SpkProperty.Calibrator.Side_Left_Level)) {
            handleSpeakerLevel(SPEAKER_TYPE.SIDE_LEFT, param.floatValue());
        } else if (property.equals(SpkProperty.Calibrator.Side_Right_Level)) {
            handleSpeakerLevel(SPEAKER_TYPE.SIDE_RIGHT, param.floatValue());
        }
    }

    /**
     * Reacts only to data index 2. It updates the longest distance when the reported value is in
     * range and has changed, then always requests the delays so distances can be rebuilt against
     * the current reference.
     */
    private void handleLongestSpeakerDistance(DataStoreCallback data) {
        if (data.dataIndex() == 2) {
            CtUtilityLogger.i(TAG, "handleLongestSpeakerDistance() - data.intData(): " + data.intData());

            // The device stores the offset above the minimum, so an intData of 250 gives 300 cm.
            // Values from 0 to 450 pass the range check below.
            float longestSpeakerDistance = SPEAKER_DISTANCE_MIN + data.intData();
            if (longestSpeakerDistance >= SPEAKER_DISTANCE_MIN && longestSpeakerDistance <= SPEAKER_DISTANCE_MAX) {
                // Writes the preference only on a change, using the same offset form the
                // constructor reads back: 300 cm is saved as 250.
                if (mLongestSpeakerDistance != longestSpeakerDistance) {
                    mLongestSpeakerDistance = longestSpeakerDistance;
                    CtUtilityLogger.i(TAG, "handleLongestSpeakerDistance() - mLongestSpeakerDistance: " + mLongestSpeakerDistance);

                    CtUtilitySharedPreference.setPreference(mContext, SharedPreferenceConstants.SHARED_PREF_FILE, SharedPreferenceConstants.KEY_SPK_SETUP_LONGEST_SPEAKER_DISTANCE, mLongestSpeakerDistance - SPEAKER_DISTANCE_MIN);
                }
            }

            // Runs even when the reported value was out of range or unchanged, because each delay
            // reply is converted with mLongestSpeakerDistance. Requesting the delays only after
            // the longest distance is settled keeps those conversions consistent.
            getSpeakerDelaySettings();
        }
    }

    /**
     * The device reports delay, not distance. Both are stored, and listeners receive the distance
     * derived against the current longest distance.
     */
    private void handleSpeakerDelay(SPEAKER_TYPE speakerType, float speaker_Delay) {
        CtUtilityLogger.i(TAG, "handleSpeakerDelay - speakerType: " + speakerType.name());
        CtUtilityLogger.i(TAG, "handleSpeakerDelay - delay: " + speaker_Delay);

        // This uses mLongestSpeakerDistance as it is now, so a delay read before the longest
        // distance arrives is converted against the preference value.
        float speaker_Distance = calSpeakerDistance(speaker_Delay);

        updateSpeakerDelay(speakerType, speaker_Delay);
        updateSpeakerDistance(speakerType, speaker_Distance);
        updateSpeakerDistanceListeners(speakerType, speaker_Distance);
    }

    private void handleSpeakerInverse(SPEAKER_TYPE speakerType, boolean inverted) {
        CtUtilityLogger.i(TAG, "handleSpeakerInverse - speakerType: " + speakerType.name());
        CtUtilityLogger.i(TAG, "handleSpeakerInverse - inverted: " + inverted);

        updateSpeakerPolarity(speakerType, inverted);
        updateSpeakerPolarityListeners(speakerType, inverted);
    }

    private void handleSpeakerLevel(SPEAKER_TYPE speakerType, float speaker_Level) {
        CtUtilityLogger.i(TAG, "handleSpeakerLevel - speakerType: " + speakerType.name());
        CtUtilityLogger.i(TAG, "handleSpeakerLevel - level: " + speaker_Level);

        updateSpeakerLevel(speakerType, speaker_Level);
        updateSpeakerLevelListeners(speakerType, speaker_Level);
    }

    /**
     * Inverse of calSpeakerDelay. The delay comes in as stored on the device, is multiplied by
     * 1000 to get milliseconds, and is turned into centimetres by the speed of sound. That figure
     * is subtracted from the longest distance, rounded, and clamped to 50..500. Example: longest
     * 300, delay 0.0029119 gives 2.9119 ms × 34.342 ≈ 100 cm, so the distance is 200.
     */
    private float calSpeakerDistance(float speaker_Delay) {
        speaker_Delay *= 1000;
        // Math.round gives whole centimetres, so small drift from the float round trip is removed.
        // The clamp keeps a large delay or a small longest distance from producing a distance
        // below 50.
        float speaker_Distance = Math.min(Math.max(Math.round(mLongestSpeakerDistance - (speaker_Delay * SPEED_OF_SOUND)),
                SPEAKER_DISTANCE_MIN), SPEAKER_DISTANCE_MAX);

        CtUtilityLogger.i(TAG, "calSpeakerDistance() - speaker_Delay (ms): " + speaker_Delay);
        CtUtilityLogger.i(TAG, "calSpeakerDistance() - speaker_Distance (cm): " + speaker_Distance);
        CtUtilityLogger.i(TAG, "calSpeakerDistance() - mLongestSpeakerDistance: " + mLongestSpeakerDistance);

        return speaker_Distance;
    }

    /**
     * The gap to the longest speaker, divided by 34.342, gives milliseconds. That is clamped to
     * 0..15 and then divided by 1000 into the unit sent to the device. Example: longest 300 and
     * distance 200 give 100 / 34.342 ≈ 2.9119 ms, returned as 0.0029119. A distance beyond the
     * longest clamps to 0.
     */
    private float calSpeakerDelay(float speaker_Distance) {
        float speaker_Delay = Math.min(Math.max((mLongestSpeakerDistance - speaker_Distance) / SPEED_OF_SOUND, SPEAKER_DELAY_MIN),
                SPEAKER_DELAY_MAX);

        CtUtilityLogger.i(TAG, "calSpeakerDelay() - speaker_Distance (cm): " + speaker_Distance);
        CtUtilityLogger.i(TAG, "calSpeakerDelay() - mLongestSpeakerDistance: " + mLongestSpeakerDistance);
        CtUtilityLogger.i(TAG, "calSpeakerDelay() - speaker_Delay (ms): " + speaker_Delay);

        // Logging happens in milliseconds; only the returned value is scaled down.
        // calSpeakerDistance multiplies by 1000 to undo this.
        speaker_Delay /= 1000;
        return speaker_Delay;
    }

    /**
     * Takes the largest distance among the speakers in the current configuration, never less than
     * 50. Speakers outside the configuration are ignored even if they hold a distance. Example: in
     * stereo, front left 200 and front right 350 give 350.
     */
    private void updateLongestSpeakerDistance() {
        float longestSpeakerDistance;

        SpkConfigurationSettings.SPEAKER_CONFIGURATION speakerConfiguration = getCurrentSpeakerConfiguration();
        switch (speakerConfiguration) {
            case STEREO_2_0:
                longestSpeakerDistance = Math.max(Math.max(SPEAKER_DISTANCE_MIN, mSpeakerSetup.mFrontLeft.mDistance),
                        mSpeakerSetup.mFrontRight.mDistance);
                break;
            case MULTI_CHANNEL_2_1:
                longestSpeakerDistance = Math
                        .max(Math.max(Math.max(SPEAKER_DISTANCE_MIN, mSpeakerSetup.mFrontLeft.mDistance), mSpeakerSetup.mFrontRight.mDistance),
                                mSpeakerSetup.mSubwoofer.mDistance);
                break;
            case MULTI_CHANNEL_3_0:
                longestSpeakerDistance = Math
                        .max(Math.max(Math.max(SPEAKER_DISTANCE_MIN, mSpeakerSetup.mFrontLeft.mDistance), mSpeakerSetup.mFrontRight.mDistance),
                                mSpeakerSetup.mCenter.mDistance);
                break;
            case MULTI_CHANNEL_3_1:
                longestSpeakerDistance = Math.max(
                        Math.max(Math.max(Math.max(SPEAKER_DISTANCE_MIN, mSpeakerSetup.mFrontLeft.mDistance), mSpeakerSetup.mFrontRight.mDistance),
                                mSpeakerSetup.mCenter.mDistance), mSpeakerSetup.mSubwoofer.mDistance);
                break;
            case MULTI_CHANNEL_4_0:
                longestSpeakerDistance = Math.max(
                        Math.max(Math.max(Math.max(SPEAKER_DISTANCE_MIN, mSpeakerSetup.mFrontLeft.mDistance), mSpeakerSetup.mFrontRight.mDistance),
                                mSpeakerSetup.mRearLeft.mDistance), mSpeakerSetup.mRearRight.mDistance);
                break;
            case MULTI_CHANNEL_4_1:
                longestSpeakerDistance = Math.max(
                        Math.max(Math.max(Math.max(Math.max(SPEAKER_DISTANCE_MIN, mSpeakerSetup.mFrontLeft.mDistance), mSpeakerSetup.mFrontRight.mDistance),
                                mSpeakerSetup.mSubwoofer.mDistance), mSpeakerSetup.mRearLeft.mDistance), mSpeakerSetup.mRearRight.mDistance);
                break;
            case MULTI_CHANNEL_5_0:
                longestSpeakerDistance = Math.max(
                        Math.max(Math.max(Math.max(Math.max(SPEAKER_DISTANCE_MIN, mSpeakerSetup.mFrontLeft.mDistance), mSpeakerSetup.mFrontRight.mDistance),
                                mSpeakerSetup.mCenter.mDistance), mSpeakerSetup.mRearLeft.mDistance), mSpeakerSetup.mRearRight.mDistance);
                break;
            case MULTI_CHANNEL_5_1:
                longestSpeakerDistance = Math.max(Math.max(
                        Math.max(Math.max(Math.max(Math.max(SPEAKER_DISTANCE_MIN, mSpeakerSetup.mFrontLeft.mDistance), mSpeakerSetup.mFrontRight.mDistance),
                                mSpeakerSetup.mCenter.mDistance), mSpeakerSetup.mSubwoofer.mDistance), mSpeakerSetup.mRearLeft.mDistance),
                        mSpeakerSetup.mRearRight.mDistance);
                break;
            // A configuration outside these cases leaves the longest distance, the preference and
            // the device untouched.
            default:
                return;
        }

        CtUtilityLogger.i(TAG, "updateLongestSpeakerDistance - speakerConfiguration:" + speakerConfiguration.name());
        CtUtilityLogger.i(TAG, "updateLongestSpeakerDistance - longestSpeakerDistance:" + longestSpeakerDistance);

        // Only a changed value is saved and sent, so repeated setSpeakerDistance calls that leave
        // the maximum unchanged cause no extra writes.
        if (mLongestSpeakerDistance != longestSpeakerDistance) {
            CtUtilityLogger.i(TAG, "updateLongestSpeakerDistance - Saving longest speaker distance!");

            mLongestSpeakerDistance = longestSpeakerDistance;
            CtUtilitySharedPreference.setPreference(mContext, SharedPreferenceConstants.SHARED_PREF_FILE, SharedPreferenceConstants.KEY_SPK_SETUP_LONGEST_SPEAKER_DISTANCE, mLongestSpeakerDistance - SPEAKER_DISTANCE_MIN);

            // The device receives the same offset form that is persisted: 350 cm is sent as 300.
            // handleLongestSpeakerDistance adds the 50 back when the value is read.
            mServices.setLongestSpeakerDistance(mLongestSpeakerDistance - SPEAKER_DISTANCE_MIN);
        }
    }

    /**
     * Returns the stored distance without contacting the device, so it is only as current as the
     * last setter call or device reply.
     */
    public float currentSpeakerDistance(SPEAKER_TYPE speakerType) {
        float speaker_Distance;
        switch (speakerType) {
            case FRONT_LEFT:
                speaker_Distance = mSpeakerSetup.mFrontLeft.mDistance;
                break;
            case FRONT_RIGHT:
                speaker_Distance = mSpeakerSetup.mFrontRight.mDistance;
                break;
            case CENTER:
                speaker_Distance = mSpeakerSetup.mCenter.mDistance;
                break;
            case SUBWOOFER:
                speaker_Distance = mSpeakerSetup.mSubwoofer.mDistance;
                break;
            case REAR_LEFT:
                speaker_Distance = mSpeakerSetup.mRearLeft.mDistance;
                break;
            case REAR_RIGHT:
                speaker_Distance = mSpeakerSetup.mRearRight.mDistance;
                break;
            case SIDE_LEFT:
                speaker_Distance = mSpeakerSetup.mSideLeft.mDistance;
                break;
            case SIDE_RIGHT:
                speaker_Distance = mSpeakerSetup.mSideRight.mDistance;
                break;
            // Every constant is listed above; the default only gives the variable a value on every
            // path. The same holds in the other lookup methods below.
            default:
                speaker_Distance = SPEAKER_DISTANCE_MIN;
        }

        return speaker_Distance;
    }

    /**
     * Stores the value only: it does not clamp, contact the device or notify listeners. Callers
     * decide those steps.
     */
    private void updateSpeakerDistance(SPEAKER_TYPE speakerType, float speaker_Distance) {
        switch (speakerType) {
            case FRONT_LEFT:
                mSpeakerSetup.mFrontLeft.mDistance = speaker_Distance;
                break;
            case FRONT_RIGHT:
                mSpeakerSetup.mFrontRight.mDistance = speaker_Distance;
                break;
            case CENTER:
                mSpeakerSetup.mCenter.mDistance = speaker_Distance;
                break;
            case SUBWOOFER:
                mSpeakerSetup.mSubwoofer.mDistance = speaker_Distance;
                break;
            case REAR_LEFT:
                mSpeakerSetup.mRearLeft.mDistance = speaker_Distance;
                break;
            case REAR_RIGHT:
                mSpeakerSetup.mRearRight.mDistance = speaker_Distance;
                break;
            case SIDE_LEFT:
                mSpeakerSetup.mSideLeft.mDistance = speaker_Distance;
                break;
            case SIDE_RIGHT:
                mSpeakerSetup.mSideRight.mDistance = speaker_Distance;
                break;
            default:
                break;
        }
    }

    /**
     * Returns the delay in the same unit as the device (milliseconds / 1000), whether it came from
     * calSpeakerDelay or from a device reply.
     */
    public float currentSpeakerDelay(SPEAKER_TYPE speakerType) {
        float speaker_Delay;
        switch (speakerType) {
            case FRONT_LEFT:
                speaker_Delay = mSpeakerSetup.mFrontLeft.mDelay;
                break;
            case FRONT_RIGHT:
                speaker_Delay = mSpeakerSetup.mFrontRight.mDelay;
                break;
            case CENTER:
                speaker_Delay = mSpeakerSetup.mCenter.mDelay;
                break;
            case SUBWOOFER:
                speaker_Delay = mSpeakerSetup.mSubwoofer.mDelay;
                break;
            case REAR_LEFT:
                speaker_Delay = mSpeakerSetup.mRearLeft.mDelay;
                break;
            case REAR_RIGHT:
                speaker_Delay = mSpeakerSetup.mRearRight.mDelay;
                break;
            case SIDE_LEFT:
                speaker_Delay = mSpeakerSetup.mSideLeft.mDelay;
                break;
            case SIDE_RIGHT:
                speaker_Delay = mSpeakerSetup.mSideRight.mDelay;
                break;
            default:
                speaker_Delay = SPEAKER_DELAY_MIN;
        }

        return speaker_Delay;
    }

    /**
     * Storage only. setSpeakerDistance calls this for the changed speaker alone, while
     * handleSpeakerDelay calls it for every speaker reported by the device.
     */
    private void updateSpeakerDelay(SPEAKER_TYPE speakerType, float speaker_Delay) {
        switch (speakerType) {
            case FRONT_LEFT:
                mSpeakerSetup.mFrontLeft.mDelay = speaker_Delay;
                break;
            case FRONT_RIGHT:
                mSpeakerSetup.mFrontRight.mDelay = speaker_Delay;
                break;
            case CENTER:
                mSpeakerSetup.mCenter.mDelay = speaker_Delay;
                break;
            case SUBWOOFER:
                mSpeakerSetup.mSubwoofer.mDelay = speaker_Delay;
                break;
            case REAR_LEFT:
                mSpeakerSetup.mRearLeft.mDelay = speaker_Delay;
                break;
            case REAR_RIGHT:
                mSpeakerSetup.mRearRight.mDelay = speaker_Delay;
                break;
            case SIDE_LEFT:
                mSpeakerSetup.mSideLeft.mDelay = speaker_Delay;
                break;
            case SIDE_RIGHT:
                mSpeakerSetup.mSideRight.mDelay = speaker_Delay;
                break;
            default:
                break;
        }
    }

    /**
     * Reads the field into a local so a cleanup between the null check and the loop cannot change
     * the reference being iterated. Sends the position already stored in mSpeakerSetup.
     */
    private void updateCenterSpeakerPositionListeners() {
        SharedObserverListeners<SpkPositionListener> positionListeners = mSpkPositionListeners;
        if (null != positionListeners) {
            for (SpkPositionListener listener : positionListeners.getCopy()) {
                CtUtilityLogger.d(TAG, "updateCenterSpeakerPositionListeners: " + listener.getClass().getName());
                listener.updateCenterSpeakerPosition(mSpeakerSetup.mCenterPosition);
            }
        }
    }

    /**
     * Calls the per-speaker distance method on each position listener. The switch covers every
     * SPEAKER_TYPE, so each listener gets exactly one call.
     */
    private void updateSpeakerDistanceListeners(SPEAKER_TYPE speakerType, float speaker_Distance) {
        SharedObserverListeners<SpkPositionListener> positionListeners = mSpkPositionListeners;
        if (null != positionListeners) {
            for (SpkPositionListener listener : positionListeners.getCopy()) {
                CtUtilityLogger.d(TAG, "updateSpeakerDistanceListeners: " + listener.getClass().getName());
                switch (speakerType) {
                    case FRONT_LEFT:
                        listener.updateFrontLeftSpeakerDistance(speaker_Distance);
                        break;
                    case FRONT_RIGHT:
                        listener.updateFrontRightSpeakerDistance(speaker_Distance);
                        break;
                    case CENTER:
                        listener.updateCenterSpeakerDistance(speaker_Distance);
                        break;
                    case SUBWOOFER:
                        listener.updateSubwooferSpeakerDistance(speaker_Distance);
                        break;
                    case REAR_LEFT:
                        listener.updateRearLeftSpeakerDistance(speaker_Distance);
                        break;
                    case REAR_RIGHT:
                        listener.updateRearRightSpeakerDistance(speaker_Distance);
                        break;
                    case SIDE_LEFT:
                        listener.updateSideLeftSpeakerDistance(speaker_Distance);
                        break;
                    case SIDE_RIGHT:
                        listener.updateSideRightSpeakerDistance(speaker_Distance);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns the stored inverse flag, true meaning inverted, as last set or reported.
     */
    public boolean currentSpeakerPolarity(SPEAKER_TYPE speakerType) {
        boolean speaker_Inverse;
        switch (speakerType) {
            case FRONT_LEFT:
                speaker_Inverse = mSpeakerSetup.mFrontLeft.mInverse;
                break;
            case FRONT_RIGHT:
                speaker_Inverse = mSpeakerSetup.mFrontRight.mInverse;
                break;
            case CENTER:
                speaker_Inverse = mSpeakerSetup.mCenter.mInverse;
                break;
            case SUBWOOFER:
                speaker_Inverse = mSpeakerSetup.mSubwoofer.mInverse;
                break;
            case REAR_LEFT:
                speaker_Inverse = mSpeakerSetup.mRearLeft.mInverse;
                break;
            case REAR_RIGHT:
                speaker_Inverse = mSpeakerSetup.mRearRight.mInverse;
                break;
            case SIDE_LEFT:
                speaker_Inverse = mSpeakerSetup.mSideLeft.mInverse;
                break;
            case SIDE_RIGHT:
                speaker_Inverse = mSpeakerSetup.mSideRight.mInverse;
                break;
            default:
                speaker_Inverse = false;
        }

        return speaker_Inverse;
    }

    /**
     * Storage only. The callers choose whether to also write the device and notify listeners.
     */
    private void updateSpeakerPolarity(SPEAKER_TYPE speakerType, boolean inverted) {
        switch (speakerType) {
            case FRONT_LEFT:
                mSpeakerSetup.mFrontLeft.mInverse = inverted;
                break;
            case FRONT_RIGHT:
                mSpeakerSetup.mFrontRight.mInverse = inverted;
                break;
            case CENTER:
                mSpeakerSetup.mCenter.mInverse = inverted;
                break;
            case SUBWOOFER:
                mSpeakerSetup.mSubwoofer.mInverse = inverted;
                break;
            case REAR_LEFT:
                mSpeakerSetup.mRearLeft.mInverse = inverted;
                break;
            case REAR_RIGHT:
                mSpeakerSetup.mRearRight.mInverse = inverted;
                break;
            case SIDE_LEFT:
                mSpeakerSetup.mSideLeft.mInverse = inverted;
                break;
            case SIDE_RIGHT:
                mSpeakerSetup.mSideRight.mInverse = inverted;
                break;
            default:
                break;
        }
    }

    /**
     * Same local-copy and null-check pattern as the other notify helpers. Each polarity listener
     * gets the one method that matches the speaker.
     */
    private void updateSpeakerPolarityListeners(SPEAKER_TYPE speakerType, boolean speaker_Inverse) {
        SharedObserverListeners<SpkPolarityListener> polarityListeners = mSpkPolarityListeners;
        if (null != polarityListeners) {
            for (SpkPolarityListener listener : polarityListeners.getCopy()) {
                CtUtilityLogger.d(TAG, "updateSpeakerPolarityListeners: " + listener.getClass().getName());
                switch (speakerType) {
                    case FRONT_LEFT:
                        listener.updateFrontLeftSpeakerPolarity(speaker_Inverse);
                        break;
                    case FRONT_RIGHT:
                        listener.updateFrontRightSpeakerPolarity(speaker_Inverse);
                        break;
                    case CENTER:
                        listener.updateCenterSpeakerPolarity(speaker_Inverse);
                        break;
                    case SUBWOOFER:
                        listener.updateSubwooferSpeakerPolarity(speaker_Inverse);
                        break;
                    case REAR_LEFT:
                        listener.updateRearLeftSpeakerPolarity(speaker_Inverse);
                        break;
                    case REAR_RIGHT:
                        listener.updateRearRightSpeakerPolarity(speaker_Inverse);
                        break;
                    case SIDE_LEFT:
                        listener.updateSideLeftSpeakerPolarity(speaker_Inverse);
                        break;
                    case SIDE_RIGHT:
                        listener.updateSideRightSpeakerPolarity(speaker_Inverse);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns the stored level, which increaseSpeakerLevel and decreaseSpeakerLevel step from. It
     * may hold a value outside -20..20 if one was set or reported.
     */
    public float currentSpeakerLevel(SPEAKER_TYPE speakerType) {
        float speaker_Level;
        switch (speakerType) {
            case FRONT_LEFT:
                speaker_Level = mSpeakerSetup.mFrontLeft.mLevel;
                break;
            case FRONT_RIGHT:
                speaker_Level = mSpeakerSetup.mFrontRight.mLevel;
                break;
            case CENTER:
                speaker_Level = mSpeakerSetup.mCenter.mLevel;
                break;
            case SUBWOOFER:
                speaker_Level = mSpeakerSetup.mSubwoofer.mLevel;
                break;
            case REAR_LEFT:
                speaker_Level = mSpeakerSetup.mRearLeft.mLevel;
                break;
            case REAR_RIGHT:
                speaker_Level = mSpeakerSetup.mRearRight.mLevel;
                break;
            case SIDE_LEFT:
                speaker_Level = mSpeakerSetup.mSideLeft.mLevel;
                break;
            case SIDE_RIGHT:
                speaker_Level = mSpeakerSetup.mSideRight.mLevel;
                break;
            default:
                speaker_Level = SPEAKER_LEVEL_MIN;
        }

        return speaker_Level;
    }

    /**
     * Storage only. setSpeakerLevel and handleSpeakerLevel both call this before notifying level
     * listeners.
     */
    private void updateSpeakerLevel(SPEAKER_TYPE speakerType, float speaker_Level) {
        switch (speakerType) {
            case FRONT_LEFT:
                mSpeakerSetup.mFrontLeft.mLevel = speaker_Level;
                break;
            case FRONT_RIGHT:
                mSpeakerSetup.mFrontRight.mLevel = speaker_Level;
                break;
            case CENTER:
                mSpeakerSetup.mCenter.mLevel = speaker_Level;
                break;
            case SUBWOOFER:
                mSpeakerSetup.mSubwoofer.mLevel = speaker_Level;
                break;
            case REAR_LEFT:
                mSpeakerSetup.mRearLeft.mLevel = speaker_Level;
                break;
            case REAR_RIGHT:
                mSpeakerSetup.mRearRight.mLevel = speaker_Level;
                break;
            case SIDE_LEFT:
                mSpeakerSetup.mSideLeft.mLevel = speaker_Level;
                break;
            case SIDE_RIGHT:
                mSpeakerSetup.mSideRight.mLevel = speaker_Level;
                break;
            default:
                break;
        }
    }

    /**
     * Each level listener gets the one per-speaker method matching speakerType.
     */
    private void updateSpeakerLevelListeners(SPEAKER_TYPE speakerType, float speaker_Level) {
        SharedObserverListeners<SpkLevelListener> levelListeners = mSpkLevelListeners;
        if (null != levelListeners) {
            for (SpkLevelListener listener : levelListeners.getCopy()) {
                CtUtilityLogger.d(TAG, "updateSpeakerLevelListeners: " + listener.getClass().getName());
                switch (speakerType) {
                    case FRONT_LEFT:
                        listener.updateFrontLeftSpeakerLevel(speaker_Level);
                        break;
                    case FRONT_RIGHT:
                        listener.updateFrontRightSpeakerLevel(speaker_Level);
                        break;
                    case CENTER:
                        listener.updateCenterSpeakerLevel(speaker_Level);
                        break;
                    case SUBWOOFER:
                        listener.updateSubwooferSpeakerLevel(speaker_Level);
                        break;
                    case REAR_LEFT:
                        listener.updateRearLeftSpeakerLevel(speaker_Level);
                        break;
                    case REAR_RIGHT:
                        listener.updateRearRightSpeakerLevel(speaker_Level);
                        break;
                    case SIDE_LEFT:
                        listener.updateSideLeftSpeakerLevel(speaker_Level);
                        break;
                    case SIDE_RIGHT:
                        listener.updateSideRightSpeakerLevel(speaker_Level);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds a 30-entry schedule that alternates the chosen speaker with front left, 15 times. At
     * 2 s per entry, starts run from 0 to 58 s and the stop is queued at 60 s. If the chosen
     * speaker is front left, every entry is front left.
     */
    public void startSpeakerCalibrationTest(SPEAKER_TYPE speakerType) {
        ArrayList<SPEAKER_TYPE> speakerTestTypes = new ArrayList<SPEAKER_TYPE>();
        for (int index = 0; index < SPEAKER_TEST_REPEAT_CYCLE; index++) {
            speakerTestTypes.add(speakerType);
            speakerTestTypes.add(SPEAKER_TYPE.FRONT_LEFT);
        }

        startSpeakerTest(speakerTestTypes);
    }

    /**
     * A one-entry schedule: a start at once and a stop after 2 s.
     */
    public void startSpeakerTest(SPEAKER_TYPE speakerType) {
        ArrayList<SPEAKER_TYPE> speakerTestTypes = new ArrayList<SPEAKER_TYPE>();
        speakerTestTypes.add(speakerType);

        startSpeakerTest(speakerTestTypes);
    }

    /**
     * Plays each configured speaker in turn, in the listed order. Example: 5.1 gives six starts at
     * 0, 2, 4, 6, 8 and 10 s and a stop at 12 s. A configuration matching no case leaves the list
     * empty, and startSpeakerTest then queues nothing.
     */
    public void startSpeakerTest() {
        ArrayList<SPEAKER_TYPE> speakerTestTypes = new ArrayList<SPEAKER_TYPE>();
        SpkConfigurationSettings.SPEAKER_CONFIGURATION speakerConfiguration = getCurrentSpeakerConfiguration();
        switch (speakerConfiguration) {
            case STEREO_2_0:
                speakerTestTypes.add(SPEAKER_TYPE.FRONT_LEFT);
                speakerTestTypes.add(SPEAKER_TYPE.FRONT_RIGHT);
                break;
            case MULTI_CHANNEL_2_1:
                speakerTestTypes.add(SPEAKER_TYPE.FRONT_LEFT);
                speakerTestTypes.add(SPEAKER_TYPE.FRONT_RIGHT);
                speakerTestTypes.add(SPEAKER_TYPE.SUBWOOFER);
                break;
            case MULTI_CHANNEL_3_0:
                speakerTestTypes.add(SPEAKER_TYPE.FRONT_LEFT);
                speakerTestTypes.add(SPEAKER_TYPE.CENTER);
                speakerTestTypes.add(SPEAKER_TYPE.FRONT_RIGHT);
                break;
            case MULTI_CHANNEL_3_1:
                speakerTestTypes.add(SPEAKER_TYPE.FRONT_LEFT);
                speakerTestTypes.add(SPEAKER_TYPE.CENTER);
                speakerTestTypes.add(SPEAKER_TYPE.FRONT_RIGHT);
                speakerTestTypes.add(SPEAKER_TYPE.SUBWOOFER);
                break;
            case MULTI_CHANNEL_4_0:
                speakerTestTypes.add(SPEAKER_TYPE.FRONT_LEFT);
                speakerTestTypes.add(SPEAKER_TYPE.FRONT_RIGHT);
                speakerTestTypes.add(SPEAKER_TYPE.REAR_RIGHT);
                speakerTestTypes.add(SPEAKER_TYPE.REAR_LEFT);
                break;
            case MULTI_CHANNEL_4_1:
                speakerTestTypes.add(SPEAKER_TYPE.FRONT_LEFT);
                speakerTestTypes.add(SPEAKER_TYPE.FRONT_RIGHT);
                speakerTestTypes.add(SPEAKER_TYPE.REAR_RIGHT);
                speakerTestTypes.add(SPEAKER_TYPE.REAR_LEFT);
                speakerTestTypes.add(SPEAKER_TYPE.SUBWOOFER);
                break;
            case MULTI_CHANNEL_5_0:
                speakerTestTypes.add(SPEAKER_TYPE.FRONT_LEFT);
                speakerTestTypes.add(SPEAKER_TYPE.CENTER);
                speakerTestTypes.add(SPEAKER_TYPE.FRONT_RIGHT);
                speakerTestTypes.add(SPEAKER_TYPE.REAR_RIGHT);
                speakerTestTypes.add(SPEAKER_TYPE.REAR_LEFT);
                break;
            case MULTI_CHANNEL_5_1:
                speakerTestTypes.add(SPEAKER_TYPE.FRONT_LEFT);
                speakerTestTypes.add(SPEAKER_TYPE.CENTER);
                speakerTestTypes.add(SPEAKER_TYPE.FRONT_RIGHT);
                speakerTestTypes.add(SPEAKER_TYPE.REAR_RIGHT);
                speakerTestTypes.add(SPEAKER_TYPE.REAR_LEFT);
                speakerTestTypes.add(SPEAKER_TYPE.SUBWOOFER);
                break;
        }

        startSpeakerTest(speakerTestTypes);
    }

    /**
     * An empty or null schedule returns before anything is cleared or queued, so a running test
     * keeps going.
     */
    private void startSpeakerTest(ArrayList<SPEAKER_TYPE> speakerTestTypes) {
        if (speakerTestTypes == null || speakerTestTypes.size() <= 0)
            return;

        // Clears every pending start and stop from an earlier test, so two schedules never
        // interleave on the shared handler.
        sStaticSpeakerTestHandler.removeCallbacksAndMessages(null);

        int offset = 0;
        for (SPEAKER_TYPE testSpeaker : speakerTestTypes) {
            // Each start asks the device for a 4-unit burst (twice SPEAKER_TEST_DURATION) while
            // the starts are only 2000 ms apart. A speaker with no mask (side speakers) is still
            // queued, with mask 0.
            Message message = Message.obtain(sStaticSpeakerTestHandler, START_SPEAKER_TEST, new SpeakerTestDetails(getSpeakerTestChannelMask(testSpeaker), SPEAKER_TEST_DURATION * 2));
            // The n-th entry (from 0) runs at n × 2000 ms. Example: the third entry runs at 4000
            // ms.
            sStaticSpeakerTestHandler.sendMessageDelayed(message, offset * SPEAKER_TEST_DURATION * 1000);
            offset++;
        }

        // offset now equals the entry count, so the stop lands one step after the last start.
        // Example: 3 entries, with starts at 0, 2000 and 4000 ms and the stop at 6000 ms.
        sStaticSpeakerTestHandler.sendEmptyMessageDelayed(STOP_SPEAKER_TEST, offset * SPEAKER_TEST_DURATION * 1000);
    }

    /**
     * Plays all given speakers at once: their masks are ORed into a single start that is sent
     * immediately, and a stop follows 120 s later.
     */
    public void startMultiSpeakerTest(ArrayList<SPEAKER_TYPE> multiSpeakerTestTypes) {
        if (multiSpeakerTestTypes != null && multiSpeakerTestTypes.size() > 0) {
            sStaticSpeakerTestHandler.removeCallbacksAndMessages(null);

            // Example: front left, center and front right give 1 | 4 | 2 = 7. Side speakers add 0
            // and so have no effect on the mask.
            int channelMask = 0;
            for (SPEAKER_TYPE testSpeaker : multiSpeakerTestTypes) {
                channelMask |= getSpeakerTestChannelMask(testSpeaker);
            }

            // The device is asked for 240 units (twice MULTI_SPEAKER_TEST_DURATION), while the
            // queued stop below runs after 120000 ms.
            Message message = Message.obtain(sStaticSpeakerTestHandler, START_SPEAKER_TEST,
                    new SpeakerTestDetails(channelMask, MULTI_SPEAKER_TEST_DURATION * 2));
            sStaticSpeakerTestHandler.sendMessage(message);
        }
        // This line is outside the if, so it runs for null or empty input too and queues a stop
        // 120 s later without clearing earlier messages.
        sStaticSpeakerTestHandler.sendEmptyMessageDelayed(STOP_SPEAKER_TEST, MULTI_SPEAKER_TEST_DURATION * 1000);
    }

    /**
     * Immutable message payload pairing the channel mask with the duration handed to the device.
     * It is read back in StaticSpeakerTestHandler.handleMessage.
     */
    class SpeakerTestDetails {
        int mChannelMask;
        int mDuration;

        public int getChannelMask() {
            return mChannelMask;
        }

        public int getDuration() {
            return mDuration;
        }

        public SpeakerTestDetails(int channelMask, int duration) {
            mChannelMask = channelMask;
            mDuration = duration;
        }
    }

    /**
     * Static nested class holding the instance only through a WeakReference, so queued test
     * messages do not keep a SpkSetupSettings alive.
     */
    static class StaticSpeakerTestHandler extends Handler {
        WeakReference<SpkSetupSettings> mTarget = null;

        StaticSpeakerTestHandler(SpkSetupSettings target) {
            mTarget = new WeakReference<SpkSetupSettings>(target);
        }

        /**
         * Runs on the handler's Looper. A start forwards the payload's mask and duration to
         * startWhiteNoiseControl; a stop calls stopWhiteNoiseControl.
         */
        @Override
        public void handleMessage(Message msg) {
            SpkSetupSettings spkSetupSettings = mTarget.get();
            // The message is dropped if the instance has been collected or cleaned up, since both
            // white-noise methods call mServices directly.
            if (spkSetupSettings != null && spkSetupSettings.mServices != null) {
                if (msg.what == START_SPEAKER_TEST) {
                    // Only start messages carry a SpeakerTestDetails. The stop is queued with
                    // sendEmptyMessageDelayed, so its obj is not read.
                    SpeakerTestDetails speakerTestDetails = (SpeakerTestDetails) msg.obj;
                    spkSetupSettings.startWhiteNoiseControl(speakerTestDetails.getChannelMask(), speakerTestDetails.getDuration());
                } else if (msg.what == STOP_SPEAKER_TEST) {
                    spkSetupSettings.stopWhiteNoiseControl();
                }
            }
        }
    }

    /**
     * One bit per speaker: bits 0 to 5 are left, right, center, subwoofer, surround left and
     * surround right. getSpeakerTestSpeakers decodes the same bits, so the two methods must change
     * together.
     */
    private int getSpeakerTestChannelMask(SPEAKER_TYPE testSpeaker) {
        int channelMask;
        switch (testSpeaker) {
            case FRONT_LEFT:
                channelMask = 1; // Left
                break;
            case FRONT_RIGHT:
                channelMask = 2; // Right
                break;
            case CENTER:
                channelMask = 4; // Center
                break;
            case SUBWOOFER:
                channelMask = 8; // Subwoofer
                break;
            case REAR_LEFT:
                channelMask = 16; // Surround Left
                break;
            case REAR_RIGHT:
                channelMask = 32; // Surround Right
                break;
            // SIDE_LEFT and SIDE_RIGHT fall here, giving mask 0. A start with mask 0 decodes to no
            // speakers, so test listeners are not called for it.
            default:
                channelMask = 0;
        }

        return channelMask;
    }
    
    /**
     * Inverse of getSpeakerTestChannelMask, returning speakers in bit order. Example: mask 7 gives
     * front left, front right and center; mask 0 gives an empty list.
     */
    private ArrayList<SPEAKER_TYPE> getSpeakerTestSpeakers(int channelMask) {
        ArrayList<SPEAKER_TYPE> speakerTypes = new ArrayList<>();

        if ((1 & channelMask) != 0) {
            speakerTypes.add(SPEAKER_TYPE.FRONT_LEFT); // Left
        }

        if ((2 & channelMask) != 0) {
            speakerTypes.add(SPEAKER_TYPE.FRONT_RIGHT); // Right
        }

        if ((4 & channelMask) != 0) {
            speakerTypes.add(SPEAKER_TYPE.CENTER); // Center
        }

        if ((8 & channelMask) != 0) {
            speakerTypes.add(SPEAKER_TYPE.SUBWOOFER); // Subwoofer
        }

        if ((0x10 & channelMask) != 0) {
            speakerTypes.add(SPEAKER_TYPE.REAR_LEFT); // Surround Left
        }

        if ((0x20 & channelMask) != 0) {
            speakerTypes.add(SPEAKER_TYPE.REAR_RIGHT); // Surround Right
        }
        
        return speakerTypes;
    }

    /**
     * Starts the device first, then tells test listeners which speakers are playing, decoded from
     * the mask so single and multi tests share this path.
     */
    private void startWhiteNoiseControl(int channel_Mask, int duration) {
        CtUtilityLogger.i(TAG, "startWhiteNoiseControl() - channel_mask: " + channel_Mask + " duration: " + duration);
        mServices.startWhiteNoiseControl(channel_Mask, duration);

        if (mSpkTestListeners != null) {
            ArrayList<SPEAKER_TYPE> speakerTestTypes = getSpeakerTestSpeakers(channel_Mask);
            // One decoded speaker calls the single-speaker callback; several call the multi
            // callback with the full list; none (mask 0) calls neither.
            if (speakerTestTypes.size() == 1) {
                for (SpkTestListener listener : mSpkTestListeners.getCopy()) {
                    listener.updateSpeakerTestStarted(speakerTestTypes.get(0));
                }
            } else if (speakerTestTypes.size() > 1) {
                for (SpkTestListener listener : mSpkTestListeners.getCopy()) {
                    listener.updateMultiSpeakerTestStarted(speakerTestTypes);
                }
            }
        }
    }

    /**
     * Cancels every queued start and the queued stop first, so no later start re-opens the test.
     * Then it stops at once, and listeners get updateSpeakerTestStopped.
     */
    public void stopSpeakerTest() {
        sStaticSpeakerTestHandler.removeCallbacksAndMessages(null);
        stopWhiteNoiseControl();
    }
    
    /**
     * Shared by the queued stop message and stopSpeakerTest. It reads the listener set into a
     * local before the null check, like the other notify helpers.
     */
    private void stopWhiteNoiseControl() {
        mServices.stopWhiteNoiseControl();

        SharedObserverListeners<SpkTestListener> testListeners = mSpkTestListeners;
        if (testListeners != null) {
            for (SpkTestListener listener : testListeners.getCopy()) {
                listener.updateSpeakerTestStopped();
            }
        }
    }
}
