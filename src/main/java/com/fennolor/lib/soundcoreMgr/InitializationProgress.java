/*
 * Runs device feature discovery. It sends a chain of query commands, turns each reply into support
 * flags, masks and tables, and decides when discovery is finished. startInitialization sends the
 * opening queries. processResponse then reads the command from byte 1 of each reply and hands the
 * payload, which starts at byte 3, to a handler. Handlers for group masks send the next queries,
 * and every handler that finishes a step sets a completion flag and calls
 * checkQueryFeatureComplete. That check treats any unsupported group as done and, once all four
 * groups are done, latches mFeatureQueried and calls onQueryCompleted.
 */
package com.fennolor.lib.soundcoreMgr;

import static com.fennolor.lib.soundcoreMgr.Utility.formIntLE;
import static com.fennolor.lib.soundcoreMgr.Utility.isFeatureSupported;
import static com.fennolor.lib.soundcoreMgr.Utility.unsigned;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.fennolor.lib.soundcoreMgr.CtSoundCoreManager.EVENT;
import com.fennolor.lib.soundcoreMgr.stBatteryControl.StatusSupport;
import com.fennolor.lib.soundcoreMgr.stFeatureControl.Feature;
import com.fennolor.lib.soundcoreMgr.stFeatureControl.Permission;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManagerEvents;

import java.util.ArrayList;
import java.util.Observable;

/**
 * Keeps all discovery state in package-visible fields. As an Observable, it notifies observers
 * without an argument when checkQueryFeatureComplete finds every group finished.
 */
class InitializationProgress extends Observable {

    private static final String TAG = "InitializationProgress";

    // Feature supported status
    boolean mFeatureQueried = false;
    boolean mMalcolmSubfeatureQueried = false;
    boolean mHardwareSubfeatureQueried = false;
    /**
     * Per-group flags recording that the group's mask reply has been handled, which lets
     * querySubFeatures skip resending that group's query. mHardwareSubfeatureDetailsQueried is
     * different: it latches once every supported hardware sub-feature has finished its follow-up
     * query.
     */
    boolean mHardwareSubfeatureDetailsQueried = false;
    boolean mAdvancedSubfeatureQueried = false;
    boolean mFeatureCtrlSubfeatureQueried = false;

    /**
     * Group support bits set from the command 5 reply. A group left false starts as complete in
     * checkQueryFeatureComplete, so discovery never waits on it.
     */
    boolean mIsGeneralSupported = false;
    boolean mIsMalcolmEfxSupported = false;
    boolean mIsHwCtrlSupported = false;
    boolean mIsAdvCtrlSupported = false;
    boolean mIsFeatureCtrlSupported = false;

    /**
     * Profile support is only ever switched on in this class, from the Malcolm sub-feature mask.
     * When it is true, the Malcolm group needs both the speaker and microphone profile completion
     * flags as well as parameter init.
     */
    boolean mIsMalcolmProfileSupported = false;
    boolean mMalcolmParamInitComplete = false;
    boolean mSpkProfileInitComplete = false;
    boolean mMicProfileInitComplete = false;

    // Malcolm Control Info
    int mSupportedMalcolmSubFeatureMask = 0;
    /**
     * Parameter values from the command 20 reply, keyed by parameter ID, with one map per known
     * module ID. A repeated parameter ID overwrites the earlier value.
     */
    SparseIntArray mMalcolmParamConfig = new SparseIntArray();
    SparseIntArray mMalcolmParamConfigVIP = new SparseIntArray();
    SparseIntArray mMalcolmParamConfigDDD = new SparseIntArray();

    /**
     * Parameter ranges from the command 21 reply, split by module ID the same way as the value
     * maps above.
     */
    SparseArray<stParamRange> mMalcolmParamCustomRange = new SparseArray<stParamRange>();
    SparseArray<stParamRange> mMalcolmParamCustomRangeVIP = new SparseArray<stParamRange>();
    SparseArray<stParamRange> mMalcolmParamCustomRangeDDD = new SparseArray<stParamRange>();

    // Hardware Control Info
    boolean mIsAudioControlSupported = false;
    /**
     * Hardware sub-feature bits from the command 32 reply mask. They are only ever set true here,
     * so a later mask lacking a bit leaves an earlier true flag in place.
     */
    boolean mIsHwButtonSupported = false;
    boolean mIsBatteryControlSupported = false;
    boolean mIsSpeakerConfigurationSupported = false;
    boolean mIsMixerControlSupported = false;
    boolean mIsSpeakerModelSelectionControlSupported = false;
    boolean mIsSpeakerPresetSelectionControlSupported = false;

    /**
     * Completion flags for the four hardware sub-features that need a follow-up query. The mixer,
     * speaker model and speaker preset bits have no follow-up query and so have no flag here.
     */
    boolean mAudioLevelInitComplete = false;
    boolean mHardwareButtonInitComplete = false;
    boolean mBatteryControlInitComplete = false;
    boolean mSpeakerConfigurationInitComplete = false;

    long mSupportedHardwareSubFeatureMask = 0;
    long mSupportedHardwareButtonMask = 0;
    /**
     * Status support mask from hardware button sub-operation 3. It is kept apart from the button
     * mask above, which comes from sub-operation 2.
     */
    long mSupportedHardwareButtonStatusSupportMask = 0;
    int mSupportedSpeakerConfigurationMask = 0;

    // Advanced Control Info
    boolean mIsBTAutoConnectSupported = false;
    /**
     * Advanced sub-feature bits from the command 48 reply. Unlike the hardware bits, each reply
     * overwrites all of them, so a bit missing from a later mask clears its flag.
     */
    boolean mIsRoomCalibrationSupported = false;
    boolean mIsBTModularSystemSetupSupported = false;
    boolean mIsI2CPassthroughSupported = false;
    boolean mIsLEDControlSupported = false;
    boolean mIsJackSelectorControlSupported = false;
    boolean mIsWhiteNoiseControlSupported = false;

    /**
     * Only LED and jack selector control send follow-up queries, so only they carry completion
     * flags.
     */
    boolean mLEDControlInitComplete = false;
    boolean mJackSelectorControlInitComplete = false;

    long mSupportedLEDControlMask = 0;

    // Feature Control Info
    boolean mFeatureControlReadWriteInitComplete = false;
    /**
     * The read-write, read-only and write-only permission groups of command 57. Sub-operations 2,
     * 3 and 4 set them, as does a failing acknowledge. mFeatureCtrlSubfeatureQueried becomes true
     * only when all three are set.
     */
    boolean mFeatureControlReadOnlyInitComplete = false;
    boolean mFeatureControlWriteOnlyInitComplete = false;

    // Hardware Control Table
    stBatteryControl mBatteryControl = null;
    /**
     * mBatteryControl above is created when the battery queries go out. mFeatureControl is created
     * by the first feature-control reply of any permission group, and every later group adds to
     * that same object.
     */
    stFeatureControl mFeatureControl = null;

    /**
     * Rebuilt from each command 33 reply. Positions in this list are the control indices used by
     * the command 34 request and its reply.
     */
    ArrayList<stAudioControl> mAudioControlList = null;

    /**
     * Profile lists for type 0 (playback) and type 1 (record). Each command 25 reply replaces the
     * list for its own type.
     */
    ArrayList<stProfileInfo> mMalcolmProfilePlayback = null;
    ArrayList<stProfileInfo> mMalcolmProfileRecord = null;
    /**
     * Profile totals indexed by type: slot 0 holds the playback total and slot 1 the record total.
     */
    byte[] mProfileTotal = { 0, 0 };

    /**
     * Null until a jack selector reply with sub-operation 2 arrives; each such reply then replaces
     * it.
     */
    ArrayList<Integer> mSupportedJackSelectorControlList;

    /**
     * Only sends the opening queries; every later step is driven by replies passed to
     * processResponse.
     */
    void startInitialization() {
        CtUtilityLogger.d(TAG, "start device initialization");

        queryFeatures();
    }

    /**
     * Notify device initialization completion.
     */
    void onQueryCompleted() {
        CtUtilityLogger.d(TAG, "device initialization completed");

        // setChanged must come first, because Observable.notifyObservers does nothing unless the
        // changed flag is set. notifyObservers also clears the flag afterwards.
        setChanged();
        notifyObservers();
        giveNotification(EVENT.QUERY_FEATURE_COMPLETE);
    }

    /**
     * Every outgoing command goes through the manager singleton. At each call in this class,
     * length equals payload.length, or 0 when the payload is null.
     */
    private void sendCommand(int command, byte[] payload, int length) {
        CtSoundCoreManager.instance().sendCommand(command, payload, length);
    }

    /**
     * Two overloads forward to the manager singleton: this one carries an info array with the
     * event, and the one below sends the event alone.
     */
    private void giveNotification(CtBluetoothDeviceManagerEvents inEventId, Object[] inEventInfo) {
        CtSoundCoreManager.instance().giveNotification(inEventId, inEventInfo);
    }

    private void giveNotification(EVENT inEventId) {
        CtSoundCoreManager.instance().giveNotification(inEventId);
    }

    // ================================================================
    // Feature Query
    // ================================================================

    /**
     * ================================================================
     * Query features
     * ================================================================
     */
    private void queryFeatures() {
        // Four opening queries. processResponse dispatches only the reply to command 5, and that
        // handler starts the whole sub-feature chain.
        byte[] payload;

        payload = new byte[] { 0, 1 };
        sendCommand(1, payload, payload.length);

        payload = new byte[] { 0 };
        sendCommand(7, payload, payload.length);

        sendCommand(3, null, 0);
        sendCommand(5, null, 0);
    }

    /**
     * ================================================================
     * Query sub-features
     * ================================================================
     */
    private void querySubFeatures() {
        // Each supported group either sends its sub-feature query or, if its mask reply was
        // already handled (for example, a second command 5 reply), re-derives completion flags
        // without sending anything.
        if (mIsMalcolmEfxSupported) {
            if (!mMalcolmSubfeatureQueried) {
                sendCommand(16, null, 0);
            } else {
                // mMalcolmSubfeatureQueried is true on this branch, so this marks parameter init
                // complete.
                mMalcolmParamInitComplete = mMalcolmSubfeatureQueried;
            }
        }

        if (mIsHwCtrlSupported) {
            if (!mHardwareSubfeatureQueried) {
                sendCommand(32, null, 0);
            } else if (mHardwareSubfeatureDetailsQueried){
                mAudioLevelInitComplete = mIsAudioControlSupported;
                mHardwareButtonInitComplete = mIsHwButtonSupported;
                mBatteryControlInitComplete = mIsBatteryControlSupported;
                mSpeakerConfigurationInitComplete = mIsSpeakerConfigurationSupported;
            }
        }

        if (mIsAdvCtrlSupported) {
            if (!mAdvancedSubfeatureQueried) {
                sendCommand(48, null, 0);
            } else {
                mLEDControlInitComplete = mIsLEDControlSupported;
                mJackSelectorControlInitComplete = mIsJackSelectorControlSupported;
            }
        }

        // Asks for the three permission groups through command 57 with sub-operations 2, 3 and 4.
        // processFeatureControl and processAcknowledge set the matching flags in that order. Once
        // all three are complete, nothing is resent.
        if (mIsFeatureCtrlSupported && !mFeatureCtrlSubfeatureQueried) {
            byte[] payload;
            payload = new byte[] {
                (byte) (2)
            };
            sendCommand(57, payload, payload.length);

            payload = new byte[] {
                (byte) (3)
            };
            sendCommand(57, payload, payload.length);

            payload = new byte[] {
                (byte) (4)
            };
            sendCommand(57, payload, payload.length);
        }

        // Needed when no query went out here: every group is unsupported or already complete, so
        // no reply would arrive to trigger the completion check.
        checkQueryFeatureComplete();
    }

    /**
     * Recomputes each group's completion from the flags and fires onQueryCompleted when all four
     * are done. Every handler calls it after updating its flags. Its only writes are the hardware
     * details flag and the final mFeatureQueried latch, and once the latch is set it returns at
     * once.
     */
    void checkQueryFeatureComplete() {
        if (mFeatureQueried) {
            return;
        }

        // A group the device lacks starts as done, and a supported one is decided below. Example:
        // a device reporting only hardware control leaves the other three true, so completion
        // waits on the hardware flags alone.
        boolean feature_MalcolmEfxInitComplete = !mIsMalcolmEfxSupported;
        boolean feature_HwCtrlInitComplete = !mIsHwCtrlSupported;
        boolean feature_AdvCtrlInitComplete = !mIsAdvCtrlSupported;
        boolean feature_FeatureCtrlInitComplete = !mIsFeatureCtrlSupported;

        if (mIsMalcolmEfxSupported) {
            feature_MalcolmEfxInitComplete = mMalcolmSubfeatureQueried && mMalcolmParamInitComplete;
            // With profiles, the playback and record profile replies are both needed. For device
            // IDs 14 and 12, the record side is marked done without a query.
            if (mIsMalcolmProfileSupported) {
                feature_MalcolmEfxInitComplete = feature_MalcolmEfxInitComplete && mSpkProfileInitComplete && mMicProfileInitComplete;
            }
        }

        if (mIsHwCtrlSupported) {
            // Computed only after the hardware mask reply. It becomes true when each of the four
            // sub-features is either unsupported (the !supported term) or initialised. Once true,
            // it is never recomputed.
            if (mHardwareSubfeatureQueried && !mHardwareSubfeatureDetailsQueried) {
                mHardwareSubfeatureDetailsQueried = (!mIsAudioControlSupported || mAudioLevelInitComplete)
                        && (!mIsHwButtonSupported || mHardwareButtonInitComplete)
                        && (!mIsBatteryControlSupported || mBatteryControlInitComplete)
                        && (!mIsSpeakerConfigurationSupported || mSpeakerConfigurationInitComplete);

                CtUtilityLogger.v(TAG, "checkQueryFeatureComplete() - m_hardware_subfeatureDetailsQueried:"
                        + mHardwareSubfeatureDetailsQueried);
            }

            // Needs both the mask reply and the details flag. The checks below AND in each
            // supported sub-feature's init flag again.
            feature_HwCtrlInitComplete = mHardwareSubfeatureQueried && mHardwareSubfeatureDetailsQueried;

            if (mIsAudioControlSupported) {
                feature_HwCtrlInitComplete = feature_HwCtrlInitComplete && mAudioLevelInitComplete;
            }

            if (mIsHwButtonSupported) {
                feature_HwCtrlInitComplete = feature_HwCtrlInitComplete && mHardwareButtonInitComplete;
            }

            if (mIsBatteryControlSupported) {
                feature_HwCtrlInitComplete = feature_HwCtrlInitComplete && mBatteryControlInitComplete;
            }

            if (mIsSpeakerConfigurationSupported) {
                feature_HwCtrlInitComplete = feature_HwCtrlInitComplete && mSpeakerConfigurationInitComplete;
            }

            CtUtilityLogger.v(TAG, "checkQueryFeatureComplete()- ac: supported: " + mIsAudioControlSupported
                    + ", init: " + mAudioLevelInitComplete + ", hw: supported: " + mIsHwButtonSupported
                    + ", init: " + mHardwareButtonInitComplete + ", bc: supported: " + mIsBatteryControlSupported
                    + ", init: " + mBatteryControlInitComplete + ", sp: supported: " + mIsSpeakerConfigurationSupported
                    + ", init: " + mSpeakerConfigurationInitComplete);
        }

        if (mIsAdvCtrlSupported) {
            // Needs the advanced mask reply, then LED and jack selector completion only for those
            // that are supported.
            feature_AdvCtrlInitComplete = mAdvancedSubfeatureQueried;

            if (mIsLEDControlSupported) {
                feature_AdvCtrlInitComplete = feature_AdvCtrlInitComplete && mLEDControlInitComplete;
            }
            if (mIsJackSelectorControlSupported) {
                feature_AdvCtrlInitComplete = feature_AdvCtrlInitComplete && mJackSelectorControlInitComplete;
            }
        }

        if (mIsFeatureCtrlSupported) {
            // True only once all three permission groups have been answered or acknowledged.
            feature_FeatureCtrlInitComplete = mFeatureCtrlSubfeatureQueried;
        }

        CtUtilityLogger.v(TAG, "feature_MalcolmEfxInitComplete=" + feature_MalcolmEfxInitComplete);
        CtUtilityLogger.v(TAG, "feature_HwCtrlInitComplete=" + feature_HwCtrlInitComplete);
        CtUtilityLogger.v(TAG, "feature_AdvCtrlInitComplete=" + feature_AdvCtrlInitComplete);
        CtUtilityLogger.v(TAG, "feature_FeatureCtrlInitComplete=" + feature_FeatureCtrlInitComplete);

        // mFeatureQueried is set before onQueryCompleted, so a check reached again while observers
        // are being notified returns at once instead of completing twice.
        if (feature_MalcolmEfxInitComplete && feature_HwCtrlInitComplete && feature_AdvCtrlInitComplete && feature_FeatureCtrlInitComplete) {
            CtUtilityLogger.v(TAG, "checkQueryFeatureComplete() - Query Feature Complete!");
            mFeatureQueried = true;
            onQueryCompleted();
        }
    }

    // ================================================================
    // Hardware Sub-Feature Initialization
    // ================================================================

    private void initHardwareSubFeatures() {
        // Sends follow-up queries only for sub-features whose bit was set. Their replies set the
        // completion flags that checkQueryFeatureComplete reads.
        if (mIsAudioControlSupported) {
            initSupportedAudioControls();
        }

        if (mIsHwButtonSupported) {
            initSupportedHardwareButtons();
        }

        if (mIsBatteryControlSupported) {
            initSupportedBatteryControl();
        }

        if (mIsSpeakerConfigurationSupported) {
            initSupportedSpeakerConfiguration();
        }
    }

    /**
     * Asks for the audio control list. processGetAudioControlInformation handles the reply and
     * then calls initSupportedAudioControlsLevel to request the ranges.
     */
    private boolean initSupportedAudioControls() {
        sendCommand(33, null, 0);

        return true;
    }

    /**
     * Builds a command 34 payload: a count byte followed by the list index of each control with a
     * volume. Example: in a five-entry list where indices 1 and 3 have volume, the payload is {2,
     * 1, 3}. Returns false when no control has a volume, so the caller marks audio-level init done
     * itself. The caller must have filled mAudioControlList first.
     */
    boolean initSupportedAudioControlsLevel() {
        boolean result = false;
        byte indexCount = 0;

        ArrayList<Byte> indexTable = new ArrayList<Byte>();
        for (byte i = 0; i < mAudioControlList.size(); i++) {
            if (mAudioControlList.get(i).hasVolume()) {
                indexTable.add(i);
            }
        }

        if (indexTable.size() > 0) {
            byte[] payload = new byte[indexTable.size() + 1];
            // indexCount walks the payload: slot 0 takes the count and slots 1 to n take the
            // indices.
            payload[indexCount++] = (byte) indexTable.size();

            for (int i = 0; i < indexTable.size(); i++) {
                payload[indexCount++] = indexTable.get(i);
            }

            sendCommand(34, payload, payload.length);
            result = true;
        }

        return result;
    }

    /**
     * If the button mask is already known, replays the notification a sub-operation 2 reply would
     * give, built from the cached mask. Otherwise asks for sub-operation 3 and then 2. Only the
     * sub-operation 2 reply marks button init done.
     */
    private boolean initSupportedHardwareButtons() {
        if (mIsHwButtonSupported) {
            if (!mHardwareButtonInitComplete) {
                byte[] payload;

                payload = new byte[] {
                    3
                };
                sendCommand(38, payload, payload.length);

                payload = new byte[] {
                    2
                };
                sendCommand(38, payload, payload.length);
            }
            else {
                Object[] eventInfo = new Object[3];
                eventInfo[0] = 38;
                eventInfo[1] = 2;
                eventInfo[2] = mSupportedHardwareButtonMask;

                // Give notification
                giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, eventInfo);
            }

            return true;
        }

        return false;
    }

    private boolean initSupportedBatteryControl() {
        if (mIsBatteryControlSupported) {
            // Created before the requests so the level and status replies have an object to fill.
            // A fresh object replaces any earlier one, and both reply handlers skip their updates
            // while it is null.
            mBatteryControl = new stBatteryControl();

            // Request battery level range and battery status support
            byte[] payload = new byte[] { 2 };
            // Both commands carry sub-operation 2. Only the command 40 reply sets
            // mBatteryControlInitComplete; the command 39 reply only stores the level range.
            sendCommand(39, payload, payload.length);
            sendCommand(40, payload, payload.length);

            return true;
        }

        return false;
    }

    private boolean initSupportedSpeakerConfiguration() {
        if (mIsSpeakerConfigurationSupported) {
            // Skips the request once the configuration mask is known, but still returns true
            // because the feature is supported.
            if (!mSpeakerConfigurationInitComplete) {
                byte[] payload = new byte[] { 2 };
                sendCommand(41, payload, payload.length);
            }

            return true;
        }

        return false;
    }

    // ================================================================
    // Malcolm Sub-Feature Initialization
    // ================================================================
    void initMalcolmSubFeatures() {
        // Device IDs 14 and 12 skip the parameter queries: parameter init is marked done at once
        // and completion is rechecked. All other devices send commands 20 and 21.
        int deviceId = CtSoundCoreManager.instance().getDeviceID();

        switch (deviceId) {
            case 14:
            case 12:
                mMalcolmParamInitComplete = true;
                checkQueryFeatureComplete();
                break;
            default:
                initMalcolmParam();
                break;
        }

        // Profiles are fetched whichever parameter path was taken above.
        if (mIsMalcolmProfileSupported) {
            initMalcolmProfile();
        }
    }

    /**
     * Command 20 returns parameter values and command 21 their ranges. Only the command 21 reply,
     * or its failing acknowledge, marks parameter init done.
     */
    private void initMalcolmParam() {
        byte[] payload;
        payload = new byte[] { 0 };
        sendCommand(20, payload, payload.length);

        payload = new byte[] { 0 };
        sendCommand(21, payload, payload.length);
    }

    /**
     * Always asks for playback profiles (type 0). For device IDs 14 and 12, the record profiles
     * (type 1) are not requested and are marked done immediately.
     */
    private void initMalcolmProfile() {
        initMalcolmProfile((byte) 0x00);

        int deviceId = CtSoundCoreManager.instance().getDeviceID();

        switch (deviceId) {
            case 14:
            case 12:
                mMicProfileInitComplete = true;
                checkQueryFeatureComplete();
                break;
            default:
                initMalcolmProfile((byte) 0x01);
                break;
        }
    }

    /**
     * Sends the type as the single payload byte of command 25. Any type other than 0 or 1, or a
     * device without profile support, only logs an error and sends nothing.
     */
    public void initMalcolmProfile(byte type) {
        if (mIsMalcolmProfileSupported) {
            switch (type) {
                case 0x00:
                    byte[] payload = new byte[] { 0 };
                    sendCommand(25, payload, payload.length);
                    break;
                case 0x01:
                    byte[] payloadRecord = new byte[] { 1 };
                    sendCommand(25, payloadRecord, payloadRecord.length);
                    break;
                default:
                    CtUtilityLogger.e(TAG, "Invalid profile type specified.");
                    break;
            }
        } else {
            CtUtilityLogger.e(TAG, "Profile feature not supported.");
        }
    }

    // ================================================================
    // Advance Sub-Feature Initialization
    // ================================================================
    void initAdvancedSubFeatures() {
        // Only LED and jack selector have follow-up queries; the other advanced bits are final as
        // read from the mask.
        if (mIsLEDControlSupported) {
            initSupportedLEDControls();
        }

        if (mIsJackSelectorControlSupported) {
            initSupportedJackSelectorControls();
        }
    }

    /**
     * Requests the LED mask with sub-operation 2 unless it is already known. Returns true whenever
     * LED control is supported, whether or not a request went out.
     */
    private boolean initSupportedLEDControls() {
        if (mIsLEDControlSupported) {
            if (!mLEDControlInitComplete) {
                byte[] payload = new byte[] {
                    2
                };
                sendCommand(58, payload, payload.length);
            }

            return true;
        }

        return false;
    }

    /**
     * Same pattern for the jack selector list, using command 60 with sub-operation 2.
     */
    private boolean initSupportedJackSelectorControls() {
        if (mIsJackSelectorControlSupported) {
            if (!mJackSelectorControlInitComplete) {
                byte[] payload = new byte[] {
                    2
                };
                sendCommand(60, payload, payload.length);
            }

            return true;
        }

        return false;
    }

    // ================================================================
    // Response processor
    // ================================================================
    boolean processResponse(byte[] response) {
        // The header occupies bytes 0 to 2, so shorter input is rejected before any indexing.
        // Handlers index further bytes based on the payload layout they expect.
        if (response.length < 3) {
            return false;
        }

        boolean result = false;

        // Byte 1 holds the command and byte 2 the payload length. Each handler reads its payload
        // from byte 3 onward, and any command not listed below returns false.
        int command = unsigned(response[1]);
        int payloadLen = unsigned(response[2]);

        CtUtilityLogger.v(TAG, "processResponse() - command: " + Integer.toHexString(command) + ", payload length: " + payloadLen);

        switch (command) {
            case 2:
                result = processAcknowledge(response, payloadLen);
                break;
            case 5:
                result = processFeatureSupport(response, payloadLen);
                break;
            case 20:
                result = processGetParamConfig(response, payloadLen);
                break;
            case 21:
                result = processGetCustomizationQuery(response, payloadLen);
                break;
            case 25:
                result = processGetMalcolmProfileInformation(response, payloadLen);
                break;
            case 16:
                result = processSubFeatureSupport(response, payloadLen);
                break;
            case 32:
                result = processHardwareSubFeatures(response, payloadLen);
                break;
            case 48:
                result = processAdvancedSubFeatures(response, payloadLen);
                break;
            case 33:
                result = processGetAudioControlInformation(response, payloadLen);
                break;
            case 34:
                result = processGetAudioLevelRanges(response, payloadLen);
                break;
            case 38:
                result = processHardwareButton(response, payloadLen);
                break;
            case 39:
                result = processBatteryLevel(response, payloadLen);
                break;
            case 40:
                result = processBatteryStatus(response, payloadLen);
                break;
            case 41:
                result = processSpeakerConfiguration(response, payloadLen);
                break;
            case 58:
                result = processLedControl(response, payloadLen);
                break;
            case 60:
                result = processJackSelectorControl(response, payloadLen);
                break;
            case 57:
                result = processFeatureControl(response, payloadLen);
                break;
        }

        return result;
    }

    // ================================================================
    // Response Handler: SOUNDCORE_COMMAND_ACKNOWLEDGE
    // ================================================================
    private boolean processAcknowledge(byte[] response, int payloadLen) {
        // Byte 3 names the acknowledged command and byte 4 the response code. A code other than 1
        // for command 21, 48 or 57 is taken as the end of that query, so discovery does not keep
        // waiting on it. Every other case returns false.
        int subCommand = unsigned(response[3]);
        int responseCode = unsigned(response[4]);

        if (responseCode != 1) {
            switch (subCommand) {
                case 21:
                    // Parameter init that is already complete is left alone and not rechecked.
                    if (!mMalcolmParamInitComplete) {
                        mMalcolmParamInitComplete = true;
                        checkQueryFeatureComplete();
                    }

                    return true;
                case 48:
                    mAdvancedSubfeatureQueried = true;
                    checkQueryFeatureComplete();
                    return true;
                case 57:
                    // Credits the first permission group still open, in the order 2, 3, 4 used by
                    // querySubFeatures, so acknowledges are matched to requests by position.
                    if (!mFeatureControlReadWriteInitComplete) {
                        mFeatureControlReadWriteInitComplete = true;
                    } else if (!mFeatureControlReadOnlyInitComplete) {
                        mFeatureControlReadOnlyInitComplete = true;
                    } else if (!mFeatureControlWriteOnlyInitComplete) {
                        mFeatureControlWriteOnlyInitComplete = true;
                    }

                    mFeatureCtrlSubfeatureQueried = (mFeatureControlReadWriteInitComplete
                            && mFeatureControlReadOnlyInitComplete
                            && mFeatureControlWriteOnlyInitComplete);
    
                    checkQueryFeatureComplete();
                    return true;
            }
        }

        return false;
    }

    // ================================================================
    // Response Handler: SOUNDCORE_COMMAND_FEATURESUPPORT
    // ================================================================
    private boolean processFeatureSupport(byte[] response, int payloadLen) {
        // Only a four-byte payload is accepted. The group mask is built by formIntLE from offset
        // 3.
        if (payloadLen == 4) {
            // Get response data
            int supportedFeatureMask = formIntLE(response, 3);

            mIsGeneralSupported = isFeatureSupported(supportedFeatureMask, SoundCoreDefs.SOUNDCORE_MALCOLM_FEATURE_MASK_GENERAL_SUPPORT);
            mIsMalcolmEfxSupported = isFeatureSupported(supportedFeatureMask, SoundCoreDefs.SOUNDCORE_MALCOLM_FEATURE_MASK_MALCOLM_EFFECTS);
            mIsHwCtrlSupported = isFeatureSupported(supportedFeatureMask, SoundCoreDefs.SOUNDCORE_MALCOLM_FEATURE_MASK_HARDWARE_CONTROL);
            mIsAdvCtrlSupported = isFeatureSupported(supportedFeatureMask, SoundCoreDefs.SOUNDCORE_MALCOLM_FEATURE_MASK_ADVANCED_CONTROL);
            mIsFeatureCtrlSupported = isFeatureSupported(supportedFeatureMask, SoundCoreDefs.SOUNDCORE_MALCOLM_FEATURE_MASK_FEATURE_CONTROL);

            CtUtilityLogger.i(TAG, "[RFCOMM_IN] Feature Group Mask : " + Integer.toHexString(supportedFeatureMask));

            // The support flags must be set before querySubFeatures runs, because it branches on
            // them.
            querySubFeatures();

            return true;
        }

        return false;
    }

    // ================================================================
    // Response Handler: SOUNDCORE_COMMAND_MALCOLMSUBFEATURESUPPORT
    // ================================================================
    private boolean processSubFeatureSupport(byte[] response, int payloadLen) {
        // Same four-byte layout as the group mask, read from offset 3.
        if (payloadLen == 4) {
            // Get response data
            int subfeatureMask = formIntLE(response, 3);

            CtUtilityLogger.i(TAG, "[RFCOMM_IN] Sub Feature Mask : " + Integer.toHexString(subfeatureMask));

            mSupportedMalcolmSubFeatureMask = subfeatureMask;

            // Profile support is only ever turned on here, never off.
            if ((mSupportedMalcolmSubFeatureMask & SoundCoreDefs.SOUNDCORE_MALCOLM_SUBFEATURE_MASK_PROFILES) != 0) {
                mIsMalcolmProfileSupported = true;
            }

            // initMalcolmSubFeatures may call checkQueryFeatureComplete before
            // mMalcolmSubfeatureQueried is set, and that call cannot finish the Malcolm group. The
            // check after setting the flag below is the one that can.
            initMalcolmSubFeatures();

            // Update sub-feature state
            mMalcolmSubfeatureQueried = true;
            checkQueryFeatureComplete();

            return true;
        }

        return false;
    }

    // ================================================================
    // Response Handler: SOUNDCORE_COMMAND_GETPARAMCONFIG
    // ================================================================
    private boolean processGetParamConfig(byte[] response, int payloadLen) {
        int count;
        int i, start;
        int moduleID;
        int paramID;
        int paramValue;

        int startIndex = unsigned(response[3]);
        // Entries are three bytes (module, parameter, value) starting at offset 6. The loop stops
        // once an entry's last byte would lie past the array. Example: count 2 with a 10-byte
        // response reads the entry at 6 to 8, then stops because 9 + 2 >= 10.
        count = unsigned(response[4]);

        for (i = 0, start = 6; i < count; i++, start += 3) {
            if (start + 2 >= response.length) {
                break;
            }
            moduleID = unsigned(response[start]);
            paramID = unsigned(response[start + 1]);
            paramValue = unsigned(response[start + 2]);

            // Module IDs other than the three handled below are skipped.
            switch (moduleID) {
                case SoundCoreDefs.MALCOLM_MODULE_ID_VOICEINPUT_MGR:
                    mMalcolmParamConfigVIP.put(paramID, paramValue);
                    break;
                case SoundCoreDefs.MALCOLM_MODULE_ID_PLAYBACK_MGR:
                    mMalcolmParamConfig.put(paramID, paramValue);
                    break;
                case SoundCoreDefs.MALCOLM_MODULE_ID_DOLBYDIGITALDECODER_MGR:
                    mMalcolmParamConfigDDD.put(paramID, paramValue);
                    break;
            }
        }

        // This reply sets no completion flag; parameter init is finished by the command 21 reply
        // instead.
        return true;
    }

    // ================================================================
    // Response Handler: SOUNDCORE_COMMAND_GETCUSTOMIZATIONQUERY
    // ================================================================
    private boolean processGetCustomizationQuery(byte[] response, int payloadLen) {
        int count;
        int i, start;
        float rangeMin;
        float rangeMax;
        float rangeStep;
        int moduleID;
        int paramID;

        int startIndex = unsigned(response[3]);
        // Entries are 14 bytes starting at offset 5: module at +0, parameter at +1, then min, max
        // and step as float bit patterns at +2, +6 and +10. Example: the second entry starts at
        // 19, so the array needs at least 33 bytes to read it.
        count = unsigned(response[4]);

        for (i = 0, start = 5; i < count; i++, start += 14) {
            if (start + 13 >= response.length) {
                break;
            }
            moduleID = unsigned(response[start]);
            paramID = unsigned(response[start + 1]);

            rangeMin = Float.intBitsToFloat(formIntLE(response, start + 2));
            rangeMax = Float.intBitsToFloat(formIntLE(response, start + 6));
            rangeStep = Float.intBitsToFloat(formIntLE(response, start + 10));
            // Arguments are passed as max, min, step, while the bytes arrive as min, max, step.
            stParamRange range = new stParamRange(rangeMax, rangeMin, rangeStep);

            switch (moduleID) {
                case SoundCoreDefs.MALCOLM_MODULE_ID_VOICEINPUT_MGR:
                    mMalcolmParamCustomRangeVIP.put(paramID, range);
                    break;
                case SoundCoreDefs.MALCOLM_MODULE_ID_PLAYBACK_MGR:
                    mMalcolmParamCustomRange.put(paramID, range);
                    break;
                case SoundCoreDefs.MALCOLM_MODULE_ID_DOLBYDIGITALDECODER_MGR:
                    mMalcolmParamCustomRangeDDD.put(paramID, range);
                    break;
            }
        }

        // Set whatever entries arrived, so even a reply with zero entries finishes parameter init.
        mMalcolmParamInitComplete = true;
        // Update sub-feature state
        checkQueryFeatureComplete();

        return true;
    }

    // ================================================================
    // Response Handler: SOUNDCORE_COMMAND_GETMALCOLMPROFILEINFORMATION
    // ================================================================
    private boolean processGetMalcolmProfileInformation(byte[] response, int payloadLen) {
        CtUtilityLogger.i(TAG, "[SOUNDCORE_COMMAND_GETMALCOLMPROFILEINFORMATION]");

        // Byte 3 packs the block number in its low seven bits and a more-blocks flag in bit 7.
        // Byte 4 is the profile type, byte 5 the total, and byte 6 the number of three-byte
        // entries that follow from offset 7.
        byte block = (byte) (response[3] & 0x7F);
        boolean additionalBlock = (response[3] & 0x80) != 0;
        byte type = response[4];
        byte total = response[5];

        byte count = response[6];

        if ((type == 0x00) || (type == 0x01)) {
            if (type == 0x00) {
                // Each reply for a type starts a fresh list, using the unsigned total as its
                // capacity, so earlier entries of that type are dropped.
                mMalcolmProfilePlayback = new ArrayList<stProfileInfo>(unsigned(total));
            } else {
                mMalcolmProfileRecord = new ArrayList<stProfileInfo>(unsigned(total));
            }

            // type is 0 or 1 inside this branch, so it indexes mProfileTotal directly.
            mProfileTotal[type] = total;

            CtUtilityLogger.i(TAG, "[RFCOMM_IN] payloadLength : " + payloadLen);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] Block : " + block);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] Additional Block : " + additionalBlock);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] Total : " + mProfileTotal[type]);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] Count : " + count);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] Type : " + type);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] Start Index : " + 0);

            for (int n = 0; n < count; n++) {
                // Stops when entry n's last byte, at 3n + 9, lies past the array.
                if ((3 * n) + 9 >= response.length) {
                    break;
                }
                int profileInfo = unsigned(response[(3 * n) + 7]) | (unsigned(response[(3 * n) + 8]) << 8)
                        | (unsigned(response[(3 * n) + 9]) << 16);

                CtUtilityLogger.i(TAG, "[RFCOMM_IN] ProfileInfo : " + Integer.toHexString(profileInfo));

                // Example entry 0x81 0x42 0x05: default set, type 1, auto-save set, updatable
                // because bit 7 of 0x42 is clear, sub-type 2, customizable because bit 7 of 0x05
                // is clear, and five parameters. profileInfo logs as 54281.
                boolean isDefault = (response[(3 * n) + 7] & 0x80) != 0;
                boolean isAutoSave = (response[(3 * n) + 8] & 0x40) != 0;
                boolean isUpdatable = (response[(3 * n) + 8] & 0x80) == 0;
                boolean isCustomizable = (response[(3 * n) + 9] & 0x80) == 0;
                byte n_type = (byte) (response[(3 * n) + 7] & 0x7F);
                byte subType = (byte) (response[(3 * n) + 8] & 0x3F);
                byte paramCount = (byte) (response[(3 * n) + 9] & 0x7F);

                CtUtilityLogger.i(TAG, "[RFCOMM_IN] ProfileInfo - type: " + n_type);
                CtUtilityLogger.i(TAG, "[RFCOMM_IN] ProfileInfo - subType: " + subType);
                CtUtilityLogger.i(TAG, "[RFCOMM_IN] ProfileInfo - paramCount: " + paramCount);

                CtUtilityLogger.i(TAG, "[RFCOMM_IN] ProfileInfo - isDefault: " + isDefault);
                CtUtilityLogger.i(TAG, "[RFCOMM_IN] ProfileInfo - isAutoSave: " + isAutoSave);
                CtUtilityLogger.i(TAG, "[RFCOMM_IN] ProfileInfo - isUpdatable: " + isUpdatable);
                CtUtilityLogger.i(TAG, "[RFCOMM_IN] ProfileInfo - isCustomizable: " + isCustomizable);

                stProfileInfo newProfile = new stProfileInfo(isDefault, isAutoSave, isUpdatable, isCustomizable,
                        n_type, subType, paramCount);

                if (type == 0x00) {
                    mMalcolmProfilePlayback.add(newProfile);
                } else {
                    mMalcolmProfileRecord.add(newProfile);
                }
            }

            // Completion for the type is marked on this reply whatever the more-blocks bit says.
            if (type == 0x00) {
                mSpkProfileInitComplete = true;
                giveNotification(EVENT.INIT_SPEAKER_PROFILES_COMPLETE);
            } else {
                mMicProfileInitComplete = true;
                giveNotification(EVENT.INIT_MICROPHONE_PROFILES_COMPLETE);
            }

            // Update sub-feature state
            checkQueryFeatureComplete();

            // Observers receive the command byte and the profile type. The notification follows
            // the completion check, so completion observers hear first.
            Object[] eventInfo = new Object[2];
            eventInfo[0] = unsigned(response[1]);
            eventInfo[1] = type;

            // Give notification
            giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, eventInfo);
        }

        return true;
    }

    // ================================================================
    // Response Handler: SOUNDCORE_COMMAND_HARDWARESUBFEATURESUPPORT
    // ================================================================

    private boolean processHardwareSubFeatures(byte[] response, int payloadLen) {
        // Get response data
        mSupportedHardwareSubFeatureMask = formIntLE(response, 3);

        CtUtilityLogger.i(TAG, "[RFCOMM_IN] m_supportedHardwareSubFeatureMask : "
                + Long.toHexString(mSupportedHardwareSubFeatureMask));

        // Each bit only ever turns a flag on; a later mask with fewer bits leaves earlier flags
        // set.
        if ((mSupportedHardwareSubFeatureMask & SoundCoreDefs.SOUNDCORE_HW_SUBFEATURE_MASK_VOLUME) != 0) {
            mIsAudioControlSupported = true;
        }
        if ((mSupportedHardwareSubFeatureMask & SoundCoreDefs.SOUNDCORE_HW_SUBFEATURE_MASK_BUTTON) != 0) {
            mIsHwButtonSupported = true;
        }
        if ((mSupportedHardwareSubFeatureMask & SoundCoreDefs.SOUNDCORE_HW_SUBFEATURE_MASK_BATTERY) != 0) {
            mIsBatteryControlSupported = true;
        }
        if ((mSupportedHardwareSubFeatureMask & SoundCoreDefs.SOUNDCORE_HW_SUBFEATURE_MASK_SPEAKERCONFIGURATION) != 0) {
            mIsSpeakerConfigurationSupported = true;
        }
        if ((mSupportedHardwareSubFeatureMask & SoundCoreDefs.SOUNDCORE_HW_SUBFEATURE_MASK_MIXER) != 0) {
            mIsMixerControlSupported = true;
        }
        if ((mSupportedHardwareSubFeatureMask & SoundCoreDefs.SOUNDCORE_HW_SUBFEATURE_MASK_SPEAKER_MODEL_SELECTION) != 0) {
            mIsSpeakerModelSelectionControlSupported = true;
        }
        if ((mSupportedHardwareSubFeatureMask & SoundCoreDefs.SOUNDCORE_HW_SUBFEATURE_MASK_SPEAKER_PRESET_SELECTION) != 0) {
            mIsSpeakerPresetSelectionControlSupported = true;
        }

        // Init. hardware sub-features
        if (!mIsAudioControlSupported && !mIsHwButtonSupported
                && !mIsBatteryControlSupported && !mIsSpeakerConfigurationSupported) {
            // None of the four sub-features with follow-up replies is present, so the details are
            // already complete. Mixer, model and preset support need no further query.
            mHardwareSubfeatureDetailsQueried = true;
        } else {
            initHardwareSubFeatures();
        }

        // Set after the follow-up requests go out. checkQueryFeatureComplete only computes the
        // details flag once this is true.
        mHardwareSubfeatureQueried = true;
        checkQueryFeatureComplete();

        return true;
    }

    /**
     * Parses the audio control list. Bytes 3 to 6 hold total, count, an additional-packet flag and
     * a start index, and two-byte entries follow from offset 7. The list is rebuilt on every
     * reply, with the unsigned total as its capacity, before the level-range request is made.
     */
    private boolean processGetAudioControlInformation(byte[] response, int payloadLen) {
        CtUtilityLogger.i(TAG, "[SOUNDCORE_COMMAND_GETAUDIOCONTROLINFORMATION]");

        short audioInfo;
        byte audioIndex = 0;
        byte startIndex = 0;

        CtUtilityLogger.i(TAG, "[RFCOMM_IN] payloadLen : " + payloadLen);
        CtUtilityLogger.i(TAG, "[RFCOMM_IN] Total : " + response[3]);
        CtUtilityLogger.i(TAG, "[RFCOMM_IN] Count : " + response[4]);
        CtUtilityLogger.i(TAG, "[RFCOMM_IN] Additional Packet : " + response[5]);

        startIndex = response[6];
        CtUtilityLogger.i(TAG, "[RFCOMM_IN] Start Index : " + startIndex);

        mAudioControlList = new ArrayList<stAudioControl>(unsigned(response[3]));

        // The count byte is read signed, so values of 128 or more give no iterations. Each pass
        // stops once 2j + 3 reaches the payload length or the entry's high byte, at 2j + 8, lies
        // past the array.
        for (int j = 0; j < response[4]; j++) {
            if (((2 * j) + 3) >= payloadLen || ((2 * j) + 8) >= response.length) {
                break;
            }

            // Each entry has its low byte at 2j + 7 and high byte at 2j + 8. Bits 0 to 5 give the
            // index, bits 6 to 11 six flags in constructor order, and bits 12 and up the last
            // argument. Example: 0x1245 gives index 5, bits 6 and 9 set, and 1 from the top bits.
            audioInfo = (short) ((unsigned(response[(2 * j) + 7])) | (unsigned(response[(2 * j) + 8]) << 8));

            audioIndex = (byte) (audioInfo & 0x003F);

            CtUtilityLogger.i(TAG, "[RFCOMM_IN] AudioInfo[" + j + "] : " + Integer.toHexString(audioInfo));

            stAudioControl newInfo = new stAudioControl(audioIndex, ((audioInfo & 0x0040) != 0),
                    ((audioInfo & 0x0080) != 0), ((audioInfo & 0x0100) != 0), ((audioInfo & 0x0200) != 0),
                    ((audioInfo & 0x0400) != 0), ((audioInfo & 0x0800) != 0), (byte) (audioInfo >> 12));

            mAudioControlList.add(newInfo);
        }

        // When no control has a volume, command 34 is never sent and no range reply will come, so
        // audio-level init is marked done here instead.
        if (!initSupportedAudioControlsLevel()) {
            mAudioLevelInitComplete = true;
            checkQueryFeatureComplete();
        }

        return true;
    }

    private boolean processGetAudioLevelRanges(byte[] response, int payloadLen) {
        CtUtilityLogger.i(TAG, "[SOUNDCORE_COMMAND_GETAUDIOLEVELRANGES]");

        short rangeMax, rangeMin, rangeStep;

        // Range replies are ignored, with no completion and no notification, while no control list
        // exists.
        if (mAudioControlList != null) {
            // Byte 3 holds the entry count, read signed. Seven-byte entries start at offset 5:
            // control index, then max, min and step as two-byte values, low byte first. Example:
            // entry 0 reads its index from 5, max from 6 and 7, min from 8 and 9, and step from 10
            // and 11.
            for (int i=0; i< response[3]; i++) {
                if (((7 * i) + 2) >= payloadLen || ((7 * i) + 11) >= response.length) {
                    break;
                }
                // The index byte is read signed, so values from 128 up become negative and, like
                // indices past the list end, skip the entry.
                int controlIndex = response[(7 * i) + 5];
                if (controlIndex < 0 || controlIndex >= mAudioControlList.size()) {
                    continue;
                }
                stAudioControl r_AudioControl = mAudioControlList.get(controlIndex);

                // Low bytes are unsigned so their sign does not spill into the high byte
                rangeMax = (short) (unsigned(response[(7 * i) + 6]) | (response[(7 * i) + 7] << 8));
                // Example: low byte 0xF0 with high byte 0xFF gives 0xFFFFFFF0, which the short
                // cast turns into -16; low 0x10 with high 0x00 gives 16.
                rangeMin = (short) (unsigned(response[(7 * i) + 8]) | (response[(7 * i) + 9] << 8));
                rangeStep = (short) (unsigned(response[(7 * i) + 10]) | (response[(7 * i) + 11] << 8));

                CtUtilityLogger.i(TAG, "AudioControl[" + response[(7 * i) + 5] + "] Max[" + rangeMax + "] Min["
                        + rangeMin + "] Step[" + rangeStep + "]");

                r_AudioControl.setAudioLevelRange(rangeMax, rangeMin, rangeStep);
            }

            // Marked done even if every entry was skipped, so a reply with no usable entries still
            // lets discovery finish.
            mAudioLevelInitComplete = true;
            checkQueryFeatureComplete();

            // Give notification
            Object[] eventInfo = new Object[1];
            eventInfo[0] = unsigned(response[1]);
            giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, eventInfo);
        }

        return true;
    }

    private boolean processHardwareButton(byte[] response, int payloadLen) {
        boolean result = false;

        // Sub-operation 3 carries the status support mask and 2 the button mask, both read from
        // offset 4. Any other value returns false and changes nothing.
        int opResponse = unsigned(response[3]);

        CtUtilityLogger.i(TAG, "[RFCOMM_IN] SOUNDCORE_COMMAND_HARDWAREBUTTON opResponse : "
                + Integer.toHexString(opResponse));

        if (opResponse == 3) {
            result = true;
            mSupportedHardwareButtonStatusSupportMask = formIntLE(response, 4);

            CtUtilityLogger.i(TAG, "[RFCOMM_IN] m_supportedHardwareButtonStatusSupportMask : "
                    + Long.toHexString(mSupportedHardwareButtonStatusSupportMask));
        }
        else
        if (opResponse == 2) {
            result = true;
            mSupportedHardwareButtonMask = formIntLE(response, 4);

            CtUtilityLogger.i(TAG, "[RFCOMM_IN] m_supportedHardwareButtonMask : "
                    + Long.toHexString(mSupportedHardwareButtonMask));

            // Only the first button-mask reply completes init and notifies; later ones just
            // refresh the mask.
            if (!mHardwareButtonInitComplete) {
                mHardwareButtonInitComplete = true;
                checkQueryFeatureComplete();

                // Give notification
                Object[] eventInfo = new Object[3];
                // Same shape as the cached replay in initSupportedHardwareButtons: command byte,
                // sub-operation 2 and the mask.
                eventInfo[0] = unsigned(response[1]);
                eventInfo[1] = opResponse;
                eventInfo[2] = mSupportedHardwareButtonMask;

                giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, eventInfo);
            }
        }

        return result;
    }

    boolean processBatteryLevel(byte[] response, int payloadLen) {
        boolean result = false;

        int opResponse = unsigned(response[3]);

        CtUtilityLogger.i(TAG, "[RFCOMM_IN] SOUNDCORE_COMMAND_BATTERYLEVEL opResponse : "
                + Integer.toHexString(opResponse));

        if (opResponse == 2) {
            result = true;

            if (mBatteryControl != null) {
                // Max, min and step are single unsigned bytes at offsets 4, 5 and 6, so each lies
                // between 0 and 255. This reply sets no completion flag.
                short rangeMax = (short) unsigned(response[4]);
                short rangeMin = (short) unsigned(response[5]);
                short rangeStep = (short) unsigned(response[6]);

                CtUtilityLogger.i(TAG, "[RFCOMM_IN] Battery Level [Operation:" + opResponse + " Max:"
                        + rangeMax + " Min:" + rangeMin + " Step:" + rangeStep + "]");

                mBatteryControl.setBatteryLevelRange(rangeMax, rangeMin, rangeStep);
            }
        }

        return result;
    }

    boolean processBatteryStatus(byte[] response, int payloadLen) {
        boolean result = false;

        int opResponse = unsigned(response[3]);

        CtUtilityLogger.i(TAG, "[RFCOMM_IN] SOUNDCORE_COMMAND_BATTERYSTATUS opResponse : "
                + Integer.toHexString(opResponse));

        if (opResponse == 2) {
            result = true;

            if (mBatteryControl != null) {
                long batteryStatusMask = formIntLE(response, 4);

                // Bit 0 marks low-battery support and bit 1 charging support; other bits of the
                // mask are ignored.
                boolean isLowBatterySupported = ((batteryStatusMask & 0x01) != 0);
                boolean isChargingSupported = ((batteryStatusMask & 0x02) != 0);

                CtUtilityLogger.i(TAG, "[RFCOMM_IN] batteryStatusMask : " + Long.toHexString(batteryStatusMask));

                mBatteryControl.setStatusSupport(StatusSupport.LOW_BATTERY, isLowBatterySupported);
                mBatteryControl.setStatusSupport(StatusSupport.CHARGING, isChargingSupported);

                // Completion depends on mBatteryControl existing. initSupportedBatteryControl
                // creates it before sending the request.
                mBatteryControlInitComplete = true;
            }

            // Rechecked on every sub-operation 2 reply, even when no battery object was present to
            // update.
            checkQueryFeatureComplete();
        }

        return result;
    }

    boolean processSpeakerConfiguration(byte[] response, int payloadLen) {
        boolean result = false;

        int opResponse = unsigned(response[3]);

        CtUtilityLogger.i(TAG, "[RFCOMM_IN] SOUNDCORE_COMMAND_SPEAKERCONFIGURATION opResponse : "
                + Integer.toHexString(opResponse));

        if (opResponse == 2) {
            result = true;

            // The configuration mask starts at offset 4, after the sub-operation byte, and each
            // reply overwrites it.
            mSupportedSpeakerConfigurationMask = formIntLE(response, 4);

            CtUtilityLogger.i(TAG, "[RFCOMM_IN] mSupportedSpeakerConfigurationMask : "
                    + Integer.toHexString(mSupportedSpeakerConfigurationMask));

            mSpeakerConfigurationInitComplete = true;
            checkQueryFeatureComplete();
        }

        return result;
    }

    boolean processAdvancedSubFeatures(byte[] response, int payloadLen) {
        // Get response data
        int supportedSubfeatureMask = formIntLE(response, 3);

        CtUtilityLogger.i(TAG, "[RFCOMM_IN] Advanced Control Sub Feature Mask : "
                + Long.toHexString(supportedSubfeatureMask));

        mIsBTAutoConnectSupported = isFeatureSupported(supportedSubfeatureMask, SoundCoreDefs.SOUNDCORE_ADVANCED_SUBFEATURE_MASK_BT_AUTOCONNECT);
        mIsRoomCalibrationSupported = isFeatureSupported(supportedSubfeatureMask, SoundCoreDefs.SOUNDCORE_ADVANCED_SUBFEATURE_MASK_ROOM_CALIBRATION);
        mIsBTModularSystemSetupSupported = isFeatureSupported(supportedSubfeatureMask, SoundCoreDefs.SOUNDCORE_ADVANCED_SUBFEATURE_MASK_BT_MODULAR_SYSTEM_SETUP);
        mIsI2CPassthroughSupported = isFeatureSupported(supportedSubfeatureMask, SoundCoreDefs.SOUNDCORE_ADVANCED_SUBFEATURE_MASK_I2C_PASSTHROUGH);

        mIsLEDControlSupported = isFeatureSupported(supportedSubfeatureMask, SoundCoreDefs.SOUNDCORE_ADVANCED_SUBFEATURE_MASK_LED_CONTROL);
        mIsJackSelectorControlSupported = isFeatureSupported(supportedSubfeatureMask, SoundCoreDefs.SOUNDCORE_ADVANCED_SUBFEATURE_MASK_JACK_SELECTOR_CONTROL);

        mIsWhiteNoiseControlSupported = isFeatureSupported(supportedSubfeatureMask, SoundCoreDefs.SOUNDCORE_ADVANCED_SUBFEATURE_MASK_WHITE_NOISE_CONTROL);

        // Follow-up queries go out before mAdvancedSubfeatureQueried is set. The check below then
        // waits for their replies when LED or jack selector control is supported.
        initAdvancedSubFeatures();

        // Update sub-feature state
        mAdvancedSubfeatureQueried = true;
        checkQueryFeatureComplete();

        return true;
    }

    /**
     * Handles the three command 57 sub-operations. Sub-operation 2 lists read-write features and,
     * from offset 8, which need a reset; 3 lists read-only and 4 write-only features, without
     * reset bits. Each adds its features to the shared mFeatureControl, sets its own group flag,
     * recomputes mFeatureCtrlSubfeatureQueried, rechecks completion and notifies with the command
     * and sub-operation. Any other value returns false.
     */
    private boolean processFeatureControl(byte[] response, int payloadLen) {
        boolean result = false;

        CtUtilityLogger.i(TAG, "[RFCOMM_IN] SOUNDCORE_COMMAND_FEATURECONTROL opResponse : "
                + Integer.toHexString(unsigned(response[3])));

        boolean isAACCodecSupport = false;
        boolean isWideBandBluetoothStreamingSupport = false;
        boolean isANCSupport = false;
        boolean isRestoreDefaultSupport = false;

        boolean isAACCodecResetSupport = false;
        boolean isWideBandBluetoothStreamingResetSupport = false;
        boolean isANCResetSupport = false;
        boolean isRestoreDefaultResetSupport = false;

        boolean isSirenSupport = false;
        boolean isDirectModeSupport = false;
        boolean isHeadphoneHighGainSupport = false;
        boolean isSpdifInDirectSupport = false;
        boolean isPowerAdapterHighWattage = false;
        boolean isHighResolutionAudioPlayback = false;
        boolean isHRTFSupport = false;
        boolean isAutoSleep = false;

        boolean isSirenResetSupport = false;
        boolean isDirectModeResetSupport = false;
        boolean isHeadphoneHighGainResetSupport = false;
        boolean isSpdifInDirectResetSupport = false;
        boolean isPowerAdapterHighWattageReset = false;
        boolean isHighResolutionAudioPlaybackReset = false;
        boolean isHRTFResetSupport = false;
        boolean isAutoSleepReset = false;

        // The three branches below are separate if statements, but a single value can match only
        // one of them.
        int opResponse = unsigned(response[3]);

        if (opResponse == 2) {
            result = true;

            int supportedFeatureMask = formIntLE(response, 4);
            isAACCodecSupport = (supportedFeatureMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_AAC_CODEC) != 0;
            isWideBandBluetoothStreamingSupport = (supportedFeatureMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_WIDE_BAND_BLUETOOTH_STREAMING) != 0;
            isANCSupport = (supportedFeatureMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_ANC) != 0;
            isRestoreDefaultSupport = (supportedFeatureMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_RESTORE_DEFAULT) != 0;
            isSirenSupport = (supportedFeatureMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_SIREN) != 0;
            isDirectModeSupport = (supportedFeatureMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_DIRECT_MODE) != 0;
            isHeadphoneHighGainSupport = (supportedFeatureMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_HP_HIGH_GAIN) != 0;
            isSpdifInDirectSupport = (supportedFeatureMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_SPDIF_IN_DIRECT) != 0;
            isPowerAdapterHighWattage = (supportedFeatureMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_POWER_ADAPTER_HIGH_WATTAGE) != 0;
            isHighResolutionAudioPlayback = (supportedFeatureMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_HIGH_RESOLUTION_AUDIO_PLAYBACK) != 0;
            isHRTFSupport = (supportedFeatureMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_HRTF_OVER_SPEAKER) != 0;
            isAutoSleep = (supportedFeatureMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_AUTO_SLEEP_CONTROL) != 0;

            int resetRequirementMask = formIntLE(response, 8);
            isAACCodecResetSupport = (resetRequirementMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_AAC_CODEC) != 0;
            isWideBandBluetoothStreamingResetSupport = (resetRequirementMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_WIDE_BAND_BLUETOOTH_STREAMING) != 0;
            isANCResetSupport = (resetRequirementMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_ANC) != 0;
            isRestoreDefaultResetSupport = (resetRequirementMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_RESTORE_DEFAULT) != 0;
            isSirenResetSupport = (resetRequirementMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_SIREN) != 0;
            isDirectModeResetSupport = (resetRequirementMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_DIRECT_MODE) != 0;
            isHeadphoneHighGainResetSupport = (resetRequirementMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_HP_HIGH_GAIN) != 0;
            isSpdifInDirectResetSupport = (resetRequirementMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_SPDIF_IN_DIRECT) != 0;
            isPowerAdapterHighWattageReset = (resetRequirementMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_POWER_ADAPTER_HIGH_WATTAGE) != 0;
            isHighResolutionAudioPlaybackReset = (resetRequirementMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_HIGH_RESOLUTION_AUDIO_PLAYBACK) != 0;
            isHRTFResetSupport = (resetRequirementMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_HRTF_OVER_SPEAKER) != 0;
            isAutoSleepReset = (resetRequirementMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_AUTO_SLEEP_CONTROL) != 0;

            CtUtilityLogger.i(TAG, "[RFCOMM_IN] supportedFeatureMask : " + Long.toHexString(supportedFeatureMask));
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] resetRequirementMask : "
                    + Long.toHexString(resetRequirementMask));

            Permission permission = Permission.READ_WRITE;

            // Created by whichever permission group reply arrives first, then shared by the
            // others.
            if (mFeatureControl == null) {
                mFeatureControl = new stFeatureControl();
            }

            // Read-write features carry their reset bit. The read-only and write-only branches use
            // the two-argument form without one.
            if (isAACCodecSupport) {
                mFeatureControl.addFeatureSupport(Feature.AAC_CODEC, permission, isAACCodecResetSupport);
            }
            if (isWideBandBluetoothStreamingSupport) {
                mFeatureControl.addFeatureSupport(Feature.WIDE_BAND_BLUETOOTH_STREAMING, permission,
                        isWideBandBluetoothStreamingResetSupport);
            }
            if (isANCSupport) {
                mFeatureControl.addFeatureSupport(Feature.ANC, permission, isANCResetSupport);
            }
            if (isRestoreDefaultSupport) {
                mFeatureControl.addFeatureSupport(Feature.RESTORE_DEFAULT, permission,
                        isRestoreDefaultResetSupport);
            }

            if (isSirenSupport) {
                mFeatureControl.addFeatureSupport(Feature.SIREN, permission, isSirenResetSupport);
            }
            if (isDirectModeSupport) {
                mFeatureControl.addFeatureSupport(Feature.DIRECT_MODE, permission, isDirectModeResetSupport);
            }
            if (isHeadphoneHighGainSupport) {
                mFeatureControl.addFeatureSupport(Feature.HEADPHONE_HIGH_GAIN, permission,
                        isHeadphoneHighGainResetSupport);
            }
            if (isSpdifInDirectSupport) {
                mFeatureControl.addFeatureSupport(Feature.SPDIF_IN_DIRECT, permission,
                        isSpdifInDirectResetSupport);
            }
            if (isPowerAdapterHighWattage) {
                mFeatureControl.addFeatureSupport(Feature.POWER_ADAPTER_HIGH_WATTAGE, permission,
                        isPowerAdapterHighWattageReset);
            }
            if (isHighResolutionAudioPlayback) {
                mFeatureControl.addFeatureSupport(Feature.HIGH_RESOLUTION_AUDIO_PLAYBACK, permission,
                        isHighResolutionAudioPlaybackReset);
            }
            if (isHRTFSupport) {
                mFeatureControl.addFeatureSupport(Feature.HRTF_OVER_SPEAKER, permission,
                        isHRTFResetSupport);
            }
            if (isAutoSleep) {
                mFeatureControl.addFeatureSupport(Feature.AUTO_SLEEP, permission, isAutoSleepReset);
            }

            // Set only by a sub-operation 2 reply or a failing acknowledge. The shared flag below
            // still needs all three groups.
            mFeatureControlReadWriteInitComplete = true;
            mFeatureCtrlSubfeatureQueried =
                    (mFeatureControlReadWriteInitComplete
                    && mFeatureControlReadOnlyInitComplete
                    && mFeatureControlWriteOnlyInitComplete);

            checkQueryFeatureComplete();

            Object[] eventInfo = new Object[2];
            eventInfo[0] = unsigned(response[1]);
            eventInfo[1] = opResponse;

            // Give notification
            giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, eventInfo);
        }

        if (opResponse == 3) {
            result = true;

            int supportedFeatureMask = formIntLE(response, 4);
            isAACCodecSupport = (supportedFeatureMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_AAC_CODEC) != 0;
            isWideBandBluetoothStreamingSupport = (supportedFeatureMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_WIDE_BAND_BLUETOOTH_STREAMING) != 0;
            isANCSupport = (supportedFeatureMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_ANC) != 0;
            isRestoreDefaultSupport = (supportedFeatureMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_RESTORE_DEFAULT) != 0;
            isSirenSupport = (supportedFeatureMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_SIREN) != 0;
            isDirectModeSupport = (supportedFeatureMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_DIRECT_MODE) != 0;
            isHeadphoneHighGainSupport = (supportedFeatureMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_HP_HIGH_GAIN) != 0;
            isSpdifInDirectSupport = (supportedFeatureMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_SPDIF_IN_DIRECT) != 0;

            isPowerAdapterHighWattage = (supportedFeatureMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_POWER_ADAPTER_HIGH_WATTAGE) != 0;
            isAutoSleep = (supportedFeatureMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_AUTO_SLEEP_CONTROL) != 0;
            isHighResolutionAudioPlayback = (supportedFeatureMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_HIGH_RESOLUTION_AUDIO_PLAYBACK) != 0;
            isHRTFSupport = (supportedFeatureMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_HRTF_OVER_SPEAKER) != 0;

            CtUtilityLogger.i(TAG, "[RFCOMM_IN] supportedFeatureMask_ReadOnly : " + Long.toHexString(supportedFeatureMask));

            // Same feature-mask layout from offset 4, registered with read-only permission.
            Permission permission = Permission.READ_ONLY;
            if (mFeatureControl == null) {
                mFeatureControl = new stFeatureControl();
            }

            if (isAACCodecSupport) {
                mFeatureControl.addFeatureSupport(Feature.AAC_CODEC, permission);
            }
            if (isWideBandBluetoothStreamingSupport) {
                mFeatureControl.addFeatureSupport(Feature.WIDE_BAND_BLUETOOTH_STREAMING, permission);
            }
            if (isANCSupport) {
                mFeatureControl.addFeatureSupport(Feature.ANC, permission);
            }
            if (isRestoreDefaultSupport) {
                mFeatureControl.addFeatureSupport(Feature.RESTORE_DEFAULT, permission);
            }

            if (isSirenSupport) {
                mFeatureControl.addFeatureSupport(Feature.SIREN, permission);
            }
            if (isDirectModeSupport) {
                mFeatureControl.addFeatureSupport(Feature.DIRECT_MODE, permission);
            }
            if (isHeadphoneHighGainSupport) {
                mFeatureControl.addFeatureSupport(Feature.HEADPHONE_HIGH_GAIN, permission);
            }
            if (isSpdifInDirectSupport) {
                mFeatureControl.addFeatureSupport(Feature.SPDIF_IN_DIRECT, permission);
            }
            if (isPowerAdapterHighWattage) {
                mFeatureControl.addFeatureSupport(Feature.POWER_ADAPTER_HIGH_WATTAGE, permission);
            }
            if (isHighResolutionAudioPlayback) {
                mFeatureControl.addFeatureSupport(Feature.HIGH_RESOLUTION_AUDIO_PLAYBACK, permission);
            }
            if (isHRTFSupport) {
                mFeatureControl.addFeatureSupport(Feature.HRTF_OVER_SPEAKER, permission);
            }
            if (isAutoSleep) {
                mFeatureControl.addFeatureSupport(Feature.AUTO_SLEEP, permission);
            }

            mFeatureControlReadOnlyInitComplete = true;
            mFeatureCtrlSubfeatureQueried =
                    (mFeatureControlReadWriteInitComplete
                    && mFeatureControlReadOnlyInitComplete
                    && mFeatureControlWriteOnlyInitComplete);

            checkQueryFeatureComplete();

            Object[] eventInfo = new Object[2];
            eventInfo[0] = unsigned(response[1]);
            eventInfo[1] = opResponse;

            // Give notification
            giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, eventInfo);
        }

        if (opResponse == 4) {
            result = true;

            int supportedFeatureMask = formIntLE(response, 4);
            isAACCodecSupport = (supportedFeatureMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_AAC_CODEC) != 0;
            isWideBandBluetoothStreamingSupport = (supportedFeatureMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_WIDE_BAND_BLUETOOTH_STREAMING) != 0;
            isANCSupport = (supportedFeatureMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_ANC) != 0;
            isRestoreDefaultSupport = (supportedFeatureMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_RESTORE_DEFAULT) != 0;
            isSirenSupport = (supportedFeatureMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_SIREN) != 0;
            isDirectModeSupport = (supportedFeatureMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_DIRECT_MODE) != 0;
            isHeadphoneHighGainSupport = (supportedFeatureMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_HP_HIGH_GAIN) != 0;
            isSpdifInDirectSupport = (supportedFeatureMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_SPDIF_IN_DIRECT) != 0;
            isPowerAdapterHighWattage = (supportedFeatureMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_POWER_ADAPTER_HIGH_WATTAGE) != 0;
            isHighResolutionAudioPlayback = (supportedFeatureMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_HIGH_RESOLUTION_AUDIO_PLAYBACK) != 0;
            isHRTFSupport = (supportedFeatureMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_HRTF_OVER_SPEAKER) != 0;
            isAutoSleep = (supportedFeatureMask & SoundCoreDefs.SOUNDCORE_FEATURE_CONTROL_MASK_AUTO_SLEEP_CONTROL) != 0;

            CtUtilityLogger.i(TAG, "[RFCOMM_IN] supportedFeatureMask_ReadOnly : " + Long.toHexString(supportedFeatureMask));

            // Write-only group, the last of the three that querySubFeatures requests.
            Permission permission = Permission.WRITE_ONLY;
            if (mFeatureControl == null) {
                mFeatureControl = new stFeatureControl();
            }

            if (isAACCodecSupport) {
                mFeatureControl.addFeatureSupport(Feature.AAC_CODEC, permission);
            }
            if (isWideBandBluetoothStreamingSupport) {
                mFeatureControl.addFeatureSupport(Feature.WIDE_BAND_BLUETOOTH_STREAMING, permission);
            }
            if (isANCSupport) {
                mFeatureControl.addFeatureSupport(Feature.ANC, permission);
            }
            if (isRestoreDefaultSupport) {
                mFeatureControl.addFeatureSupport(Feature.RESTORE_DEFAULT, permission);
            }

            if (isSirenSupport) {
                mFeatureControl.addFeatureSupport(Feature.SIREN, permission);
            }
            if (isDirectModeSupport) {
                mFeatureControl.addFeatureSupport(Feature.DIRECT_MODE, permission);
            }
            if (isHeadphoneHighGainSupport) {
                mFeatureControl.addFeatureSupport(Feature.HEADPHONE_HIGH_GAIN, permission);
            }
            if (isSpdifInDirectSupport) {
                mFeatureControl.addFeatureSupport(Feature.SPDIF_IN_DIRECT, permission);
            }
            if (isPowerAdapterHighWattage) {
                mFeatureControl.addFeatureSupport(Feature.POWER_ADAPTER_HIGH_WATTAGE, permission);
            }
            if (isHighResolutionAudioPlayback) {
                mFeatureControl.addFeatureSupport(Feature.HIGH_RESOLUTION_AUDIO_PLAYBACK, permission);
            }
            if (isHRTFSupport) {
                mFeatureControl.addFeatureSupport(Feature.HRTF_OVER_SPEAKER, permission);
            }
            if (isAutoSleep) {
                mFeatureControl.addFeatureSupport(Feature.AUTO_SLEEP, permission);
            }

            mFeatureControlWriteOnlyInitComplete = true;
            mFeatureCtrlSubfeatureQueried =
                    (mFeatureControlReadWriteInitComplete
                    && mFeatureControlReadOnlyInitComplete
                    && mFeatureControlWriteOnlyInitComplete);

            checkQueryFeatureComplete();

            Object[] eventInfo = new Object[2];
            eventInfo[0] = unsigned(response[1]);
            eventInfo[1] = opResponse;

            // Give notification
            giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, eventInfo);
        }

        return result;
    }

    private boolean processLedControl(byte[] response, int payloadLen) {
        boolean result = false;

        int opResponse = unsigned(response[3]);

        CtUtilityLogger.i(TAG, "[RFCOMM_IN] SOUNDCORE_COMMAND_LEDCONTROL opResponse : "
                + Integer.toHexString(opResponse));

        if (opResponse == 2) {
            result = true;

            // The LED mask starts at offset 4 and is overwritten by each sub-operation 2 reply.
            mSupportedLEDControlMask = formIntLE(response, 4);

            CtUtilityLogger.i(TAG, "[RFCOMM_IN] m_supportedLLEDControlMask : "
                    + Long.toHexString(mSupportedLEDControlMask));

            mLEDControlInitComplete = true;
            checkQueryFeatureComplete();
        }

        return result;
    }

    private boolean processJackSelectorControl(byte[] response, int payloadLen) {
        boolean result = false;

        int opResponse = unsigned(response[3]);

        CtUtilityLogger.i(TAG, "[RFCOMM_IN] SOUNDCORE_COMMAND_JACKSELECTORCONTROL opResponse : "
                + Integer.toHexString(opResponse));

        if (opResponse == 2) {
            result = true;

            // Byte 4 gives the entry count, and four-byte entries start at offset 8. Example: with
            // count 2, entries sit at 8 to 11 and 12 to 15, so both are read only when the array
            // has at least 16 bytes.
            int supportedJackSelectorTypeCount = unsigned(response[4]);

            // A new list replaces the previous one on each reply, so entries never carry over.
            mSupportedJackSelectorControlList = new ArrayList<Integer>();

            for (int i = 0; i < supportedJackSelectorTypeCount; i++) {
                if ((i * 4) + 11 >= response.length) {
                    break;
                }
                mSupportedJackSelectorControlList.add(formIntLE(response, (i * 4) + 8));

                CtUtilityLogger.i(TAG, "[RFCOMM_IN] mSupportedJackSelectorControlList - " + i + " : "
                        + Long.toHexString(mSupportedJackSelectorControlList.get(i)));
            }

            // Marked done even if the loop stopped early, so a short reply still lets discovery
            // finish.
            mJackSelectorControlInitComplete = true;
            checkQueryFeatureComplete();
        }

        return result;
    }
}
