/*
 * Tracks a device's master volume and mute through the hardware control of the given
 * DeviceServices, and converts between raw levels and seek bar progress. init() picks the first
 * audio control of type 1 or 2 that is a source with volume and stores its range; for a dB-scale
 * control it also fills a 101-entry table from progress to dB. addListener, refresh and the
 * getters only request reads. Results come back through the weakly held HardwareControlListener,
 * which updates the cached level and mute state and notifies Listeners. Volume writes go into a
 * queue drained by this object's own run() on a worker thread, which sends only some of the queued
 * levels. After reset(), init() must run again before volume writes do anything.
 */
package com.fennolor.central.x7.device;

import com.fennolor.lib.soundcoreMgr.stAudioControl;
import com.fennolor.lib.utility.CtUtilityBTDeviceCheck;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.logic.device.DeviceControl;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ArrayBlockingQueue;

public class MasterVolumeMute implements Runnable
{
    /// <summary>The class' TAG name.</summary>
    private static final String TAG = "MasterVolumeMute";

    /// <summary>Seek bar range used when the master volume is in dB scale.</summary>
    public static final int DB_SEEKBAR_RANGE = 100;

    public static final int DB_SEEKBAR_STEP = 6;

    // Constant used to convert a short into a float.
    private static final short DB_SHORT_2_FLOAT_CONVERT = 1 << 8; // 256

    /// <summary>True if the device has a master volume control.</summary>
    private boolean mHasVolume = false;
    
    private boolean mHasMuteAudioControl = false;
    
    private boolean mHasMuteButton = false;
    
    private boolean mIsEvo = false;
    
    private boolean mInited = false;
    
    /**
     * Position of the chosen volume control in the hardware audio control list; it is -1 until
     * init() finds one, and level callbacks for other indexes are ignored.
     */
    private byte mIndex = -1;
    /**
     * Raw level change per seek bar step, guarded by lock; init() makes it at least 1, or 256 for
     * a dB control, so it is never zero after init().
     */
    private short mStepSize = 0;
    private short mMinValue = 0;
    private short mMaxValue = 0;
    /**
     * Last in-range level the device reported; init() starts it at the minimum for a linear
     * control and at 0 for a dB control.
     */
    private short mCurValue = 0;
    /**
     * How many queued levels run() consumes before it forces one write to the device; init() keeps
     * it at 3 or more.
     */
    private short mVolumeSetStep = 0;
    /**
     * Cached mute state, changed by setMute and by button state callbacks.
     */
    private boolean mIsMuted = false;

    /// <summary>True if the master volume is in dB scale.</summary>
    private boolean mIsDB = false;
    
    /// <summary>value of step size of master volume in DB.. </summary>
    private float mStepSizeDB = 0;

    /// <summary>value of min value of master volume in DB.. </summary>
    private float mMinValueDB = 0;

    /// <summary>value of max value of master volume in DB.. </summary>
    private float mMaxValueDB = 0;
    
    /// <summary> Mapping master volume db</summary>
    private float[] mProgressToDBMapping;

    private DeviceServices mDeviceServices = null;
    
    private HardwareControlListener mHardwareControlListener = null;
    
    /**
     * Levels waiting for run(); put() blocks the caller while 100 are waiting.
     */
    private ArrayBlockingQueue<Short> mVolumeSetQueue = new ArrayBlockingQueue<Short>(100);
    
    /**
     * <summary>Interface to notify of changes in Master Volume/Mute.</summary>
     */
    public interface Listener
    {
        /**
         * <summary>Called when the master volume seek bar progress changes.</summary>
         * 
         *@param readValue - The seek bar progress.
         */
        void progressBarLevelUpdate(int readValue);

        /**
         * <summary>Called when the master mute state changes.</summary>
         * 
         * <param name="readValue"></param>
         * The boolean mute state.
         */
        void masterMuteUpdate(boolean readValue);
    }
    
    
    /**
     * A set, so each listener is held once; its size decides when the hardware listener is
     * registered or removed.
     */
    private HashSet<Listener> mListeners = new HashSet<Listener>();
    
    /**
     * Ignores a listener already present. Adding the first one registers the hardware listener
     * and, if init() has found a control, asks for the current level so that a changed level
     * reaches listeners.
     */
    public void addListener(Listener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
            if (mListeners.size() == 1) {
                mDeviceServices.hardwareControl().addListener(mHardwareControlListener);
                if (mIndex != -1) {
                    mDeviceServices.hardwareControl().getAudioLevel(mIndex);
                }
            }
        }
    }

    /**
     * Removing the last listener unregisters the hardware listener, so level and button callbacks
     * stop until a listener is added again.
     */
    public void removeListener(Listener listener) {
        if(mListeners.contains(listener)) {
            mListeners.remove(listener);
            if (mListeners.size() == 0) {
                mDeviceServices.hardwareControl().removeListener(mHardwareControlListener);
            }
        }
    }
    
    /**
     * The hardware listener holds this object only through a WeakReference, so its registration
     * with the hardware control does not keep this object reachable.
     */
    public MasterVolumeMute(DeviceServices deviceServices) {
        mDeviceServices = deviceServices;
        mHardwareControlListener = new HardwareControlListener(this);
        mProgressToDBMapping = new float[DB_SEEKBAR_RANGE + 1];
    }
    
    /**
     * Works only while not inited and a device is active; returns whether the object ended up
     * inited, so a caller can retry later.
     */
    public boolean init() {
        CtUtilityLogger.v(TAG, "init() start - mInited:" + mInited);
        if (!mInited && mDeviceServices.getActiveDevice() != null) {
            ArrayList<stAudioControl> audioControlList = mDeviceServices.hardwareControl().getAudioControl();
            if (audioControlList != null) {
                CtUtilityLogger.v(TAG, "init() - audioControlList:" + audioControlList.size());
                for (byte i = 0; i < audioControlList.size(); i++) {
                    stAudioControl audioControl = audioControlList.get(i);
                    CtUtilityLogger.v(TAG, "init() - idx:" + i + " Type:" + audioControl.getType());
                    // The first control of type 1 or 2 that has volume and is a source is taken
                    // and the scan stops; later matches are ignored.
                    if ((audioControl.getType() == 1 ||
                                audioControl.getType() == 2) && 
                            audioControl.hasVolume() && 
                            audioControl.isSource()) {
                        mIsDB = audioControl.isDBLevel();
                        mMinValue = audioControl.getMinLevel();
                        mMaxValue = audioControl.getMaxLevel();
                        CtUtilityLogger.v(TAG, "init() - idx:" + i + "mIsDB:" + mIsDB);
                        CtUtilityLogger.v(TAG, "init() - idx:" + i + "mMinValue:" + mMinValue);
                        CtUtilityLogger.v(TAG, "init() - idx:" + i + "mMaxValue:" + mMaxValue);
                        synchronized (lock) {
                            mStepSize = audioControl.getStepSize();
                            // Step size must be greater than zero for all scenarios
                            if (mStepSize == 0) {
                                if (!mIsDB) {
                                    mStepSize = 1;
                                } else {
                                    mStepSize = DB_SHORT_2_FLOAT_CONVERT;    // 256
                                }
                            }                        
                        }

                        if (!mIsDB) {
                            mCurValue = mMinValue;
                        } else {
                            // Dividing a short by the short constant is integer division, so the
                            // max and min dB values are truncated to whole dB before they are
                            // stored as floats.
                            mMaxValueDB = mMaxValue / DB_SHORT_2_FLOAT_CONVERT;
                            mMinValueDB = mMinValue / DB_SHORT_2_FLOAT_CONVERT;
                            setStepSizeDB(mStepSize / (float) DB_SHORT_2_FLOAT_CONVERT);
                            
                            CtUtilityLogger.v(TAG, "init() - Raw max:" + String.format("0x%04X", mMaxValue)
                                    + " min:" + String.format("0x%04X", mMinValue) 
                                    + " step:" + String.format("0x%04X", mStepSize));
                            CtUtilityLogger.v(TAG, "init() - Fl max:" + mMaxValueDB
                                    + " min:" + mMinValueDB
                                    + " step:" + mStepSizeDB);
                            
                            mCurValue = 0;
                            float dbScale = 0;

                            int minPercentMapping = 0;
                            float linearDB = mMinValueDB;
                            // Above -75 dB the low end of the bar is linear: minPercentMapping is
                            // 2^(min/10) percent plus 2, since 10^(x*log10 2) equals 2^x. Example,
                            // min -60: 2^-6 is 1.5625 percent, so 1 + 2 = 3; linearDB is
                            // 10*log2(0.03), about -50.6; dbScale is about 9.4 / 3 = 3.14 dB per
                            // step. At -75 or below, minPercentMapping stays 0 and every middle
                            // entry uses the log curve.
                            if (mMinValueDB > -75) {
                                minPercentMapping = (int)(Math.pow(10, (mMinValueDB / 10) * Math.log10(2)) * 100) + 2;
                                linearDB = (float)((Math.log10(minPercentMapping / 100f) / Math.log10(2) * 10));
                                dbScale = (linearDB - mMinValueDB) / minPercentMapping;
                            }
                            CtUtilityLogger.d(TAG, "mMinValueDB:" + mMinValueDB);
                            CtUtilityLogger.d(TAG, "linearDB:" + linearDB);
                            CtUtilityLogger.d(TAG, "minPercentMapping:" + minPercentMapping);
                            float gcd = getStepSizeDB();
                            // Entries 0 and 100 hold the exact min and max. Entries below
                            // minPercentMapping follow the line from min, and the rest follow
                            // 10*log2(j/100); both are shifted by the max dB and floored to a
                            // multiple of the dB step. With min -60, max 0 and a 1 dB step, entry
                            // 1 is -57, entry 2 is -54, entry 70 is -6 and entries 94 to 99 are
                            // -1.
                            for (int j = 0; j <= DB_SEEKBAR_RANGE; j++) {
                                if (j == 0) {
                                    mProgressToDBMapping[j] = mMinValueDB;
                                } else if (j == DB_SEEKBAR_RANGE) {
                                    mProgressToDBMapping[j] = mMaxValueDB;
                                } else if (j < minPercentMapping) {
                                    float linear = j * dbScale + mMinValueDB;
                                    mProgressToDBMapping[j] = (float)(Math.floor((linear + mMaxValueDB) / gcd) * gcd);
                                } else {
                                    float log = (float)(Math.log10(j / 100F) / Math.log10(2) * 10);
                                    mProgressToDBMapping[j] = (float)(Math.floor((log + mMaxValueDB) / gcd) * gcd);
                                }
                                CtUtilityLogger.d(TAG, "Map[" + j  + "]:" + mProgressToDBMapping[j]);
                            }
                        }

                        // (max - min) / step is integer division that counts the steps, then a
                        // tenth of that is rounded up. A 0..100 control with step 1 gives 10, and
                        // -60 to 0 dB at 256 raw per dB gives 15360 / 256 = 60, so 6. A 0..15
                        // control gives 2, which is raised to 3 below.
                        mVolumeSetStep = (short)Math.ceil((mMaxValue - mMinValue) / getStepSize() / 10f);
                        if (mVolumeSetStep < 3) {
                            mVolumeSetStep = 3;
                        }
                       
                        mIndex = i;
                        mHasVolume = true;
                        // The answer arrives through updateAudioLevel and fills mCurValue.
                        mDeviceServices.hardwareControl().getAudioLevel(mIndex);
                        break;
                    }
                }
                
                // Without a mute audio control, mute support comes from the speaker mute button,
                // and the Evo check runs on the active device's broadcast name.
                if (!mHasMuteAudioControl) {
                    mHasMuteButton = mDeviceServices.hardwareControl().isButtonSupported(DeviceControl.BUTTON_SPK_MUTE);
                    mIsEvo = mDeviceServices.getActiveDevice() != null ? 
                            CtUtilityBTDeviceCheck.isSBEvo(mDeviceServices.getActiveDevice().deviceBroadcastName()) : false;
                }
                
                // Only a control with volume or mute counts as inited; otherwise a later init(),
                // such as the one from hardwareSubFeatureSupportReady, can try again.
                if (hasMasterVolume() || hasMasterMute()) {
                    mInited = true;
                }
            }
        }

        CtUtilityLogger.v(TAG, "init() done - mInited:" + mInited);
        return mInited;
    }
    
    /**
     * Both reads are requests; the new values reach listeners through the hardware callbacks, not
     * through this call.
     */
    public void refresh() {
        if (isInited()) {
            if (hasMasterVolume()) {
                getVolumeLevel();
            }
            if (hasMasterMute()) {
                getMute();
            }
        }
    }
    
    /**
     * Guards only mStepSize and mStepSizeDB; the other range fields are written without it.
     */
    private final Object lock = new Object();
    /**
     * <summary>Sets the steps size in dB.</summary>
     * <param name="value">The steps size.</param>
     */    
    public void setStepSizeDB(float value)
    {
        synchronized (lock)
        {
            mStepSizeDB = value;
        }
    }

    /**
     * <summary>Gets the steps size in dB.</summary>
     * <returns></returns>
     */    
    public float getStepSizeDB()
    {
        synchronized (lock)
        {
            return mStepSizeDB;
        }
    }
    
    /**
     * <summary>Gets the step size.</summary>
     * <returns> The step size.</returns>
     */
    public short getStepSize()
    {
        synchronized (lock)
        {
            return mStepSize;
        }
    }
    
    /**
     * Clears capabilities and range so isInited() is false, which ends the worker loop and makes
     * setVolumeLevel ignore new values. The cached level and mute state, mIsEvo, mVolumeSetStep
     * and the dB table keep their contents until the next init().
     */
    public void reset() {
        CtUtilityLogger.v(TAG, "reset()");
        mHasVolume = false;
        mHasMuteButton = false;
        mHasMuteAudioControl = false;
        mIndex = -1;
        mMinValue = 0;
        mMaxValue = 0; 
        mMinValueDB = 0;
        mMaxValueDB = 0;

        synchronized (lock) {
            mStepSize = 0;
            mStepSizeDB = 0;
        }        
        mIsDB = false;
        mInited = false;
    }
    
    public boolean isInited() {
        return mInited;
    }
    
    public boolean hasMasterVolume() {
        return mHasVolume;
    }
    
    public boolean hasMasterMute() {
        return mHasMuteButton || mHasMuteAudioControl;
    }
    
    public boolean isEvo() {
        return mIsEvo;
    }
    
    /**
     * A linear control gives one bar step per raw step, e.g. 0 to 100 with step 2 is 50; a dB
     * control uses the 0..100 table.
     */
    public int getSeekBarRange() {
        int range = 0;
        if (!mIsDB) {
            range = (mMaxValue - mMinValue) / mStepSize;
        } else {
            range = DB_SEEKBAR_RANGE;
        }
        
        return range;
    }

    //----------------------------------------------------------------------------------------------------------------//
    //  Implementation
    //----------------------------------------------------------------------------------------------------------------//
    public boolean getMute()
    {
        if (hasMasterMute()) {
            mDeviceServices.hardwareControl().getButtonState();
        }
        return mIsMuted;
    }

    /**
     * Acts only on a change. The device is written, and then read back, only when a mute button
     * exists; otherwise only the cached flag changes.
     */
    public void setMute(boolean mute)
    {
        if (hasMasterMute()) {
            if (mIsMuted != mute) {
                mIsMuted = mute;
                if (mHasMuteButton) {
                    mDeviceServices.hardwareControl().setButton(DeviceControl.BUTTON_SPK_MUTE, mIsMuted);
                    getMute(); //read back
                }
            }
        }
    }

    /**
     * Converts the cached level, which the request inside getVolumeLevel refreshes only later
     * through the callback; returns 0 without a volume control.
     */
    public int getVolumeProgress() {
        if (hasMasterVolume()) {
            int progress = getSeekBarProgressFromVolumeLevel(getVolumeLevel());
            return progress;
        }
        return 0;
    }
    
    /**
     * Returns the progress the chosen level maps back to. In the example table, progress 97 (-1
     * dB) reads back as 99. The level itself is sent later by the worker thread. Without a volume
     * control the input comes back unchanged.
     */
    public int setVolumeProgress(int progress) {
        if (hasMasterVolume()) {
            short volumeLevel = getVolumeLevelFromSeekBarProgress(progress);
            int readbackProgress = getSeekBarProgressFromVolumeLevel(volumeLevel);
            setVolumeLevel(volumeLevel);
            return readbackProgress;
        }
        return progress;
    }
    
    private boolean mRunning = false;
    
    /**
     * Queues the level and starts a worker thread on this object when none is running; an
     * interrupt while waiting for queue space drops the value.
     */
    private void setVolumeLevel(short volumeLevel)
    {
        if (isInited()) {
            try {
                mVolumeSetQueue.put(volumeLevel);
                if (!mRunning) {
                    mRunning = true;
                    new Thread(this).start();
                }
            } catch (InterruptedException e) {
            
            }
        }
    }
    
    /**
     * <summary>Requests the current level from the device and returns the cached volume level.</summary>
     *
     * <returns></returns>
     * The cached volume level.
     */    
    private short getVolumeLevel()
    {
        mDeviceServices.hardwareControl().getAudioLevel(mIndex);
        return mCurValue;
    }

    /**
     * A linear control divides the offset from the minimum by the step, e.g. level 21 with min 0
     * and step 2 gives 10; a dB level matches the ends exactly or else is searched in the table.
     */
    private int getSeekBarProgressFromVolumeLevel(short volumeLevelValue)
    {
        if (!mIsDB) {
            return (volumeLevelValue - mMinValue) / mStepSize;
        } else {
            int progress = DB_SEEKBAR_RANGE;
            if (volumeLevelValue == mMaxValue) {
                return progress;
            } else if (volumeLevelValue == mMinValue) {
                return 0;
            } else {
                // Divided as a float, so a level between whole dB keeps its fraction, as the
                // mapping does.
                float dbNode = volumeLevelValue / (float) DB_SHORT_2_FLOAT_CONVERT;
                float maxValue = mProgressToDBMapping[DB_SEEKBAR_RANGE];
                // Walk down the mapping; keep the lowest entry above dbNode that differs from the max entry
                for (int i = DB_SEEKBAR_RANGE - 1; i >= 0; i--) {
                    // Reaching entry 0 means entries 1 to 99 all lie above the level, so the
                    // bottom of the bar is returned.
                    if (i == 0) {
                        progress = 0;
                        break;
                    }
                    // Walking down from 99, the first entry at or below the level ends the walk,
                    // and an exact match returns its index, the highest with that value. In the
                    // example table, -1.5 dB passes entries 99 to 94, all -1, and stops at 93,
                    // which is -2, returning 94; -1 dB returns 99 at once.
                    if (mProgressToDBMapping[i] <= dbNode) {
                        if (mProgressToDBMapping[i] == dbNode) {
                            progress = i;
                        }
                        break;
                    } else if (maxValue != mProgressToDBMapping[i]) {
                        progress = i;
                    }
                } 
                
                if (progress >= 0) {
                    return progress;
                }
            }
        }
        return 0;
    }
    
    /**
     * dB progress must be 0 to 100, since it indexes the table, and the table's dB times 256 is
     * the raw level, e.g. -10 dB gives -2560; linear progress 10 with step 2 and min 0 gives 20.
     */
    private short getVolumeLevelFromSeekBarProgress(int volumeSeekBarProgress) {
        short volumeLevel = 0;
        if (!mIsDB) {
            volumeLevel = (short)(volumeSeekBarProgress * mStepSize + mMinValue);
        } else {
            volumeLevel = (short)(mProgressToDBMapping[volumeSeekBarProgress] * DB_SHORT_2_FLOAT_CONVERT);
        }
        return volumeLevel;
    }
    
    /**
     * Inclusive at both ends of the range found by init().
     */
    private boolean isValidVolumeLevel(int volumeLevel) {
        boolean ok = (volumeLevel >= mMinValue && volumeLevel <= mMaxValue);
        return ok;
    }

    /**
     * Clamps to the range, e.g. with min -15360 and max 0 a level of 100 becomes 0.
     */
    private short getCappedVolumeLevel(short volumeLevel) {
        short capped = volumeLevel < mMinValue? mMinValue : volumeLevel > mMaxValue? mMaxValue : volumeLevel;
        return capped;
    }
    
    /**
     * Forwards hardware callbacks to the target while it is still reachable; once it has been
     * collected, the callbacks do nothing.
     */
    static class HardwareControlListener implements HardwareControl.Listener {
        WeakReference<MasterVolumeMute> mTarget = null;
        HardwareControlListener(MasterVolumeMute target) {
            mTarget = new WeakReference<MasterVolumeMute>(target);
        }

        @Override
        public void updateButtonState(long buttonState) {
            MasterVolumeMute target = mTarget.get();
            if (target != null && target.mHasMuteButton) {
                // Bit 0x80 of the button state is taken as the mute flag; listeners hear only a
                // change.
                boolean isMuted = (buttonState & 0x80L) != 0 ? true : false;
                if (target.mIsMuted != isMuted) {
                    target.mIsMuted = isMuted;
                    for (Listener listener : target.mListeners) {
                        listener.masterMuteUpdate(target.mIsMuted);
                    }
                }
            }
        }

        @Override
        public void updateAudioMute(byte index, boolean muted) {

        }

        @Override
        public void updateAudioLevel(byte index, short level, byte status) {
            MasterVolumeMute target = mTarget.get();
            // Only the chosen control's index counts, and a level equal to the cache is ignored.
            if (target != null && target.mIndex == index) {
                if (level != target.mCurValue) {
                    if (target.isValidVolumeLevel(level)) {
                        target.mCurValue = level;
                        for (Listener listener : target.mListeners) {
                            listener.progressBarLevelUpdate(target.getSeekBarProgressFromVolumeLevel(target.mCurValue));
                        }
                    } else {
                        // An out-of-range level is not cached; the capped level is queued for the
                        // device, and listeners hear about it only when a later callback reports
                        // an in-range level.
                        short newLevel = target.getCappedVolumeLevel(level);
                        target.setVolumeLevel(newLevel);
                        CtUtilityLogger.i(TAG, "c " + level);
                    }
                }
            }
        }

        @Override
        public void hardwareSubFeatureSupportReady() {
            MasterVolumeMute target = mTarget.get();
            if (target != null) {
                // init() returns at once if it has already succeeded.
                target.init();
            }
        }
    }

    /**
     * Worker loop fed by setVolumeLevel; the first 50 ms sleep lets a burst collect. Every
     * mVolumeSetStep-th value is sent at once, so long drags still move the device. Any other
     * value is sent only if nothing new arrives within another 50 ms; otherwise it is dropped for
     * the newer one.
     */
    @Override
    public void run()
    {
        if (isInited()) {
            Short curRegVal = null;
            int counter = 0;
            try
            {
                Thread.sleep(50);
                while (isInited() && !mVolumeSetQueue.isEmpty())
                {
                    curRegVal = mVolumeSetQueue.take();
                    // With a step of 3 and four quick values a, b, c, d, c is sent as the third; d
                    // then counts 1, finds the queue empty, waits 50 ms and is sent.
                    counter++;
                    if (counter == mVolumeSetStep) {
                        CtUtilityLogger.v(TAG, "Set(1) - volume:" + curRegVal.shortValue() + " to device");
                        mDeviceServices.hardwareControl().setAudioLevel(mIndex, curRegVal.shortValue());
                        counter = 0;
                        curRegVal = null;
                    } else {
                        if (mVolumeSetQueue.isEmpty()) {
                            Thread.sleep(50);
                            if (mVolumeSetQueue.isEmpty())
                            {
                                CtUtilityLogger.v(TAG, "Set(2) - volume:" + curRegVal.shortValue() + " to device");
                                mDeviceServices.hardwareControl().setAudioLevel(mIndex, curRegVal.shortValue());
                                counter = 0;
                                curRegVal = null;
                            }
                        }
                    }
                }
            }
            catch (InterruptedException e)
            {
            }
        }
        // Clearing the flag lets the next setVolumeLevel start a new worker.
        mRunning = false;
    }
 }
