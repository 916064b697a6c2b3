/*
 * Runs a room-calibration pass on an audio device. It plays a sweep tone through the sound-core
 * manager while the microphone records to a WAV file, then hands that file to the speaker EQ
 * calibrator, which turns it into coefficients that can be written back to the device as a preset.
 * Callers follow progress through Observable: each notification carries either an Event or an
 * ActivePresetCallback, and after CONTROL_ERROR the detail is read with getError. A single
 * internal Observer receives callbacks from the manager, the calibrator and the recorder, and
 * tells them apart by which observable sent them. The flow the code supports is prepare, then
 * CONTROL_READY, then startAudioSweep, then AUDIOSWEEP_COMPLETE, then startAnalysis, then
 * ANALYSIS_COMPLETE, then setCalibrationData. Around each sweep, six effect enables are read and
 * cached, switched off, and written back when recording ends.
 */
package com.fennolor.logic.roomcalibration;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import com.fennolor.lib.soundcoreMgr.CtSoundCoreManager;
import com.fennolor.lib.soundcoreMgr.etContext;
import com.fennolor.lib.soundcoreMgr.etFeature;
import com.fennolor.lib.soundcoreMgr.etParam;
import com.fennolor.lib.soundcoreMgr.etParamRoomCalibration;
import com.fennolor.lib.soundcoreMgr.etParamSweepTone;
import com.fennolor.lib.soundcoreMgr.stParamEx;
import com.fennolor.lib.spkeqcalibrator.SpkEQCalibrator;
import com.fennolor.lib.spkeqcalibrator.engine.FRDPair;
import com.fennolor.lib.utility.CallbackWrapper;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilitySystemCheck;
import com.fennolor.lib.utility.CtUtilityTime;
import com.fennolor.lib.utility.CtUtilityTimer;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManagerCallbackWrapper;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManagerEvents;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.CharBuffer;
import java.util.Observable;
import java.util.Observer;

/**
 * Notifications are sent through giveNotification, which sets the changed flag and passes either
 * an Event or an ActivePresetCallback as the data argument, so observers must check the type of
 * the data they receive.
 */
public class CalibrationControl extends Observable {

    private static final String BASE_FOLDER = "/RoomCalibration/";
    /**
     * This is a path relative to the storage root: getTempAudioSweepFile prefixes it with external
     * storage or the app cache directory. It is static, so it is shared by all instances. Each
     * ANALYZE sweep started without an explicit file rewrites it and pushes it to the calibrator.
     */
    private static String mOutputFolder = BASE_FOLDER + "Default/";
    private static final String TAG = "CalibrationControl";

    public enum SweepMode {
        ANALYZE, VERIFY
    }

    public enum Event {
        CONTROL_READY, CONTROL_RESET, CONTROL_ERROR,
        AUDIOSWEEP_STARTED, AUDIOSWEEP_COMPLETE, AUDIOSWEEP_STOPPED,
        ANALYSIS_STARTED, ANALYSIS_COMPLETE, ANALYSIS_STOPPED,
        SETCOEFFICIENT_STARTED, SETCOEFFICIENT_COMPLETE, SETCOEFFICIENT_STOPPED
    }

    public enum SweepType {
        SIMU_SWEEP, INDIVIDUAL_SWEEP
    }

    public enum CoefficientType {
        TIME_UNCOMPRESS, TIME_COMPRESS, FREQUENCY_UNCOMPRESS, FREQUENCY_COMPRESS
    }

    private RecordingThread mRecordingThread = null;
    /**
     * These three flags are static, so a newly constructed instance inherits them. The constructor
     * passes mUseExternalFolder on to the calibrator.
     */
    private static boolean mUseExternalFolder = false;
    private static boolean mRmCalTuningEnabled = false;
    private boolean mReady = false;
    private SweepMode mAudioSweepMode;
    private byte[] mAudioSweepCoefficient;
    private File mAudioSweepFile = null;
    private FRDPair[] mAudioSweepFrequencyResponse;
    private CustomAudioRecorder mRecorder;
    private boolean mSpeakerSettingsChanged = false;
    private int mAudioSweepChannel;
    /**
     * This channel value is used by every overload that takes no channel argument:
     * startAudioSweep, stopAudioSweep and setCalibrationData.
     */
    private int mSimuSweepChannel = 255;
    private int mSweepToneDefaultDuration = 6;
    /**
     * The recording runs for the tone duration plus ADDITIONAL_REC_DURATION seconds. With the
     * defaults that is 6 + 4 = 10 s, so the completion timer is armed at 10000 ms.
     */
    private int mSweepToneDuration = mSweepToneDefaultDuration;
    private int ADDITIONAL_REC_DURATION = 4;
    /**
     * prepare creates the handler and reset clears it. The sweep timer posts
     * mSweepToneOnCompletionMethod through this handler once recording time has elapsed.
     */
    private static CtUtilityTimer mSweepToneTimer;
    private static Handler mTimerHandler;
    /**
     * This is set before each CONTROL_ERROR notification so that observers can read the cause with
     * getError. startAnalysis resets it to NO_ERROR.
     */
    private CalibrationError mError = CalibrationError.NO_ERROR;
    private Context mContext;
    /**
     * While true, each ANALYZE sweep reuses the Default/ folder instead of a new timestamped one.
     * useExternalFolder sets it to the opposite of its argument.
     */
    private static boolean mOverwriteFiles = true;

    /**
     * These are filled by cacheSpeakerSettingParam from GetParamValues replies and written back by
     * restoreSpeakerSettings. They start at 0.0f, so a restore that runs before any reply has
     * arrived writes zeros.
     */
    private float mSurroundState = 0.0f;
    private float mCrystalizerState = 0.0f;
    private float mSVMState = 0.0f;
    private float mDAState = 0.0f;
    private float mBassState = 0.0f;
    private float mEQState = 0.0f;

    // flags
    private boolean mPerformAudioSweep = false;
    /**
     * mPerformAudioSweep marks a sweep in progress; recorder events are ignored while it is false.
     * mStopAudioSweep marks a stop requested by the caller, so that the next STOPPED state is
     * reported as AUDIOSWEEP_STOPPED rather than AUDIOSWEEP_COMPLETE.
     */
    private boolean mStopAudioSweep = false;

    // managers and calibrator
    private CtSoundCoreManager mSoundCoreMgr;
    private SpkEQCalibrator mSpkEQCalibrator;

    /**
     * Carries the preset index the device reports in an opcode 54 reply, so that observers can
     * tell it apart from an Event notification.
     */
    public class ActivePresetCallback {
        private final int mActivePresetIndex;

        public ActivePresetCallback(int activePresetIndex) {
            mActivePresetIndex = activePresetIndex;
        }

        public int activePresetIndex() {
            return mActivePresetIndex;
        }
    }

    /**
     * Routes each callback by its source: the sound-core manager can send response wrappers or
     * EVENT values, while the calibrator and the recorder send CallbackWrapper. Payloads of any
     * other type are dropped.
     */
    private Observer mObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            CtUtilityLogger.i(TAG, "update()");
            if (observable.equals(mSoundCoreMgr)) {
                if (data instanceof CtBluetoothDeviceManagerCallbackWrapper) {
                    processSoundCoreMgrResponse((CtBluetoothDeviceManagerCallbackWrapper) data);
                }
                else if (data instanceof CtSoundCoreManager.EVENT) {
                    handleSoundCoreMgrEvent((CtSoundCoreManager.EVENT)data);
                }
            }
            else if (observable.equals(mSpkEQCalibrator)) {
                if (data instanceof CallbackWrapper) {
                    handleSpkEQCalibratorEvent((CallbackWrapper) data);
                }
            }
            else if (observable.equals(mRecorder)) {
                if (data instanceof CallbackWrapper) {
                    handleCustomAudioRecorderEvent((CallbackWrapper) data);
                }
            }
        }
    };

    /**
     * Runs when the sweep timer fires. It ends the recording and restores the effects, but does
     * not call stopTone and does not set mStopAudioSweep, so the resulting STOPPED state is
     * reported as AUDIOSWEEP_COMPLETE.
     */
    private Runnable mSweepToneOnCompletionMethod = new Runnable() {
        @Override
        public void run() {
            stopRecording();
            restoreSpeakerSettings();
        }
    };

    /**
     * The constructor only wires the calibrator to the current folder settings. Observers are
     * registered later, in prepare.
     */
    CalibrationControl(Context appContext) {
        mContext = appContext;
        mSoundCoreMgr = CtSoundCoreManager.instance();
        mSpkEQCalibrator = SpkEQCalibrator.instance();
        mSpkEQCalibrator.init(mContext);
        mSpkEQCalibrator.useExternalFolder(mUseExternalFolder);
        mSpkEQCalibrator.setOutputFolder(mOutputFolder);
    }

    /**
     * Undoes prepare: it unregisters the observer from every source, releases device control,
     * drops the recorder so the next sweep builds a new one, and then announces CONTROL_RESET.
     */
    public void reset() {
        mTimerHandler = null;
        mSpkEQCalibrator.deleteObserver(mObserver);
        mSoundCoreMgr.deleteObserver(mObserver);
        mSoundCoreMgr.releaseControl();
        if (mRecorder != null) {
            mRecorder.deleteObserver(mObserver);
            mRecorder = null;
        }
        giveNotification(Event.CONTROL_RESET);
    }

    /**
     * Acts only when no caller stop is already pending. Because mStopAudioSweep is cleared only
     * when STOPPED arrives, repeated calls before then do nothing.
     */
    public void cancel() {
        if (!mStopAudioSweep) {
            stopAudioSweep();
        }
    }

    /**
     * Call this on a thread that has a Looper, because new Handler() binds to the current thread's
     * looper. Readiness is reported later: INIT_ROOM_CALIBRATION_COMPLETE sets mReady and sends
     * CONTROL_READY.
     */
    public void prepare() {
        mTimerHandler = new Handler();
        mSoundCoreMgr.addObserver(mObserver);
        mSpkEQCalibrator.addObserver(mObserver);
        mSoundCoreMgr.requestControl();
        mSoundCoreMgr.initRoomCalibration();
    }

    public boolean isReady()
    {
        return mReady;
    }

    public boolean isMicCompensationIgnore() {
        return mSpkEQCalibrator.isMicCompensationIgnore();
    }

    public void setMicCompensationIgnore(boolean flag) {
        mSpkEQCalibrator.setMicCompensationIgnore(flag);
    }

    public boolean isUsingExternalFolder() {
        return mUseExternalFolder;
    }

    /**
     * Choosing external storage also turns off overwriting, and choosing the cache turns it on. To
     * get a different combination, call overwritingRmCalFiles after this method.
     */
    public void useExternalFolder(boolean useExternalFolder) {
        mUseExternalFolder = useExternalFolder;
        mSpkEQCalibrator.useExternalFolder(mUseExternalFolder);
        overwritingRmCalFiles(!mUseExternalFolder);
    }

    public boolean isRmCalTuningEnabled() {
        return mRmCalTuningEnabled;
    }

    public void setRmCalTuningEnabled(boolean flag) {
        mRmCalTuningEnabled = flag;
    }

    public boolean isOverwritingRmCalFiles() {
        return mOverwriteFiles;
    }

    public void overwritingRmCalFiles(boolean overwrite) {
        mOverwriteFiles = overwrite;
    }

    public int getRmCalParamIgnoreLo() {
        return mSpkEQCalibrator.getParamIgnoreLo();
    }

    public void setRmCalParamIgnoreLo(int ignoreLo) {
        mSpkEQCalibrator.setParamIgnoreLo(ignoreLo);
    }

    public int getRmCalParamIgnoreHi() {
        return mSpkEQCalibrator.getParamIgnoreHi();
    }

    public void setRmCalParamIgnoreHi(int ignoreHi) {
        mSpkEQCalibrator.setParamIgnoreHi(ignoreHi);
    }

    public float getRmCalParamGain() {
        return mSpkEQCalibrator.getParamGain();
    }

    public void setRmCalParamGain(float gain) {
        mSpkEQCalibrator.setParamGain(gain);
    }

    public float getRmCalParamMaxAtten() {
        return mSpkEQCalibrator.getParamMaxAtten();
    }

    public void setRmCalParamMaxAtten(float maxAtten) {
        mSpkEQCalibrator.setParamMaxAtten(maxAtten);
    }

    public float getRmCalParamMaxGain() {
        return mSpkEQCalibrator.getParamMaxGain();
    }

    public void setRmCalParamMaxGain(float maxGain) {
        mSpkEQCalibrator.setParamMaxGain(maxGain);
    }

    public float getRmCalParamSmoothing() {
        return mSpkEQCalibrator.getParamSmoothing();
    }

    public void setRmCalParamSmoothing(float smoothing) {
        mSpkEQCalibrator.setParamSmoothing(smoothing);
    }

    public void setAudioSweepDuration(int duration) {
        // Accepts 1 to 20 inclusive. Any other value falls back to the default; for example, both
        // 0 and 25 become 6.
        duration = (duration >= 1 && duration <= 20)? duration : mSweepToneDefaultDuration;
        mSweepToneDuration = duration;
    }

    /**
     * The overloads without a file call getTempAudioSweepFile. For ANALYZE, that also selects the
     * output folder and writes info.txt next to the recording.
     */
    public void startAudioSweep(SweepMode mode) {
        startAudioSweep(mSimuSweepChannel, getTempAudioSweepFile(mode), mode);
    }

    public void startAudioSweep(int channel, SweepMode mode) {
        startAudioSweep(channel, getTempAudioSweepFile(mode), mode);
    }

    public void startAudioSweep(File file, SweepMode mode) {
        startAudioSweep(mSimuSweepChannel, file, mode);
    }

    public void startAudioSweep(int channel, File file, SweepMode mode) {
        // The sweep proceeds only if the target file's parent directory already exists. Otherwise
        // it records AUDIOSWEEP_ERROR_GENERAL and notifies CONTROL_ERROR without recording
        // anything.
        if (file.getParentFile().isDirectory()) {
            mPerformAudioSweep = true;
            mStopAudioSweep = false;
            mAudioSweepMode = mode;
            mAudioSweepChannel = channel;
            mAudioSweepFile = file;

            // The tone does not start here. It starts only once the recorder reports the RECORDING
            // state, which keeps the start of the sweep inside the recorded audio. If initRecorder
            // fails it has already raised CONTROL_ERROR, hence the null check.
            initRecorder();
            if (mRecorder != null) {
                startRecording();
            }

        }
        else {
            CtUtilityLogger.e(TAG, "startAudioSweep() - Invalid audio sweep file:" + file.getAbsolutePath());
            mError = CalibrationError.AUDIOSWEEP_ERROR_GENERAL;
            giveNotification(Event.CONTROL_ERROR);
        }
    }

    public void stopAudioSweep() {
        stopAudioSweep(mSimuSweepChannel);
    }

    public void stopAudioSweep(int channel) {
        // The flag must be set before the recorder stops, so that the STOPPED state it triggers is
        // reported as AUDIOSWEEP_STOPPED rather than as a completed sweep.
        mStopAudioSweep = true;

        stopTone(channel);
        stopRecording();
        restoreSpeakerSettings();
    }

    public File getAudioSweepFile() {
        return mAudioSweepFile;
    }

    public void startAnalysis() {
        startAnalysis(mAudioSweepFile);
    }

    /**
     * Analysis runs asynchronously. Previous results are cleared so the getters return null until
     * the calibrator reaches state 2. The second argument is 1 when the last sweep was ANALYZE and
     * 0 otherwise, including when no sweep was started and mAudioSweepMode is still null.
     */
    public void startAnalysis(File audioFile) {
        mAudioSweepFile = audioFile;
        if ((mAudioSweepFile != null) && (mAudioSweepFile.exists())) {
            mError = CalibrationError.NO_ERROR;
            mAudioSweepFrequencyResponse = null;
            mAudioSweepCoefficient = null;
            mSpkEQCalibrator.setRecordingFilePath(mAudioSweepFile.getAbsolutePath(), (mAudioSweepMode == SweepMode.ANALYZE) ? 1 : 0);
        }
        else {
            CtUtilityLogger.e(TAG, "No audio sweep file available for analysis");
            mError = CalibrationError.ANALYSIS_ERROR_GENERAL;
            giveNotification(Event.CONTROL_ERROR);
        }
    }

    public void setMicCalibrationFRDCharBuf(CharBuffer charBuf) {
        mSpkEQCalibrator.setMicCalibrationFRDCharBuf(charBuf);
    }

    public CalibrationError getError() {
        return mError;
    }

    public FRDPair[] getAudioSweepFrequencyResponse() {
        return mAudioSweepFrequencyResponse;
    }

    public byte[] getAudioSweepCoefficient() {
        return mAudioSweepCoefficient;
    }

    public void setCalibrationData(int presetIndex) {
        setCalibrationData(presetIndex, mSimuSweepChannel);
    }

    public void setCalibrationData(int presetIndex, File file) {
        // Loads the coefficients from the file instead of using the last analysis result. If the
        // file does not exist, mAudioSweepCoefficient becomes null before it is sent.
        mAudioSweepCoefficient = getAudioSweepCoefficient(file);
        setCalibrationData(presetIndex, mSimuSweepChannel);
    }

    public void setCalibrationData(int presetIndex, int channel, File file) {
        mAudioSweepCoefficient = getAudioSweepCoefficient(file);
        setCalibrationData(presetIndex, channel);
    }

    public void setCalibrationData(int presetIndex, int channel) {
        // The device confirms the write with an opcode 52 reply. processSoundCoreMgrResponse turns
        // that reply into SETCOEFFICIENT_COMPLETE.
        giveNotification(Event.SETCOEFFICIENT_STARTED);
        mSoundCoreMgr.setRoomCalibrationCoefficient(presetIndex, channel, mAudioSweepCoefficient);
    }

    public void setActivePreset(int preset) {
        mSoundCoreMgr.setRoomCalibrationPreset(preset);
    }

    /**
     * Returns nothing directly. The device's answer arrives as an opcode 54 reply and reaches
     * observers as an ActivePresetCallback.
     */
    public void getActivePreset() {
        mSoundCoreMgr.getActiveRoomCalibrationPreset();
    }

    public int getNumPresets() {
        return mSoundCoreMgr.getRoomCalibrationNumPresets();
    }

    public int getBounds() {
        return mSoundCoreMgr.getRoomCalibrationSetupParam().getBounds();
    }

    public CoefficientType getCoefficientType() {
        // Maps the device setup value onto the public enum. Any value outside the four listed
        // cases returns null.
        switch(mSoundCoreMgr.getRoomCalibrationSetupParam().getCoefficientType()) {
            case Time_Uncompress:
                return CoefficientType.TIME_UNCOMPRESS;
            case Time_Compress:
                return CoefficientType.TIME_COMPRESS;
            case Frequency_Uncompress:
                return CoefficientType.FREQUENCY_UNCOMPRESS;
            case Frequency_Compress:
                return CoefficientType.FREQUENCY_COMPRESS;
        }
        return null;
    }

    public int getNumChannels() {
        return mSoundCoreMgr.getRoomCalibrationSetupParam().getNumChannels();
    }

    public int getNumSubwoofers() {
        return mSoundCoreMgr.getRoomCalibrationSetupParam().getNumSubwoofers();
    }

    public SweepType getSweepType() {
        // Any sweep type other than the two listed cases returns null.
        switch (mSoundCoreMgr.getRoomCalibrationSetupParam().getSweepType()) {
            case SimuSweep:
                return SweepType.SIMU_SWEEP;
            case IndividualSweep:
                return SweepType.INDIVIDUAL_SWEEP;
        }
        return null;
    }

    public boolean supportGetCoefficient() {
        return mSoundCoreMgr.getRoomCalibrationSetupParam().supportGetCoefficient();
    }

    public boolean supportPresetName() {
        return mSoundCoreMgr.getRoomCalibrationSetupParam().supportPresetName();
    }

    public boolean isPresetCustomizable(int preset) {
        return mSoundCoreMgr.getRoomCalibrationPresetInfo(preset).isCustomizable();
    }

    public boolean isPresetDefault(int preset) {
        return mSoundCoreMgr.getRoomCalibrationPresetInfo(preset).isDefault();
    }

    public String getPresetName(int preset) {
        return mSoundCoreMgr.getRoomCalibrationPresetInfo(preset).getName();
    }

    public void setPresetName(int preset, String name) {
        mSoundCoreMgr.setRoomCalibrationPresetName(preset, name);
    }

    private void getSpeakerSettings() {
        // Only requests the values; it does not read them. Replies come back through the observer
        // as opcode 17 responses and are cached by processParamValues. The six slots use the same
        // order as setSpeakerSettings and restoreSpeakerSettings.
        stParamEx params = new stParamEx(6);

        params.feature[0] = etFeature.eFeature_Effects_CMSS3D;
        params.param[0] = etParam.eParamCMSS3D_Enable;

        params.feature[1] = etFeature.eFeature_Effects_DialogPlus;
        params.param[1] = etParam.eParamDialogPlus_Enable;

        params.feature[2] = etFeature.eFeature_Effects_Crystalizer;
        params.param[2] = etParam.eParamCrystalizer_Enable;

        params.feature[3] = etFeature.eFeature_Effects_SmartVolume;
        params.param[3] = etParam.eParamSmartVolume_Enable;

        params.feature[4] = etFeature.eFeature_Effects_XBass;
        params.param[4] = etParam.eParamXBass_Enable;

        params.feature[5] = etFeature.eFeature_Effects_GraphicEQ;
        params.param[5] = etParam.eParamEQ_Enable;

        mSoundCoreMgr.GetParamValues(etContext.eContext_Standard, params);
    }

    private void setSpeakerSettings(SweepMode mode) {
        {
            // Switches all six effects off so they do not colour the recorded sweep.
            stParamEx params = new stParamEx(6);

            params.feature[0] = etFeature.eFeature_Effects_CMSS3D;
            params.param[0] = etParam.eParamCMSS3D_Enable;
            params.value[0] = 0.0f;

            params.feature[1] = etFeature.eFeature_Effects_DialogPlus;
            params.param[1] = etParam.eParamDialogPlus_Enable;
            params.value[1] = 0.0f;

            params.feature[2] = etFeature.eFeature_Effects_Crystalizer;
            params.param[2] = etParam.eParamCrystalizer_Enable;
            params.value[2] = 0.0f;

            params.feature[3] = etFeature.eFeature_Effects_SmartVolume;
            params.param[3] = etParam.eParamSmartVolume_Enable;
            params.value[3] = 0.0f;

            params.feature[4] = etFeature.eFeature_Effects_XBass;
            params.param[4] = etParam.eParamXBass_Enable;
            params.value[4] = 0.0f;

            params.feature[5] = etFeature.eFeature_Effects_GraphicEQ;
            params.param[5] = etParam.eParamEQ_Enable;
            params.value[5] = 0.0f;

            mSoundCoreMgr.SetParamValues(etContext.eContext_Standard, params, false);
        }

        {
            // The room-calibration speaker EQ is on for VERIFY and off for ANALYZE. The verify
            // recording therefore includes the correction, and the analyze recording does not.
            float setValue = mode.equals(SweepMode.VERIFY)? 1.0f:0.0f;
            mSoundCoreMgr.SetParamValue(etContext.eContext_Standard, etFeature.eFeature_RoomCalibration, etParamRoomCalibration.eParamSpkEq_Enable, setValue, false);
        }

        // Arms restoreSpeakerSettings, which runs only while this flag is set.
        mSpeakerSettingsChanged = true;
    }

    /**
     * Writes the cached effect states back, then always sets the room-calibration speaker EQ to
     * 1.0f, whatever it was before the sweep. Clearing the flag at the end means a second call,
     * for example from both the timer and stopAudioSweep, does nothing until setSpeakerSettings
     * runs again.
     */
    private void restoreSpeakerSettings() {
        if (mSpeakerSettingsChanged) {
            CtUtilityLogger.d(TAG, "Restoring Spk Settings");
            CtUtilityLogger.i(TAG, "mSurroundState:" + mSurroundState);
            CtUtilityLogger.i(TAG, "mDAState:" + mDAState);
            CtUtilityLogger.i(TAG, "mCrystalizerState:" + mCrystalizerState);
            CtUtilityLogger.i(TAG, "mSVMState:" + mSVMState);
            CtUtilityLogger.i(TAG, "mBassState:" + mBassState);
            CtUtilityLogger.i(TAG, "mEQState:" + mEQState);

            {
                stParamEx params = new stParamEx(6);

                params.feature[0] = etFeature.eFeature_Effects_CMSS3D;
                params.param[0] = etParam.eParamCMSS3D_Enable;
                params.value[0] = mSurroundState;

                params.feature[1] = etFeature.eFeature_Effects_DialogPlus;
                params.param[1] = etParam.eParamDialogPlus_Enable;
                params.value[1] = mDAState;

                params.feature[2] = etFeature.eFeature_Effects_Crystalizer;
                params.param[2] = etParam.eParamCrystalizer_Enable;
                params.value[2] = mCrystalizerState;

                params.feature[3] = etFeature.eFeature_Effects_SmartVolume;
                params.param[3] = etParam.eParamSmartVolume_Enable;
                params.value[3] = mSVMState;

                params.feature[4] = etFeature.eFeature_Effects_XBass;
                params.param[4] = etParam.eParamXBass_Enable;
                params.value[4] = mBassState;

                params.feature[5] = etFeature.eFeature_Effects_GraphicEQ;
                params.param[5] = etParam.eParamEQ_Enable;
                params.value[5] = mEQState;

                mSoundCoreMgr.SetParamValues(etContext.eContext_Standard, params, false);
            }

            {
                mSoundCoreMgr.SetParamValue(etContext.eContext_Standard, etFeature.eFeature_RoomCalibration, etParamRoomCalibration.eParamSpkEq_Enable, 1.0f, false);
            }

            mSpeakerSettingsChanged = false;
        }
    }

    private void giveNotification(Event event) {
        // Observable.notifyObservers delivers nothing unless the changed flag is set, and it
        // clears the flag afterwards, so setChanged is needed before every notification.
        setChanged();
        notifyObservers(event);
    }

    private void giveNotification(ActivePresetCallback activePresetCallback) {
        setChanged();
        notifyObservers(activePresetCallback);
    }

    private File getTempAudioSweepFile(SweepMode mode) {
        String filename;

        // When overwriting, ANALYZE reuses Default/. Otherwise it creates a folder named from the
        // current time with the pattern yyyyMMdd-HHmmss-SSS, so each run keeps its own files.
        // VERIFY keeps whichever folder the last ANALYZE chose, so its recording lands beside that
        // one.
        if (mode == SweepMode.ANALYZE) {
            if (mOverwriteFiles) {
                mOutputFolder = BASE_FOLDER + "Default/";
            }
            else {
                mOutputFolder = BASE_FOLDER + CtUtilityTime.getDateTimeString(CtUtilityTime.getCurrentTime(), "yyyyMMdd-HHmmss-SSS/");
            }
            mSpkEQCalibrator.setOutputFolder(mOutputFolder);
            filename = "MySweepToneAnalyze.wav";
        }
        else {
            filename = "MySweepToneVerify.wav";
        }

        String deviceInfoFile;

        if (mUseExternalFolder) {
            // mkdirs creates the folder that startAudioSweep later checks for as the file's parent
            // directory.
            new File(Environment.getExternalStorageDirectory().getAbsolutePath() + mOutputFolder).mkdirs();

            mAudioSweepFile =
                    new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                             + mOutputFolder
                             + filename);

            deviceInfoFile = Environment.getExternalStorageDirectory().getAbsolutePath() + mOutputFolder + "info.txt";
        }
        else {
            new File(mContext.getCacheDir().getAbsolutePath() + mOutputFolder).mkdirs();

            mAudioSweepFile =
                    new File(mContext.getCacheDir().getAbsolutePath()
                             + mOutputFolder
                             + filename);

            deviceInfoFile = mContext.getCacheDir().getAbsolutePath() + mOutputFolder + "info.txt";
        }

        // Only an ANALYZE sweep writes info.txt, so the folder records the device, the app build
        // and the calibrator parameters that were used.
        if (mode == SweepMode.ANALYZE) {
            WriteInfo(deviceInfoFile);
        }

        return mAudioSweepFile;
    }

    /**
     * Each run overwrites the file with three sections. A FileNotFoundException prints its stack
     * trace, and a NameNotFoundException from the version lookup is swallowed; in both cases no
     * file content is written after the point of failure.
     */
    private void WriteInfo(String deviceInfoFile) {
        try {
            PrintStream p = new PrintStream(new FileOutputStream(deviceInfoFile));
            p.print("===========\n");
            p.print("Device Info\n");
            p.print("===========\n");
            p.format("Manufacturer:%s\n", Build.MANUFACTURER);
            p.format("Model:%s\n", Build.MODEL);
            p.format("Product:%s\n", Build.PRODUCT);
            p.format("Device:%s\n", Build.DEVICE);
            p.format("Version Release:%s\n", Build.VERSION.RELEASE);
            p.format("Version SDK:%d\n", Build.VERSION.SDK_INT);
            p.print("\n");

            p.print("========\n");
            p.print("App Info\n");
            p.print("========\n");
            p.format("Version:%s\n", mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName);
            p.format("Build Time:%s\n", CtUtilitySystemCheck.getAppBuildTimeString(mContext));
            p.print("\n");

            p.print("=========================\n");
            p.print("Room Calibration Settings\n");
            p.print("=========================\n");
            p.format("IgnoreLo:%d\n", mSpkEQCalibrator.getParamIgnoreLo());
            p.format("IgnoreHi:%d\n", mSpkEQCalibrator.getParamIgnoreHi());
            p.format("Gain:%6.2f\n", mSpkEQCalibrator.getParamGain());
            p.format("MaxBoost:%6.2f\n", mSpkEQCalibrator.getParamMaxGain());
            p.format("MaxAttenuation:%6.2f\n", mSpkEQCalibrator.getParamMaxAtten());
            p.format("Smoothing:%6.2f\n", mSpkEQCalibrator.getParamSmoothing());

            p.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (PackageManager.NameNotFoundException e) {
        }
    }

    /**
     * Returns null when the file does not exist. Otherwise it allocates an array of the file's
     * length and reads into it; a read error is logged and the array is still returned.
     */
    private byte[] getAudioSweepCoefficient(File coeffFile) {
        byte[] bytes = null;
        if (coeffFile.exists()) {
            bytes = new byte[(int) coeffFile.length()];
            try {
                FileInputStream fis = new FileInputStream(coeffFile);
                fis.read(bytes);
            } catch (Exception e) {
                CtUtilityLogger.e(TAG, "Coefficient file read error: " + e.getMessage() );
            }
        }
        return bytes;
    }

    private void setToneDuration(int duration) {
        // The value is passed to the device as the tone duration. The completion timer uses the
        // same value multiplied by 1000 as milliseconds.
        mSoundCoreMgr.SetParamValue(etContext.eContext_Standard, etFeature.eFeature_SweepTone, etParamSweepTone.eParamSweepTone_Duration, duration, false);
    }

    private void startTone(int channel) {
        mSoundCoreMgr.startRoomCalibrationSweepTone(channel);
    }

    private void stopTone(int channel) {
        mSoundCoreMgr.stopRoomCalibrationSweepTone(channel);
    }

    /**
     * A recorder that already exists is reused through reset. A new one is subscribed to the
     * observer; if getInstance returns null, AUDIOSWEEP_ERROR_GENERAL is raised.
     */
    private void initRecorder() {
        if (mRecorder == null) {
            mRecorder = CustomAudioRecorder.getInstance(16, 2);
            if (mRecorder != null) {
                mRecorder.addObserver(mObserver);
            }
            else {
                CtUtilityLogger.e(TAG, "initAudioRecorder() - Error initailizing Audio Recorder!" );
                mError = CalibrationError.AUDIOSWEEP_ERROR_GENERAL;
                giveNotification(Event.CONTROL_ERROR);
            }
        }
        else {
            mRecorder.reset();
        }
    }

    private void startRecording() {
        CtUtilityLogger.i(TAG, "Start recording - file: " + mAudioSweepFile.getAbsolutePath());

        // Deletes any earlier recording at the same path so the new take starts from an empty
        // file.
        if (mAudioSweepFile.exists()) {
            mAudioSweepFile.delete();
        }

        // mRecordingThread is cleared only when STOPPED arrives or on a recorder error, so a sweep
        // started before then does not start a second thread.
        if (mRecordingThread == null) {
            mRecordingThread = new RecordingThread();
            mRecordingThread.start();
        }
    }

    private void stopRecording() {
        // The timer is stopped first so its completion runnable cannot fire again after a manual
        // stop.
        if (mSweepToneTimer != null) {
            mSweepToneTimer.stop();
            mSweepToneTimer = null;
        }

        if (mRecorder != null) {
            CtUtilityLogger.i(TAG, "Stop recording");

            // stop is called only while the recorder is recording, but release is always called.
            // The recorder is kept so initRecorder can reset it for the next sweep.
            if (mRecorder.getState() == CustomAudioRecorder.State.RECORDING) {
                mRecorder.stop();
            }
            mRecorder.release();
        }
    }

    private class RecordingThread extends Thread {
        public RecordingThread() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            setName("RecordingThread");
        }

        @Override
        public void run() {
            CtUtilityLogger.i(TAG, "BEGIN RecordingThread");

            // Each step is skipped once the recorder reports ERROR. After start succeeds, the
            // recorder's RECORDING state callback is what triggers the tone.
            if (mRecorder != null) {
                if (!mRecorder.getState().equals(CustomAudioRecorder.State.ERROR)) {
                    mRecorder.setOutputFile(mAudioSweepFile.getAbsolutePath());
                }
                if (!mRecorder.getState().equals(CustomAudioRecorder.State.ERROR)) {
                    mRecorder.prepare();
                }
                if (!mRecorder.getState().equals(CustomAudioRecorder.State.ERROR)) {
                    mRecorder.start();
                }
            }
        }
    }

    private void processSoundCoreMgrResponse(CtBluetoothDeviceManagerCallbackWrapper wrapper) {
        // Only RFCOMM input-stream events are handled. Parameter 0 carries the opcode, parsed from
        // its string form. Opcode 17 goes to processParamValues, 52 completes a coefficient write,
        // and 54 carries the active preset in parameter 1. Any other opcode is ignored.
        if (wrapper.getEvent() != CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM) {
            return;
        }

        int opcode = Integer.parseInt(wrapper.getParam(0).toString());
        switch (opcode) {
            case 17:
                processParamValues(wrapper);
                break;
            case 52: {
                try {
                    // Waits 2000 ms before reporting SETCOEFFICIENT_COMPLETE. This blocks the
                    // thread that delivered the callback for that time.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                }
                giveNotification(Event.SETCOEFFICIENT_COMPLETE);
                break;
            }
            case 54: {
                int preset = Integer.parseInt(wrapper.getParam(1).toString());
                giveNotification(new ActivePresetCallback(preset));
                break;
            }
        }
    }

    private void handleSoundCoreMgrEvent(CtSoundCoreManager.EVENT event) {
        switch (event) {
            // This is the only manager event acted on: it marks the control ready and sends
            // CONTROL_READY. Every other event falls through to the empty default.
            case INIT_ROOM_CALIBRATION_COMPLETE: {
                mReady = true;
                giveNotification(Event.CONTROL_READY);
                break;
            }
            default: {
                ;
            }
        }
    }

    private void handleCustomAudioRecorderEvent(CallbackWrapper wrapper) {
        // 1: state changed, 2: error
        if (wrapper.getEvent() == 1) {
            // For event 1, parameter 0 holds the recorder's new state.
            CustomAudioRecorder.State audioRecorderState = (CustomAudioRecorder.State) wrapper.getParam(0);
            CtUtilityLogger.i(TAG, "handleCustomAudioRecorderEvent - " + "CUSTOMAUDIORECORDER_EVENT_STATE_CHANGED - state:" + audioRecorderState.name());

            switch (audioRecorderState) {
                // When recording begins during a sweep, the steps run in this order: request the
                // current effect states, switch the effects off, set the tone duration, start the
                // tone, then arm the timer. The effect request goes out before the effects are
                // switched off, so the cached values are meant to reflect the state before the
                // sweep.
                case RECORDING:
                    if (mPerformAudioSweep) {
                        getSpeakerSettings();
                        setSpeakerSettings(mAudioSweepMode);
                        setToneDuration(mSweepToneDuration);
                        startTone(mAudioSweepChannel);
                        // With the default 6 s tone, the timer is set to (6 + 4) * 1000 = 10000
                        // ms, so recording continues 4 s after the tone ends.
                        mSweepToneTimer = new CtUtilityTimer(mTimerHandler, mSweepToneOnCompletionMethod, (mSweepToneDuration+ADDITIONAL_REC_DURATION)*1000);
                        mSweepToneTimer.start();
                        giveNotification(Event.AUDIOSWEEP_STARTED);
                    }
                    break;
                case STOPPED:
                    // Clears the sweep flags and the thread reference so the next startAudioSweep
                    // can start a new thread. A pending caller stop yields AUDIOSWEEP_STOPPED;
                    // otherwise the timer ended the sweep and AUDIOSWEEP_COMPLETE is sent.
                    if (mPerformAudioSweep) {
                        mPerformAudioSweep = false;
                        mRecordingThread = null;
                        if (mStopAudioSweep) {
                            mStopAudioSweep = false;
                            giveNotification(Event.AUDIOSWEEP_STOPPED);
                        }
                        else {
                            giveNotification(Event.AUDIOSWEEP_COMPLETE);
                        }
                    }
                    break;
            }
        }
        else if (wrapper.getEvent() == 2) {
            // A recorder error is acted on only during a sweep. The sweep is stopped and its state
            // cleared first; the recorder error is then mapped to a CalibrationError. Unknown
            // errors are logged and treated as AUDIOSWEEP_ERROR_GENERAL before CONTROL_ERROR is
            // sent.
            if (mPerformAudioSweep) {
                stopAudioSweep();
                mPerformAudioSweep = false;
                mRecordingThread = null;

                CtUtilityLogger.i(TAG, "handleCustomAudioRecorderEvent - " + "CUSTOMAUDIORECORDER_EVENT_ERROR");
                CustomAudioRecorder.Error customAudioRecorderError = (CustomAudioRecorder.Error) wrapper.getParam(0);

                switch (customAudioRecorderError) {
                    case READ_BUFFER_ERROR:
                        mError = CalibrationError.AUDIOSWEEP_ERROR_READ_BUFFER;
                        break;
                    case FILE_IO_ERROR:
                        mError = CalibrationError.AUDIOSWEEP_ERROR_FILE_IO;
                        break;
                    case GENERAL_ERROR:
                        mError = CalibrationError.AUDIOSWEEP_ERROR_GENERAL;
                        break;
                    default:
                        CtUtilityLogger.e(TAG, "handleCustomAudioRecorderEvent - Unhandled Error: " + customAudioRecorderError);
                        mError = CalibrationError.AUDIOSWEEP_ERROR_GENERAL;
                }
                giveNotification(Event.CONTROL_ERROR);
            }
        }
    }

    private void handleSpkEQCalibratorEvent(CallbackWrapper wrapper) {
        // 1: state changed, 2: error
        if (wrapper.getEvent() == 1) {
            CtUtilityLogger.i(TAG, "handleSpkEQCalibratorEvent - " + "SPKEQCALIBRATOR_EVENT_STATE_CHANGED");

            // The calibrator is asked for its current state rather than reading it from the
            // wrapper. State 0 is ignored and state 1 announces ANALYSIS_STARTED.
            int state = mSpkEQCalibrator.getState();
            switch (state) {
                case 0:
                    break;
                case 1:
                    giveNotification(Event.ANALYSIS_STARTED);
                    break;
                case 2:
                    // Results are copied before ANALYSIS_COMPLETE is sent, so observers that call
                    // the getters inside update already see the new data.
                    mAudioSweepCoefficient = mSpkEQCalibrator.getCoefficientsForTransfer();
                    mAudioSweepFrequencyResponse = mSpkEQCalibrator.getFreqResponse();
                    giveNotification(Event.ANALYSIS_COMPLETE);
                    break;
            }
        }
        else if (wrapper.getEvent() == 2) {
            CtUtilityLogger.i(TAG, "handleSpkEQCalibratorEvent - " + "SPKEQCALIBRATOR_EVENT_ERROR");

            // Error codes 1 to 4 map to specific analysis errors. Any other code is logged and
            // reported as ANALYSIS_ERROR_GENERAL.
            int error = mSpkEQCalibrator.getError();
            switch (error) {
                case 1:
                    mError = CalibrationError.ANALYSIS_ERROR_GENERAL;
                    break;
                case 2:
                    mError = CalibrationError.ANALYSIS_ERROR_LEVEL_TOO_LOW;
                    break;
                case 3:
                    mError = CalibrationError.ANALYSIS_ERROR_LEVEL_TOO_HIGH;
                    break;
                case 4:
                    mError = CalibrationError.ANALYSIS_ERROR_FILE_LENGTH;
                    break;
                default:
                    CtUtilityLogger.e(TAG, "handleSpkEQCalibratorEvent() - Unhandled Error: " + error);
                    mError = CalibrationError.ANALYSIS_ERROR_GENERAL;
            }
            giveNotification(Event.CONTROL_ERROR);
        }
    }

    private void processParamValues(CtBluetoothDeviceManagerCallbackWrapper wrapper) {
        // Parameter 1 holds the count. A count of exactly 1 means parameters 2 to 4 are the
        // feature, the param and the value, and the value is cached only when the param is an
        // etParam. A count of 0 or less is logged and dropped.
        int numParams = Integer.parseInt(wrapper.getParam(1).toString());

        if (numParams <= 1) {
            if (numParams == 1) {
                etFeature feature = (etFeature) wrapper.getParam(2);
                Object param = wrapper.getParam(3);
                float value = Float.parseFloat(wrapper.getParam(4).toString());
                if (param instanceof etParam) {
                    cacheSpeakerSettingParam(feature, (etParam) param, value);
                }
            }
            else {
                CtUtilityLogger.i(TAG, "processGetParam() - invalid number of params: " + numParams);
            }
        }
        else {
            // With more than one value, parameter 3 must be context 150 and parameter 2 an
            // stParamEx. Each of its numParam entries is then cached, which is the shape of the
            // reply to the batch request in getSpeakerSettings.
            int context = Integer.parseInt(wrapper.getParam(3).toString());
            if (context == 150 && wrapper.getParam(2) instanceof stParamEx) {
                stParamEx paramEx = (stParamEx) wrapper.getParam(2);
                for (int n = 0; n < paramEx.numParam; n++) {
                    cacheSpeakerSettingParam(paramEx.feature[n], paramEx.param[n], paramEx.value[n]);
                }
            }
        }
    }

    /**
     * Stores only the enable param of the six effects toggled during a sweep; other params of
     * those features are ignored. A feature outside the six is logged as unknown and not stored.
     */
    private void cacheSpeakerSettingParam(etFeature feature, etParam param, float value) {
        switch (feature) {
            case eFeature_Effects_CMSS3D:
                if (param.compareTo(etParam.eParamCMSS3D_Enable) == 0) {
                    CtUtilityLogger.i(TAG, "CacheSpeakerSettings - eFeature_Effects_CMSS3D" + String.valueOf(value));
                    mSurroundState = value;
                }
                break;
            case eFeature_Effects_DialogPlus:
                if (param.compareTo(etParam.eParamDialogPlus_Enable) == 0) {
                    CtUtilityLogger.i(TAG, "CacheSpeakerSettings - eFeature_Effects_DialogPlus" + String.valueOf(value));
                    mDAState = value;
                }
                break;
            case eFeature_Effects_Crystalizer:
                if (param.compareTo(etParam.eParamCrystalizer_Enable) == 0) {
                    CtUtilityLogger.i(TAG, "CacheSpeakerSettings - eFeature_Effects_Crystalizer" + String.valueOf(value));
                    mCrystalizerState = value;
                }
                break;
            case eFeature_Effects_SmartVolume:
                if (param.compareTo(etParam.eParamSmartVolume_Enable) == 0) {
                    CtUtilityLogger.i(TAG, "CacheSpeakerSettings - eFeature_Effects_SmartVolume" + String.valueOf(value));
                    mSVMState = value;
                }
                break;
            case eFeature_Effects_XBass:
                if (param.compareTo(etParam.eParamXBass_Enable) == 0) {
                    CtUtilityLogger.i(TAG, "CacheSpeakerSettings - eFeature_Effects_XBass" + String.valueOf(value));
                    mBassState = value;
                }
                break;
            case eFeature_Effects_GraphicEQ:
                if (param.compareTo(etParam.eParamEQ_Enable) == 0) {
                    CtUtilityLogger.i(TAG, "CacheSpeakerSettings - eFeature_Effects_GraphicEQ" + String.valueOf(value));
                    mEQState = value;
                }
                break;
            default:
                CtUtilityLogger.e(TAG, "Unknown feature : " + feature);
                break;
        }
    }
}
