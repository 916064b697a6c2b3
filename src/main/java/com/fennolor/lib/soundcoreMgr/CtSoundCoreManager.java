/*
 * Drives an audio device over a numbered byte-command protocol through one shared instance. Public
 * methods build small payloads and pass them to sendCommand, which gives them, with the negotiated
 * maximum payload size, to CommandSender for the active device. Replies enter through
 * handleIncomingCommands, are queued on a ResponseThread, pass FeatureManager's response handler
 * first and end in processResponse. processResponse decodes each command number, updates cached
 * fields and posts results to observers through mNotificationHandler. Most setters schedule a
 * commit three seconds later, and commits only go out while mIsInControl is true, so callers
 * request control first. init must run before any method that reads resources or talks to the
 * device.
 */
package com.fennolor.lib.soundcoreMgr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Message;

import com.fennolor.lib.soundcoreMgr.config.SoundCoreManagerConfig;
import com.fennolor.lib.utility.CtUtilityChecksum;
import com.fennolor.lib.utility.CtUtilityErrorSim;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityString;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManagerCallbackWrapper;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManagerEvents;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

/**
 * Extends Observable so app components can register with addObserver. The first observer also arms
 * the timeout broadcast receiver, and removing the last one disarms it. Every result from the
 * device reaches observers as a message handled by mNotificationHandler, never as a direct call
 * from the sending method.
 */
public class CtSoundCoreManager extends Observable {
    /*-------------------------------------------------------------
     * Private definitions
     *-------------------------------------------------------------*/
    private final static String TAG = "CtSoundCoreManager";
    /**
     * Events posted through giveNotification(EVENT). Each one becomes a
     * SOUNDCORE_MANAGER_EVENT_CALLBACK message on mNotificationHandler, so observers hear of it
     * after the handler processes its queue, not while the method that raised it is still running.
     */
    public enum EVENT
    {
        /**
         * Posted when a command 6 reply grants control that was not held, and when an accepted
         * acknowledgement of command 6 clears control that was still marked as held.
         */
        CONTROL_STATE_CHANGED,
        /**
         * Posted when a command 6 reply reports a status other than 1 while this side still had
         * mIsInControl set.
         */
        CONTROL_STATE_REVOKED,
        CONTROL_STATE_ERROR,
        /**
         * Posted by connectDevice(true) when the connect attempt leaves the device disconnected,
         * and by the timeout receiver after it clears both queues.
         */
        RFCOMM_CONNECT_FAILURE,
        RFCOMM_DEVICE_SWITCH,
        QUERY_FEATURE_COMPLETE,
        /**
         * Posted after every VoiceFX preset match attempt, including the one that ends with the
         * custom index -1, so observers should read the index rather than assume a match.
         */
        VFX_PRESET_READY,
        INIT_SPEAKER_PROFILES_COMPLETE,
        INIT_MICROPHONE_PROFILES_COMPLETE,
        /**
         * Posted once every calibration preset is marked initialised, or straight away by
         * initRoomCalibration when that already happened earlier.
         */
        INIT_ROOM_CALIBRATION_COMPLETE,
        /**
         * Posted for each command 66 reply, after the UI-ack support bit has been stored.
         */
        INIT_MODULAR_SYSTEM_SETUP_COMPLETE,
        /**
         * Posted only when Graphic EQ matching produces an index different from the one held
         * before the match.
         */
        EQ_PRESET_UPDATED,
        /**
         * Posted only when MicEQ matching finds a preset; a failed match posts nothing.
         */
        MIC_EQ_PRESET_READY,
        /**
         * Posted when a command 41 operation 2 reply carries a support mask that differs from the
         * stored one.
         */
        SPEAKER_CONFIGURATION_CHANGED,
        /**
         * Posted after a command 43 operation 2 reply has replaced mSpeakerPresetList.
         */
        SPEAKER_PRESET_SUPPORT_CHANGED,
        DEVICE_CONNECTED,
        DEVICE_DISCONNECTED,
    }
    /**
     * Starting and reset value of mProfileGUID; a data-store reply for slot 1 replaces it with the
     * GUID the device holds.
     */
    public static final UUID
            SOUNDCORD_CUSTOM_PROFILE_GUID = CtUtilityString.toUUID("00000000000000000000000000000000");
    //GUID value for "Custom Profile"

    private static final int SOUNDCORE_MSS_SUBFEATURE_MASK_UIACK = 0x00000001; //support uiack cmd

    //ActiveVFXPreset
    private static final int[] VFX_PRESET_LIST = new int[] {
            R.array.neutral,
            R.array.female_to_male,
            R.array.male_to_female,
            R.array.scrappy_kid,
            R.array.elderly,
            R.array.orc,
            R.array.elf,
            R.array.dwarf,
            R.array.alien_brute,
            R.array.alien_infiltrator,
            R.array.robot,
            R.array.marine,
            R.array.emo,
            R.array.unstable,
            R.array.from_up_north,
            R.array.deep_voice,
            R.array.munchkin,
            R.array.demon
    };

    /**
     * Order of VoiceFX parameters in every VFX preset resource and in mVfxPresets: resource entry
     * i is sent as VFX_PARAMS[i], and a received value for VFX_PARAMS[i] lands in slot i. The slot
     * assignments in processResponse and handleParamsVIP repeat this order by hand, so reordering
     * here without changing the resources and those branches breaks both sending and matching.
     */
    private static final etParamVIP[] VFX_PARAMS = new etParamVIP[] {
            etParamVIP.eParamVIPVFX_Format1Freq,
            etParamVIP.eParamVIPVFX_Format2Freq,
            etParamVIP.eParamVIPVFX_Format3Freq,
            etParamVIP.eParamVIPVFX_PitchModulation,
            etParamVIP.eParamVIPVFX_EnvelopeModulation,
            etParamVIP.eParamVIPVFX_PitchVariability,
            etParamVIP.eParamVIPVFX_QuiverDepth,
            etParamVIP.eParamVIPVFX_ContourDepth,
    };

    //GraphicEQ ActivePreset
    private static final int[] EQ_PRESET_LIST = new int[] {
            R.array.flat,
            R.array.acoustic,
            R.array.classical,
            R.array.country,
            R.array.dance,
            R.array.jazz,
            R.array.new_age,
            R.array.pop,
            R.array.rock,
            R.array.vocal
    };

    /**
     * Eleven Graphic EQ parameters, preamp first, in the order of the preset resources and of
     * mEqPresets slots 0 to 10. syncGraphicEqCache hard-codes the same order in its switch, so the
     * two must change together.
     */
    private static final etParam[] EQ_PARAMS = new etParam[] {
            etParam.eParamEQ_Preamp_Gain,
            etParam.eParamEQ_Band0_Gain,
            etParam.eParamEQ_Band1_Gain,
            etParam.eParamEQ_Band2_Gain,
            etParam.eParamEQ_Band3_Gain,
            etParam.eParamEQ_Band4_Gain,
            etParam.eParamEQ_Band5_Gain,
            etParam.eParamEQ_Band6_Gain,
            etParam.eParamEQ_Band7_Gain,
            etParam.eParamEQ_Band8_Gain,
            etParam.eParamEQ_Band9_Gain
    };

    //MicEQ Active Preset
    private static final int[] MIC_EQ_PRESET_LIST = new int[] {
            R.array.miceq_flat,
            R.array.miceq_preset_01,
            R.array.miceq_preset_02,
            R.array.miceq_preset_03,
            R.array.miceq_preset_04,
            R.array.miceq_preset_05,
            R.array.miceq_preset_06,
            R.array.miceq_preset_07,
            R.array.miceq_preset_08,
            R.array.miceq_preset_09,
            R.array.miceq_preset_10,
            R.array.miceq_dm1
    };

    /**
     * Eight MicEQ gains in the order of the MicEQ preset resources and of mMicEqPresets; the slot
     * mapping in processResponse and handleParamsVIP_MicEQ repeats this order.
     */
    private static final etParamVIP[] MIC_EQ_PARAMS = new etParamVIP[] {
            etParamVIP.eParamVIPMicEQ_Gain0,
            etParamVIP.eParamVIPMicEQ_Gain1,
            etParamVIP.eParamVIPMicEQ_Gain2,
            etParamVIP.eParamVIPMicEQ_Gain3,
            etParamVIP.eParamVIPMicEQ_Gain4,
            etParamVIP.eParamVIPMicEQ_Gain5,
            etParamVIP.eParamVIPMicEQ_Gain6,
            etParamVIP.eParamVIPMicEQ_Gain7
    };

    /**
     * Eight, so a VoiceFX preset command carries 8*6+1 = 49 payload bytes and a read-back request
     * 8*2+1 = 17 bytes.
     */
    private static final int
            MALCOLM_VFXPRESETS_NUMPARAM   = VFX_PARAMS.length;
    /**
     * Eleven, so a full Graphic EQ preset command carries 11*6+1 = 67 payload bytes and its
     * read-back request 11*2+1 = 23 bytes.
     */
    private static final int
            MALCOLM_GEQPRESETS_NUMPARAM   = EQ_PARAMS.length;
    /**
     * Eight, sizing mMicEqPresets and the MicEQ preset command of 49 payload bytes.
     */
    private static final int
            MALCOLM_MICEQPRESETS_NUMPARAM = MIC_EQ_PARAMS.length;

    /*-------------------------------------------------------------
     * Fields
     *-------------------------------------------------------------*/
    private static SoundCoreManagerConfig theConfig  = null;
    /**
     * Created eagerly when the class is initialised, so the constructor's handler thread is
     * already running before init is ever called, and instance() never returns null.
     */
    private static CtSoundCoreManager theInstance = new CtSoundCoreManager();
    /**
     * Filled from the 16-bit little-endian device ID in a command 7 reply and cleared to 0 by
     * reset, so 0 means no such reply since the last reset.
     */
    private int mDeviceID                    = 0;
    /**
     * Only set by the 16-byte form of the command 7 reply; the 4-byte form leaves the previous
     * value in place.
     */
    private int mVendorID                    = 0;
    //Need to store this information from Preset Callback(VIP) to handle the Index of Current Preset
    private int mvfxActivePreset             = 0;
    //Need to store this information from Preset Callback(GEQ) to handle the Index of Current Preset
    private int mEqActivePreset              = 0;
    //Stores the index of the active presets for MicEQ. This is updated after preset selection and when MicEQ parameters are received
    private int mMicEqActivePreset           = 0;
    /**
     * Set only from the device's command 6 reply, and cleared by releaseControl, reset or an
     * accepted command 6 acknowledgement. commitSettings and commitSettingsToDevice send nothing
     * while it is false.
     */
    private boolean mIsInControl             = false;
    /**
     * Replaced by the GUID from a data-store slot 1 reply and returned to the custom-profile
     * constant by reset.
     */
    private UUID mProfileGUID                = SOUNDCORD_CUSTOM_PROFILE_GUID;
    /**
     * Preset indexes the device reported as supported in its last command 43 operation 2 reply.
     * speakerPresetList shows only resource entries whose index appears here, so it is empty until
     * that reply arrives.
     */
    private ArrayList<Short> mSpeakerPresetList = new ArrayList<Short>();
    /**
     * Becomes true once every calibration preset is marked initialised; afterwards
     * initRoomCalibration only reposts INIT_ROOM_CALIBRATION_COMPLETE instead of querying the
     * device again. reset does not clear it.
     */
    private boolean mCalibrationIsInit              = false;
    /**
     * Copy of coefficients waiting for the device to acknowledge command 52. The acknowledgement
     * sends it as command 53 and clears it, so a second acknowledgement finds null and sends
     * nothing.
     */
    private byte[] mCalibrationCoeffient            = null;
    /**
     * Packet count from a command 52 operation 1 reply, stored just before the first packet is
     * requested.
     */
    private int mCalibrationNumPackets              = 0;
    /**
     * -1 when no transfer is set up, 0 after a set request and 1 after a get request; the same
     * value is written as the first byte of the command 52 payload.
     */
    private int mCalibrationOperation               = -1;
    /**
     * Count from the last command 54 operation 2 reply; it bounds setRoomCalibrationPresetName and
     * the init-complete scan over presets.
     */
    private int mCalibrationNumPresets              = 0;
    /**
     * Built from a command 50 reply. getRoomCalibrationCoefficient and the preset-info reply both
     * read it, so a command 50 reply must have arrived before either runs.
     */
    private stRoomCalibrationInfo mCalibrationSetupParam        = null;
    /**
     * One entry per calibration preset, in index order; rebuilt on every preset-info reply, so
     * indexes stay valid only until the next such reply.
     */
    private ArrayList<stRoomCalibrationPresetInfo> mCalibrationPresets = new ArrayList<stRoomCalibrationPresetInfo>();

    /**
     * Holds what the feature query learned: support flags, masks, parameter configs, audio
     * controls and profile lists. It also supplies the first handler of the response chain, and
     * many public methods here only read its fields.
     */
    private FeatureManager mFeatureManager  = new FeatureManager();
    /**
     * Taken from the UI-ack bit of the command 66 capability mask on every such reply.
     */
    boolean mIsMssUIAckSupported = false;
    /**
     * Set to true by each command 66 reply; nothing in this class sets it back.
     */
    boolean mModularSystemSetupIsInit = false;

    /**
     * Created by startThreads during the first init. sendCommand hands it to CommandSender, and
     * reset or a timeout broadcast clears its queue.
     */
    private CommandThread mCommandThread = null;
    /**
     * Receives each validated buffer from handleIncomingCommands through put; its listener,
     * attached in startThreads, forwards buffers to the response chain.
     */
    private ResponseThread mResponseThread = null;

    /**
     * Reads mResponseHandler at the moment of each call, so it always forwards to the chain head
     * that setupResponseChain installed.
     */
    private ResponseThread.Listener mResponseListener = new ResponseThread.Listener() {
        public void onResponse(byte[] readbuf) {
            mResponseHandler.onResponse(readbuf);
        } // end onResponse()
    };

    /**
     * Head of the response chain. Field initializers run before the constructor body, so this null
     * is written first and the assignment in setupResponseChain is the value that stays.
     */
    private ResponseHandler mResponseHandler = null;

    /**
     * Set by the first init only; every resource lookup, the preset getters and observer receiver
     * registration need it.
     */
    private Context mContext      = null;
    /**
     * Set as a side effect of GetVoiceFXPresetsList. SetActivePresetVoiceFX rejects every index
     * while it is still 0.
     */
    private int mNumPresetsVFX    = 0; // number of VFX presets
    /**
     * Set by GetGraphicEQPresetsList and only logged; SetActivePresetGraphicEQ checks
     * EQ_PRESET_LIST.length instead.
     */
    private int mNumPresetsGEQ    = 0; // number of GEQ presets
    /**
     * Set by GetMicEQPresetsList or SetMicEQPresetAmount. SetActivePresetMicEQ rejects every index
     * while it is still 0.
     */
    private int mNumPresetsMicEQ  = 0; // number of MicEQ presets

    private int mNumSpkPresets    = 0; // number of speaker presets

    /**
     * Created on the first init together with the threads; every device-facing method checks it
     * for null, so calls made before init send nothing and the boolean ones mostly return false.
     */
    private SoundCoreDeviceManager mDeviceManager = null;

    /**
     * Assigned in createHandlers and handed to the device manager in init.
     */
    private RFCommHandler mRFCommHandler = null;

    /**
     * Runs delayed work: the commit messages posted by commitSettings and the preset-matching
     * messages posted after single-parameter replies. releaseControl inspects and removes its
     * pending commit messages.
     */
    private DelayedActionHandler mDelayedActionHandler = null;

    /**
     * Every observer event and every callback wrapper is posted here as a message, so delivery
     * happens from this handler's queue rather than inside the method that raised it.
     */
    private NotificationHandler mNotificationHandler = null;

    /**
     * Largest payload the device accepts. It starts at 16, is replaced by a command 3 reply and is
     * put back to 16 by reset. It is passed to CommandSender on every send and sets the
     * calibration chunk size to this value minus 3.
     */
    private int mMaxPayLoadSize = 16;

    //Parameters of the Graphic EQ presets
    private float[] mEqPresets = new float[MALCOLM_GEQPRESETS_NUMPARAM];

    //Parameters of the VFX presets
    private float[] mVfxPresets = new float[MALCOLM_VFXPRESETS_NUMPARAM];

    //Parameters of the MicEQ presets
    private float[] mMicEqPresets = new float[MALCOLM_MICEQPRESETS_NUMPARAM];

    //Sets to True if GEQ parameters have been cached (for calculating the current active preset). This is
    //set to true if GEQ parameters are received as the result of calling GetParamValues()
    private boolean mEqPresetsCached  = false;

    //Sets to True if VFX parameters have been cached (for calculating the current active preset).  This is
    //set to true if VFX parameters are received as the result of calling GetParamValues_VIP()
    private boolean mVfxPresetsCached = false;

    //Sets to True if MicEQ parameters have been cached (for calculating the current active preset).  This is
    //set to true if MicEQ parameters are received as the result of calling GetParamValues_VIP()
    private boolean mMicEqPresetsCached = false;

    //Setting to True skips processing of incoming responses
    private boolean mTestMode = false;

    /*-------------------------------------------------------------
     * Accessors
     *-------------------------------------------------------------*/
    public int getDeviceID()
    {
        return mDeviceID;
    } // end getDeviceID()

    public int getVendorID()
    {
        return mVendorID;
    } // end getVendorID()

    /** Singleton access point */
    public static CtSoundCoreManager instance()
    {
        return theInstance;
    } // end instance()

    /*-------------------------------------------------------------
     * Constructor
     *-------------------------------------------------------------*/
    private CtSoundCoreManager()
    {
        // Runs after all field initializers, so mFeatureManager already exists when the chain is
        // wired to processResponse.
        setupResponseChain();
        // The handler thread receives this instance. createHandlers is the only place in this
        // class that assigns the three handler fields, and init waits on this thread's looper
        // before handing two of them to the device manager.
        mHandlerCreationThread = new HandlerThread(this);
        mHandlerCreationThread.start();
    }

    /**
     * Assigns the RFCOMM, delayed-action and notification handlers. It is package-visible and not
     * called elsewhere in this class; it must have run before anything posts a notification or
     * schedules a commit, since those paths use the handler fields directly.
     */
    void createHandlers()
    {
        mRFCommHandler = new RFCommHandler(this);
        mDelayedActionHandler = new DelayedActionHandler(this);
        mNotificationHandler = new NotificationHandler(this);
    }

    private HandlerThread mHandlerCreationThread;

    /**
     * Builds a two-stage chain: FeatureManager's handler is the head and a final handler appended
     * after it passes buffers to processResponse. Every response therefore reaches FeatureManager
     * before any decoding here.
     */
    private void setupResponseChain()
    {
        ResponseHandler lastResponseHandler = new ResponseHandler()
        {
            @Override
            public void onResponse(byte[] readBuffer)
            {
                // The full array length is used as the read count; processResponse then checks the
                // declared payload length against it.
                processResponse(readBuffer, readBuffer.length);
            }
        };
        mFeatureManager.getResponseHandler().setNextHandler(lastResponseHandler);

        mResponseHandler = mFeatureManager.getResponseHandler();
    }

    /**
     * Only the first call with a context starts threads and builds the device manager. Later calls
     * just replace theConfig, while the device manager keeps the config object it received on that
     * first call.
     */
    public void init(Context context, SoundCoreManagerConfig config)
    {
        CtUtilityLogger.v(TAG, "init()");

        if (context == null)
        {
            throw new IllegalArgumentException("init() with null context");
        }

        if (config == null)
        {
            throw new IllegalArgumentException("init() with null config");
        }

        if (theConfig != null)
        {
            CtUtilityLogger.w(TAG, "init() - config is already assigned");
        }

        // Assigned even when a config already exists; the warning above is the only trace of the
        // replacement.
        theConfig = config;

        if (mContext == null)
        {
            // Stored before the device manager is built, because resource lookups and observer
            // receiver registration read it.
            mContext = context;
            mHandlerCreationThread.getLooper(); // Wait for the handler thread to be ready before continuing.
            // Started here, after the looper wait, so both thread fields are non-null when they
            // are passed to the device manager on the next line.
            startThreads();
            // The device manager receives the handlers and both threads; its activeDevice() is the
            // target of every send in this class.
            mDeviceManager = new SoundCoreDeviceManager(mContext, theConfig, mNotificationHandler, mRFCommHandler, mResponseThread, mCommandThread);

            // Starts the support check at once; retryCheckAndQueryDeviceFeature repeats exactly
            // this call later.
            mDeviceManager.checkAndQueryDeviceFeatures();
        }
        else
        {
            CtUtilityLogger.d(TAG, "init() - context is already set");
        }
    } // end init()

    /** Turn on/off specified error simulation mode */
    public void simulateError(CtUtilityErrorSim.SIMULATED_ERROR_EVENT error)
    {
        // Ignored before init, because there is no device manager to forward the simulated error
        // to.
        if (mDeviceManager != null)
        {
            mDeviceManager.simulateError(error);
        }
    }

    /** Reset internal state of SoundCoreManager */
    public void reset()
    {
        CtUtilityLogger.v(TAG, "reset");
        // Clears connection-derived state only: IDs, payload size, control flag, feature data and
        // profile GUID. Calibration state, the preset caches, the cached flags and the active
        // preset indexes keep their values.
        mDeviceID = 0;
        mVendorID = 0;
        // Back to the 16-byte default until the next command 3 reply, which also shrinks
        // calibration chunks back to 13 bytes.
        mMaxPayLoadSize = 16;
        mIsInControl    = false;
        mFeatureManager.reset();
        mProfileGUID = SOUNDCORD_CUSTOM_PROFILE_GUID;

        // Pending outgoing commands and unprocessed replies are discarded, so nothing queued
        // before the reset is sent or decoded after it.
        if (mCommandThread != null)
        {
            mCommandThread.resetQueue();
        }

        if (mResponseThread != null)
        {
            mResponseThread.resetQueue();
        }

    } // end reset()

    /** Returns the current active device object or null if none found */
    public SoundCoreDevice getActiveDevice()
    {
        // Also null before init, when there is no device manager yet.
        return (mDeviceManager != null) ? mDeviceManager.activeDevice() : null;
    } // end getActiveDevice()

    /**
     * Returns the current active device friendly name or an empty string if none found.
     */
    public String getActiveDeviceFriendlyName()
    {
        // Falls back to an empty string both when no device is active and when the device has no
        // name, so callers never need a null check.
        SoundCoreDevice activeDevice = getActiveDevice();
        String friendlyName = (activeDevice != null) ? activeDevice.getFriendlyName() : null;

        return (friendlyName != null) ? friendlyName : "";
    }

    /** Allow other observers to register for callbacks events of the active device */
    public void registerClientForDeviceCallback(Object client)
    {
        // Registration is skipped without a message before init or with no active device, and it
        // applies only to the device that is active at the time of the call.
        if (mDeviceManager != null)
        {
            SoundCoreDevice activeDevice = mDeviceManager.activeDevice();

            if (activeDevice != null)
            {
                CtUtilityLogger.i(TAG, "registerClientForDeviceCallback: " + client.getClass().getName());
                activeDevice.registerCallback(client);
            }
        }
    } // end registerClientForDeviceCallback()

    /** Allow other observers to unregister from callbacks events of the active device */
    public void unRegisterClientForDeviceCallback(Object client)
    {
        // Mirrors registerClientForDeviceCallback: it is equally silent when nothing is active and
        // removes the client only from the device active now.
        if (mDeviceManager != null)
        {
            SoundCoreDevice activeDevice = mDeviceManager.activeDevice();

            if (activeDevice != null)
            {
                CtUtilityLogger.i(TAG, "unRegisterClientForDeviceCallback: " + client.getClass().getName());
                activeDevice.unregisterCallback(client);
            }
        }
    } // end unRegisterClientForDeviceCallback()

    public boolean connectDevice()
    {
        // Connects without posting a failure event; queryFeature uses this form.
        return connectDevice(false);
    } // end connectDevice()

    /**
     * Returns true when the active device reports connected, either already or right after a
     * connect attempt. With notifyOnFailure, a failed attempt also posts RFCOMM_CONNECT_FAILURE.
     * With no device manager or no active device it returns false and posts nothing.
     */
    public boolean connectDevice(boolean notifyOnFailure)
    {
        CtUtilityLogger.v(TAG, "connectDevice()");
        boolean isConnected = false;

        if (mDeviceManager != null)
        {
            SoundCoreDevice activeDevice = mDeviceManager.activeDevice();
            if (activeDevice != null)
            {
                if (activeDevice.isConnected())
                {
                    isConnected = true;
                    CtUtilityLogger.v(TAG, "connectDevice() - already connected");
                }
                else
                {
                    // connect() is followed at once by isConnected(), so the result reflects the
                    // device state as soon as connect returns.
                    activeDevice.connect();
                    isConnected = activeDevice.isConnected();
                    CtUtilityLogger.d(TAG, "connectDevice() - " + (isConnected ? "connected" : "not connected"));
                }

                if (notifyOnFailure && !isConnected)
                {
                    giveNotification(EVENT.RFCOMM_CONNECT_FAILURE);
                }
            }
            else
            {
                CtUtilityLogger.d(TAG, "connectDevice() - no active device");
            }
        }
        return isConnected;
    } // end connectDevice()

    /**
     * Creates each worker only if absent, so repeated calls keep the running threads. The response
     * listener is attached before start, so the thread never runs without it.
     */
    private void startThreads()
    {
        if (mCommandThread == null)
        {
            mCommandThread = new CommandThread();
            mCommandThread.start();
        }

        if (mResponseThread == null)
        {
            mResponseThread = new ResponseThread();
            mResponseThread.addListener(mResponseListener);
            mResponseThread.start();
        }
    } // end startThreads()

    /**
     * Interrupts both workers and drops the references, so a later startThreads creates fresh
     * ones.
     */
    private void stopThreads()
    {
        if (mCommandThread != null)
        {
            mCommandThread.interrupt();
            mCommandThread = null;
        }

        if (mResponseThread != null)
        {
            mResponseThread.interrupt();
            mResponseThread = null;
        }
    } // end stopThreads()

    /** Send commands to query feature of connected device */
    void queryFeature()
    {
        // Starts the feature query only when an active device exists,
        // FeatureManager.mFeatureQueried is still false and a connect succeeds; every other case
        // only logs.
        if (mDeviceManager != null)
        {
            SoundCoreDevice activeDevice = mDeviceManager.activeDevice();

            if (activeDevice != null)
            {
                if (mFeatureManager.mFeatureQueried == false)
                {
                    if (connectDevice())
                    {
                        CtUtilityLogger.d(TAG, "queryFeature() - start");
                        // The query itself runs inside FeatureManager, whose replies come back
                        // through the head of the response chain.
                        mFeatureManager.startQueryFeatures();
                    }
                    else
                    {
                        CtUtilityLogger.d(TAG, "queryFeature() - unable to connect to device");
                    }
                }
                else
                {
                    CtUtilityLogger.w(TAG, "Feature already queried!");
                }
            }
            else
            {
                CtUtilityLogger.w(TAG, "No connected device to query feature!");
            }
        }
    } // end queryFeature()

    /**
     * Returns true if device is connected and all the features and
     * parameters have been queried.
     */
    public boolean isDeviceReady()
    {
        // Ready means an active device exists and FeatureManager has finished its query. Before
        // init it returns false without logging.
        boolean isDeviceReady = false;

        if (mDeviceManager != null)
        {
            SoundCoreDevice activeDevice = mDeviceManager.activeDevice();

            if (activeDevice != null)
            {
                isDeviceReady = mFeatureManager.mFeatureQueried;
            }
            CtUtilityLogger.d(TAG, "isDeviceReady() - " + isDeviceReady);
        }
        return isDeviceReady;
    }

    /**
     * Retry to check for support.
     */
    public void retryCheckAndQueryDeviceFeature()
    {
        if (mDeviceManager != null)
        {
            // Lets callers rerun the support check after a failed first attempt; ignored before
            // init.
            mDeviceManager.checkAndQueryDeviceFeatures();
        }
    }

    /**
     * Request for control of the Soundcore Device
     */
    public void requestControl()
    {
        // Sends command 6 with 1 only when not already in control. mIsInControl is not set here;
        // it changes only when the device's command 6 reply reports status 1.
        if( mIsInControl == false )
        {
            int cmdLen = 1;
            byte[] payload = new byte[cmdLen];
            payload[0] = 0x01;
            sendCommand(6, payload, cmdLen);
        }
    } // end requestControl()

    /**
     * Release control of the Soundcore Device
     */
    public void releaseControl()
    {
        // If we are in control release it
        if( mIsInControl == true )
        {
            // Flush any pending delayed commit first
            if( mDelayedActionHandler.hasMessages(DelayedActionHandler.MESSAGE_COMMIT))
            {
                // The pending commit is sent before releasing, because commitSettingsToDevice only
                // sends while mIsInControl is still true; after the flag is cleared below the
                // commit would be skipped.
                mDelayedActionHandler.removeMessages(DelayedActionHandler.MESSAGE_COMMIT);
                commitSettingsToDevice();
            }

            int cmdLen = 1;
            byte[] payload = new byte[cmdLen];
            payload[0] = 0x00;
            // Command 6 with 0 is the release form of the request sent by requestControl.
            sendCommand(6, payload, cmdLen);

            // Turn off the control boolean
            mIsInControl = false;
        }
    } // end releaseControl()

    /**
     * Commit settings after a delay
     */
    private void commitSettings()
    {
        if (mIsInControl)
        {
            // Each call posts another MESSAGE_COMMIT three seconds later without removing earlier
            // ones; nothing is posted while not in control.
            mDelayedActionHandler.sendEmptyMessageDelayed(DelayedActionHandler.MESSAGE_COMMIT, 3000L);
        } // end if
    } // end commitSettings()

    /**
     * Commit settings to Device
     */
    void commitSettingsToDevice()
    {
        // Sends command 8 with an empty payload at once. It is called directly after calibration
        // transfers and calibration preset changes and from releaseControl's flush.
        if (mIsInControl)
        {
            int cmdLen = 0;
            this.sendCommand(8, null, cmdLen);
            CtUtilityLogger.i(TAG, "Commit Settings To Device");
        } // end if
    } // end commitSettingsToDevice()

    /**
     * Get Malcolm SubFeatures that are supported
     */
    public int getSupportedMalcolmSubFeatures()
    {
        return mFeatureManager.mSupportedMalcolmSubFeatureMask;
    } // getSupportedMalcolmSubFeatures

    /**
     * Get Malcolm Paramaeter configuration for Malcolm
     */
    public int getMalcolmParamConfig(etParam param) {
        // Configuration lookups use the enum's ordinal as key with 0 as the fallback argument, so
        // a parameter without an entry reads as 0.
        return mFeatureManager.mMalcolmParamConfig.get(param.ordinal(), 0);
    } // end getMalcolmParamConfig()

    public int getMalcolmParamConfig(etParamVIP param) {
        return mFeatureManager.mMalcolmParamConfigVIP.get(param.ordinal(), 0);
    } // end getMalcolmParamConfig()

    public int getMalcolmParamConfig(etParamDDD param) {
        return mFeatureManager.mMalcolmParamConfigDDD.get(param.ordinal(), 0);
    } // end getMalcolmParamConfig()

    /**
     * Get Malcolm Custom Parameter Ranges
     */
    public stParamRange getMalcolmParamCustomRange(etParam param) {
        // Custom ranges are looked up by the enum's ordinal, the same key scheme as
        // getMalcolmParamConfig.
        return mFeatureManager.mMalcolmParamCustomRange.get(param.ordinal());
    } // end getMalcolmParamCustomRange()

    public stParamRange getMalcolmParamCustomRange(etParamVIP param) {
        return mFeatureManager.mMalcolmParamCustomRangeVIP.get(param.ordinal());
    } // end getMalcolmParamCustomRange()

    public stParamRange getMalcolmParamCustomRange(etParamDDD param) {
        return mFeatureManager.mMalcolmParamCustomRangeDDD.get(param.ordinal());
    } // end getMalcolmParamCustomRange()


    public boolean SetContext(etContext context) {
        // Accepts any context and always returns true; nothing is stored or sent.
        return true;
    }

    /**
     * Get parameters for Malcolm Module for Effects Parameters.
     */
    public boolean GetParamValue(etContext context, etFeature feature, etParam param) {

        // Enum compareTo orders by declaration, so the check passes for every constant declared at
        // or before the matching _Last constant. The feature chooses the module ID and the
        // parameter's ordinal becomes the wire parameter ID.
        if( (context.compareTo(etContext.eContext_Last) <= 0) &&
                (feature.compareTo(etFeature.eFeature_Last) <= 0) &&
                (param.compareTo(etParam.eParam_Last) <= 0) ) {
            // A feature with no module mapping yields module 0, which is still sent.
            int moduleID = getMalcolmModuleID(feature);
            int paramID = param.ordinal();
            getMalcolmParameter(moduleID,paramID);
            return true;
        }
        return false;
    } // end GetParamValue()

    public boolean GetParamValue(etContext context, etFeature feature, etParamVIP param) {

        // Same checks and request as the etParam overload, using the VIP enumeration's ordinal;
        // replies for module 149 arrive through processResponse.
        if( (context.compareTo(etContext.eContext_Last) <= 0) &&
                (feature.compareTo(etFeature.eFeature_Last) <= 0) &&
                (param.compareTo(etParamVIP.eParamVIP_Last) <= 0) ) {
            int moduleID = getMalcolmModuleID(feature);
            int paramID = param.ordinal();
            getMalcolmParameter(moduleID,paramID);
            return true;
        }
        return false;
    } // end GetParamValue()

    public boolean GetParamValue(etContext context, etFeature feature, etParamDDD param) {

        // Same checks and request, using the DDD enumeration's ordinal.
        if( (context.compareTo(etContext.eContext_Last) <= 0) &&
                (feature.compareTo(etFeature.eFeature_Last) <= 0) &&
                (param.compareTo(etParamDDD.eParam_Last) <= 0) ) {
            int moduleID = getMalcolmModuleID(feature);
            int paramID = param.ordinal();
            getMalcolmParameter(moduleID,paramID);
            return true;
        }
        return false;
    } // end GetParamValue()

    public boolean GetParamValue(etContext context, etFeature feature, etParamSweepTone param) {

        // Same checks and request; the sweep-tone reply is recognised only for its duration
        // parameter.
        if( (context.compareTo(etContext.eContext_Last) <= 0) &&
                (feature.compareTo(etFeature.eFeature_Last) <= 0) &&
                (param.compareTo(etParamSweepTone.eParam_Last) <= 0) ) {
            int moduleID = getMalcolmModuleID(feature);
            int paramID = param.ordinal();
            getMalcolmParameter(moduleID,paramID);
            return true;
        }
        return false;
    } // end GetParamValue()

    public boolean GetParamValue(etContext context, etFeature feature, etParamMasterControl param) {

        // Same checks and request; the master-control reply is recognised only for its
        // speaker-configuration parameter.
        if( (context.compareTo(etContext.eContext_Last) <= 0) &&
                (feature.compareTo(etFeature.eFeature_Last) <= 0) &&
                (param.compareTo(etParamMasterControl.eParam_Last) <= 0) ) {
            int moduleID = getMalcolmModuleID(feature);
            int paramID = param.ordinal();
            getMalcolmParameter(moduleID,paramID);
            return true;
        }
        return false;
    } // end GetParamValue()

    public boolean GetParamValue(etContext context, etFeature feature, etParamRoomCalibration param) {

        // Same checks and request; the room-calibration reply is recognised only for its enable
        // parameter.
        if( (context.compareTo(etContext.eContext_Last) <= 0) &&
                (feature.compareTo(etFeature.eFeature_Last) <= 0) &&
                (param.compareTo(etParamRoomCalibration.eParam_Last) <= 0) ) {
            int moduleID = getMalcolmModuleID(feature);
            int paramID = param.ordinal();
            getMalcolmParameter(moduleID,paramID);
            return true;
        }
        return false;
    } // end GetParamValue()

    /*
     * Request for a Malcolm Parameter
     * Field
     * 0    Context
     * 1    Module ID
     * 2    Parameter ID
     * return: none
     */
    private void getMalcolmParameter(int moduleID, int paramID)
    {
        // Payload is three bytes: 1, the module and the parameter. The leading 1 sits where
        // GetParamValues puts its pair count. Casting keeps the low eight bits, so module 150 goes
        // out as 0x96.
        int cmdLen = 3;
        byte[] payload = new byte[cmdLen];
        payload[0] = 0x01;
        payload[1] = (byte)moduleID;
        payload[2] = (byte)paramID;
        sendCommand(17, payload, cmdLen);
    } // end getMalcolmParameter()

    /**
     * Get parameters for Malcolm Module for Effects Parameters.
     */
    public boolean GetParamValues(etContext context, stParamEx paramMapEx)
    {
        if( context.compareTo(etContext.eContext_Last) > 0 )
        {
            return false;
        }

        // Builds command 17 as a count byte followed by one module/parameter pair per entry; the
        // 11 Graphic EQ parameters make 11*2+1 = 23 bytes. A count of 0 sends nothing and returns
        // false, and the count is cast to one byte, so 256 pairs would announce 0.
        int numParam = paramMapEx.numParam;
        CtUtilityLogger.i(TAG, "GetParamValues - numParam :"+numParam);
        if( numParam > 0 )
        {
            // Two bytes per pair plus the leading count byte; the feature and param arrays must
            // hold at least numParam entries.
            int cmdLen = (numParam * 2) + 1;
            byte[] payload = new byte[cmdLen];
            int moduleID,paramID, x = 0;
            payload[x] = (byte)numParam;
            x++;
            for(int index=0; index<numParam; index++ )
            {
                moduleID = getMalcolmModuleID(paramMapEx.feature[index]);
                paramID = paramMapEx.param[index].ordinal();

                payload[x] = (byte)moduleID;
                x++;
                payload[x] = (byte)paramID;
                x++;
            }
            sendCommand(17, payload, cmdLen);
            return true;
        }
        return false;
    } // end GetParamValues()

    /**
     * Get parameters for Malcolm Module for Effects Parameters.
     */
    public boolean GetParamValues_VIP(etContext context, stParamsVIP paramMapEx)
    {
        if( context.compareTo(etContext.eContext_Last) > 0 )
        {
            return false;
        }

        // Same layout as GetParamValues. A multi-entry reply for module 149 refreshes the VoiceFX
        // and MicEQ caches and sets both cached flags.
        int numParam = paramMapEx.numParam;
        CtUtilityLogger.i(TAG, "GetParamValues_VIP - numParamVIP :"+numParam);
        if( numParam > 0 )
        {
            int cmdLen = (numParam * 2) + 1;
            byte[] payload = new byte[cmdLen];
            int moduleID,paramID, idx = 0;
            payload[idx] = (byte)numParam;
            idx++;
            for(int index=0; index<numParam; index++ )
            {
                moduleID = getMalcolmModuleID(paramMapEx.feature[index]);
                paramID = paramMapEx.param[index].ordinal();

                payload[idx] = (byte)moduleID;
                idx++;
                payload[idx] = (byte)paramID;
                idx++;
            }
            sendCommand(17, payload, cmdLen);
            return true;
        }
        return false;
    } // end GetParamValues_VIP()

    /**
     * Get parameters for Malcolm Module for Dolby Parameters.
     */
    public boolean GetParamValues_DDD(etContext context, stParamDDD paramMapDDD)
    {
        if( context.compareTo(etContext.eContext_Last) > 0 )
        {
            return false;
        }

        // Same layout; replies for module 151 are decoded by handleParamsDDD and are not cached.
        int numParam = paramMapDDD.numParam;
        CtUtilityLogger.i(TAG, "GetParamValues_DDD - numParam :"+numParam);
        if( numParam > 0 )
        {
            int cmdLen = (numParam * 2) + 1;
            byte[] payload = new byte[cmdLen];
            int moduleID,paramID, idx = 0;
            payload[idx] = (byte)numParam;
            idx++;
            for(int index=0; index<numParam; index++ )
            {
                moduleID = getMalcolmModuleID(paramMapDDD.feature[index]);
                paramID = paramMapDDD.param[index].ordinal();

                payload[idx] = (byte)moduleID;
                idx++;
                payload[idx] = (byte)paramID;
                idx++;
            }
            sendCommand(17, payload, cmdLen);
            return true;
        }
        return false;
    } // end GetParamValues_DDD()

    public String[] GetMicEQPresetsList() {
        // Reads the names resource, records its length in mNumPresetsMicEQ and returns a fresh
        // array. Calling it is what lets SetActivePresetMicEQ accept indexes; it needs init
        // because it uses mContext.
        int x=0;
        //Use the "miceq_names" array as it provides the names of all micEQ presets
        TypedArray presetName = mContext.getResources().obtainTypedArray(R.array.mic_eq_names);
        mNumPresetsMicEQ = presetName.length();

        String[] presets = new String[mNumPresetsMicEQ];
        for (x=0; x<mNumPresetsMicEQ; x++)
            presets[x] = presetName.getString(x);
        // Recycled after copying, so nothing keeps the TypedArray after return.
        presetName.recycle();

        return presets;
    } // end GetMicEQPresetsList()

    public String[] GetVoiceFXPresetsList() {
        // Same pattern for VoiceFX names; the recorded count becomes the bound
        // SetActivePresetVoiceFX checks.
        int x=0;
        //Get the names of all VFX presets
        TypedArray presetName = mContext.getResources().obtainTypedArray(R.array.voice_fx_names);
        // The same index later selects from VFX_PRESET_LIST, so this count is expected to match
        // that list's length.
        mNumPresetsVFX = presetName.length();

        String[] presets = new String[mNumPresetsVFX];
        for (x=0; x<mNumPresetsVFX; x++)
            presets[x] = presetName.getString(x);
        presetName.recycle();

        return presets;
    } // end GetVoiceFXPresetsList()

    public String[] GetGraphicEQPresetsList() {
        // Same pattern for Graphic EQ names; the count is logged but not used as a bound.
        int x=0;
        //Get the names of all Graphic EQ presets
        TypedArray presetName = mContext.getResources().obtainTypedArray(R.array.graphic_eq_names);
        mNumPresetsGEQ = presetName.length();

        String[] presets = new String[mNumPresetsGEQ];
        for (x=0; x<mNumPresetsGEQ; x++)
            presets[x] = presetName.getString(x);
        presetName.recycle();

        CtUtilityLogger.i(TAG, "GetGraphicEQPresetsList() Num of presets :"+mNumPresetsGEQ);
        return presets;
    } // end GetGraphicEQPresetsList()

    /**
     * Sets the MicEQ bound without reading the names resource; SetActivePresetMicEQ treats it as
     * the upper limit for indexes.
     */
    public void SetMicEQPresetAmount(int array_length ) {
        mNumPresetsMicEQ=array_length;
    } // end SetMicEQPresetAmount()

    public int GetCurrentActiveVoiceFXPresetIndex() {
        // -1 after a VoiceFX match found no preset; otherwise the last matched or selected index.
        return mvfxActivePreset;
    } // end GetCurrentActiveVoiceFXPresetIndex()

    public int GetCurrentActiveGraphicEQPresetIndex() {
        // Also -1 after Graphic EQ values matched no preset.
        return mEqActivePreset;
    } // end GetCurrentActiveGraphicEQPresetIndex()

    public int GetCurrentActiveMicEQPresetIndex() {
        // Keeps its last value when MicEQ matching finds no preset, since that path never assigns
        // -1.
        return mMicEqActivePreset;
    } // end GetCurrentActiveMicEQPresetIndex()

    /**
     * Sets the Malcolm Feature and Parameter.
     */
    public boolean SetParamValue(etContext context, etFeature feature, etParam param, float value) {
        // Uses autoCommit true, so a delayed commit is scheduled when in control.
        return SetParamValue(context, feature, param, value, true);
    } // end SetParamValue()

    public boolean SetParamValue(etContext context, etFeature feature, etParam param, float value, boolean autoCommit) {
        // Same ordinal checks as GetParamValue. On success one command 18 carries the value and,
        // with autoCommit, a commit follows three seconds later.
        if( (context.compareTo(etContext.eContext_Last) <= 0) &&
                (feature.compareTo(etFeature.eFeature_Last) <= 0) &&
                (param.compareTo(etParam.eParam_Last) <= 0) ) {
            int moduleID = getMalcolmModuleID(feature);;
            int paramID = param.ordinal();
            setMalcolmParameter( moduleID, paramID, value, autoCommit );
            return true;
        }
        return false;
    } // end SetParamValue()

    public boolean SetParamValue(etContext context, etFeature feature, etParamDDD param, float value) {
        // DDD form with auto commit.
        return SetParamValue(context, feature, param, value, true);
    } // end SetParamValue()

    public boolean SetParamValue(etContext context, etFeature feature, etParamDDD param, float value, boolean autoCommit) {
        // Same checks and single-value send for DDD parameters; no cache is touched because the
        // module is not 150.
        if( (context.compareTo(etContext.eContext_Last) <= 0) &&
                (feature.compareTo(etFeature.eFeature_Last) <= 0) &&
                (param.compareTo(etParamDDD.eParam_Last) <= 0) ) {
            int moduleID = getMalcolmModuleID(feature);;
            int paramID = param.ordinal();
            setMalcolmParameter( moduleID, paramID, value, autoCommit );
            return true;
        }
        return false;
    } // end SetParamValue()

    public boolean SetParamValue(etContext context, etFeature feature, etParamSweepTone param, float value) {
        // Sweep-tone form with auto commit.
        return SetParamValue(context, feature, param, value, true);
    } // end SetParamValue()

    public boolean SetParamValue(etContext context, etFeature feature, etParamSweepTone param, float value, boolean autoCommit) {
        // Same checks and single-value send for sweep-tone parameters.
        if( (context.compareTo(etContext.eContext_Last) <= 0) &&
                (feature.compareTo(etFeature.eFeature_Last) <= 0) &&
                (param.compareTo(etParamSweepTone.eParam_Last) <= 0) ) {
            int moduleID = getMalcolmModuleID(feature);;
            int paramID = param.ordinal();
            setMalcolmParameter( moduleID, paramID, value, autoCommit );
            return true;
        }
        return false;
    } // end SetParamValue()

    public boolean SetParamValue(etContext context, etFeature feature, etParamMasterControl param, float value) {
        // Master-control form with auto commit.
        return SetParamValue(context, feature, param, value, true);
    } // end SetParamValue()

    public boolean SetParamValue(etContext context, etFeature feature, etParamMasterControl param, float value, boolean autoCommit) {
        // Same checks and single-value send for master-control parameters.
        if( (context.compareTo(etContext.eContext_Last) <= 0) &&
                (feature.compareTo(etFeature.eFeature_Last) <= 0) &&
                (param.compareTo(etParamMasterControl.eParam_Last) <= 0) ) {
            int moduleID = getMalcolmModuleID(feature);;
            int paramID = param.ordinal();
            setMalcolmParameter( moduleID, paramID, value, autoCommit );
            return true;
        }
        return false;
    } // end SetParamValue()

    public boolean SetParamValue(etContext context, etFeature feature, etParamRoomCalibration param, float value) {
        // Room-calibration form with auto commit.
        return SetParamValue(context, feature, param, value, true);
    } // end SetParamValue()

    public boolean SetParamValue(etContext context, etFeature feature, etParamRoomCalibration param, float value, boolean autoCommit) {
        // Same checks and single-value send for room-calibration parameters.
        if( (context.compareTo(etContext.eContext_Last) <= 0) &&
                (feature.compareTo(etFeature.eFeature_Last) <= 0) &&
                (param.compareTo(etParamRoomCalibration.eParam_Last) <= 0) ) {
            int moduleID = getMalcolmModuleID(feature);
            int paramID = param.ordinal();
            setMalcolmParameter( moduleID, paramID, value, autoCommit );
            return true;
        }
        return false;
    } // end SetParamValue()

    /**
     * Copies a Graphic EQ value into mEqPresets at the slot given by EQ_PARAMS order and returns
     * true; any other module or parameter leaves the cache untouched and returns false. Example:
     * module 150 with the Band3 gain ordinal stores into slot 4.
     */
    private boolean syncGraphicEqCache(int moduleID, int paramID, float value) {
        etParam param;

        if( moduleID != 150 ) {
            return false;
        }
        // getParamID gives eParam_Invalid for unknown IDs, which falls through the switch to
        // false.
        param = getParamID(moduleID,paramID);

        switch( param ) {
            case eParamEQ_Preamp_Gain:   mEqPresets[0] = value; return true;
            case eParamEQ_Band0_Gain:    mEqPresets[1] = value; return true;
            case eParamEQ_Band1_Gain:    mEqPresets[2] = value; return true;
            case eParamEQ_Band2_Gain:    mEqPresets[3] = value; return true;
            case eParamEQ_Band3_Gain:    mEqPresets[4] = value; return true;
            case eParamEQ_Band4_Gain:    mEqPresets[5] = value; return true;
            case eParamEQ_Band5_Gain:    mEqPresets[6] = value; return true;
            case eParamEQ_Band6_Gain:    mEqPresets[7] = value; return true;
            case eParamEQ_Band7_Gain:    mEqPresets[8] = value; return true;
            case eParamEQ_Band8_Gain:    mEqPresets[9] = value; return true;
            case eParamEQ_Band9_Gain:    mEqPresets[10] = value; return true;
        }
        return false;
    } // end syncGraphicEqCache()

    /** Send commands to set Malcolm Parameter */
    private void setMalcolmParameter( int moduleID, int paramID, float value, boolean autoCommit )
    {
        // Payload is the 1 marker, module, parameter and the value's float bits low byte first.
        // Example: 1.0f has bits 0x3F800000 and goes out as 00 00 80 3F.
        int cmdLen = 7;
        byte[] payload = new byte[cmdLen];
        int v = Float.floatToIntBits(value);
        payload[0] = 0x01;
        payload[1] = (byte) moduleID;
        payload[2] = (byte) paramID;
        payload[3] = (byte) (v & 0xFF);
        payload[4] = (byte) ((v >> 8) & 0xFF);
        payload[5] = (byte) ((v >> 16) & 0xFF);
        payload[6] = (byte) ((v >> 24) & 0xFF);

        // Until a full read-back has set mEqPresetsCached, outgoing values are not copied into the
        // cache, so the cache only ever starts from device-reported values.
        if( mEqPresetsCached ) {
            syncGraphicEqCache( moduleID, paramID, value );
        }

        // The commit is only scheduled, three seconds later, after the value has been queued.
        this.sendCommand(18, payload, cmdLen);
        if( autoCommit ) {
            commitSettings();
        }
    } // end setMalcolmParameter()

    /** Set all parameters on the device at one time */
    public boolean SetParamValues(etContext context, stParamEx paramMapEx) {
        // Auto-commit form of the stParamEx setter.
        return SetParamValues(context, paramMapEx, true);
    } // end SetParamValues()

    public boolean SetParamValues(etContext context, stParamEx paramMapEx, boolean autoCommit) {
        if (context.compareTo(etContext.eContext_Last) > 0)
        {
            return false;
        }
        int index;
        int numParam = paramMapEx.numParam;
        // Packs numParam six-byte entries after a count byte: module, parameter and the four float
        // bytes low first; 11 entries make 67 bytes. With numParam 0 a one-byte command carrying a
        // zero count is still sent and true is returned.
        CtUtilityLogger.i(TAG, "numParam :"+numParam);
        int cmdLen = (numParam * 6) + 1;
        int p = 1, v;
        int moduleID,paramID;
        float value;
        byte[] payload = new byte[cmdLen];

        // Fill in numParam
        payload[0] = (byte) numParam;
        for(index=0; index<numParam; index++)
        {
            value = paramMapEx.value[index];
            v = Float.floatToIntBits(value);
            moduleID = getMalcolmModuleID(paramMapEx.feature[index]);
            paramID = paramMapEx.param[index].ordinal();
            payload[p] = (byte) moduleID;
            p++;
            payload[p] = (byte) paramID;
            p++;
            payload[p] = (byte) (v & 0xFF);
            p++;
            payload[p] = (byte) ((v >> 8) & 0xFF);
            p++;
            payload[p] = (byte) ((v >> 16) & 0xFF);
            p++;
            payload[p] = (byte) ((v >> 24) & 0xFF);
            p++;

            // Of the three multi-value setters, only this stParamEx form updates the Graphic EQ
            // cache.
            if( mEqPresetsCached ) {
                syncGraphicEqCache( moduleID, paramID, value );
            }
        }
        this.sendCommand(18, payload, cmdLen);
        if( autoCommit ) {
            commitSettings();
        }
        return true;
    } // end SetParamValues()

    /**
     * Sets the Malcolm Feature and Parameter.
     */
    public boolean SetParamValues(etContext context, stParamDDD paramMapDDD) {
        // Auto-commit form of the DDD setter.
        return SetParamValues(context, paramMapDDD, true);
    } // end SetParamValues()

    public boolean SetParamValues(etContext context, stParamDDD paramMapDDD, boolean autoCommit) {
        if (context.compareTo(etContext.eContext_Last) > 0)
        {
            return false;
        }
        int index;
        int numParam = paramMapDDD.numParam;
        // Same six-byte packing as the stParamEx form, with no cache update.
        CtUtilityLogger.i(TAG, "numParam :"+numParam);
        int cmdLen = (numParam * 6) + 1;
        int p = 1, v;
        int moduleID,paramID;
        float value;
        byte[] payload = new byte[cmdLen];

        // Fill in numParam
        payload[0] = (byte) numParam;
        for(index=0; index<numParam; index++)
        {
            value = paramMapDDD.value[index];
            v = Float.floatToIntBits(value);
            moduleID = getMalcolmModuleID(paramMapDDD.feature[index]);
            paramID = paramMapDDD.param[index].ordinal();
            payload[p] = (byte) moduleID;
            p++;
            payload[p] = (byte) paramID;
            p++;
            payload[p] = (byte) (v & 0xFF);
            p++;
            payload[p] = (byte) ((v >> 8) & 0xFF);
            p++;
            payload[p] = (byte) ((v >> 16) & 0xFF);
            p++;
            payload[p] = (byte) ((v >> 24) & 0xFF);
            p++;
        }
        this.sendCommand(18, payload, cmdLen);
        if( autoCommit ) {
            commitSettings();
        }
        return true;
    } // end SetParamValues()

    /**
     * Sets the Malcolm Feature and Parameter.
     */
    public boolean SetParamValue(etContext context, etFeature feature, etParamVIP param, float value) {
        // Auto-commit form of the VIP setter.
        return SetParamValue(context, feature, param, value, true);
    } // end SetParamValue()

    public boolean SetParamValue(etContext context, etFeature feature, etParamVIP param, float value, boolean autoCommit) {
        // Goes through setMalcolmParameter, whose cache sync ignores module 149, so values set
        // here never change the VoiceFX or MicEQ caches.
        if( (context.compareTo(etContext.eContext_Last) <= 0) &&
                (feature.compareTo(etFeature.eFeature_Last) <= 0) &&
                (param.compareTo(etParamVIP.eParamVIP_Last) <= 0) ) {
            int moduleID = getMalcolmModuleID(feature);
            int paramID = param.ordinal();
            setMalcolmParameter( moduleID, paramID, value, autoCommit );
            return true;
        }
        return false;
    } // end SetParamValue()

    public boolean SetParamValues(etContext context, stParamsVIP paramMapExVIP) {
        // Auto-commit form of the multi-value VIP setter.
        return SetParamValues(context, paramMapExVIP, true);
    } // end SetParamValues()

    public boolean SetParamValues(etContext context, stParamsVIP paramMapExVIP, boolean autoCommit) {
        if (context.compareTo(etContext.eContext_Last) > 0)
        {
            return false;
        }
        int index;
        int numParam = paramMapExVIP.numParam;
        // Same packing; the VoiceFX and MicEQ caches change only when the device reports the
        // values back.
        CtUtilityLogger.i(TAG, "numParam :"+numParam);
        int cmdLen = (numParam * 6) + 1;
        int p = 1, v;
        int moduleID,paramID;
        float value;
        byte[] payload = new byte[cmdLen];

        // Fill in numParam
        payload[0] = (byte) numParam;
        for(index=0; index<numParam; index++)
        {
            value = paramMapExVIP.value[index];
            v = Float.floatToIntBits(value);
            moduleID = getMalcolmModuleID(paramMapExVIP.feature[index]);
            paramID = paramMapExVIP.param[index].ordinal();
            payload[p] = (byte) moduleID;
            p++;
            payload[p] = (byte) paramID;
            p++;
            payload[p] = (byte) (v & 0xFF);
            p++;
            payload[p] = (byte) ((v >> 8) & 0xFF);
            p++;
            payload[p] = (byte) ((v >> 16) & 0xFF);
            p++;
            payload[p] = (byte) ((v >> 24) & 0xFF);
            p++;
        }
        this.sendCommand(18, payload, cmdLen);
        if( autoCommit ) {
            commitSettings();
        }
        return true;
    } // end SetParamValues()

    /**
     * Sets the Malcolm Feature and Parameter.
     */
    public boolean SetActivePresetMicEQ(int preset_index) {
        int i;
        // Loads the eight gains of the chosen preset resource and sends them in one command 18
        // with auto commit. It rejects every index until mNumPresetsMicEQ is set by
        // GetMicEQPresetsList or SetMicEQPresetAmount, and the same index selects from
        // MIC_EQ_PRESET_LIST.
        if (preset_index >= 0 && preset_index < mNumPresetsMicEQ) {
            CtUtilityLogger.i(TAG, "SetPresetMicEQ: " + preset_index);
            // Stored as active before anything is sent.
            mMicEqActivePreset = preset_index;

            stParamsVIP paramMapExVIP = new stParamsVIP(MALCOLM_MICEQPRESETS_NUMPARAM);
            TypedArray ta = mContext.getResources().obtainTypedArray(MIC_EQ_PRESET_LIST[preset_index]);

            for (i = 0; i < MALCOLM_MICEQPRESETS_NUMPARAM; i++) {
                paramMapExVIP.feature[i] = etFeature.eFeature_Effects_MicEQ;
                paramMapExVIP.param[i] = MIC_EQ_PARAMS[i];
                // getFloat falls back to 0.0 for entries the resource lacks.
                paramMapExVIP.value[i] = ta.getFloat(i, 0.0f);
            } // end for

            ta.recycle();
            // Sent through the VIP setter with autoCommit true, so a commit follows three seconds
            // later when in control.
            SetParamValues(etContext.eContext_Standard, paramMapExVIP);
            return true;
        } // end if
        CtUtilityLogger.e(TAG, "SetActivePresetMicEQ(), Invalid MicEQ preset index : " + preset_index);
        return false;
    } // end SetActivePresetMicEQ()

    /**
     * Sets the Malcolm Feature and Parameter.
     */
    public boolean SetActivePresetVoiceFX(int preset_index) {
        int i;
        // Same pattern for VoiceFX with its eight parameters; rejects every index until
        // GetVoiceFXPresetsList has set mNumPresetsVFX.
        if (preset_index >= 0 && preset_index < mNumPresetsVFX) {
            CtUtilityLogger.i(TAG, "SetPresetVoiceFX: " + preset_index);
            mvfxActivePreset = preset_index;

            stParamsVIP paramMapExVIP = new stParamsVIP(MALCOLM_VFXPRESETS_NUMPARAM);
            TypedArray ta = mContext.getResources().obtainTypedArray(VFX_PRESET_LIST[preset_index]);

            for (i = 0; i < MALCOLM_VFXPRESETS_NUMPARAM; i++) {
                paramMapExVIP.feature[i] = etFeature.eFeature_Effects_VoiceFX;
                paramMapExVIP.param[i] = VFX_PARAMS[i];
                paramMapExVIP.value[i] = ta.getFloat(i, 0.0f);
            } // end for

            ta.recycle();
            // A later read-back of these values matches this preset again, so the index stays the
            // same after the device reports them.
            SetParamValues(etContext.eContext_Standard, paramMapExVIP);
            return true;
        } // end if
        CtUtilityLogger.e(TAG, "SetPresetVoiceFX(), Invalid VFX preset index : " + preset_index);
        return false;
    } // end SetActivePresetVoiceFX()

    /** Sets the Malcolm Feature and Parameter */
    public boolean SetActivePresetGraphicEQ(int presetIndex) {
        int i;

        // Bounded by EQ_PRESET_LIST itself, so unlike the VoiceFX and MicEQ setters it works
        // without first calling the names getter.
        if (presetIndex >= 0 && presetIndex < EQ_PRESET_LIST.length) {
            mEqActivePreset = presetIndex;

            stParamEx paramMapEx = new stParamEx(MALCOLM_GEQPRESETS_NUMPARAM);
            TypedArray ta = mContext.getResources().obtainTypedArray(EQ_PRESET_LIST[presetIndex]);

            for (i = 0; i < MALCOLM_GEQPRESETS_NUMPARAM; i++) {
                paramMapEx.feature[i] = etFeature.eFeature_Effects_GraphicEQ;
                paramMapEx.param[i]   = EQ_PARAMS[i];
                paramMapEx.value[i]   = ta.getFloat(i, 0.0f);
            } // end for

            ta.recycle();
            // Sent through the stParamEx setter, which also copies these values into mEqPresets
            // once the cache is marked filled.
            SetParamValues(etContext.eContext_Standard, paramMapEx);
            CtUtilityLogger.i(TAG, "SetActivePresetGraphicEQ()");
            return true;
        } // end if
        CtUtilityLogger.e(TAG, "SetActivePresetGraphicEQ(), Invalid GEQ preset index : " + presetIndex);
        return false;
    } // end SetActivePresetGraphicEQ()

    /** Get Factory Preset GraphicEQ parameters */
    public stParamEx GetFactoryPresetGraphicEQ(int presetIndex) {
        int i;

        // Builds the same eleven-entry map as SetActivePresetGraphicEQ but only returns it,
        // sending nothing; an index outside EQ_PRESET_LIST returns null.
        if (presetIndex >= 0 && presetIndex < EQ_PRESET_LIST.length) {

            stParamEx paramMapEx = new stParamEx(MALCOLM_GEQPRESETS_NUMPARAM);
            TypedArray ta = mContext.getResources().obtainTypedArray(EQ_PRESET_LIST[presetIndex]);

            for (i = 0; i < MALCOLM_GEQPRESETS_NUMPARAM; i++) {
                paramMapEx.feature[i] = etFeature.eFeature_Effects_GraphicEQ;
                paramMapEx.param[i]   = EQ_PARAMS[i];
                paramMapEx.value[i]   = ta.getFloat(i, 0.0f);
            } // end for

            ta.recycle();
            return paramMapEx;
        } // end if
        CtUtilityLogger.e(TAG, "SetActivePresetGraphicEQ(), Invalid GEQ preset index : " + presetIndex);
        return null;
    } // end GetFactoryPresetGraphicEQ()

    /** Get number of Malcolm profile */
    public int getNumMalcolmProfile(byte type)
    {
        return mFeatureManager.getNumMalcolmProfile(type);
    } // end getNumMalcolmProfile()

    /** Get Malcolm profile info */
    public stProfileInfo getMalcolmProfileInfo(byte type, int index)
    {
        return mFeatureManager.getMalcolmProfileInfo(type, index);
    } // getMalcolmProfileInfo()

    /** Get Current Active Malcolm Profile */
    public void getActiveMalcolmProfile(byte type)
    {
        // Command 26 with operation 1 reads the active profile of the given type. The reply keeps
        // seven bits of the index and checks it against FeatureManager's playback or record list.
        int cmdLen = 2;
        byte[] payload = new byte[cmdLen];
        payload[0] = 0x01;
        payload[1] = type;
        sendCommand(26, payload, cmdLen);
    } // end getActiveMalcolmProfile()

    /** Get Default Malcolm Profile */
    public void getDefaultMalcolmProfile(byte type)
    {
        // Command 30 carries only the type byte.
        int cmdLen = 1;
        byte[] payload = new byte[cmdLen];
        payload[0] = type;
        sendCommand(30, payload, cmdLen);
    } // end getDefaultMalcolmProfile()

    /* Load Profile
     * Field
     * 0		Context
     * 1		Type
     * 2		Index
     *
     * return: none
     */
    public void loadMalcolmProfile(byte type, int index)
    {
        // Indexes at or above the profile count are ignored without a message. A valid load uses
        // command 26 operation 0 and schedules a commit, unlike save and restore.
        if(index < getNumMalcolmProfile(type))
        {
            int cmdLen = 3;
            byte[] payload = new byte[cmdLen];
            payload[0] = 0x00;
            payload[1] = type;
            payload[2] = (byte) index;
            sendCommand(26, payload, cmdLen);
            commitSettings();
        }
    } // end loadMalcolmProfile()

    /**
     * Save Malcolm Profile
     */
    public void saveMalcolmProfile(byte type, int index)
    {
        // Command 28 with operation 0 is the save form; restoreMalcolmProfile sends the same
        // layout with operation 1.
        if(index < getNumMalcolmProfile(type))
        {
            int cmdLen = 3;
            byte[] payload = new byte[cmdLen];
            payload[0] = 0x00;
            payload[1] = type;
            payload[2] = (byte) index;
            sendCommand(28, payload, cmdLen);
        }

    } // end saveMalcolmProfile()

    /**
     * Restore Malcolm profile
     */
    public void restoreMalcolmProfile(byte type, int index)
    {
        // Same bound and layout as saveMalcolmProfile with operation 1, and no commit.
        if(index < getNumMalcolmProfile(type))
        {
            int cmdLen = 3;
            byte[] payload = new byte[cmdLen];
            payload[0] = 0x01;
            payload[1] = type;
            payload[2] = (byte) index;
            sendCommand(28, payload, cmdLen);
        }
    } // end restoreMalcolmProfile()

    public boolean isHardwareButtonSupported()
    {
        return mFeatureManager.mIsHwButtonSupported;
    } // end isHardwareButtonSupported()

    public long getSupportedHardwareButtons()
    {
        return mFeatureManager.mSupportedHardwareButtonMask;
    } // end getSupportedHardwareButtons()

    public long getSupportedHardwareButtonsStatusSupport()
    {
        return mFeatureManager.mSupportedHardwareButtonStatusSupportMask;
    } // end getSupportedHardwareButtonsStatusSupport()

    public boolean getHardwareButtonStates()
    {
        // Command 38 operation 1; the reply carries a four-byte little-endian button mask that is
        // forwarded only for operation 1.
        if (mFeatureManager.mIsHwButtonSupported)
        {
            int cmdLen = 1;
            byte[] payload = new byte[cmdLen];
            payload[0] = 0x01;
            sendCommand(38, payload, cmdLen);

            return true;
        }
        return false;
    } // end getHardwareButtonStates()

    public boolean setHardwareButtonState(int hardwareButtonId, boolean enable)
    {
        if (mFeatureManager.mIsHwButtonSupported)
        {
            // Command 38 operation 0 carries the button ID and 1 or 0; IDs are cast to one byte.
            CtUtilityLogger.i(TAG, "setHardwareButtonState, id:" + hardwareButtonId + " state : " + enable);

            int cmdLen = 3;
            byte[] payload = new byte[cmdLen];
            payload[0] = 0x00;
            payload[1] = (byte)hardwareButtonId;
            payload[2] = (byte)(enable ? 1:0);
            sendCommand(38, payload, cmdLen);

            // Commit only for buttons without status support
            if( (getHardwareButtonStatusSupportMask(hardwareButtonId) & mFeatureManager.mSupportedHardwareButtonStatusSupportMask) == 0)
            {
                // Example: button 3 maps to bit 0x4; if that bit is set in the status-support
                // mask, no commit is scheduled for this change.
                commitSettings();
            }

            return true;
        }
        return false;
    } // end setHardwareButtonState()

    /**
     * Maps a button ID to its bit in the status-support mask: ID 0 gives 0, IDs 1 to 18 give 1
     * shifted left by ID minus 1, and IDs of 19 or more give 0.
     */
    private int getHardwareButtonStatusSupportMask(int id)
    {
        int[]   itemList = { 0x00000000,
                0x00000001, // 1
                0x00000002, // 2
                0x00000004, // 3
                0x00000008, // 4
                0x00000010, // 5
                0x00000020, // 6
                0x00000040, // 7
                0x00000080, // 8
                0x00000100, // 9
                0x00000200, // 10
                0x00000400, // 11
                0x00000800, // 12
                0x00001000, // 13
                0x00002000, // 14
                0x00004000, // 15
                0x00008000, // 16
                0x00010000, // 17
                0x00020000, // 18
        };

        if (id < itemList.length)
        {
            return itemList[id];
        }
        return 0;
    } // end getHardwareButtonStatusSupportMask()

    public boolean supportLEDControls()
    {
        return mFeatureManager.mIsLEDControlSupported;
    } // end supportLEDControls()

    public long getSupportedLEDControls()
    {
        return mFeatureManager.mSupportedLEDControlMask;
    } // end getSupportedLEDControls()

    public boolean getLEDControlData(int ledControlMask)
    {
        // The mask goes out as four little-endian bytes after operation 1; e.g. 0x00000105 is sent
        // as 05 01 00 00.
        if (mFeatureManager.mIsLEDControlSupported)
        {
            int cmdLen = 5;
            byte[] payload = new byte[cmdLen];
            payload[0] = 0x01;
            payload[1] = (byte)(ledControlMask & 0xFF);
            payload[2] = (byte)((ledControlMask >> 8) & 0xFF);
            payload[3] = (byte)((ledControlMask >> 16) & 0xFF);
            payload[4] = (byte)((ledControlMask >> 24) & 0xFF);
            sendCommand(58, payload, cmdLen);

            return true;
        }
        return false;
    } // end getLEDControlData()

    public boolean setLEDControlData(int ledControlMask, int ledControlData)
    {
        if (mFeatureManager.mIsLEDControlSupported)
        {
            // Operation 0 followed by the mask and the data, each four little-endian bytes, nine
            // bytes in all, then a scheduled commit.
            CtUtilityLogger.i(TAG, "setLEDControlState, controlMask:" + ledControlMask + " data: " + ledControlData);

            int cmdLen = 9;
            byte[] payload = new byte[cmdLen];
            payload[0] = 0x00;
            payload[1] = (byte)(ledControlMask & 0xFF);
            payload[2] = (byte)((ledControlMask >> 8) & 0xFF);
            payload[3] = (byte)((ledControlMask >> 16) & 0xFF);
            payload[4] = (byte)((ledControlMask >> 24) & 0xFF);
            payload[5] = (byte)(ledControlData & 0xFF);
            payload[6] = (byte)((ledControlData >> 8) & 0xFF);
            payload[7] = (byte)((ledControlData >> 16) & 0xFF);
            payload[8] = (byte)((ledControlData >> 24) & 0xFF);
            sendCommand(58, payload, cmdLen);

            commitSettings();

            return true;
        }
        return false;
    } // end setLEDControlData()

    /**
     * Jack Selector Control Section
     */
    public boolean supportJackSelectorControl()
    {
        return mFeatureManager.mIsJackSelectorControlSupported;
    } // end supportJackSelectorControl()

    public ArrayList<Integer> getSupportedJackSelectorControls()
    {
        // Returns FeatureManager's list itself rather than a copy, so callers see later changes to
        // it.
        return mFeatureManager.mSupportedJackSelectorControlList;
    } // end getSupportedJackSelectorControls()

    public boolean getJackSelectorConfiguration(int jackSelectorIndex)
    {
        // Command 60 operation 1 for one jack selector; the reply includes a mic-in boost byte
        // only for control ID 2.
        if (mFeatureManager.mIsJackSelectorControlSupported)
        {
            int cmdLen = 2;
            byte[] payload = new byte[cmdLen];
            payload[0] = 0x01;
            payload[1] = (byte)jackSelectorIndex;
            sendCommand(60, payload, cmdLen);

            return true;
        }
        return false;
    } // end getJackSelectorConfiguration()

    public boolean setJackSelectorConfiguration(int jackSelectorIndex, int jackSelectorControlId, int micInBoost)
    {
        if (mFeatureManager.mIsJackSelectorControlSupported)
        {
            CtUtilityLogger.i(TAG, "setJackSelectorConfiguration, index:" + jackSelectorIndex + " controlId: " + jackSelectorControlId +" micInBoost: " + micInBoost);

            // Control id 2 carries an additional mic-in boost byte
            boolean bMicInBoost = ((jackSelectorControlId == 2) && (micInBoost >= 0));

            // A negative micInBoost, or any control ID other than 2, leaves the boost byte out and
            // sends three bytes.
            int payloadLen = bMicInBoost ? 4 : 3;
            int cmdLen = payloadLen;
            byte[] payload = new byte[payloadLen];
            payload[0] = 0x00;
            payload[1] = (byte)jackSelectorIndex;
            payload[2] = (byte)jackSelectorControlId;
            if (bMicInBoost) {
                payload[3] = (byte) micInBoost;
            }
            sendCommand(60, payload, cmdLen);

            commitSettings();

            return true;
        }
        return false;
    } // end setJackSelectorConfiguration()

    public boolean supportWhiteNoiseControl()
    {
        return mFeatureManager.mIsWhiteNoiseControlSupported;
    } // end supportWhiteNoiseControl()

    public boolean startWhiteNoiseControl(int frequencyMask, int durationMS)
    {
        if (mFeatureManager.mIsWhiteNoiseControlSupported)
        {
            CtUtilityLogger.i(TAG, "mIsWhiteNoiseControlSupported, mask:" + frequencyMask + " duration: " + durationMS);

            // The frequency mask takes four little-endian bytes and the duration only two, so
            // durations above 65535 ms lose their upper bits: 70000 (0x11170) is sent as 0x1170,
            // 4464 ms.
            int cmdLen = 7;
            byte[] payload = new byte[cmdLen];
            payload[0] = 0x01;
            payload[1] = (byte)(frequencyMask & 0xFF);
            payload[2] = (byte)((frequencyMask >> 8) & 0xFF);
            payload[3] = (byte)((frequencyMask >> 16) & 0xFF);
            payload[4] = (byte)((frequencyMask >> 24) & 0xFF);
            payload[5] = (byte)(durationMS & 0xFF);
            payload[6] = (byte)((durationMS >> 8) & 0xFF);
            sendCommand(61, payload, cmdLen);

            return true;
        }
        return false;
    } // end startWhiteNoiseControl()

    public boolean stopWhiteNoiseControl()
    {
        // Operation 0 alone stops the noise; neither start nor stop schedules a commit.
        if (mFeatureManager.mIsWhiteNoiseControlSupported)
        {
            int cmdLen = 1;
            byte[] payload = new byte[cmdLen];
            payload[0] = 0x00;
            sendCommand(61, payload, cmdLen);

            return true;
        }
        return false;
    } // end stopWhiteNoiseControl()

    public boolean supportBatteryControl()
    {
        return mFeatureManager.mIsBatteryControlSupported;
    } // end supportBatteryControl()

    public stBatteryControl getBatteryControl()
    {
        // Returns FeatureManager's object as filled by the feature query.
        return mFeatureManager.mBatteryControl;
    } // end getBatteryControl()

    public boolean getBatteryLevel()
    {
        // Command 39 operation 1; the reply's level byte reaches observers only when the device
        // answers with operation 1.
        if (mFeatureManager.mIsBatteryControlSupported)
        {
            int cmdLen = 1;
            byte[] payload = new byte[cmdLen];
            payload[0] = 0x01;
            sendCommand(39, payload, cmdLen);

            return true;
        }
        return false;
    } // end getBatteryLevel()

    public boolean getBatteryStatus()
    {
        // Command 40 operation 1; the reply forwards a four-byte little-endian status mask.
        if (mFeatureManager.mIsBatteryControlSupported)
        {
            int cmdLen = 1;
            byte[] payload = new byte[cmdLen];
            payload[0] = 0x01;
            sendCommand(40, payload, cmdLen);

            return true;
        }
        return false;
    } // end getBatteryStatus()

    public boolean supportSpeakerConfiguration()
    {
        return mFeatureManager.mIsSpeakerConfigurationSupported;
    } // end supportSpeakerConfiguration()

    public long getSupportedSpeakerConfiguration()
    {
        return mFeatureManager.mSupportedSpeakerConfigurationMask;
    } // end getSupportedSpeakerConfiguration()

    public boolean getSpeakerConfigurationSupport()
    {
        // Sends command 41 operation 2 regardless of the support flag. The reply replaces
        // FeatureManager's supported mask and posts SPEAKER_CONFIGURATION_CHANGED only when the
        // mask differs.
        int cmdLen = 1;
        byte[] payload = new byte[cmdLen];
        payload[0] = 0x02;
        sendCommand(41, payload, cmdLen);

        return true;
    } // end getSpeakerConfigurationSupport()

    public boolean getSpeakerConfiguration()
    {
        // Operation 1 is also sent without checking the support flag, unlike
        // setSpeakerConfiguration.
        int cmdLen = 1;
        byte[] payload = new byte[cmdLen];
        payload[0] = 0x01;
        sendCommand(41, payload, cmdLen);

        return true;
    } // end getSpeakerConfiguration()

    public boolean setSpeakerConfiguration(int speakerConfigurationMask)
    {
        if (mFeatureManager.mIsSpeakerConfigurationSupported)
        {
            // The mask goes out as four little-endian bytes after operation 0, followed by a
            // scheduled commit.
            CtUtilityLogger.i(TAG, "setSpeakerConfiguration, speakerConfigurationMask:" + speakerConfigurationMask);

            int cmdLen = 5;
            byte[] payload = new byte[cmdLen];
            payload[0] = 0x00;
            payload[1] = (byte)(speakerConfigurationMask & 0xFF);
            payload[2] = (byte)((speakerConfigurationMask >> 8) & 0xFF);
            payload[3] = (byte)((speakerConfigurationMask >> 16) & 0xFF);
            payload[4] = (byte)((speakerConfigurationMask >> 24) & 0xFF);
            sendCommand(41, payload, cmdLen);

            commitSettings();

            return true;
        }
        return false;

    } // end setSpeakerConfiguration()

    /**
     * Mixer Control Section
     */
    public boolean supportMixerControl()
    {
        return mFeatureManager.mIsMixerControlSupported;
    } // end supportMixerControl

    public ArrayList<stAudioControl> getAllAudioControls()
    {
        // Null until the feature query has finished, then FeatureManager's list itself.
        if (isAudioControlReady())
        {
            return mFeatureManager.mAudioControlList;
        }
        return null;
    } // end getAllAudioControls()

    public boolean getAudioLevel(byte controlId)
    {
        // Command 35 operation 1 for one control; the three-byte form below adds a channel.
        int cmdLen = 2;
        byte[] payload = new byte[cmdLen];
        payload[0] = 0x01;
        payload[1] = controlId;
        sendCommand(35, payload, cmdLen);

        return true;
    } // end getAudioLevel()

    public boolean getAudioLevel(byte controlId, byte channel)
    {
        // Replies with a four-byte payload carry this channel back.
        CtUtilityLogger.d(TAG, "getAudioLevel() index:  channel: " + channel);

        int cmdLen = 3;
        byte[] payload = new byte[cmdLen];
        payload[0] = 0x01;
        payload[1] = controlId;
        payload[2] = channel;
        sendCommand(35, payload, cmdLen);

        return true;
    } // end getAudioLevel()

    public boolean setAudioLevel(byte controlId, short level)
    {
        boolean bRet = false;
        // The control ID must index FeatureManager's audio control list. Controls using dB levels
        // skip the range check; others must lie between their minimum and maximum. The level goes
        // out as two little-endian bytes, so -6 becomes FA FF.
        if( (mFeatureManager.mAudioControlList != null) && (controlId >= 0) && (controlId < mFeatureManager.mAudioControlList.size()) )
        {
            stAudioControl audioControl = mFeatureManager.mAudioControlList.get(controlId);

            // For DB level input
            if (audioControl.isDBLevel() || ((level >= audioControl.getMinLevel()) && (level <= audioControl.getMaxLevel())))
            {
                int cmdLen = 4;
                byte[] payload = new byte[cmdLen];
                payload[0] = 0x00;
                payload[1] = controlId;
                payload[2] = (byte)(level & 0xFF);
                payload[3] = (byte)((level >> 8) & 0xFF);
                sendCommand(35, payload, cmdLen);

                commitSettings();

                bRet = true;
            }
        }
        return bRet;
    } // end setAudioLevel()

    public boolean setAudioLevel(byte controlId, short level, byte channel)
    {
        boolean bRet = false;
        // Same checks as the form above; the channel byte follows the level.
        if( (mFeatureManager.mAudioControlList != null) && (controlId >= 0) && (controlId < mFeatureManager.mAudioControlList.size()) )
        {
            stAudioControl audioControl = mFeatureManager.mAudioControlList.get(controlId);

            // For DB level input
            if (audioControl.isDBLevel() || ((level >= audioControl.getMinLevel()) && (level <= audioControl.getMaxLevel())))
            {
                int cmdLen = 5;
                byte[] payload = new byte[cmdLen];
                payload[0] = 0x00;
                payload[1] = controlId;
                payload[2] = (byte)(level & 0xFF);
                payload[3] = (byte)((level >> 8) & 0xFF);
                payload[4] = channel;
                sendCommand(35, payload, cmdLen);

                commitSettings();

                bRet = true;
            }
        }
        return bRet;
    } // end setAudioLevel()

    public void getAudioMute(byte controlId)
    {
        // Command 36 operation 1; the reply's state uses only bit 0.
        CtUtilityLogger.i(TAG, "getAudioMute, id: " + controlId);

        int cmdLen = 2;
        byte[] payload = new byte[cmdLen];
        payload[0] = 0x01;
        payload[1] = controlId;
        sendCommand(36, payload, cmdLen);
    } // end getAudioMute()

    public void setAudioMute(byte controlId, boolean state)
    {
        // Sent without any support or range check, then a commit is scheduled.
        CtUtilityLogger.i(TAG, "setAudioMute, id: " + controlId + " state: " + state);

        int cmdLen = 3;
        byte[] payload = new byte[cmdLen];
        payload[0] = 0x00;
        payload[1] = controlId;
        payload[2] = (byte)(state ? 1:0);
        sendCommand(36, payload, cmdLen);

        commitSettings();
    } // end setAudioMute()

    public boolean isInControl()
    {
        return mIsInControl;
    } // end isInControl()

    public boolean isAudioControlReady()
    {
        // Uses the same flag as isDeviceReady but without requiring an active device.
        return mFeatureManager.mFeatureQueried;
    } // end isAudioControlReady()

    public boolean supportSpeakerModelSelectionControl()
    {
        return mFeatureManager.mIsSpeakerModelSelectionControlSupported;
    } // end supportSpeakerModelSelectionControl()

    public ArrayList<stSpeakerModel> speakerModelList()
    {
        // Pairs entries of the index and name resources by position; an index entry that is not an
        // integer becomes -1. It reads only resources, never the device.
        ArrayList<stSpeakerModel> modelList = new ArrayList<stSpeakerModel>();

        TypedArray indexArray = mContext.getResources().obtainTypedArray(R.array.speaker_model_indexes);
        TypedArray nameArray = mContext.getResources().obtainTypedArray(R.array.speaker_model_names);
        for (int i=0; i<indexArray.length(); i++)
        {
            short index = (short) indexArray.getInteger(i,-1);
            String name = nameArray.getString(i);

            stSpeakerModel speakerModel = new stSpeakerModel(index, name);
            modelList.add(speakerModel);
        }
        indexArray.recycle();
        nameArray.recycle();
        return modelList;
    } // end speakerModelList()

    public boolean getSpeakerModel()
    {
        // Command 42 operation 1; the reply's model index reaches observers for operation 1 only.
        if (mFeatureManager.mIsSpeakerModelSelectionControlSupported)
        {
            int cmdLen = 1;
            byte[] payload = new byte[cmdLen];
            payload[0] = 0x01;
            sendCommand(42, payload, cmdLen);

            return true;
        }
        return false;
    } // end getSpeakerModel()

    public boolean setSpeakerModel(short spkModelId)
    {
        CtUtilityLogger.i(TAG, "setSpeakerModel, mIsSpeakerModelSelectionControlSupported:" + mFeatureManager.mIsSpeakerModelSelectionControlSupported);
        if (mFeatureManager.mIsSpeakerModelSelectionControlSupported)
        {
            // The model ID goes out as two little-endian bytes after operation 0, then a commit is
            // scheduled.
            CtUtilityLogger.i(TAG, "setSpeakerModel, spkModelId:" + spkModelId);

            int cmdLen = 3;
            byte[] payload = new byte[cmdLen];
            payload[0] = 0x00;
            payload[1] = (byte)(spkModelId & 0xFF);
            payload[2] = (byte)((spkModelId >> 8) & 0xFF);
            sendCommand(42, payload, cmdLen);

            commitSettings();

            return true;
        }
        return false;
    } // end setSpeakerModel()

    public boolean supportSpeakerPresetSelectionControl()
    {
        return mFeatureManager.mIsSpeakerPresetSelectionControlSupported;
    } // end supportSpeakerPresetSelectionControl()

    public ArrayList<stSpeakerPreset> speakerPresetList()
    {
        // Keeps only resource entries whose index the device listed in its last command 43
        // operation 2 reply, so the result is empty until getSpeakerPresetSupport has been
        // answered.
        ArrayList<stSpeakerPreset> speakerPresetList = new ArrayList<stSpeakerPreset>();

        TypedArray indexArray = mContext.getResources().obtainTypedArray(R.array.speaker_preset_indexes);
        TypedArray nameArray = mContext.getResources().obtainTypedArray(R.array.speaker_preset_names);
        for (int i=0; i<indexArray.length(); i++)
        {
            short index = (short) indexArray.getInteger(i,-1);
            // contains works because the list holds Short values and this short is autoboxed to
            // Short; comparing with an int would never match.
            if(mSpeakerPresetList.contains(index))
            {
                String name = nameArray.getString(i);
                stSpeakerPreset speakerPreset = new stSpeakerPreset(index, name);
                speakerPresetList.add(speakerPreset);
            }
        }
        indexArray.recycle();
        nameArray.recycle();

        CtUtilityLogger.i(TAG, "[RFCOMM_IN] Num of speaker presets (device) :"+mSpeakerPresetList.size());
        CtUtilityLogger.i(TAG, "[RFCOMM_IN] Num of speaker presets (app) :"+speakerPresetList.size());

        return speakerPresetList;
    }// end speakerPresetList()

    public boolean getSpeakerPresetSupport()
    {
        // Command 43 operation 2, sent without a support check; its reply rebuilds
        // mSpeakerPresetList.
        int cmdLen = 1;
        byte[] payload = new byte[cmdLen];
        payload[0] = 0x02;
        sendCommand(43, payload, cmdLen);

        return true;
    } // end getSpeakerPresetSupport()

    public boolean getSpeakerPreset()
    {
        if (mFeatureManager.mIsSpeakerPresetSelectionControlSupported)
        {
            int cmdLen = 1;
            byte[] payload = new byte[cmdLen];
            payload[0] = 0x01;
            sendCommand(43, payload, cmdLen);

            return true;
        }
        return false;
    } // end getSpeakerPreset()

    public boolean setSpeakerPreset(short spkPresetIndex)
    {
        CtUtilityLogger.i(TAG, "setSpeakerPreset(), mIsSpeakerPresetSelectionControlSupported:" + mFeatureManager.mIsSpeakerPresetSelectionControlSupported);
        if (mFeatureManager.mIsSpeakerPresetSelectionControlSupported)
        {
            // The preset index goes out as two little-endian bytes after operation 0, then a
            // commit is scheduled.
            CtUtilityLogger.i(TAG, "setSpeakerPreset(), spkPresetIndex:" + spkPresetIndex);

            int cmdLen = 3;
            byte[] payload = new byte[cmdLen];
            payload[0] = 0x00;
            payload[1] = (byte)(spkPresetIndex & 0xFF);
            payload[2] = (byte)((spkPresetIndex >> 8) & 0xFF);
            sendCommand(43, payload, cmdLen);

            commitSettings();

            return true;
        }
        return false;
    } // end setSpeakerPreset()

    public boolean supportMalcolmEffects() {
        // These support getters read FeatureManager's flags as the feature query left them.
        return mFeatureManager.mIsMalcolmEfxSupported;
    }

    public boolean supportHardwareControl() {
        return mFeatureManager.mIsHwCtrlSupported;
    }

    public boolean supportAdvancedControl() {
        return mFeatureManager.mIsAdvCtrlSupported;
    } // end supportAdvancedControl()

    public boolean supportFeatureControl() {
        return mFeatureManager.mIsFeatureCtrlSupported;
    } // end supportFeatureControl()

    public boolean supportBluetoothAutoConnect() {
        return mFeatureManager.mIsBTAutoConnectSupported;
    } // end supportBluetoothAutoConnect()

    public boolean supportRoomCalibration() {
        return mFeatureManager.mIsRoomCalibrationSupported;
    } // end supportRoomCalibration()

    public boolean supportBluetoothModularSystemSetup() {
        return mFeatureManager.mIsBTModularSystemSetupSupported;
    } // end supportBluetoothModularSystemSetup()

    public boolean supportI2CPassthrough() {
        return mFeatureManager.mIsI2CPassthroughSupported;
    } // end supportI2CPassthrough()

    // auto-connection
    public boolean getBluetoothAutoConnectState() {
        if( supportBluetoothAutoConnect() ) {
            // Command 49 operation 1; the reply's state byte goes to observers unchanged.
            int cmdLen = 1;
            byte[] payload = new byte[cmdLen];
            payload[0] = 0x01;
            sendCommand(49, payload, cmdLen);

            return true;
        } // end if
        return false;
    }

    public void setBluetoothAutoConnectState(boolean state) {
        if( supportBluetoothAutoConnect() ) {
            // Operation 0 then 1 or 0 for the state, followed by a scheduled commit.
            int cmdLen = 2;
            byte[] payload = new byte[cmdLen];
            payload[0] = 0x00;
            payload[1] = (byte) (state ? 0x01 : 0x00);
            sendCommand(49, payload, cmdLen);
            commitSettings();
        } // end if
    } // end setBluetoothAutoConnectState()

    /**
     * Product Feature Control
     */
    public stFeatureControl getFeatureControl() {
        return mFeatureManager.mFeatureControl;
    } // end getFeatureControl()

    public boolean queryFeatureControlStatus() {
        // Only sent when FeatureManager holds a feature control object. Operation 1 reads status
        // and queryFeatureControlAvailability uses operation 5; both replies forward a four-byte
        // little-endian mask.
        if( mFeatureManager.mFeatureControl != null ) {
            int cmdLen = 1;
            byte[] payload = new byte[cmdLen];
            payload[0] = 0x01;
            sendCommand(57, payload, cmdLen);
            return true;
        } // end if
        return false;
    } // end queryFeatureControlStatus()

    public boolean queryFeatureControlAvailability() {
        if( mFeatureManager.mFeatureControl != null ) {
            int cmdLen = 1;
            byte[] payload = new byte[cmdLen];
            payload[0] = 0x05;
            sendCommand(57, payload, cmdLen);
            return true;
        } // end if
        return false;
    } // end queryFeatureControlAvailability()

    public boolean restoreDefault() {
        // Sends RESTORE_DEFAULT's ordinal with value 1 through the five-argument sendCommand,
        // giving CommandSender a try count of 1 instead of 3, and schedules no commit.
        int i;
        int cmdLen = 3;
        byte[] payload = new byte[cmdLen];
        payload[0] = 0x00;
        i = stFeatureControl.Feature.RESTORE_DEFAULT.ordinal();
        payload[1] = (byte) i;
        payload[2] = (byte) 1;
        sendCommand(57, payload, cmdLen, 1);
        return true;
    } // end restoreDefault()

    public boolean setFeatureControlStatus(stFeatureControl.Feature feature, boolean enabled) {
        // The feature's ordinal is the wire ID, so the Feature enumeration order must match the
        // device's numbering.
        int i;
        int cmdLen = 3;
        byte[] payload = new byte[cmdLen];
        payload[0] = 0x00;
        i = feature.ordinal();
        payload[1] = (byte) i;
        payload[2] =  (byte)(enabled? 0x01 : 0x00);
        sendCommand(57, payload, cmdLen);
        commitSettings();
        return true;
    } // end setFeatureControlStatus()

    /******** Room Calibration START ********/
    public void initRoomCalibration()
    {
        // On first use, sends command 50 for setup parameters and then command 54 operation 2 for
        // preset info. The preset-info reply reads mCalibrationSetupParam, which the command 50
        // reply fills, so the order of these two requests matters. Once initialised, it only
        // reposts INIT_ROOM_CALIBRATION_COMPLETE.
        if( mFeatureManager.mIsRoomCalibrationSupported )
        {
            if(mCalibrationIsInit == false)
            {
                // No payload: command 50 is a plain query.
                sendCommand(50, null, 0);
                queryPresetsInfo();
            }
            else
            {
                giveNotification(EVENT.INIT_ROOM_CALIBRATION_COMPLETE);
            }
        }
        else
        {
            CtUtilityLogger.e(TAG, "Room Calibration feature not supported.");
        }
    } // end initRoomCalibration()

    private void queryPresetsInfo()
    {
        // Operation 2 of command 54 asks for preset information; operation 0 selects and operation
        // 1 reads the active preset.
        byte QueryPresetsInfo = 0x02;

        int cmdLen = 1;
        byte[] payload = new byte[cmdLen];
        payload[0] = QueryPresetsInfo;
        sendCommand(54, payload, cmdLen);
    } // end queryPresetsInfo()

    public void startRoomCalibrationSweepTone(int channel)
    {
        // Operation 1 starts and stopRoomCalibrationSweepTone's operation 2 stops the tone on one
        // channel; the reply reports state and channel to observers.
        byte operationStart = 0x01;
        int cmdLen = 2;
        byte[] payload = new byte[cmdLen];
        payload[0] = operationStart;
        payload[1] = (byte)channel;
        sendCommand(51, payload, cmdLen);
    } // end startRoomCalibrationSweepTone()

    public void stopRoomCalibrationSweepTone(int channel)
    {
        byte operationStop = 0x02;
        int cmdLen = 2;
        byte[] payload = new byte[cmdLen];
        payload[0] = operationStop;
        payload[1] = (byte)channel;
        sendCommand(51, payload, cmdLen);
    } // end stopRoomCalibrationSweepTone()

    public void setRoomCalibrationCoefficient(int presetIndex, byte[] calibrationCoefficient)
    {
        // Channel -1 is cast to byte 0xFF, the form used when no channel is given.
        setRoomCalibrationCoefficient(presetIndex, -1, calibrationCoefficient);
    } // end setRoomCalibrationCoefficient()

    public void setRoomCalibrationCoefficient(int presetIndex, int channel, byte[] calibrationCoefficient)
    {
        // Announces an upload with command 52 operation 0: total length and packet count as
        // little-endian 16-bit values, chunk size, preset, channel and a checksum. A copy is kept
        // for the acknowledgement to send. With the default 16-byte payload, 100 bytes give
        // ceil(100/13) = 8 packets of 13; 10 bytes give one packet of 10; an empty array gives 0
        // packets.
        if(calibrationCoefficient != null)
        {
            mCalibrationOperation = 0;
            // Cloned, so later changes to the caller's array do not alter what is uploaded.
            mCalibrationCoeffient = calibrationCoefficient.clone();

            int dataLen     = calibrationCoefficient.length;
            // Each packet reserves three payload bytes for its header, the same three-byte header
            // setRoomCalibrationCoefficientPacket writes.
            int numPackets  = (int) Math.ceil( (double)dataLen / (double)(mMaxPayLoadSize - 3) );
            int payloadSize = (numPackets > 1 ? (mMaxPayLoadSize - 3) : dataLen);

            int cmdLen = 9;
            byte[] payload = new byte[cmdLen];
            payload[0]=(byte)mCalibrationOperation;
            payload[1]=(byte)(dataLen & 0xFF);
            payload[2]=(byte)((dataLen >> 8) & 0xFF);
            payload[3]=(byte)(numPackets & 0xFF);
            payload[4]=(byte)((numPackets >> 8) & 0xFF);
            payload[5]=(byte)payloadSize;
            payload[6]=(byte)presetIndex;
            payload[7]=(byte)channel;
            payload[8]=CtUtilityChecksum.simpleChecksum(calibrationCoefficient);

            this.sendCommand(52, payload, cmdLen);
        }
        else
        {
            // A null array cancels any pending upload, so a late acknowledgement sends nothing.
            mCalibrationOperation = -1;
            mCalibrationCoeffient = null;
        }
    } // end setRoomCalibrationCoefficient()

    void setRoomCalibrationCoefficientPacket()
    {
        // Called from the accepted acknowledgement of command 52. Sends the stored copy as one
        // command 53 with header 0, 0, length and commits at once rather than after a delay; the
        // copy is then dropped so repeated acknowledgements do not resend it.
        if(mCalibrationCoeffient != null)
        {
            int packetDataLen = mCalibrationCoeffient.length;
            int payloadLen = packetDataLen + 3;
            int cmdLen = payloadLen;
            byte[] payload = new byte[cmdLen];
            payload[0]=0x00;
            payload[1]=0x00;
            // The length is cast to one byte, so a 300-byte array reports 44.
            payload[2]=(byte)packetDataLen;
            System.arraycopy(mCalibrationCoeffient, 0, payload, 3, packetDataLen);

            sendCommand(53, payload, cmdLen);
            commitSettingsToDevice();

            mCalibrationCoeffient = null;
        }
    } // end setRoomCalibrationCoefficientPacket()

    public void getRoomCalibrationCoefficient(int presetIndex)
    {
        getRoomCalibrationCoefficient(presetIndex, -1);
    } // end getRoomCalibrationCoefficient()

    public void getRoomCalibrationCoefficient(int presetIndex, int channel)
    {
        // Needs mCalibrationSetupParam from a command 50 reply. The device answers with a packet
        // count, after which command 53 without payload requests the data.
        if(mCalibrationSetupParam.supportGetCoefficient())
        {
            mCalibrationOperation = 1;

            int cmdLen = 3;
            byte[] payload = new byte[cmdLen];
            payload[0]=(byte)mCalibrationOperation;
            payload[1]=(byte)presetIndex;
            payload[2]=(byte)channel;

            sendCommand(52, payload, cmdLen);
        }
        else
        {
            CtUtilityLogger.e(TAG, "Get room calibration coefficient operation not supported for this device.");
        }
    } // end getRoomCalibrationCoefficient()

    private void getRoomCalibrationCoefficientPacket()
    {
        // Sent from the command 52 operation 1 reply handler right after mCalibrationNumPackets is
        // stored.
        sendCommand(53, null, 0);
    } // end getRoomCalibrationCoefficientPacket()

    public int getRoomCalibrationNumPresets()
    {
        return mCalibrationNumPresets;
    } // end getRoomCalibrationNumPresets()

    public stRoomCalibrationInfo getRoomCalibrationSetupParam()
    {
        return mCalibrationSetupParam;
    } // end getRoomCalibrationSetupParam()

    public stRoomCalibrationPresetInfo getRoomCalibrationPresetInfo(int presetIndex)
    {
        // Indexes the list rebuilt by the preset-info reply; valid indexes run from 0 to
        // getRoomCalibrationNumPresets minus 1.
        return mCalibrationPresets.get(presetIndex);
    } // end getRoomCalibrationPresetInfo()

    private void getRoomCalibrationPresetName(int presetIndex)
    {
        // Operation 1 with the preset index; issued for every preset when the setup reports name
        // support.
        byte operation = 0x01;

        int cmdLen = 2;
        byte[] payload = new byte[cmdLen];
        payload[0]=operation;
        payload[1]=(byte) presetIndex;

        sendCommand(56, payload, cmdLen);
    } // end getRoomCalibrationPresetName()

    public void setRoomCalibrationPresetName(int presetIndex, String presetName)
    {
        // Ignores empty names and indexes outside 0 to mCalibrationNumPresets minus 1. The name is
        // sent as UTF-16LE after a six-byte header: operation 0, index, offset 0, length, length,
        // padding. "AB" encodes to 4 bytes, giving a 10-byte payload.
        if(presetName.length()>0 && presetIndex>=0 && presetIndex<mCalibrationNumPresets)
        {
            byte operation = 0x00;
            int presetNameBufferOffset = 0;

            int payloadLen = 0;
            int cmdLen = 0;
            byte[] payload = null;

            try
            {
                byte[] presetNameBuffer = presetName.getBytes("UTF-16LE");
                payloadLen = (presetNameBuffer.length + 6);
                cmdLen = payloadLen;
                payload = new byte[cmdLen];
                payload[0]=operation;
                payload[1]=(byte) presetIndex;

                payload[2]=(byte) presetNameBufferOffset;
                // Both length bytes are casts to one byte, so a 128-character name of two-byte
                // characters encodes to 256 bytes and reports 0.
                payload[3]=(byte) presetNameBuffer.length;

                payload[4]=(byte)presetNameBuffer.length;
                payload[5]=0x00; // Padding
                System.arraycopy(presetNameBuffer, presetNameBufferOffset, payload, 6, presetNameBuffer.length);

                sendCommand(56, payload, cmdLen);
                // Committed at once, not after the three-second delay.
                commitSettingsToDevice();

                // The local entry is renamed right after sending, before any device reply.
                mCalibrationPresets.get(presetIndex).setName(presetName);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    } // end setRoomCalibrationPresetName()

    public void setRoomCalibrationPreset(int presetIndex)
    {
        // Operation 0 selects the preset and commits at once; the index is not checked against the
        // preset count.
        byte operation = 0x00;
        int cmdLen = 2;
        byte[] payload = new byte[cmdLen];
        payload[0]=operation;
        payload[1]=(byte) presetIndex;

        sendCommand(54, payload, cmdLen);
        commitSettingsToDevice();
    } // end setRoomCalibrationPreset()

    public void getActiveRoomCalibrationPreset()
    {
        // Operation 1 asks for the active preset; the reply gives its index to observers.
        byte operation = 0x01;
        int cmdLen = 1;
        byte[] payload = new byte[cmdLen];
        payload[0]=operation;

        sendCommand(54, payload, cmdLen);
    } // end getActiveRoomCalibrationPreset()

    /******** Room Calibration END ********/

    /******** Data Store ********/
    public void getDataStore(short index)
    {
        // Command 81 operation 1 with the slot index cast to one byte; replies decode slot 1 as a
        // GUID and slot 2 as a 16-bit value.
        int cmdLen = 2;
        byte[] payload = new byte[cmdLen];
        payload[0]=(byte) 0x01;
        payload[1]=(byte) index;
        sendCommand(81, payload, cmdLen);
    } // end getDataStore()

    public void setDataStore(short index, short shortData)
    {
        CtUtilityLogger.i(TAG, "setDataStore, index:" + index );
        CtUtilityLogger.i(TAG, "setDataStore, shortData:" + shortData );
        // The payload 0, 0, index, 2, low, high writes two bytes into the slot; e.g. 300 (0x012C)
        // goes out as 2C 01, followed by a scheduled commit.
        int cmdLen = 6;
        byte[] payload = new byte[cmdLen];
        payload[0]=(byte) 0x00;
        payload[1]=(byte) 0x00;
        payload[2]=(byte) index;
        payload[3]=(byte) 2;
        payload[4]=(byte) (shortData & 0xFF);
        payload[5]=(byte) ((shortData >> 8) & 0xFF);
        sendCommand(81, payload, cmdLen);

        commitSettings();
    } // end setDataStore()

    private void sendAcknowledge(int cmd, int status)
    {
        // Command 2 with the acknowledged command and a status byte; used to answer the command 73
        // opt-in.
        int cmdLen = 2;
        byte[] payload = new byte[cmdLen];
        payload[0]=(byte) cmd;
        payload[1]=(byte) status;
        sendCommand(2, payload, cmdLen);
    } // end sendAcknowledge()

    @Override
    public void notifyObservers(Object data) {
        // Observable only notifies when its changed flag is set, so setting it here makes every
        // call reach all observers.
        setChanged();
        super.notifyObservers(data);
    } // end notifyObservers()

    @Override
    public void addObserver(Observer observer) {
        // The first observer, when a context exists, registers the timeout receiver, and the
        // active flag prevents a second registration. Observers added before init do not trigger
        // it; registration then waits until the count falls to 0 and rises to 1 again.
        super.addObserver(observer);

        if ((countObservers() == 1) && (mContext != null))
        {
            if (!mTimeoutReceiverIsActive)
            {
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.central.aidlservice.BROADCAST_CALLBACK");
                mContext.registerReceiver(mTimeoutReceiver, filter);
                mTimeoutReceiverIsActive = true;
            }
        } // end if
    } // end addObserver()

    @Override
    public synchronized void deleteObserver(Observer observer) {
        // Unregisters the timeout receiver when the last observer leaves, and only if it was
        // registered.
        super.deleteObserver(observer);

        if ((countObservers() == 0) && (mContext != null))
        {
            if (mTimeoutReceiverIsActive)
            {
                mContext.unregisterReceiver(mTimeoutReceiver);
                mTimeoutReceiverIsActive = false;
            }
        } // end if
    } // end deleteObserver()

    void giveNotification(CtBluetoothDeviceManagerEvents event, Object[] params)
    {
        // Wraps an event and its result array and posts it as TRIGGER_CALLBACK, so this returns at
        // once and delivery happens from the handler's queue.
        CtBluetoothDeviceManagerCallbackWrapper callbackWrapper = new CtBluetoothDeviceManagerCallbackWrapper(event, params);
        Message msg = Message.obtain(mNotificationHandler,NotificationHandler.TRIGGER_CALLBACK,callbackWrapper);
        mNotificationHandler.sendMessage(msg);
    } // end giveNotification()

    void giveNotification(EVENT event)
    {
        // Posts the EVENT itself as the message object under SOUNDCORE_MANAGER_EVENT_CALLBACK.
        Message msg = Message.obtain(mNotificationHandler,NotificationHandler.SOUNDCORE_MANAGER_EVENT_CALLBACK,event);
        mNotificationHandler.sendMessage(msg);
    } // end giveNotification()

    /*-------------------------------------------------------------
     * Private Handling Helpers
     *-------------------------------------------------------------*/

    void handleCurrentActiveMicEQPreset() {
        // Check which preset that these values refer to
        handleCurrentActiveMicEQPreset(mMicEqPresets);
    } // end handleCurrentActiveMicEQPreset()

    /**
     * Compares the eight cached gains with each MicEQ preset resource in order and stops at the
     * first exact float match, storing its index and posting MIC_EQ_PRESET_READY. When nothing
     * matches, the index keeps its old value and no event is posted.
     */
    private void handleCurrentActiveMicEQPreset(float paramMicEQ[]) {
        TypedArray ta;
        int pos,x;

        if( paramMicEQ.length != MALCOLM_MICEQPRESETS_NUMPARAM ) {
            CtUtilityLogger.e(TAG, "handleCurrentActiveMicEQPreset(), mismatch number of miceq parameters");
            return;
        }

        for(int y = 0; y < MIC_EQ_PRESET_LIST.length; y++ )
        {
            pos = paramMicEQ.length;
            ta = mContext.getResources().obtainTypedArray(MIC_EQ_PRESET_LIST[y]);
            for( x=0; x<pos; x++ ) {
                // Exact comparison: a device value differing from the resource value in its last
                // bit counts as no match.
                if( ta.getFloat(x, 0.0f) != paramMicEQ[x] ) {
                    break;
                }
            } // end for
            ta.recycle();
            // x reaches the parameter count only when the inner loop finished without a break.
            if( x == MALCOLM_MICEQPRESETS_NUMPARAM ) {
                CtUtilityLogger.i(TAG, "handleCurrentActiveMicEQPreset(), MicEQ Preset : " + y);
                mMicEqActivePreset = y;
                giveNotification(EVENT.MIC_EQ_PRESET_READY);
                break;
            } // end if
        } // end for

    } // end handleCurrentActiveMicEQPreset()

    void handleCurrentActiveVFXPreset() {
        // Check which preset that these values refer to
        handleCurrentActiveVFXPreset(mVfxPresets);
    } // end handleCurrentActiveVFXPreset()

    /**
     * Same exact-match search over VFX_PRESET_LIST, except that a failed search sets the index to
     * -1 and VFX_PRESET_READY is posted in both outcomes.
     */
    private void handleCurrentActiveVFXPreset(float paramVFX[]) {
        TypedArray ta;
        int pos,x;

        if( paramVFX.length != MALCOLM_VFXPRESETS_NUMPARAM ) {
            CtUtilityLogger.e(TAG, "handleCurrentActiveVFXPreset(), mismatch number of vfx parameters");
            return;
        }

        for(int y = 0; y < VFX_PRESET_LIST.length; y++ )
        {
            pos = paramVFX.length;
            ta = mContext.getResources().obtainTypedArray(VFX_PRESET_LIST[y]);
            for( x=0; x<pos; x++ ) {
                if( ta.getFloat(x, 0.0f) != paramVFX[x] ) {
                    break;
                }
            } // end for
            ta.recycle();
            if( x == MALCOLM_VFXPRESETS_NUMPARAM ) {
                CtUtilityLogger.i(TAG, "handleCurrentActiveVFXPreset(), VoiceFX Preset : " + y);
                mvfxActivePreset = y;
                giveNotification(EVENT.VFX_PRESET_READY);
                return;
            } // end if
        } // end for

        // Custom Preset: the values match none of the presets
        mvfxActivePreset = -1;
        giveNotification(EVENT.VFX_PRESET_READY);
    } // end handleCurrentActiveVFXPreset()

    void handleCurrentActiveGEQPreset() {
        // Check which preset that these values refer to
        handleCurrentActiveGEQPreset(mEqPresets);
    } // end handleCurrentActiveGEQPreset()

    /**
     * Remembers the previous index so EQ_PRESET_UPDATED fires only on a change. If the cache
     * matches preset 3 while 3 was already active, nothing is posted; if custom values follow, the
     * index becomes -1 and one event is posted.
     */
    private void handleCurrentActiveGEQPreset(float paramEQ[]) {
        TypedArray ta;
        int pos,x;
        int y;
        int prevActivePreset;
        CtUtilityLogger.i(TAG, "handleCurrentActiveGEQPreset()");

        if( paramEQ.length != MALCOLM_GEQPRESETS_NUMPARAM ) {
            CtUtilityLogger.e(TAG, "handleCurrentActiveGEQPreset(), mismatch number of geq parameters");
            return;
        }

        prevActivePreset = mEqActivePreset;

        for( y = 0; y < EQ_PRESET_LIST.length; y++ )
        {
            pos = paramEQ.length;
            ta = mContext.getResources().obtainTypedArray(EQ_PRESET_LIST[y]);
            for( x=0; x<pos; x++ ) {
                // Logs each compared pair, up to eleven lines per preset tried.
                CtUtilityLogger.i(TAG, "[Preset:"+y+"]"+"[Param:"+x+"] Compare "+ta.getFloat(x, 0.0f)+", "+paramEQ[x]);
                if( ta.getFloat(x, 0.0f) != paramEQ[x] ) {
                    break;
                }
            } // end for
            ta.recycle();
            if( x == MALCOLM_GEQPRESETS_NUMPARAM ) {
                CtUtilityLogger.i(TAG, "handleCurrentActiveGEQPreset(), GraphicEQ Preset : " + y);
                mEqActivePreset = y;
                break;
            } // end if
        } // end for

        // Custom Preset
        if( y == EQ_PRESET_LIST.length ) {
            // y equals the list length only when the search ran out without a break.
            CtUtilityLogger.i(TAG, "handleCurrentActiveGEQPreset(), GraphicEQ Preset : Custom");
            mEqActivePreset = -1;
        }

        if( mEqActivePreset != prevActivePreset ) {
            giveNotification(EVENT.EQ_PRESET_UPDATED);
        } // end if

    } // end handleCurrentActiveGEQPreset()

    /**
     * Entry point for raw reads. It rejects null buffers, reads shorter than the three-byte header
     * and buffers whose length differs from the read count, then queues the buffer for the
     * response thread. Being synchronized, concurrent callers enqueue one at a time.
     */
    synchronized void handleIncomingCommands( byte[] readBuffer, int readBytes)
    {
        CtUtilityLogger.v(TAG, "handleIncomingCommands() - readbuf: " + CtUtilityString.hexConvert(readBuffer));

        if ( (readBuffer == null) ||
             (readBytes < 3) ||
             (readBuffer.length != readBytes)
           )
        {
            CtUtilityLogger.e(TAG, "[RFCOMM_IN] Error in incomming packet. Length:" + readBytes);
            return;
        }

        // Before init there is no response thread and the packet is dropped with only a debug log.
        if (mResponseThread != null)
        {
            mResponseThread.put(readBuffer);
        }
        else
        {
            CtUtilityLogger.d(TAG, "handleIncomingCommands() - response thread not available.");
        }

    } // end handleIncomingCommands()

    /**
     * Decodes one packet: byte 1 is the command, byte 2 the payload length and the payload starts
     * at byte 3. Packets whose declared payload runs past the bytes read are dropped, and several
     * branches also require an exact length. Each branch either updates fields here or posts an
     * Object[] to observers whose first element is the command number.
     */
    private void processResponse(byte[] responseBuffer, int readBytes)
    {
        int x;

        if (mTestMode == true)
        {
            //Skip processing if in mTestMode
            return;
        }

        // Get the command from the read buffer
        x = 0;
        // Byte 0 of the packet is not read here.
        int command = Utility.unsigned(responseBuffer[x+1]);
        int length  = Utility.unsigned(responseBuffer[x+2]);

        CtUtilityLogger.v(TAG, "processResponse() - command: " + command + ", payload length: " + length);

        // Make sure the total length of packet matches the expected length
        if ((length + 3) > readBytes)
        {
            CtUtilityLogger.e(TAG, "Response length does not match expected length");
            return;
        }

        if (command == 1 && length == 2)
        {
            // Version reply: only payload byte 1, buffer index 4, is logged.
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] Protocol Version :" + Utility.unsigned(responseBuffer[4]));
        } // end getVersion
        else if (command == 3 && length == 2)
        {
            // Init the max payload size
            mMaxPayLoadSize = Utility.unsigned(responseBuffer[3]) | Utility.unsigned(responseBuffer[4]) << 8;
            // Example: payload bytes 40 00 set a 64-byte limit, which also makes calibration
            // chunks 61 bytes.
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] MaxPayLoad Size :" + mMaxPayLoadSize);
        } // end getMaxPayloadSize
        else if (command == 2)
        {
            // Get which acknowledgment and what status
            x = 3;
            // Acknowledgement payload is the acknowledged command followed by its status; only
            // status 0 is acted on.
            int ackCommand = Utility.unsigned(responseBuffer[x]);
            x++;
            int ackStatus  = Utility.unsigned(responseBuffer[x]);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] Acknowledge for cmd : 0x"+Integer.toHexString(ackCommand)+", Status : "+ackStatus);
            if( ackStatus == 0 ) {
                switch( ackCommand )
                {
                    // An accepted command 6 while mIsInControl is still true clears it and posts
                    // CONTROL_STATE_CHANGED.
                    case 6:
                    {
                        if( mIsInControl )
                        {
                            mIsInControl = false;
                            giveNotification(EVENT.CONTROL_STATE_CHANGED);
                        }
                        break;
                    }
                    // The accepted coefficient announcement triggers sending the stored data now.
                    case 52:
                    {
                        setRoomCalibrationCoefficientPacket();
                        break;
                    }
                    // These three acknowledgements are forwarded to observers as 2, the
                    // acknowledged command and the status.
                    case 69:
                    case 71:
                    case 73:
                    {
                        Object[] result = {command, ackCommand, ackStatus};
                        giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, result);
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            } // end if (ackStatus == 0)
        } // end acknowledge
        else if (command == 6 && length == 1) // Check for control
        {
            // Check Control Request
            boolean request = false;
            boolean status = false;
            // Payload byte 0 equal to 1 means control is held; any other value means it is not.
            x = 3;
            request = mIsInControl;
            // Check status of control request
            int tmp_response = Utility.unsigned(responseBuffer[x]);
            if( tmp_response == 1 )
            {
                status = true;
            }

            CtUtilityLogger.i(TAG, "[RFCOMM_IN] Control Request type : "+request +", status : "+status);

            // Notify the apps if the control state has changed
            if( (request != status) )
            {
                // Compared with the previous flag: a change to true posts CONTROL_STATE_CHANGED, a
                // change to false posts CONTROL_STATE_REVOKED, and an unchanged state posts
                // nothing.
                mIsInControl = status;
                if( mIsInControl ) {
                    giveNotification(EVENT.CONTROL_STATE_CHANGED);
                } else {
                    giveNotification(EVENT.CONTROL_STATE_REVOKED);
                }
            }
        } // end check for control
        else if (command == 17)
        {
            // Parameter reply layout: count at index 3, six-byte entries from index 5. The total
            // must equal exactly count*6+5, so 11 parameters need 71 bytes, and a count of 0 is
            // rejected.
            int numParam = Utility.unsigned(responseBuffer[3]);
            if (numParam == 0)
            {
                CtUtilityLogger.e(TAG, "[RFCOMM_IN] No parameters");
                return;
            }
            // Make sure the buffer is long enough
            int tmpLength = (numParam * 6) + 5;
            if (tmpLength != readBytes)
            {
                CtUtilityLogger.e(TAG, "[RFCOMM_IN] Response length does not match expected length for reported number of parameters");
                return;
            }
            // A single-parameter reply updates caches one value at a time and schedules preset
            // matching three seconds later instead of matching now.
            if (numParam == 1)
            {
                // Get the Module ID
                int moduleID = Utility.unsigned(responseBuffer[5]);
                // Get parameters
                int paramID = Utility.unsigned(responseBuffer[6]);
                // Get the value
                int tmp_int = 0;
                // The float bits are assembled low byte first, the reverse of
                // setMalcolmParameter's packing.
                tmp_int |= Utility.unsigned(responseBuffer[7]);
                tmp_int |= Utility.unsigned(responseBuffer[8]) << 8;
                tmp_int |= Utility.unsigned(responseBuffer[9]) << 16;
                tmp_int |= Utility.unsigned(responseBuffer[10]) << 24;

                // Set the value
                float value = Float.intBitsToFloat(tmp_int);

                CtUtilityLogger.i(TAG, "[RFCOMM_IN] get param [cmdID:"+paramID+"] [val:"+value+"]" );

                // VIP module: the VoiceFX and MicEQ caches are touched only after a full read-back
                // has set their cached flags.
                if(moduleID == 149)
                {
                    if (mVfxPresetsCached) {
                        etParamVIP paramVIPMap = getParamVIPID(moduleID,paramID);
                        boolean vfxChanged = true;

                        if(( paramVIPMap.compareTo(etParamVIP.eParamVIPVFX_Format1Freq)) == 0) {
                            mVfxPresets[0] = value;
                        } else if(( paramVIPMap.compareTo(etParamVIP.eParamVIPVFX_Format2Freq)) == 0) {
                            mVfxPresets[1] = value;
                        } else if(( paramVIPMap.compareTo(etParamVIP.eParamVIPVFX_Format3Freq)) == 0) {
                            mVfxPresets[2] = value;
                        } else if(( paramVIPMap.compareTo(etParamVIP.eParamVIPVFX_PitchModulation)) == 0) {
                            mVfxPresets[3] = value;
                        } else if(( paramVIPMap.compareTo(etParamVIP.eParamVIPVFX_EnvelopeModulation)) == 0) {
                            mVfxPresets[4] = value;
                        } else if(( paramVIPMap.compareTo(etParamVIP.eParamVIPVFX_PitchVariability)) == 0) {
                            mVfxPresets[5] = value;
                        } else if(( paramVIPMap.compareTo(etParamVIP.eParamVIPVFX_QuiverDepth)) == 0) {
                            mVfxPresets[6] = value;
                        } else if(( paramVIPMap.compareTo(etParamVIP.eParamVIPVFX_ContourDepth)) == 0) {
                            mVfxPresets[7] = value;
                        } else {
                            vfxChanged = false;
                        }

                        if (vfxChanged == true) {
                            // Each recognised VoiceFX value posts another delayed matching message
                            // without removing earlier ones.
                            mDelayedActionHandler.sendEmptyMessageDelayed(DelayedActionHandler.MESSAGE_VFXPRESET_MATCHING, 3000L);
                        }
                    }
                    if (mMicEqPresetsCached) {
                        etParamVIP paramVIPMap = getParamVIPID(moduleID,paramID);
                        boolean micEqChanged = true;

                        if(( paramVIPMap.compareTo(etParamVIP.eParamVIPMicEQ_Gain0)) == 0) {
                            mMicEqPresets[0] = value;
                        } else if(( paramVIPMap.compareTo(etParamVIP.eParamVIPMicEQ_Gain1)) == 0) {
                            mMicEqPresets[1] = value;
                        } else if(( paramVIPMap.compareTo(etParamVIP.eParamVIPMicEQ_Gain2)) == 0) {
                            mMicEqPresets[2] = value;
                        } else if(( paramVIPMap.compareTo(etParamVIP.eParamVIPMicEQ_Gain3)) == 0) {
                            mMicEqPresets[3] = value;
                        } else if(( paramVIPMap.compareTo(etParamVIP.eParamVIPMicEQ_Gain4)) == 0) {
                            mMicEqPresets[4] = value;
                        } else if(( paramVIPMap.compareTo(etParamVIP.eParamVIPMicEQ_Gain5)) == 0) {
                            mMicEqPresets[5] = value;
                        } else if(( paramVIPMap.compareTo(etParamVIP.eParamVIPMicEQ_Gain6)) == 0) {
                            mMicEqPresets[6] = value;
                        } else if(( paramVIPMap.compareTo(etParamVIP.eParamVIPMicEQ_Gain7)) == 0) {
                            mMicEqPresets[7] = value;
                        } else {
                            micEqChanged = false;
                        }

                        if (micEqChanged == true) {
                            // Same delayed matching for MicEQ gains, three seconds after this
                            // reply.
                            mDelayedActionHandler.sendEmptyMessageDelayed(DelayedActionHandler.MESSAGE_MICEQPRESET_MATCHING, 3000L);
                        }
                    }
                    // Observers get 17, 1, the feature, the VIP parameter and the value; unknown
                    // IDs arrive as eParamVIP_Invalid.
                    Object[] result = {command, 1, getFeatureID(moduleID,paramID),getParamVIPID(moduleID,paramID),value};
                    giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, result);
                }
                else if(moduleID == 150)
                {
                    // Graphic EQ values always update the cache here, even before mEqPresetsCached
                    // is set, and a recognised EQ parameter schedules matching three seconds
                    // later.
                    if( syncGraphicEqCache( moduleID, paramID, value ) ) {
                        mDelayedActionHandler.sendEmptyMessageDelayed(DelayedActionHandler.MESSAGE_EQPRESET_MATCHING, 3000L);
                    }
                    Object[] result = {command, 1, getFeatureID(moduleID,paramID),getParamID(moduleID,paramID),value};
                    giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, result);
                }
                else if(moduleID == 151)
                {
                    // Modules 151, 73, 128 and 143 are only decoded and forwarded; other module
                    // IDs produce no event at all.
                    Object[] result = {command, 1, getFeatureID(moduleID,paramID),getParamDDDID(moduleID,paramID),value};
                    giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, result);
                }
                else if(moduleID == 73)
                {
                    Object[] result = {command, 1, getFeatureID(moduleID,paramID),getParamSweepToneID(moduleID,paramID),value};
                    giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, result);
                }
                else if(moduleID == 128)
                {
                    Object[] result = {command, 1, getFeatureID(moduleID,paramID),getParamMasterControlID(moduleID,paramID),value};
                    giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, result);
                }
                else if(moduleID == 143)
                {
                    Object[] result = {command, 1, getFeatureID(moduleID,paramID),getParamRoomCalibrationID(moduleID,paramID),value};
                    giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, result);
                }
            } // end if (numParam == 1)
            else // Multiple parameters
            {
                // Get the module ID
                int moduleID = Utility.unsigned(responseBuffer[5]);

                // See which module
                if(moduleID == 149)
                {
                    // The module of the first entry picks the decoder for all entries.
                    // handleParamsVIP updates both caches and runs matching before the cached
                    // flags below are set.
                    stParamsVIP paramMap = new stParamsVIP(numParam);

                    // Handle the VFX parameters
                    handleParamsVIP(paramMap, responseBuffer);

                    // Mark that we have cached VFX and MICEQ parameters
                    mVfxPresetsCached = true;
                    // Both flags are set by any multi-parameter VIP reply, whichever of the two
                    // parameter groups it held.
                    mMicEqPresetsCached = true;

                    Object[] result = {command, numParam, paramMap, moduleID};
                    giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, result);
                }
                else if(moduleID == 150)
                {
                    // Graphic EQ entries are decoded inline, and each EQ value also goes into
                    // mEqPresets.
                    stParamEx paramMap = new stParamEx(numParam);

                    // Get the parameters
                    int tLen = 5+(6 * numParam);
                    int cnt = 0;
                    int mdlID, parID, tmp_int;
                    int p = 5;
                    boolean eqChanged = false;
                    // p walks six bytes per entry up to tLen, which equals readBytes after the
                    // exact length check.
                    while( p < tLen )
                    {
                        // Get module ID
                        mdlID = Utility.unsigned(responseBuffer[p]);
                        p++;
                        // Get Parameter ID
                        parID = Utility.unsigned(responseBuffer[p]);
                        p++;
                        paramMap.feature[cnt] = getFeatureID(mdlID,parID);
                        paramMap.param[cnt]   = getParamID(mdlID,parID);

                        // Get the parameter value
                        tmp_int = 0;
                        tmp_int |= Utility.unsigned(responseBuffer[p]);
                        p++;
                        tmp_int |= Utility.unsigned(responseBuffer[p]) << 8;
                        p++;
                        tmp_int |= Utility.unsigned(responseBuffer[p]) << 16;
                        p++;
                        tmp_int |= Utility.unsigned(responseBuffer[p]) << 24;
                        p++;

                        // Set the value
                        paramMap.value[cnt] = Float.intBitsToFloat(tmp_int);
                        if(syncGraphicEqCache( mdlID, parID, paramMap.value[cnt] )) {
                            eqChanged = true;
                        }
                        CtUtilityLogger.i(TAG, "[cmdID:"+parID+"][Value:"+paramMap.value[cnt]+"]" );

                        cnt++;
                    } // end while()

                    // Check which preset that these values refer to
                    if( eqChanged ) {
                        // Matching runs at once for multi replies, and the cache is marked filled
                        // only after a reply that held at least one EQ value.
                        handleCurrentActiveGEQPreset(mEqPresets);
                        mEqPresetsCached = true;
                    } // end if

                    Object[] result = {command, numParam, paramMap, moduleID};
                    giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, result);
                }
                else if(moduleID == 151)
                {
                    // Multi replies for module 151 are decoded but not cached.
                    stParamDDD paramMapDDD = new stParamDDD(numParam);
                    // Handle the Dolby parameters
                    handleParamsDDD(paramMapDDD, responseBuffer);

                    Object[] result = {command, numParam, paramMapDDD, moduleID};
                    giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, result);
                }
            } // end else if Multiple Paramters
        } // end Get Param
        else if (command == 26)
        {
            // The index keeps its low seven bits, so 0x85 becomes 5. Type 0 is checked against the
            // playback list and any other type against the record list; only an index inside the
            // list is forwarded.
            byte type  = (byte)Utility.unsigned(responseBuffer[3]);
            byte index = (byte)(Utility.unsigned(responseBuffer[4]) & 127);
            if( type == 0x00 )
            {
                if(mFeatureManager.mMalcolmProfilePlayback != null &&
                        index < mFeatureManager.mMalcolmProfilePlayback.size())
                {
                    CtUtilityLogger.i(TAG, "[RFCOMM_IN] Active Playback Profile : "+index);
                    Object[] result = {command, type, index};
                    giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, result);
                }
                else
                {
                    CtUtilityLogger.w(TAG, "[RFCOMM_IN] Invalid Active Playback Profile : "+index);
                }
            }
            else
            {
                if(mFeatureManager.mMalcolmProfileRecord != null  &&
                        index < mFeatureManager.mMalcolmProfileRecord.size())
                {
                    CtUtilityLogger.i(TAG, "[RFCOMM_IN] Active Record Profile : "+index);
                    Object[] result = {command, type, index};
                    giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, result);
                }
                else
                {
                    CtUtilityLogger.w(TAG, "[RFCOMM_IN] Invalid Active Record Profile : "+index);
                }
            }
        } // end Get Active Malcolm Profile
        else if (command == 30)
        {
            // The default-profile reply is forwarded without checking the index against any list.
            byte type  = (byte)Utility.unsigned(responseBuffer[3]);
            byte index = (byte)Utility.unsigned(responseBuffer[4]);

            String str = (type == 0x00) ? "Playback" : "Record";
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] Default "+str+" Profile : "+index);

            Object[] result = {command, type, index};
            giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, result);
        } // end Get Default Malcolm Profile
        else if (command == 31)
        {
            // Profile detail replies are only logged; the value is assembled from four
            // little-endian bytes.
            byte  type = (byte)Utility.unsigned(responseBuffer[3]);
            byte index = (byte)Utility.unsigned(responseBuffer[4]);
            byte paramIndex = (byte)Utility.unsigned(responseBuffer[5]);
            int     moduleID = Utility.unsigned(responseBuffer[6]);
            int  commandID = Utility.unsigned(responseBuffer[7]);
            int value      = Utility.unsigned(responseBuffer[8])         |
                    Utility.unsigned(responseBuffer[9]) << 8  |
                    Utility.unsigned(responseBuffer[10]) << 16 |
                    Utility.unsigned(responseBuffer[11]) << 24;
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] Profile Details Type : "+type);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] Profile Details Index : "+index);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] Profile Details Param Index : "+paramIndex);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] Profile Details Module ID : "+ Integer.toHexString(moduleID));
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] Profile Details Command ID : "+ Integer.toHexString(commandID));
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] Profile Details Value : "+ Integer.toHexString(value));
        } // end Get Profile Details
        else if (command == 35 && (length == 3 || length == 4))
        {
            // The level is two little-endian bytes; a 4-byte payload adds a channel, and a 3-byte
            // one reports channel 0.
            byte  controlId = (byte) Utility.unsigned(responseBuffer[3]);
            short level     = (short)(Utility.unsigned(responseBuffer[4]) |
                    Utility.unsigned(responseBuffer[5]) << 8);
            byte channelIndex = (length == 4) ? (byte)Utility.unsigned(responseBuffer[6]) : 0;
            Object[] result = {command, controlId, level, channelIndex};
            giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, result);
        } // end Audio Level
        else if (command == 36 && length == 2)
        {
            byte    id = (byte) Utility.unsigned(responseBuffer[3]);
            // Only bit 0 of the state byte counts, so 0x02 reads as unmuted.
            boolean state = (Utility.unsigned(responseBuffer[4]) & 1) != 0;
            Object[] result = {command, id, state};
            giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, result);
        } // end Audio Mute
        else if (command == 38)
        {
            // Only operation 1 replies carry the four-byte mask that is forwarded; other
            // operations are logged and dropped.
            int opResponse = Utility.unsigned(responseBuffer[3]);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] SOUNDCORE_COMMAND_HARDWAREBUTTON opResponse : " + Integer.toHexString(opResponse));
            if (opResponse == 1)
            {
                long hardwareButtonMask = Utility.unsigned(responseBuffer[4])         |
                        Utility.unsigned(responseBuffer[5]) << 8  |
                        Utility.unsigned(responseBuffer[6]) << 16 |
                        Utility.unsigned(responseBuffer[7]) << 24;

                CtUtilityLogger.i(TAG, "[RFCOMM_IN] hardwareButtonMask : " + Long.toHexString(hardwareButtonMask));

                Object[] result = {command, opResponse, hardwareButtonMask};
                giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, result);
            }

        } // end Hardware Button Control
        else if (command == 39)
        {
            // Only operation 1 replies are forwarded, with the level byte at buffer index 4.
            int opResponse = Utility.unsigned(responseBuffer[3]);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] SOUNDCORE_COMMAND_BATTERYLEVEL opResponse : " + Integer.toHexString(opResponse));
            if (opResponse == 1)
            {
                int batteryLevel = Utility.unsigned(responseBuffer[4]);
                CtUtilityLogger.i(TAG, "[RFCOMM_IN] Battery Level [Operation:" + opResponse + " Level:" + batteryLevel + "]" );
                Object[] result = {command, opResponse, batteryLevel};
                giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, result);
            }
        } // end Battery Level
        else if (command == 40)
        {
            // Only operation 1 replies are forwarded, with a four-byte little-endian status mask.
            int opResponse = Utility.unsigned(responseBuffer[3]);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] SOUNDCORE_COMMAND_BATTERYSTATUS opResponse : " + Integer.toHexString(opResponse));
            if (opResponse == 1)
            {
                long batteryStatusMask = Utility.unsigned(responseBuffer[4])         |
                        Utility.unsigned(responseBuffer[5]) << 8  |
                        Utility.unsigned(responseBuffer[6]) << 16 |
                        Utility.unsigned(responseBuffer[7]) << 24;

                CtUtilityLogger.i(TAG, "[RFCOMM_IN] batteryStatusMask : " + Long.toHexString(batteryStatusMask));

                Object[] result = {command, opResponse, batteryStatusMask};
                giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, result);
            }
        } // end Battery Status
        else if (command == 41)
        {
            // Operation 1 forwards the current configuration mask; operation 2 replaces
            // FeatureManager's supported mask and posts an event only when it changed.
            int opResponse = Utility.unsigned(responseBuffer[3]);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] SOUNDCORE_COMMAND_SPEAKERCONFIGURATION opResponse : " + Integer.toHexString(opResponse));

            if (opResponse == 1)
            {
                int speakerConfigurationMask = Utility.formIntLE(responseBuffer, 4);

                CtUtilityLogger.i(TAG, "[RFCOMM_IN] speakerConfigurationMask : " + Integer.toHexString(speakerConfigurationMask));

                Object[] result = {command, opResponse, speakerConfigurationMask};
                giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, result);
            }
            else if (opResponse == 2)
            {
                int speakerConfigurationSupportMask = Utility.formIntLE(responseBuffer, 4);

                if( mFeatureManager.mSupportedSpeakerConfigurationMask != speakerConfigurationSupportMask )
                {
                    mFeatureManager.mSupportedSpeakerConfigurationMask = speakerConfigurationSupportMask;

                    CtUtilityLogger.i(TAG, "[RFCOMM_IN] mSupportedSpeakerConfigurationMask : " + Integer.toHexString(speakerConfigurationSupportMask));

                    giveNotification(EVENT.SPEAKER_CONFIGURATION_CHANGED);
                }
            }

        } // end Speaker Configuration
        else if (command == 42)
        {
            // Only operation 1 replies are forwarded, with the model index read by formShortLE
            // from index 4.
            int opResponse = Utility.unsigned(responseBuffer[3]);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] SOUNDCORE_COMMAND_SPEAKERMODELSELECTION opResponse : " + Integer.toHexString(opResponse));

            if (opResponse == 1)
            {
                short speakerModelIndex = Utility.formShortLE(responseBuffer, 4);

                CtUtilityLogger.i(TAG, "[RFCOMM_IN] speakerModelId : " + Integer.toHexString(speakerModelIndex));

                Object[] result = {command, opResponse, speakerModelIndex};
                giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, result);
            }

        } // end Speaker Model Selection
        else if (command == 43)
        {
            // Operation 1 forwards the selected preset index; operation 2 replaces
            // mSpeakerPresetList.
            int opResponse = Utility.unsigned(responseBuffer[3]);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] SOUNDCORE_COMMAND_SPEAKERPRESETSELECTION opResponse : " + Integer.toHexString(opResponse));

            if (opResponse == 1)
            {
                short speakerPresetIndex = Utility.formShortLE(responseBuffer, 4);

                CtUtilityLogger.i(TAG, "[RFCOMM_IN] speakerPresetIndex : " + Integer.toHexString(speakerPresetIndex));

                Object[] result = {command, opResponse, speakerPresetIndex};
                giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, result);
            }
            else if (opResponse == 2)
            {
                if (readBytes < 5)
                {
                    CtUtilityLogger.e(TAG, "[RFCOMM_IN] Speaker preset support response too short");
                    return;
                }

                // The count keeps seven bits and must fit in the read: 5 + 2*count bytes are
                // needed, so 3 presets need 11.
                int numSpeakerPresets = Utility.unsigned((byte)(responseBuffer[4] & 0x7F));
                if ((5 + (numSpeakerPresets * 2)) > readBytes)
                {
                    CtUtilityLogger.e(TAG, "[RFCOMM_IN] Number of speaker presets exceeds response length");
                    return;
                }

                // Cleared only after both checks pass, so a malformed reply keeps the previous
                // list.
                mSpeakerPresetList.clear();

                for (int i = 0; i < numSpeakerPresets; i++)
                {
                    // Each entry is two bytes read by formShortLE from index 5 + 2i.
                    mSpeakerPresetList.add(Utility.formShortLE(responseBuffer, 5 + (i*2)));
                }
                CtUtilityLogger.i(TAG, "[RFCOMM_IN] Num of speaker presets (device) :"+ numSpeakerPresets);

                giveNotification(EVENT.SPEAKER_PRESET_SUPPORT_CHANGED);
            }

        } // end Speaker Presets Selection
        else if (command == 49)
        {
            // The state byte is forwarded without interpretation.
            byte btAutoConnectControlState = (byte) Utility.unsigned(responseBuffer[3]);
            Object[] result = {command, btAutoConnectControlState};
            giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, result);
        } // end BT Auto Connect Control
        else if (command == 7 && length == 4)
        {
            //0-1 deviceID
            //2 Hardware revision number
            //3 number of Firmware
            mDeviceID = ( Utility.unsigned(responseBuffer[3]) |
                    Utility.unsigned(responseBuffer[4]) << 8 );
            // The 4-byte form carries device ID, hardware revision and firmware count; the vendor
            // ID is present only in the 16-byte form below.
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] Device Information [DeviceID:0x"+Integer.toHexString(mDeviceID)+" HWRev:"+responseBuffer[5]+" NumFirmware:"+responseBuffer[6]+"]");
        }
        else if (command == 7 && length == 16)
        {
            //0-1 deviceID
            //2 Hardware revision number
            //3 number of Firmware
            //4-5 Vendor ID
            mDeviceID = ( Utility.unsigned(responseBuffer[3]) |
                    Utility.unsigned(responseBuffer[4]) << 8 );
            // The vendor ID sits at payload offsets 4 and 5, little-endian.
            mVendorID = ( Utility.unsigned(responseBuffer[7]) |
                    Utility.unsigned(responseBuffer[8]) << 8 );

            CtUtilityLogger.i(TAG, "[RFCOMM_IN] Device Information [DeviceID:0x"+Integer.toHexString(mDeviceID)+" HWRev:"+responseBuffer[5]+" NumFirmware:"+responseBuffer[6]+" VendorID:0x"+Integer.toHexString(mVendorID)+"]");
        } // end getBuildInfo()
        else if (command == 50)
        {
            // Six setup bytes; bit 0 of the functions byte enables coefficient read-back and bit 1
            // enables preset names.
            byte bounds = (byte)Utility.unsigned(responseBuffer[3]);
            byte type = (byte)Utility.unsigned(responseBuffer[4]);
            byte channels = (byte)Utility.unsigned(responseBuffer[5]);
            byte subwoofers = (byte)Utility.unsigned(responseBuffer[6]);
            byte sweepType = (byte)Utility.unsigned(responseBuffer[7]);
            byte functions = (byte)Utility.unsigned(responseBuffer[8]);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] Room Calibration Setup Param [Bounds:"+bounds+" Type:"+type+" Channels:"+channels+" Subwoofers:"+subwoofers+" SweepType:"+sweepType+" Functions:"+functions+"]");

            boolean supportGetCoefficient = ((functions & 0x01) == 0x01);
            boolean supportPresetName     = ((functions & 0x02) == 0x02);
            mCalibrationSetupParam = new stRoomCalibrationInfo(bounds, type, channels, subwoofers, sweepType, supportGetCoefficient, supportPresetName);
        } // end Room Calibration Setup Parameters
        else if (command == 51)
        {
            byte state = (byte)Utility.unsigned(responseBuffer[3]);
            byte channel = (byte)Utility.unsigned(responseBuffer[4]);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] Room Calibration Sweep Tone [State:"+state+" Channel:"+channel+"]");
            Object[] result = {command, state, channel};
            giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, result);
        } // end Room Calibration Sweep Tone
        else if (command == 52)
        {
            // Operation 0 confirms a set; the checksum slot in its result is always 0 rather than
            // read from the buffer. Operation 1 gives the packet count and triggers the packet
            // request.
            int operation = Utility.unsigned(responseBuffer[3]);
            if( operation == 0x00 )
            {
                int index = (Utility.unsigned(responseBuffer[4]) | Utility.unsigned(responseBuffer[5]) << 8);
                int presetindex = Utility.unsigned(responseBuffer[6]);
                int channel = Utility.unsigned(responseBuffer[7]);
                byte checkSum = 0;

                Object[] result = {command, index, presetindex, channel, checkSum};
                giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, result);

                CtUtilityLogger.i(TAG, "[RFCOMM_IN] Room Calibration Setup [operation:" + operation + " Index:" + presetindex + " Channel:" + channel + " Checksum:" + CtUtilityString.hexConvert(checkSum)+"]" );
            }
            else if( operation == 0x01 )
            {
                mCalibrationNumPackets = ( Utility.unsigned(responseBuffer[6]) | Utility.unsigned(responseBuffer[7]) << 8 );
                getRoomCalibrationCoefficientPacket();
                CtUtilityLogger.i(TAG, "[RFCOMM_IN] Room Calibration Setup [operation:"+operation+" NumPackets:"+mCalibrationNumPackets+"]" );
            }
        } // end Room Calibration Function
        else if(command == 53)
        {
            // Handle packets
            if (readBytes < 6)
            {
                CtUtilityLogger.e(TAG, "[RFCOMM_IN] Room Calibration packet response too short");
                return;
            }
            // The packet length is at buffer index 5 and the data starts at index 6; a declared
            // size beyond the read bytes drops the packet.
            int payloadSize   = Utility.unsigned(responseBuffer[5]);
            if ((6 + payloadSize) > readBytes)
            {
                CtUtilityLogger.e(TAG, "[RFCOMM_IN] Room Calibration packet size exceeds response length");
                return;
            }
            byte[] packetData = new byte[payloadSize];
            System.arraycopy(responseBuffer, 6, packetData, 0, payloadSize);

            Object[] result = {command, packetData, payloadSize};
            giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, result);
        } // end Room Calibration Set Function Data
        else if (command == 54)
        {
            // Operation 1 reports the active preset; operation 2 rebuilds the preset list.
            byte operation = (byte)Utility.unsigned(responseBuffer[3]);
            if( operation == 0x01 )
            {
                int presetIndex = Utility.unsigned(responseBuffer[4]);
                Object[] result = {command, presetIndex};
                giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, result);
            } else if( operation == 0x02 )
            {
                // Needs 8 + count bytes because the flags start at index 8, so 4 presets need 12.
                if ((readBytes < 5) || ((8 + Utility.unsigned(responseBuffer[4])) > readBytes))
                {
                    CtUtilityLogger.e(TAG, "[RFCOMM_IN] Number of Room Calibration presets exceeds response length");
                    return;
                }

                // Presets information is received, so we can clear existing info.
                mCalibrationPresets.clear();

                mCalibrationNumPresets = Utility.unsigned(responseBuffer[4]);

                for (int i = 0; i < mCalibrationNumPresets; i++)
                {
                    int presetFlags      = Utility.unsigned(responseBuffer[i + 8]);
                    // Bit 0 clear marks an available preset; bit 1 gives the type.
                    boolean availability = ((presetFlags & 0x01) == 0x00);   // 0 = presets is available
                    boolean type = ((presetFlags & 0x02) == 0x02);
                    mCalibrationPresets.add(new stRoomCalibrationPresetInfo(i, availability, type));
                }

                // Reads the setup from command 50, which initRoomCalibration requests before this
                // query.
                if( mCalibrationSetupParam.supportPresetName() == true )
                {
                    // Query for each presets's name
                    for (stRoomCalibrationPresetInfo presetInfo: mCalibrationPresets)
                    {
                        // Init completes later, once the command 56 replies have marked every
                        // preset.
                        getRoomCalibrationPresetName(presetInfo.getIndex());
                    }
                }
                else
                {
                    // Mark presets as init if preset name is not supported.
                    for (stRoomCalibrationPresetInfo presetInfo: mCalibrationPresets)
                    {
                        presetInfo.setInit(true);
                    }

                    // Posted at most once, because the flag is set before the event.
                    if( mCalibrationIsInit == false )
                    {
                        mCalibrationIsInit = true;
                        CtUtilityLogger.i(TAG, "EVENT_CALLBACK - ROOM_CALIBRATION_INIT_COMPLETE");
                        giveNotification(EVENT.INIT_ROOM_CALIBRATION_COMPLETE);
                    }
                }
            }
        } // end Room Calibration Presets Operation
        else if (command == 56)
        {
            try {
                if (readBytes < 9)
                {
                    CtUtilityLogger.e(TAG, "[RFCOMM_IN] Room Calibration Preset Name response too short");
                    return;
                }
                // Preset index at 4, name size at 6 and the UTF-16LE name from index 9; replies
                // whose size overruns the read or whose index lies outside the list are dropped.
                int presetIndex = Utility.unsigned(responseBuffer[4]);
                int presetNamesBlockSize = Utility.unsigned(responseBuffer[6]);
                if (((9 + presetNamesBlockSize) > readBytes) ||
                        (presetIndex >= mCalibrationPresets.size()))
                {
                    CtUtilityLogger.e(TAG, "[RFCOMM_IN] Invalid Room Calibration Preset Name [index:" + presetIndex + " size:" + presetNamesBlockSize + "]");
                    return;
                }
                byte[] presetNameBlock = new byte[presetNamesBlockSize];
                System.arraycopy(responseBuffer, 9, presetNameBlock, 0, presetNamesBlockSize);

                String presetName = new String(presetNameBlock, "UTF-16LE");
                mCalibrationPresets.get(presetIndex).setName(presetName);
                // During initialisation each named preset is marked, and completion is posted only
                // when all mCalibrationNumPresets entries are marked.
                if( mCalibrationIsInit == false )
                {
                    mCalibrationPresets.get(presetIndex).setInit(true);

                    boolean bCalibrationIsInit = false;
                    for(int i = 0; i < mCalibrationNumPresets; i++)
                    {
                        bCalibrationIsInit = mCalibrationPresets.get(i).isInit();
                        if(bCalibrationIsInit == false)
                        {
                            break;
                        }
                    }
                    if( bCalibrationIsInit && (mCalibrationIsInit == false) )
                    {
                        mCalibrationIsInit = true;
                        CtUtilityLogger.i(TAG, "EVENT_CALLBACK - ROOM_CALIBRATION_INIT_COMPLETE");
                        giveNotification(EVENT.INIT_ROOM_CALIBRATION_COMPLETE);
                    }
                }
                CtUtilityLogger.i(TAG, "[RFCOMM_IN] Room Calibration Preset Name [name:"+presetName+"]");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        } // end Room Calibration Presets Name
        else if (command == 57)
        {
            // Operations 1 and 5 both forward a four-byte little-endian feature mask.
            int opResponse = Utility.unsigned(responseBuffer[3]);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] SOUNDCORE_COMMAND_FEATURECONTROL opResponse : " + Integer.toHexString(opResponse));

            if (opResponse == 1 || opResponse == 5)
            {
                long featureMask = Utility.unsigned(responseBuffer[4])         |
                        Utility.unsigned(responseBuffer[5]) << 8  |
                        Utility.unsigned(responseBuffer[6]) << 16 |
                        Utility.unsigned(responseBuffer[7]) << 24;
                CtUtilityLogger.i(TAG, "[RFCOMM_IN] opResponse : " + opResponse);
                CtUtilityLogger.i(TAG, "[RFCOMM_IN] featureMask : " + Long.toHexString(featureMask));

                Object[] result = {command, opResponse, featureMask};
                giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, result);
            }
        } // end Feature Control
        else if (command == 58)
        {

            // The mask and then the data, each four little-endian bytes, are forwarded for
            // operation 1 only.
            int opResponse = Utility.unsigned(responseBuffer[3]);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] SOUNDCORE_COMMAND_LEDCONTROL opResponse : " + Integer.toHexString(opResponse));
            if (opResponse == 1)
            {
                long ledControlMask = Utility.unsigned(responseBuffer[4])        |
                        Utility.unsigned(responseBuffer[5]) << 8  |
                        Utility.unsigned(responseBuffer[6]) << 16 |
                        Utility.unsigned(responseBuffer[7]) << 24;

                long ledControlData = Utility.unsigned(responseBuffer[8])         |
                        Utility.unsigned(responseBuffer[9]) << 8  |
                        Utility.unsigned(responseBuffer[10]) << 16 |
                        Utility.unsigned(responseBuffer[11]) << 24;

                CtUtilityLogger.i(TAG, "[RFCOMM_IN] ledControlMask : " + Long.toHexString(ledControlMask));
                CtUtilityLogger.i(TAG, "[RFCOMM_IN] ledControlData : " + Long.toHexString(ledControlData));

                Object[] result = {command, opResponse, ledControlMask, ledControlData};
                giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, result);
            }

        } // end LED Control
        else if (command == 60)
        {
            // Byte 6 is read as mic-in boost only for control ID 2; other controls report 0.
            int opResponse = Utility.unsigned(responseBuffer[3]);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] SOUNDCORE_COMMAND_JACKSELECTORCONTROL opResponse : " + Integer.toHexString(opResponse));
            if (opResponse == 1)
            {
                int jackSelectorIndex = Utility.unsigned(responseBuffer[4]);
                int jackSelectorControlId = Utility.unsigned(responseBuffer[5]);
                int jackSelectorIntegerData = (jackSelectorControlId == 2) ?
                        Utility.unsigned(responseBuffer[6]) :
                        0;

                CtUtilityLogger.i(TAG, "[RFCOMM_IN] jackSelectorIndex : " + Integer.toHexString(jackSelectorIndex));
                CtUtilityLogger.i(TAG, "[RFCOMM_IN] jackSelectorControlId : " + Integer.toHexString(jackSelectorControlId));
                CtUtilityLogger.i(TAG, "[RFCOMM_IN] micInBoost : " + Integer.toHexString(jackSelectorIntegerData));

                Object[] result = {command, opResponse, jackSelectorIndex, jackSelectorControlId, jackSelectorIntegerData};
                giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, result);
            }

        } // end Jack Selector Control
        else if (command == 65) {
            // Debug counters; the frame error count is -1 when the payload is 14 bytes or shorter.
            int connectionAliveCount = Utility.unsigned(responseBuffer[4]) | Utility.unsigned(responseBuffer[5]) << 8;
            int asrcPmeRateLatchedLow = Utility.unsigned(responseBuffer[7]);
            int asrcPmeRateLatchedHigh = Utility.unsigned(responseBuffer[8]);
            int asrcPmeRateO1Low = Utility.unsigned(responseBuffer[9]);
            int asrcPmeRateO1High = Utility.unsigned(responseBuffer[10]);
            int plcAttenStep0Low = Utility.unsigned(responseBuffer[12]);
            int plcAttenStep0High = Utility.unsigned(responseBuffer[13]);
            int receiveFrameErrorCount = length > 14 ? Utility.unsigned(responseBuffer[14]) : -1;

            Object[] result = {command, connectionAliveCount, asrcPmeRateLatchedLow, asrcPmeRateLatchedHigh, asrcPmeRateO1Low, asrcPmeRateO1High, plcAttenStep0Low, plcAttenStep0High, receiveFrameErrorCount};
            giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, result);
        } // end Debug Data
        else if (command == 68)
        {
            // The last address is built from three bytes with the fourth byte passed as 0x00.
            int role = Utility.unsigned(responseBuffer[4]);
            short deviceId = Utility.formShortLE(responseBuffer[5], responseBuffer[6]);
            long btAddress = Utility.formLongLE(responseBuffer, 7);
            int stsAddress = Utility.formIntLE(responseBuffer[15], responseBuffer[16], responseBuffer[17], (byte)0x00);

            CtUtilityLogger.i(TAG, "[RFCOMM_IN] MSS Device Address - Device Role:" + role + " DeviceID:" + Integer.toHexString(deviceId) + " BT Address:" + Long.toHexString(btAddress) + " STS Address:" + Integer.toHexString(stsAddress));

            Object[] result = {command, role, (int) deviceId, btAddress, stsAddress};
            giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, result);
        } // end MSS Device Address
        else if (command == 70)
        {
            // Same address layout as command 68, with device ID, found count and state first.
            short deviceId = Utility.formShortLE(responseBuffer[3], responseBuffer[4]);
            int numMUFound = Utility.unsigned(responseBuffer[5]);
            int deviceState = Utility.unsigned(responseBuffer[6]);
            long btAddress = Utility.formLongLE(responseBuffer, 7);
            int stsAddress = Utility.formIntLE(responseBuffer[15], responseBuffer[16], responseBuffer[17], (byte)0x00);

            CtUtilityLogger.i(TAG, "[RFCOMM_IN] MSS MU Device Info - DeviceID:" + Integer.toHexString(deviceId) + " NumMUFound:" + numMUFound + " DeviceState:" + deviceState + " BT Address:" + Long.toHexString(btAddress) + " STS Address:" + Integer.toHexString(stsAddress));

            Object[] result = {command, (int) deviceId, numMUFound, deviceState, btAddress, stsAddress};
            giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, result);
        } // end MSS MU Device Info
        else if (command == 73)
        {
            // Answered at once with an acknowledgement of status 0 before observers hear of it.
            sendAcknowledge(73, 0x00);

            Object[] result = {command};
            giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, result);
        } // end DEVICE OPT IN
        else if (command == 81) {
            // The slot index is at buffer index 5 and the data starts at index 7.
            int opResponse = Utility.unsigned(responseBuffer[3]);
            CtUtilityLogger.i(TAG, "[RFCOMM_IN] SOUNDCORE_COMMAND_DATASTORE opResponse : " + Integer.toHexString(opResponse));
            if (opResponse == 1) {
                int index = Utility.unsigned(responseBuffer[5]);
                switch (index) {
                    case 1: {
                        // Slot 1 holds a GUID as two big-endian 64-bit halves, unlike the
                        // little-endian fields elsewhere, and it replaces mProfileGUID.
                        long msb = Utility.formLongBE(responseBuffer, 7);
                        long lsb = Utility.formLongBE(responseBuffer, 15);
                        mProfileGUID = new UUID(msb, lsb);
                        CtUtilityLogger.i(TAG, "[RFCOMM_IN] Data Store [index:" + index + " data:" + mProfileGUID.toString() + "]");
                        Object[] result = {command, index, mProfileGUID};
                        giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, result);
                        break;
                    }
                    case 2: {
                        // Slot 2 is a 16-bit little-endian value, the layout setDataStore writes.
                        int data = Utility.unsigned(responseBuffer[7]) | Utility.unsigned(responseBuffer[8]) << 8 ;
                        CtUtilityLogger.i(TAG, "[RFCOMM_IN] Data Store [index:" + index + " data:" + data + "]" );
                        Object[] result = {command, index, data};
                        giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM, result);
                        break;
                    }
                    default: {
                        CtUtilityLogger.i(TAG, "[RFCOMM_IN] Data Store [Unknown index:" + index + "]" );
                        break;
                    }
                }
            }
        } // end Data Store
        else if (command == 66)
        {
            // Command 66 is handled whatever its length.
            processMssSubFeatureSupport(responseBuffer, length);
        }
        else
        {
            CtUtilityLogger.w(TAG, "processResponse() - unhandled command: " + Integer.toHexString(command) + ", payload length: " + length);
        } // end unhandled commands

    } // end processResponse()

    /**
     * Reads a four-byte capability mask at index 3, stores the UI-ack bit, marks modular setup
     * initialised and posts INIT_MODULAR_SYSTEM_SETUP_COMPLETE for every such reply.
     */
    private boolean processMssSubFeatureSupport(byte[] responseBuffer, int payloadLength) {
        final int queryCapMask = Utility.formIntLE(responseBuffer, 3);

        mIsMssUIAckSupported = Utility.isFeatureSupported(queryCapMask, SOUNDCORE_MSS_SUBFEATURE_MASK_UIACK);
        CtUtilityLogger.i(TAG, "[RFCOMM_IN] MSS Sub Feature - UIAckSupported:" + mIsMssUIAckSupported);

        mModularSystemSetupIsInit = true;
        giveNotification(EVENT.INIT_MODULAR_SYSTEM_SETUP_COMPLETE);

        return true;
    }

    /**
     * Decodes every entry of a multi-parameter VIP reply into the map, copies VoiceFX values into
     * mVfxPresets in VFX_PARAMS order and MicEQ values into mMicEqPresets, then runs whichever
     * matching applies.
     */
    private void handleParamsVIP(stParamsVIP paramMapEx, byte[] responseBuffer)
    {
        // Get the parameters
        int p = 5;
        // Six bytes per entry after the five-byte prefix, so for 8 entries p stops at 53.
        int tLen = 5+(6 * paramMapEx.numParam);
        int cnt = 0;
        int mdlID, parID;
        float value;

        boolean vfxChanged = false;
        boolean micEqChanged = false;

        while( p < tLen )
        {
            // Get module ID
            mdlID = Utility.unsigned(responseBuffer[p]);
            p++;
            // Get Parameter ID
            parID = Utility.unsigned(responseBuffer[p]);
            p++;
            paramMapEx.feature[cnt] = getFeatureID(mdlID,parID);
            paramMapEx.param[cnt]   = getParamVIPID(mdlID,parID);

            // Get the parameter value
            value = Float.intBitsToFloat(Utility.formIntLE(responseBuffer, p));
            // Skips the four value bytes just read.
            p = p + 4;

            paramMapEx.value[cnt] = value;
            if( paramMapEx.param[cnt].compareTo(etParamVIP.eParamVIPVFX_Format1Freq) == 0 ) {
                vfxChanged = true;
                mVfxPresets[0] = paramMapEx.value[cnt];
            } else if( paramMapEx.param[cnt].compareTo(etParamVIP.eParamVIPVFX_Format2Freq) == 0 ) {
                vfxChanged = true;
                mVfxPresets[1] = paramMapEx.value[cnt];
            } else if( paramMapEx.param[cnt].compareTo(etParamVIP.eParamVIPVFX_Format3Freq) == 0 ) {
                vfxChanged = true;
                mVfxPresets[2] = paramMapEx.value[cnt];
            } else if( paramMapEx.param[cnt].compareTo(etParamVIP.eParamVIPVFX_PitchModulation) == 0 ) {
                vfxChanged = true;
                mVfxPresets[3] = paramMapEx.value[cnt];
            } else if( paramMapEx.param[cnt].compareTo(etParamVIP.eParamVIPVFX_EnvelopeModulation) == 0 ) {
                vfxChanged = true;
                mVfxPresets[4] = paramMapEx.value[cnt];
            } else if( paramMapEx.param[cnt].compareTo(etParamVIP.eParamVIPVFX_PitchVariability) == 0 ) {
                vfxChanged = true;
                mVfxPresets[5] = paramMapEx.value[cnt];
            } else if( paramMapEx.param[cnt].compareTo(etParamVIP.eParamVIPVFX_QuiverDepth) == 0 ) {
                vfxChanged = true;
                mVfxPresets[6] = paramMapEx.value[cnt];
            } else if( paramMapEx.param[cnt].compareTo(etParamVIP.eParamVIPVFX_ContourDepth) == 0 ) {
                vfxChanged = true;
                mVfxPresets[7] = paramMapEx.value[cnt];
            }

            // Reflects whether the latest parameter was a MicEQ one
            micEqChanged = handleParamsVIP_MicEQ( paramMapEx, cnt );

            CtUtilityLogger.i(TAG, "[cmdID:"+parID+"][Value:"+paramMapEx.value[cnt]+"]" );

            cnt++;
        } // end while()

        CtUtilityLogger.d(TAG, "handleParamsVIP : paramVFX "+vfxChanged);
        CtUtilityLogger.d(TAG, "handleParamsVIP : paramMicEQ "+micEqChanged);

        // VoiceFX matching runs when any entry was a VoiceFX parameter.
        if( vfxChanged ) {
            handleCurrentActiveVFXPreset(mVfxPresets);
        } // end if

        if( micEqChanged ) {
            handleCurrentActiveMicEQPreset(mMicEqPresets);
        } // end if

    } // end handleParamsVIP()

    /**
     * Stores one entry into its MicEQ slot and returns true when it is one of the eight gains; any
     * other parameter, including MicEQ enable, returns false.
     */
    private boolean handleParamsVIP_MicEQ( stParamsVIP paramMapExVIP, int index )
    {
        // Get the parameter value
        boolean res = true;

        if( paramMapExVIP.param[index].compareTo(etParamVIP.eParamVIPMicEQ_Gain0) == 0 ) {
            mMicEqPresets[0] = paramMapExVIP.value[index];
        } else if( paramMapExVIP.param[index].compareTo(etParamVIP.eParamVIPMicEQ_Gain1) == 0 ) {
            mMicEqPresets[1] = paramMapExVIP.value[index];
        } else if( paramMapExVIP.param[index].compareTo(etParamVIP.eParamVIPMicEQ_Gain2) == 0 ) {
            mMicEqPresets[2] = paramMapExVIP.value[index];
        } else if( paramMapExVIP.param[index].compareTo(etParamVIP.eParamVIPMicEQ_Gain3) == 0 ) {
            mMicEqPresets[3] = paramMapExVIP.value[index];
        } else if( paramMapExVIP.param[index].compareTo(etParamVIP.eParamVIPMicEQ_Gain4) == 0 ) {
            mMicEqPresets[4] = paramMapExVIP.value[index];
        } else if( paramMapExVIP.param[index].compareTo(etParamVIP.eParamVIPMicEQ_Gain5) == 0 ) {
            mMicEqPresets[5] = paramMapExVIP.value[index];
        } else if( paramMapExVIP.param[index].compareTo(etParamVIP.eParamVIPMicEQ_Gain6) == 0 ) {
            mMicEqPresets[6] = paramMapExVIP.value[index];
        } else if( paramMapExVIP.param[index].compareTo(etParamVIP.eParamVIPMicEQ_Gain7) == 0 ) {
            mMicEqPresets[7] = paramMapExVIP.value[index];
        } else {
            res = false;
        }

        return res;
    } // end handleParamsVIP_MicEQ()


    /**
     * Same six-byte entry walk as handleParamsVIP, using the DDD enumeration and with no cache or
     * matching.
     */
    private void handleParamsDDD(stParamDDD paramMapDDD, byte[] responseBuffer)
    {
        // Get the parameters
        int p = 5;
        int tLen = 5+(6 * paramMapDDD.numParam);
        int cnt = 0;
        int mdlID, parID;
        float value;

        while( p < tLen )
        {
            // Get module ID
            mdlID = Utility.unsigned(responseBuffer[p]);
            p++;
            // Get Parameter ID
            parID = Utility.unsigned(responseBuffer[p]);
            p++;
            paramMapDDD.feature[cnt] = getFeatureID(mdlID,parID);
            paramMapDDD.param[cnt]   = getParamDDDID(mdlID,parID);

            // Get the parameter value
            value = Float.intBitsToFloat(Utility.formIntLE(responseBuffer, p));
            p = p + 4;

            // Set the value
            paramMapDDD.value[cnt] = value;
            CtUtilityLogger.i(TAG, "[cmdID:"+parID+"][Value:"+paramMapDDD.value[cnt]+"]" );
            cnt++;
        } // end while()

    } // end handleParamsDDD()


    /**
     * Groups features by module: 150 for the EQ module, 149 for VIP, 151 for DDD, and single
     * modules for sweep tone, master control and room calibration. Any other feature maps to 0.
     */
    private int getMalcolmModuleID( etFeature feature ) {

        switch( feature ) {
            /* EQ Module parameters */
            case eFeature_Effects_CMSS3D:                return 150;
            case eFeature_Effects_Crystalizer:           return 150;
            case eFeature_Effects_DialogPlus:            return 150;
            case eFeature_Effects_SmartVolume:           return 150;
            case eFeature_Effects_XBass:                 return 150;
            case eFeature_Effects_BassManagement:        return 150;
            case eFeature_Effects_GraphicEQ:             return 150;
            case eFeature_Effects_LineNoiseReduction:    return 150;
            case eFeature_Calibrator:                    return 150;

            /* VIP Module parameters */
            case eFeature_Effects_AEC:                   return 149;
            case eFeature_Effects_NoiseReduction:        return 149;
            case eFeature_Effects_VoiceFocus:            return 149;
            case eFeature_Effects_VoiceFX:               return 149;
            case eFeature_Effects_MicSmartVolume:        return 149;
            case eFeature_Effects_DualMicEndFiring:      return 149;
            case eFeature_Effects_MicEQ:                 return 149;

            /* DDD Module parameters */
            case eFeature_DolbyDigital:                  return 151;
            case eFeature_DynamicRangeCompression:       return 151;

            /* Other modules */
            case eFeature_SweepTone:                     return 73;
            case eFeature_MasterControl:                 return 128;
            case eFeature_RoomCalibration:               return 143;
            default:break;
        }
        return 0x00;
    } // end getMalcolmModuleID()

    /**
     * Inverse of getMalcolmModuleID, from a module and parameter ID to the feature that owns the
     * parameter. Unknown pairs give eFeature_Invalid, and an unknown module also logs an error.
     * Graphic EQ, calibrator and MicEQ use ordinal ranges, so constants added inside those ranges
     * join those features.
     */
    private etFeature getFeatureID( int moduleID, int paramID ) {
        etFeature x = etFeature.eFeature_Invalid;

        if( moduleID == 73 )
        {
            if( paramID == etParamSweepTone.eParamSweepTone_Duration.ordinal() ) {
                x = etFeature.eFeature_SweepTone;
            }
        }
        else if( moduleID == 128 )
        {
            if( paramID == etParamMasterControl.eParamOutputSpeakerConfig.ordinal() ) {
                x = etFeature.eFeature_MasterControl;
            }
        }
        else if( moduleID == 143 )
        {
            if( paramID == etParamRoomCalibration.eParamSpkEq_Enable.ordinal() ) {
                x = etFeature.eFeature_RoomCalibration;
            }
        }
        else if( moduleID == 150 )
        {
            if( (paramID == etParam.eParamCMSS3D_Enable.ordinal()) ||
                    (paramID == etParam.eParamCMSS3D_Immersionlevel.ordinal()) ) {
                x = etFeature.eFeature_Effects_CMSS3D;
            }
            else if( (paramID == etParam.eParamCrystalizer_Enable.ordinal()) ||
                    (paramID == etParam.eParamCrystalizer_Level.ordinal()) ) {
                x = etFeature.eFeature_Effects_Crystalizer;
            }
            else if( (paramID == etParam.eParamDialogPlus_Enable.ordinal()) ||
                    (paramID == etParam.eParamDialogPlus_Strength.ordinal()) ) {
                x = etFeature.eFeature_Effects_DialogPlus;
            }
            else if( (paramID == etParam.eParamSmartVolume_Enable.ordinal()) ||
                    (paramID == etParam.eParamSmartVolume_Mode.ordinal()) ||
                    (paramID == etParam.eParamSmartVolume_Strength.ordinal()) ) {
                x = etFeature.eFeature_Effects_SmartVolume;
            }
            else if( (paramID == etParam.eParamXBass_Enable.ordinal()) ||
                    (paramID == etParam.eParamXBass_Freq_Hz.ordinal()) ||
                    (paramID == etParam.eParamXBass_Strength.ordinal()) ) {
                x = etFeature.eFeature_Effects_XBass;
            }
            else if( (paramID == etParam.eParamBassMgt_Enable.ordinal()) ||
                    (paramID == etParam.eParamBassMgt_Freq_Hz.ordinal()) ||
                    (paramID == etParam.eParamBassMgt_SpeakerSizeFCLFE.ordinal()) ||
                    (paramID == etParam.eParamBassMgt_SpeakerSizeFLFR.ordinal()) ||
                    (paramID == etParam.eParamBassMgt_SpeakerSizeRLRR.ordinal()) ||
                    (paramID == etParam.eParamBassMgt_SpeakerSizeSLSR.ordinal()) ||
                    (paramID == etParam.eParamSubwoofer_Boost.ordinal())  ) {
                x = etFeature.eFeature_Effects_BassManagement;
            }
            else if( (paramID >= etParam.eParamEQ_Enable.ordinal()) &&
                    (paramID <= etParam.eParamEQ_Band9_Gain.ordinal()) ) {
                x = etFeature.eFeature_Effects_GraphicEQ;
            }
            else if( (paramID >= etParam.eParamCalibrator_CenterEQEnable.ordinal()) &&
                    (paramID <= etParam.eParamCalibrator_ChannelDelaySideRight.ordinal()) ) {
                x = etFeature.eFeature_Calibrator;
            }
        }
        else if( moduleID == 149 )
        {
            // Check for VOICE_FX module parameters
            if( (paramID == etParamVIP.eParamVIPACE_Enable.ordinal()) )
                x = etFeature.eFeature_Effects_AEC;
            else if( (paramID == etParamVIP.eParamVIPNoiseReduction_Enable.ordinal()) )
                x = etFeature.eFeature_Effects_NoiseReduction;
            else if( (paramID == etParamVIP.eParamVIPVFX_Enable.ordinal()) )
                x = etFeature.eFeature_Effects_VoiceFX;
            else if( (paramID == etParamVIP.eParamVIPVoiceFocus_Enable.ordinal()) ||
                    (paramID == etParamVIP.eParamVIPVoiceFocusWedgeAngle.ordinal()) ) {
                x = etFeature.eFeature_Effects_VoiceFocus;
            }
            else if( (paramID == etParamVIP.eParamVIPMicSVM_Enable.ordinal()) ||
                    (paramID == etParamVIP.eParamVIPMicSVM_Strength.ordinal()) ) {
                x = etFeature.eFeature_Effects_MicSmartVolume;
            }
            else if( (paramID >= etParamVIP.eParamVIPMicEQ_Enable.ordinal()) &&
                    (paramID <= etParamVIP.eParamVIPMicEQ_Gain7.ordinal()) ) {
                x = etFeature.eFeature_Effects_MicEQ;
            }
            // else will return eFeature_Invalid
        }
        else if( moduleID == 151 )
        {
            // Check for DOLBY module parameters
            if( (paramID == etParamDDD.eParamDDDDecoder_Enable.ordinal() ) ||
                    (paramID == etParamDDD.eParamDDDPrologic_Enable.ordinal() ) ||
                    (paramID == etParamDDD.eParamDDDOutput_Config.ordinal() ) ||
                    (paramID == etParamDDD.eParamDDDLFE_Enable.ordinal() ) ||
                    (paramID == etParamDDD.eParamDDDDual_Mono_Mode.ordinal() ) ||
                    (paramID == etParamDDD.eParamDDDSteroe_DownMix_Mode.ordinal() ) ) {
                x = etFeature.eFeature_DolbyDigital;
            }
            else if( (paramID == etParamDDD.eParamDDDDynamicRange.ordinal()) ||
                    (paramID == etParamDDD.eParamDDDDynamicRange_Scale_Hi.ordinal()) ||
                    (paramID == etParamDDD.eParamDDDDynamicRange_Scale_Lo.ordinal()) ) {
                x = etFeature.eFeature_DynamicRangeCompression;
            }
            // else will return eFeature_Invalid
        }
        else
        {
            CtUtilityLogger.e(TAG, "Malcolm module id not handled :"+moduleID);
        }
        return x;
    } // end getFeatureID()

    /**
     * Returns the constant whose ordinal equals paramID for IDs below eParam_Last; a different
     * module or a larger ID gives eParam_Invalid.
     */
    private etParam getParamID( int moduleID, int paramID ) {
        if( moduleID == 150 && etParam.eParam_Last.ordinal() > paramID )
        {
            etParam[] arr = etParam.values();
            for( int i = 0; i < arr.length; i++ )
            {
                if( arr[i].ordinal() == paramID )
                {
                    return arr[i];
                }
            }
            CtUtilityLogger.e(TAG, "GetParamID() Param ID not handled :"+paramID);
        }
        return etParam.eParam_Invalid;
    } // end getParamID()

    /**
     * Same lookup over the VIP enumeration for module 149.
     */
    private etParamVIP getParamVIPID( int moduleID, int paramID ) {
        if( moduleID == 149 && etParamVIP.eParamVIP_Last.ordinal() > paramID )
        {
            etParamVIP[] arr = etParamVIP.values();
            for( int i = 0; i < arr.length; i++ )
            {
                if( arr[i].ordinal() == paramID )
                {
                    return arr[i];
                }
            }
            CtUtilityLogger.e(TAG, "GetParamVIPID() Param ID not handled :"+paramID);
        } // end if()
        return etParamVIP.eParamVIP_Invalid;
    } // end getParamVIPID()

    /**
     * Same lookup over the DDD enumeration for module 151.
     */
    private etParamDDD getParamDDDID( int moduleID, int paramID ) {
        if( moduleID == 151 && etParamDDD.eParam_Last.ordinal() > paramID )
        {
            etParamDDD[] arr = etParamDDD.values();
            for( int i = 0; i < arr.length; i++ )
            {
                if( arr[i].ordinal() == paramID )
                {
                    return arr[i];
                }
            }
            CtUtilityLogger.e(TAG, "GetParamDDDID() Param ID not handled :"+paramID);
        } // end if()
        return etParamDDD.eParam_Invalid;
    } // end getParamDDDID()

    private etParamSweepTone getParamSweepToneID( int moduleID, int paramID ) {
        // Only the duration parameter is recognised; anything else is eParamSweepTone_Undefined.
        etParamSweepTone x = etParamSweepTone.eParamSweepTone_Undefined;

        if( moduleID == 73 )
        {
            if( etParamSweepTone.eParamSweepTone_Duration.ordinal() == paramID )
            {
                x = etParamSweepTone.eParamSweepTone_Duration;
            } // end if()
        } // end if()
        return x;
    } // end getParamSweepToneID()

    private etParamMasterControl getParamMasterControlID( int moduleID, int paramID ) {
        // Only the speaker-configuration parameter is recognised; anything else is eParam_Invalid.
        etParamMasterControl x = etParamMasterControl.eParam_Invalid;

        if( moduleID == 128 )
        {
            if( etParamMasterControl.eParamOutputSpeakerConfig.ordinal() == paramID )
            {
                x = etParamMasterControl.eParamOutputSpeakerConfig;
            } // end if()
        } // end if()
        return x;
    } // end getParamMasterControlID()

    private etParamRoomCalibration getParamRoomCalibrationID( int moduleID, int paramID ) {
        // Only the enable parameter is recognised; anything else is eParam_Invalid.
        etParamRoomCalibration x = etParamRoomCalibration.eParam_Invalid;

        if( moduleID == 143 )
        {
            if( etParamRoomCalibration.eParamSpkEq_Enable.ordinal() == paramID )
            {
                x = etParamRoomCalibration.eParamSpkEq_Enable;
            } // end if()
        } // end if()
        return x;
    } // end getParamRoomCalibrationID()

    public void getCurrentEQBandSettings() {
        // Requests all eleven Graphic EQ parameters in one command 17. The reply fills mEqPresets,
        // runs preset matching and sets mEqPresetsCached, after which outgoing EQ values also
        // update the cache.
        stParamEx paramMapEx = new stParamEx(MALCOLM_GEQPRESETS_NUMPARAM);

        // Set the parameter map
        for( int x = 0; x < MALCOLM_GEQPRESETS_NUMPARAM; x++ ) {
            paramMapEx.feature[x] = etFeature.eFeature_Effects_GraphicEQ;
            paramMapEx.param[x]   = EQ_PARAMS[x];
        }
        GetParamValues(etContext.eContext_Standard, paramMapEx);

    } // end getCurrentEQBandSettings()

    public void getCurrentVFXSettings() {
        // Requests the eight VoiceFX parameters; the multi reply sets both VIP cached flags, so
        // later single replies update the caches.
        stParamsVIP paramMapExVIP = new stParamsVIP(MALCOLM_VFXPRESETS_NUMPARAM);

        // Set the parameter map
        for( int x = 0; x < MALCOLM_VFXPRESETS_NUMPARAM; x++ ) {
            paramMapExVIP.feature[x] = etFeature.eFeature_Effects_VoiceFX;
            paramMapExVIP.param[x]   = VFX_PARAMS[x];
        }
        GetParamValues_VIP(etContext.eContext_Standard, paramMapExVIP);

    } // end getCurrentVFXSettings()

    public void getCurrentMicEQSettings() {
        // Requests the eight MicEQ gains; the reply path and flags are the same as for
        // getCurrentVFXSettings.
        stParamsVIP paramMapExVIP = new stParamsVIP(MALCOLM_MICEQPRESETS_NUMPARAM);

        // Set the parameter map
        for( int x = 0; x < MALCOLM_MICEQPRESETS_NUMPARAM; x++ ) {
            paramMapExVIP.feature[x] = etFeature.eFeature_Effects_MicEQ;
            paramMapExVIP.param[x]   = MIC_EQ_PARAMS[x];
        }
        GetParamValues_VIP(etContext.eContext_Standard, paramMapExVIP);

    } // end getCurrentMicEQSettings()

    public void sendCommand(int command, byte[] payload, int payloadlen)
    {
        // Public form with three tries; CommandSender frames and splits payloads using
        // mMaxPayLoadSize.
        final int DEFAULT_TRIES = 3;
        sendCommand(command, payload, payloadlen, DEFAULT_TRIES);
    }


    private void sendCommand(int command, byte[] payload, int payloadlen, int retries)
    {
        // Drops the command without a message before init; with a device manager but no active
        // device it only logs a warning.
        if (mDeviceManager != null)
        {
            SoundCoreDevice activeDevice = mDeviceManager.activeDevice();
            if (activeDevice != null)
            {
                CommandSender.send(activeDevice, mMaxPayLoadSize, mCommandThread, command, payload, payloadlen, retries);
            }
            else
            {
                CtUtilityLogger.w(TAG, "sendCommand() - no active device to send to.");
            }
        }
    } // end sendCommand()

    public void sendCommand(byte context, int command, byte[] payload, int payloadlen)
    {
        // Variant with an explicit context byte, also with three tries.
        final int DEFAULT_TRIES = 3;
        sendCommand(context, command, payload, payloadlen, DEFAULT_TRIES);
    }


    private void sendCommand(byte context, int command, byte[] payload, int payloadlen, int retries)
    {
        // Same guards as the form without context.
        if (mDeviceManager != null)
        {
            SoundCoreDevice activeDevice = mDeviceManager.activeDevice();
            if (activeDevice != null)
            {
                CommandSender.send(activeDevice, mMaxPayLoadSize, mCommandThread, context, command, payload, payloadlen, retries);
            }
            else
            {
                CtUtilityLogger.w(TAG, "sendCommand() - no active device to send to.");
            }
        }

    } // end sendCommand()

    void handleDelayedDeviceConnectedNotification(Object address)
    {
        // Forwarded to the device manager; ignored before init.
        if (mDeviceManager != null)
        {
            mDeviceManager.handleDelayedDeviceConnectedNotification(address);
        }
    }

    void handleBluetoothEvent(CtBluetoothDeviceManagerCallbackWrapper wrapper)
    {
        // Forwarded to the device manager; ignored before init.
        if (mDeviceManager != null)
        {
            mDeviceManager.handleBluetoothEvent(wrapper);
        }
    } // end handleBluetoothEvent()

    public void doSupportedDeviceCheck()
    {

    }

    /*-------------------------------------------------------------
     * Timeout broadcast handling
     *-------------------------------------------------------------*/
    private boolean mTimeoutReceiverIsActive = false;
    /**
     * Acts only on broadcasts carrying all three extras with TYPE equal to TIMEOUT in any letter
     * case: both queues are cleared and RFCOMM_CONNECT_FAILURE is posted. Other types are ignored.
     */
    private final BroadcastReceiver mTimeoutReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String message = intent.getStringExtra("CALLBACK_EVENT");
            String address = intent.getStringExtra("ADDRESS");
            String type    = intent.getStringExtra("TYPE");

            if ((message != null) &&
                (address != null) &&
                (type    != null)
               )
            {
                if (type.equalsIgnoreCase("TIMEOUT"))
                {
                    CtUtilityLogger.w(TAG, "TIMEOUT from address:" + address + " message:" + message);

                    // Clear the command and response queues
                    if (mCommandThread != null)
                    {
                        mCommandThread.resetQueue();
                    }

                    if (mResponseThread != null)
                    {
                        mResponseThread.resetQueue();
                    }

                    // Posted after the queues are cleared, so observers reacting to the failure
                    // start from empty queues.
                    giveNotification(EVENT.RFCOMM_CONNECT_FAILURE);
                }
            }
        } // end onReceive()
    };

} // end class CtSoundCoreManager
