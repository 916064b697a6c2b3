/*
 * Wraps the shared CtSoundCoreManager singleton and two local managers, one for user EQ presets
 * and one for user profiles, behind one Observable that applications use to query and change
 * device features, audio levels and effect parameters. Most public methods forward straight to the
 * manager. Many getters only start a request: the answer comes back later through mObserver, which
 * hands RFCOMM replies to handleEvent and manager events to processSoundCoreMgrEvent. Those paths
 * build callback objects and broadcast them with setChanged and notifyObservers. A private Looper
 * thread owns a static handler that delivers the echo for boolean property writes. The speaker or
 * headphone mode is tracked locally from configuration writes and replies.
 */
package com.fennolor.logic.device;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fennolor.lib.soundcoreMgr.CtSoundCoreManager;
import com.fennolor.lib.soundcoreMgr.SoundCoreDefs;
import com.fennolor.lib.soundcoreMgr.config.SoundCoreManagerConfig;
import com.fennolor.lib.soundcoreMgr.etContext;
import com.fennolor.lib.soundcoreMgr.etFeature;
import com.fennolor.lib.soundcoreMgr.etParam;
import com.fennolor.lib.soundcoreMgr.etParamDDD;
import com.fennolor.lib.soundcoreMgr.etParamMasterControl;
import com.fennolor.lib.soundcoreMgr.etParamRoomCalibration;
import com.fennolor.lib.soundcoreMgr.etParamSweepTone;
import com.fennolor.lib.soundcoreMgr.etParamVIP;
import com.fennolor.lib.soundcoreMgr.stAudioControl;
import com.fennolor.lib.soundcoreMgr.stFeatureControl;
import com.fennolor.lib.soundcoreMgr.stParamDDD;
import com.fennolor.lib.soundcoreMgr.stParamEx;
import com.fennolor.lib.soundcoreMgr.stParamRange;
import com.fennolor.lib.soundcoreMgr.stParamsVIP;
import com.fennolor.lib.soundcoreMgr.stProfileInfo;
import com.fennolor.lib.soundcoreMgr.stSpeakerModel;
import com.fennolor.lib.soundcoreMgr.stSpeakerPreset;
import com.fennolor.lib.usereqpresetsMgr.CtUserEqPresetItem;
import com.fennolor.lib.usereqpresetsMgr.CtUserEqPresetsManager;
import com.fennolor.lib.userprofilesMgr.CtUserProfileItem;
import com.fennolor.lib.userprofilesMgr.CtUserProfilesManager;
import com.fennolor.lib.utility.CtUtilityErrorSim;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.ossrv.bluetooth.CtBluetoothDevice;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManagerCallbackWrapper;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManagerEvents;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

/**
 * Class support DeviceControl. Primarily offers device registration, connection establishment, and device property
 * control.
 */
public class DeviceControl extends Observable
{
    private static final String TAG = "DeviceControl";
    /**
     * What-code for the only message kind StaticHandler acts on. setProperty(Property, boolean)
     * posts it with a GetParamCallback as the message object.
     */
    private static final int    MSG_PARAM_CALLBACK = 1;
    /**
     * Static, so every instance shares it. Each constructor starts a thread that assigns it once
     * that thread's Looper is prepared. It stays null until the first such thread has run, and
     * each later instance's thread replaces it.
     */
    private static StaticHandler sHandler;
    /**
     * Passed unchanged with every property and parameter call. The constructor sets it to the
     * standard context, and nothing here changes it afterwards.
     */
    private etContext             mContext;
    /**
     * Singleton from CtSoundCoreManager.instance(). Nearly every public method delegates to it,
     * and mObserver is registered on it to receive replies.
     */
    private CtSoundCoreManager mServices;
    /**
     * Local store of user EQ presets. Its methods never touch mServices.
     */
    private CtUserEqPresetsManager mUserEqPresetsManager;
    private CtUserProfilesManager  mUserProfilesManager;
    /**
     * Starts in speaker mode. setSpeakerHeadphoneMode writes it directly. setSpeakerConfiguration
     * and speaker-configuration replies write it through updateSpkHpMode.
     */
    private SPEAKER_HEADPHONE_MODE mSpeakerHeadphoneMode = SPEAKER_HEADPHONE_MODE.SPEAKER_MODE;

    private static final float OUTPUT_SPEAKER_CONFIG_HEADPHONES = 0.0f;

    /**
     * Each feature-control mask is a distinct power of two, so several can be ORed into one value
     * and tested individually with AND.
     */
    public static final int FEATURE_CONTROL_MASK_AAC_CODEC                              = 0x01;
    public static final int FEATURE_CONTROL_MASK_WIDE_BAND_BLUETOOTH_STREAMING          = 0x02;
    public static final int FEATURE_CONTROL_MASK_ANC                                    = 0x04;
    public static final int FEATURE_CONTROL_MASK_RESTORE_DEFAULT                        = 0x08;
    public static final int FEATURE_CONTROL_MASK_SIREN                                  = 0x10;
    public static final int FEATURE_CONTROL_MASK_DIRECT_MODE                            = 0x20;
    public static final int FEATURE_CONTROL_MASK_HP_HIGH_GAIN                           = 0x40;
    public static final int FEATURE_CONTROL_MASK_SPDIF_IN_DIRECT                        = 0x80;
    public static final int FEATURE_CONTROL_MASK_POWER_ADAPTER_HIGH_WATTAGE             = 0x100;
    public static final int FEATURE_CONTROL_MASK_HIGH_RESOLUTION_AUDIO_PLAYBACK         = 0x200;
    public static final int FEATURE_CONTROL_MASK_HRTF_OVER_SPEAKER                      = 0x400;
    public static final int FEATURE_CONTROL_MASK_AUTO_SLEEP_CONTROL                     = 0x800;

    /**
     * Button masks line up with the 1-based BUTTON_ ids below at bit (id - 1). For example,
     * BUTTON_VIP 17 is bit 16 (0x10000), and BUTTON_SPK_MUTE 8 is bit 7 (0x80, the master mute
     * mask).
     */
    public static final int BUTTON_MASK_SBX                                             = 0x1;
    public static final int BUTTON_MASK_VOICE_FOCUS                                     = 0x8;
    public static final int BUTTON_MASK_MIC_MUTE                                        = 0x10;
    public static final int BUTTON_MASK_MASTER_MUTE                                     = 0x80;
    public static final int BUTTON_MASK_NOISE_REDUCTION                                 = 0x100;
    public static final int BUTTON_MASK_BT_CALL_PICKUP                                  = 0x40;
    public static final int BUTTON_MASK_MEGAPHONE                                       = 0x20000;
    public static final int BUTTON_MASK_VIP                                             = 0x10000;

    /**
     * Sub-feature bits that supportMalcolmSubFeature ANDs with the mask reported by the manager.
     * Each constant is a distinct power of two, from 0x0001 up to 0x40000.
     */
    public static final int MALCOLM_SUBFEATURE_SURROUND                                 = 0x0001;
    public static final int MALCOLM_SUBFEATURE_CRYSTALIZER                              = 0x0002;
    public static final int MALCOLM_SUBFEATURE_SVM                                      = 0x0004;
    public static final int MALCOLM_SUBFEATURE_XBASS                                    = 0x0008;
    public static final int MALCOLM_SUBFEATURE_BASS_MGMT                                = 0x0010;
    public static final int MALCOLM_SUBFEATURE_DIALOG_PLUS                              = 0x0020;
    public static final int MALCOLM_SUBFEATURE_GRAPHIC_EQ                               = 0x0040;
    public static final int MALCOLM_SUBFEATURE_VOICE_FX                                 = 0x0080;
    public static final int MALCOLM_SUBFEATURE_MIC_SVM                                  = 0x0100;
    public static final int MALCOLM_SUBFEATURE_NOISE_CANCELLATION                       = 0x0200;
    public static final int MALCOLM_SUBFEATURE_AEC                                      = 0x0400;
    public static final int MALCOLM_SUBFEATURE_VOICE_FOCUS                              = 0x0800;
    public static final int MALCOLM_SUBFEATURE_PROFILES                                 = 0x1000;
    public static final int MALCOLM_SUBFEATURE_DD                                       = 0x2000;
    public static final int MALCOLM_SUBFEATURE_DD_DRC                                   = 0x4000;
    public static final int MALCOLM_SUBFEATURE_BT_FAREND_NOISE_REDUCTION                = 0x8000;
    public static final int MALCOLM_SUBFEATURE_DUALMIC_END_FIRING                       = 0x10000;
    public static final int MALCOLM_SUBFEATURE_SPEAKER_CALIBRATION                      = 0x20000;
    public static final int MALCOLM_SUBFEATURE_MIC_EQ                                   = 0x40000;

    /**
     * Button ids are 1-based and are passed to setButton and isButtonSupported. isButtonSupported
     * maps id n to bit n-1 of the supported-button mask.
     */
    public static final int BUTTON_SBX                                                  = 1;
    public static final int BUTTON_SCOUT                                                = 2;
    public static final int BUTTON_DIALOG_PLUS                                          = 3;
    public static final int BUTTON_VOICE_FOCUS                                          = 4;
    public static final int BUTTON_MIC_MUTE                                             = 5;
    public static final int BUTTON_CALL_PICKUP                                          = 7;
    public static final int BUTTON_SPK_MUTE                                             = 8;
    public static final int BUTTON_NOISE_REDUCTION                                      = 9;
    public static final int BUTTON_PLAY_PAUSE                                           = 10;
    public static final int BUTTON_PREVIOUS_TRACK                                       = 11;
    public static final int BUTTON_NEXT_TRACK                                           = 12;
    public static final int BUTTON_PREVIOUS_FOLDER                                      = 13;
    public static final int BUTTON_NEXT_FOLDER                                          = 14;
    public static final int BUTTON_VOICE_PLAYBACK_START_STOP                            = 15;
    public static final int BUTTON_VOICE_RECORD_START_STOP                              = 16;
    public static final int BUTTON_VIP                                                  = 17;
    public static final int BUTTON_MEGAPHONE                                            = 18;

    /**
     * Channel bits for the channels argument of startWhiteNoiseControl. OR them to choose several
     * channels: front left plus front right is 0x01 | 0x02 = 0x03.
     */
    public static final int WHITE_NOISE_CONTROL_CHANNEL_MASK_FRONT_LEFT                 = 0x01;
    public static final int WHITE_NOISE_CONTROL_CHANNEL_MASK_FRONT_RIGHT                = 0x02;
    public static final int WHITE_NOISE_CONTROL_CHANNEL_MASK_FRONT_CENTER               = 0x04;
    public static final int WHITE_NOISE_CONTROL_CHANNEL_MASK_SUBWOOFER                  = 0x08;
    public static final int WHITE_NOISE_CONTROL_CHANNEL_MASK_REAR_LEFT                  = 0x10;
    public static final int WHITE_NOISE_CONTROL_CHANNEL_MASK_REAR_RIGHT                 = 0x20;

    /**
     * Starts the handler thread first. It then takes the manager singleton, initialises it with
     * the given Android context and configuration, subscribes mObserver, and creates the two local
     * managers. The thread runs on its own, so sHandler may still be unset when this constructor
     * returns.
     */
    public DeviceControl(Context context, SoundCoreManagerConfig configuration)
    {
        HandlerCreationThread thread = new HandlerCreationThread(this);
        thread.start();

        mServices = CtSoundCoreManager.instance();
        mContext = etContext.eContext_Standard;
        mServices.init(context, configuration);
        // Subscribing mObserver is the only way device replies and manager events reach this
        // class. Without it, none of the process methods below would ever run.
        mServices.addObserver(mObserver);
        mUserEqPresetsManager = new CtUserEqPresetsManager(context);
        mUserProfilesManager = new CtUserProfilesManager(context);
    }

    public boolean isDeviceReady()
    {
        return mServices.isDeviceReady();
    }

    public void doSupportedDeviceCheck()
    {
        mServices.doSupportedDeviceCheck();
    }

    /**
     * The call is forwarded only while the utility's error-simulation switch is on. Otherwise it
     * is ignored without any notice to the caller.
     */
    public void simulateError(CtUtilityErrorSim.SIMULATED_ERROR_EVENT errorEvent)
    {
        if (CtUtilityErrorSim.isErrorSimulationEnabled())
        {
            mServices.simulateError(errorEvent);
        }
    }

    /**
     * The object is passed straight to the manager. What it must implement is decided there, not
     * in this class.
     */
    public void registerClientForDeviceCallback(Object obj)
    {
        mServices.registerClientForDeviceCallback(obj);
    }

    public void unRegisterClientForDeviceCallback(Object obj)
    {
        mServices.unRegisterClientForDeviceCallback(obj);
    }

    /**
     * Always passes true to the manager's connect call. The boolean returned is the manager's own
     * result.
     */
    public boolean connectDevice()
    {
        return mServices.connectDevice(true);
    }

    /**
     * Returns the manager's list as it comes back. No copy is made here.
     */
    public ArrayList<stAudioControl> getAudioControl()
    {
        return mServices.getAllAudioControls();
    }

    public boolean isAudioControlReady()
    {
        return mServices.isAudioControlReady();
    }

    /**
     * Only sends a request. A level reply handled by handleEvent reaches observers as a
     * GetAudioLevelCallback built in processAudioLevel.
     */
    public void getAudioLevel(byte controlId)
    {
        mServices.getAudioLevel(controlId);
    }

    public void getAudioLevel(byte controlId, byte channel)
    {
        mServices.getAudioLevel(controlId, channel);
    }

    /**
     * Sends the new level, then at once notifies observers with a GetAudioLevelCallback holding
     * the requested value. Listeners therefore see the change without waiting for any device
     * reply. setChanged must come first, because Observable.notifyObservers does nothing unless
     * the changed flag is set.
     */
    public void setAudioLevel(byte controlId, short value)
    {
        mServices.setAudioLevel(controlId, value);

        GetAudioLevelCallback cb = new GetAudioLevelCallback(controlId, value);
        setChanged();
        notifyObservers(cb);
    }

    /**
     * Per-channel variant. The echoed callback also carries the channel, matching the three-field
     * callback built for incoming level replies.
     */
    public void setAudioLevel(byte controlId, short value, byte channel)
    {
        mServices.setAudioLevel(controlId, value, channel);

        GetAudioLevelCallback cb = new GetAudioLevelCallback(controlId, value, channel);
        setChanged();
        notifyObservers(cb);
    }

    /**
     * No value is returned here. The mute state reaches observers as a GetAudioMuteCallback built
     * in processAudioMute.
     */
    public void getAudioMute(byte controlId)
    {
        mServices.getAudioMute(controlId);
    }

    public void setAudioMute(byte controlId, boolean enable)
    {
        mServices.setAudioMute(controlId, enable);
    }

    public int getDeviceId()
    {
        return mServices.getDeviceID();
    }

    public int getVendorId()
    {
        return mServices.getVendorID();
    }

    /**
     * Problems with control state surface as CONTROL_STATE_ERROR and CONTROL_STATE_REVOKED manager
     * events. processSoundCoreMgrEvent turns these into DeviceEventCallbacks.
     */
    public void requestControl()
    {
        mServices.requestControl();
    }

    public void reset()
    {
        mServices.reset();
    }

    /**
     * A completed feature query arrives as the QUERY_FEATURE_COMPLETE event, which is broadcast as
     * the device-ready event.
     */
    public void retryQueryDeviceFeatures()
    {
        mServices.retryCheckAndQueryDeviceFeature();
    }

    public void releaseControl()
    {
        mServices.releaseControl();
    }

    public boolean isInControl()
    {
        return mServices.isInControl();
    }

    public boolean supportMalcolmEffects()
    {
        return mServices.supportMalcolmEffects();
    }

    /**
     * This is a bitwise AND with the manager's sub-feature mask. It returns true if any bit in
     * mask is supported, so an ORed mask passes when only one of its features is present. Example:
     * mask 0x1000 against a supported mask of 0x1040 gives 0x1000, which is true.
     */
    public boolean supportMalcolmSubFeature(int mask)
    {
        return (mServices.getSupportedMalcolmSubFeatures() & mask) != 0;
    }

    /**
     * These flags sit in the low two bits of a parameter config word. When both bits are set,
     * NO_ACCESS takes priority over READ_ONLY.
     */
    private static final int MALCOLM_PARAM_READ_ONLY = 0x1;
    private static final int MALCOLM_PARAM_NO_ACCESS = 0x2;

    /**
     * The result of decoding a parameter config word's low two bits.
     */
    public static enum MalcolmParamPermission
    {
        READ_WRITE, READ_ONLY, NO_ACCESS
    }

    /**
     * Keeps only the low two bits of the config word before decoding. For example, config 0x07
     * becomes 3, which decodes as NO_ACCESS.
     */
    public MalcolmParamPermission getMalcolmParamPermission(etParam param)
    {
        int config = mServices.getMalcolmParamConfig(param);
        return getMalcolmParamPermission(config & 3);
    }

    /**
     * Same decoding for voice-input parameters. The manager call is chosen by overload on the
     * parameter enum type.
     */
    public MalcolmParamPermission getMalcolmParamPermission(etParamVIP param)
    {
        int config = mServices.getMalcolmParamConfig(param);
        return getMalcolmParamPermission(config & 3);
    }

    /**
     * Returns whatever range object the manager holds for the parameter. No checks or defaults are
     * applied here.
     */
    public stParamRange getMalcolmParamCustomRange(etParam param)
    {
        return mServices.getMalcolmParamCustomRange(param);
    }

    public stParamRange getMalcolmParamCustomRange(etParamVIP param)
    {
        return mServices.getMalcolmParamCustomRange(param);
    }

    /**
     * NO_ACCESS is checked first, so a value of 3 (both bits set) is NO_ACCESS. A value of 1 is
     * READ_ONLY, and 0 is READ_WRITE.
     */
    private MalcolmParamPermission getMalcolmParamPermission(int config)
    {
        if ((config & MALCOLM_PARAM_NO_ACCESS) != 0)
        {
            return MalcolmParamPermission.NO_ACCESS;
        }
        else if ((config & MALCOLM_PARAM_READ_ONLY) != 0)
        {
            return MalcolmParamPermission.READ_ONLY;
        }
        return MalcolmParamPermission.READ_WRITE;
    }

    /**
     * Hardware button
     */
    public boolean supportHardwareButtons()
    {
        return mServices.isHardwareButtonSupported();
    }

    /**
     * Button ids are 1-based: id n tests bit n-1, so id 9 tests 0x100. The shift is done in int
     * and then widened to long for the AND with the mask. The mask is logged in hex on every call.
     */
    public boolean isButtonSupported(int buttonId)
    {
        long mask = mServices.getSupportedHardwareButtons();
        CtUtilityLogger.d(TAG, "ButtonMask : " + Long.toHexString(mask) + " id : " + buttonId);
        return (mask & (1 << (buttonId - 1))) != 0;
    }

    public void getButtonStates()
    {
        mServices.getHardwareButtonStates();
    }

    /**
     * Forwards the 1-based button id unchanged. New button states come back through the
     * sub-command 1 path of processGetHardwareButtonState.
     */
    public void setButton(int buttonId, boolean enable)
    {
        mServices.setHardwareButtonState(buttonId, enable);
    }

    /**
     * Mixer control
     */
    public boolean supportMixerSettings()
    {
        return mServices.supportMixerControl();
    }

    public boolean supportRoomCalibration()
    {
        return mServices.supportRoomCalibration();
    }

    public boolean supportBluetoothModularSystemSetup()
    {
        return mServices.supportBluetoothModularSystemSetup();
    }

    /**
     * Reads the manager's feature-control object on every call. While that object is null, every
     * feature reports as unsupported.
     */
    public boolean isFeatureControlSupported(stFeatureControl.Feature feature)
    {
        stFeatureControl feat_state = mServices.getFeatureControl();
        if (feat_state != null)
        {
            return feat_state.isFeatureSupported(feature);
        }
        return false;
    }

    /**
     * Returns UNDEFINED while the manager has no feature-control data.
     */
    public stFeatureControl.Permission getFeatureControlPermission(stFeatureControl.Feature feature)
    {
        stFeatureControl feat_state = mServices.getFeatureControl();
        if (feat_state != null)
        {
            return feat_state.getFeaturePermision(feature);
        }
        return stFeatureControl.Permission.UNDEFINED;
    }

    /**
     * Returns false while no feature-control data exists, so callers cannot tell a missing answer
     * from "no reset needed".
     */
    public boolean getFeatureControlRequireReset(stFeatureControl.Feature feature)
    {
        stFeatureControl feat_state = mServices.getFeatureControl();
        if (feat_state != null)
        {
            return feat_state.getFeatureRequireReset(feature);
        }
        return false;
    }

    /**
     * Only starts a query. The status mask arrives as a GetFeatureControlStatusCallback from
     * processFeatureControl, sub-command 1.
     */
    public boolean getFeatureControlStatus()
    {
        return mServices.queryFeatureControlStatus();
    }

    public boolean setFeatureControlState(stFeatureControl.Feature feature, boolean enabled)
    {
        return mServices.setFeatureControlStatus(feature, enabled);
    }

    /**
     * The availability mask arrives as a GetFeatureControlAvailabilityCallback from sub-command 5
     * in processFeatureControl.
     */
    public boolean getFeatureControlAvailability()
    {
        return mServices.queryFeatureControlAvailability();
    }

    public boolean restoreDefault()
    {
        return mServices.restoreDefault();
    }

    /**
     * The Property object does its own read, given the manager and the shared context. This class
     * adds no bookkeeping around it.
     */
    public void getProperty(Property property)
    {
        property.get(mServices, mContext);
    }

    /**
     * The float and int overloads only delegate. Unlike the boolean overload, they post no echo to
     * observers.
     */
    public void setProperty(Property property, float f)
    {
        property.set(mServices, mContext, f);
    }

    public void setProperty(Property property, int i)
    {
        property.set(mServices, mContext, i);
    }

    public void setProperty(Property property, boolean enabled)
    {
        // Booleans are sent as 1.0 for true and 0.0 for false. The echoed GetParamCallback carries
        // the same float.
        float f = enabled ? (float) 1.0 : (float) 0.0;
        property.set(mServices, mContext, f);
        // Only speaker and microphone properties get an echo. For any other Property subclass, cb
        // stays null and nothing is posted.
        GetParamCallback cb = null;
        if (property instanceof SpkProperty)
        {
            SpkProperty spkProperty = (SpkProperty)property;
            cb = new GetParamCallback(spkProperty.feature(), spkProperty.param(), f);
        }
        else if (property instanceof MicProperty)
        {
            MicProperty micProperty = (MicProperty)property;
            cb = new GetParamCallback(micProperty.feature(), micProperty.param(), f);
        }
        if (cb != null)
        {
            // The echo is posted to the background Looper instead of being notified inline, so
            // observers receive it on that thread after this method returns. This requires the
            // thread started in the constructor to have already assigned sHandler.
            Message msg = new Message();
            msg.what = MSG_PARAM_CALLBACK;
            msg.obj = cb;
            sHandler.sendMessage(msg);
        }
    }

    /**
     * Packs all properties into one stParamEx so the manager issues a single batched read. An
     * empty array returns without sending any request.
     */
    public void getProperties(SpkProperty[] properties)
    {
        if (properties.length <= 0)
        {
            return;
        }
        int count = properties.length;
        stParamEx param = new stParamEx(count);
        int i;
        for (i = 0; i < count; ++i)
        {
            param.feature[i] = properties[i].feature();
            param.param[i] = properties[i].param();
        }
        mServices.GetParamValues(mContext, param);
    }

    /**
     * Same batching for microphone properties, using the stParamsVIP structure and the manager's
     * VIP read call.
     */
    public void getProperties(MicProperty[] properties)
    {
        if (properties.length <= 0)
        {
            return;
        }
        int count = properties.length;
        stParamsVIP param = new stParamsVIP(count);
        int i;
        for (i = 0; i < count; ++i)
        {
            param.feature[i] = properties[i].feature();
            param.param[i] = properties[i].param();
        }
        mServices.GetParamValues_VIP(mContext, param);
    }

    /**
     * Same batching for DDD properties, using stParamDDD and the manager's DDD read call.
     */
    public void getProperties(DDDProperty[] properties)
    {
        if (properties.length <= 0)
        {
            return;
        }
        int count = properties.length;
        stParamDDD param = new stParamDDD(count);
        int i;
        for (i = 0; i < count; ++i)
        {
            param.feature[i] = properties[i].feature();
            param.param[i] = properties[i].param();
        }
        mServices.GetParamValues_DDD(mContext, param);
    }

    /**
     * Writes only when properties and datas have the same length. A mismatch is dropped without
     * any error or notification. Example: three properties with three values build one stParamEx
     * of size 3, where entry i pairs feature i, param i and datas[i].
     */
    public void setProperties(SpkProperty[] properties, float[] datas)
    {
        if (properties.length <= 0)
        {
            return;
        }
        if (properties.length == datas.length)
        {
            int count = properties.length;
            stParamEx param = new stParamEx(count);
            int i;
            for (i = 0; i < count; ++i)
            {
                param.feature[i] = properties[i].feature();
                param.param[i] = properties[i].param();
                param.value[i] = datas[i];
            }
            mServices.SetParamValues(mContext, param);
        }
    }

    /**
     * Mirrors the speaker batch write for microphone properties. Java picks the SetParamValues
     * overload from the structure type passed.
     */
    public void setProperties(MicProperty[] properties, float[] datas)
    {
        if (properties.length <= 0)
        {
            return;
        }
        if (properties.length == datas.length)
        {
            int count = properties.length;
            stParamsVIP param = new stParamsVIP(count);
            int i;
            for (i = 0; i < count; ++i)
            {
                param.feature[i] = properties[i].feature();
                param.param[i] = properties[i].param();
                param.value[i] = datas[i];
            }
            mServices.SetParamValues(mContext, param);
        }
    }

    /**
     * Same length rule and packing for DDD properties, sent through the overload that takes
     * stParamDDD.
     */
    public void setProperties(DDDProperty[] properties, float[] datas)
    {
        if (properties.length <= 0)
        {
            return;
        }
        if (properties.length == datas.length)
        {
            int count = properties.length;
            stParamDDD param = new stParamDDD(count);
            int i;
            for (i = 0; i < count; ++i)
            {
                param.feature[i] = properties[i].feature();
                param.param[i] = properties[i].param();
                param.value[i] = datas[i];
            }
            mServices.SetParamValues(mContext, param);
        }
    }

    /**
     * Voices Effects
     */
    public String[] miceqNames()
    {
        return mServices.GetMicEQPresetsList();
    }

    public String[] fxNames()
    {
        return mServices.GetVoiceFXPresetsList();
    }

    /**
     * Reads the index the manager currently holds. When VFX_PRESET_READY fires, the same index is
     * re-read and broadcast as a VFXPresetCallback.
     */
    public int getFxPreset()
    {
        return mServices.GetCurrentActiveVoiceFXPresetIndex();
    }

    public void setFxPreset(int index)
    {
        CtUtilityLogger.i(TAG, "SetFxPreset:" + index);
        mServices.SetActivePresetVoiceFX(index);
    }

    public void getFxSettings()
    {
        mServices.getCurrentVFXSettings();
    }

    /**
     * Forwards the count unchanged. Which preset names it affects is decided by the manager.
     */
    public void setNumOfMicEQNames(int num)
    {
        mServices.SetMicEQPresetAmount(num);
    }

    public void setMicEQPreset(int index)
    {
        mServices.SetActivePresetMicEQ(index);
    }

    public void getMicEQSettings()
    {
        mServices.getCurrentMicEQSettings();
    }

    public String[] eqNames()
    {
        return mServices.GetGraphicEQPresetsList();
    }

    /**
     * The same index is re-read and broadcast as an EQPresetCallback whenever the manager reports
     * EQ_PRESET_UPDATED.
     */
    public int getEqPreset()
    {
        return mServices.GetCurrentActiveGraphicEQPresetIndex();
    }

    public void setEqPreset(int index)
    {
        mServices.SetActivePresetGraphicEQ(index);
    }

    public void getEqBands()
    {
        mServices.getCurrentEQBandSettings();
    }

    /**
     * Sends a caller-built stParamEx as it is, through the same manager call used by the speaker
     * batch write.
     */
    public void setEqBands(stParamEx param)
    {
        mServices.SetParamValues(mContext, param);
    }

    /**
     * User EQ presets are kept by the local preset manager. This method and its neighbours do not
     * contact the device.
     */
    public ArrayList<CtUserEqPresetItem> getAllUserEqPresets()
    {
        return mUserEqPresetsManager.getAllPresets();
    }

    public ArrayList<CtUserEqPresetItem> getDeviceUserEqPresets(String device_name)
    {
        return mUserEqPresetsManager.getDevicePresets(device_name);
    }

    /**
     * Forwards the device name, preamp and ten band values to the local preset manager's band
     * lookup, in that order.
     */
    public ArrayList<CtUserEqPresetItem> getDeviceUserEqPresetsByEqBands(String device_name,
            int preamp, int band1, int band2,
            int band3, int band4, int band5,
            int band6, int band7, int band8,
            int band9, int band10)
    {
        return mUserEqPresetsManager.getDevicePresetsByEqBands(device_name,
            preamp, band1, band2, band3, band4, band5,
            band6, band7, band8, band9, band10);
    }

    public CtUserEqPresetItem getUserEqPreset(int id)
    {
        return mUserEqPresetsManager.getPreset(id);
    }

    public int addUserEqPreset(CtUserEqPresetItem preset)
    {
        return mUserEqPresetsManager.addPreset(preset);
    }

    public boolean updateUserEqPreset(int id, CtUserEqPresetItem preset)
    {
        return mUserEqPresetsManager.updatePreset(id, preset);
    }

    public boolean removeUserEqPreset(int id)
    {
        return mUserEqPresetsManager.removePreset(id);
    }

    /**
     * Factory and user profiles come from the local profile manager and are separate from the
     * on-device profiles handled further down.
     */
    public ArrayList<CtUserProfileItem> getDeviceFactoryProfiles(String device_name)
    {
        return mUserProfilesManager.getDeviceFactoryProfiles(device_name);
    }

    public ArrayList<CtUserProfileItem> getAllUserProfiles()
    {
        return mUserProfilesManager.getAllUserProfiles();
    }

    public ArrayList<CtUserProfileItem> getDeviceUserProfiles(String device_name)
    {
        return mUserProfilesManager.getDeviceUserProfiles(device_name);
    }

    public int addUserProfile(CtUserProfileItem profile)
    {
        return mUserProfilesManager.addUserProfile(profile);
    }

    public boolean updateUserProfile(CtUserProfileItem profile)
    {
        return mUserProfilesManager.updateUserProfile(profile);
    }

    public boolean removeUserProfile(int id)
    {
        return mUserProfilesManager.removeUserProfile(id);
    }

    /**
     * File reading and writing are done entirely by the profile manager. The return values are its
     * own.
     */
    public CtUserProfileItem getDeviceUserProfileFromFile(File file)
    {
        return mUserProfilesManager.getDeviceUserProfileFromFile(file);
    }

    public boolean writeDeviceUserProfileToFile(CtUserProfileItem profile, File file)
    {
        return mUserProfilesManager.writeDeviceUserProfileToFile(profile, file);
    }

    /**
     * Reads a factory graphic EQ preset from the manager as a parameter structure, using the given
     * preset index.
     */
    public stParamEx getFactoryEqPreset(int presetIndex)
    {
        return mServices.GetFactoryPresetGraphicEQ(presetIndex);
    }

    /**
     * Profiles
     */
    public stProfileInfo getProfileInfo(byte type, int idx)
    {
        return mServices.getMalcolmProfileInfo(type, idx);
    }

    public int getNumProfile(byte type)
    {
        return mServices.getNumMalcolmProfile(type);
    }

    public void loadProfile(byte type, int idx)
    {
        mServices.loadMalcolmProfile(type, idx);
    }

    public void saveProfile(byte type, int idx)
    {
        mServices.saveMalcolmProfile(type, idx);
    }

    public void restoreProfile(byte type, int idx)
    {
        mServices.restoreMalcolmProfile(type, idx);
    }

    /**
     * Asks the device only when the profiles sub-feature bit (0x1000) is set. Otherwise it returns
     * without sending anything.
     */
    public void getActiveProfile(byte type)
    {
        if (supportMalcolmSubFeature(MALCOLM_SUBFEATURE_PROFILES))
        {
            mServices.getActiveMalcolmProfile(type);
        }
    }

    /**
     * On the wire these are single-bit masks mapped in the methods below: headphones 0x01, stereo
     * 0x02, 5.1 0x04. The enum ordinals are never sent.
     */
    public static enum SPEAKER_CONFIGURATION
    {
        HEADPHONES, STEREO_2_0, MULTI_CHANNEL_5_1
    }

    public static enum SPEAKER_HEADPHONE_MODE
    {
        SPEAKER_MODE, HEADPHONE_MODE
    }

    public boolean supportSpeakerConfiguration()
    {
        return mServices.supportSpeakerConfiguration();
    }

    /**
     * Tests one bit of the supported-configuration mask after narrowing it from long to int. For
     * example, a mask of 0x03 supports headphones and stereo but not 5.1.
     */
    public boolean isSpeakerConfigurationSupported(SPEAKER_CONFIGURATION configuration)
    {
        int supportedConfigs = (int)mServices.getSupportedSpeakerConfiguration();
        final int SPEAKER_CONFIG_HEADPHONE = 0x01;
        final int SPEAKER_CONFIG_STEREO_2_0 = 0x02;
        final int SPEAKER_CONFIG_MULTI_CHANNEL_5_1 = 0x04;

        boolean supported = false;
        switch (configuration)
        {
            case HEADPHONES:
            {
                supported = ((supportedConfigs & SPEAKER_CONFIG_HEADPHONE) == SPEAKER_CONFIG_HEADPHONE);
                break;
            }
            case STEREO_2_0:
            {
                supported = ((supportedConfigs & SPEAKER_CONFIG_STEREO_2_0) == SPEAKER_CONFIG_STEREO_2_0);
                break;
            }
            case MULTI_CHANNEL_5_1:
            {
                supported = ((supportedConfigs & SPEAKER_CONFIG_MULTI_CHANNEL_5_1) == SPEAKER_CONFIG_MULTI_CHANNEL_5_1);
                break;
            }
            default:
            {
                break;
            }
        }

        return supported;
    }

    /**
     * The reply goes through command 41 in handleEvent to processSpeakerConfiguration, which also
     * updates the local mode.
     */
    public void getSpeakerConfiguration()
    {
        mServices.getSpeakerConfiguration();
    }

    /**
     * Maps the enum to its single-bit value, sends it, and updates the local speaker or headphone
     * mode from that same value. config stays 0 only if no case matches; that case is logged and
     * nothing is sent.
     */
    public void setSpeakerConfiguration(SPEAKER_CONFIGURATION configuration)
    {
        final int SPEAKER_CONFIG_HEADPHONE = 0x01;
        final int SPEAKER_CONFIG_STEREO_2_0 = 0x02;
        final int SPEAKER_CONFIG_MULTI_CHANNEL_5_1 = 0x04;

        int config = 0;
        switch (configuration)
        {
            case HEADPHONES:
            {
                config = SPEAKER_CONFIG_HEADPHONE;
                break;
            }
            case STEREO_2_0:
            {
                config = SPEAKER_CONFIG_STEREO_2_0;
                break;
            }
            case MULTI_CHANNEL_5_1:
            {
                config = SPEAKER_CONFIG_MULTI_CHANNEL_5_1;
                break;
            }
            default:
            {
                break;
            }
        }

        if (config != 0)
        {
            mServices.setSpeakerConfiguration(config);
            // updateSpkHpMode compares against the SoundCoreDefs headphones mask, so the local
            // mode becomes headphone only if that constant equals the value just sent.
            updateSpkHpMode(config);
        }
        else
        {
            CtUtilityLogger.d(TAG, "setSpeakerConfiguration() - invalid mode: " + configuration);
        }
    }

    /**
     * Headphone mode is allowed exactly when the device reports headphone configuration as
     * supported.
     */
    public boolean isSpeakerHeadphoneModeEnabled()
    {
        return isSpeakerConfigurationSupported(SPEAKER_CONFIGURATION.HEADPHONES);
    }

    public SPEAKER_HEADPHONE_MODE speakerHeadphoneMode()
    {
        return mSpeakerHeadphoneMode;
    }

    /**
     * Speaker mode is set locally and sends Integer.MIN_VALUE to the manager instead of one of the
     * masks. Headphone mode is applied only when it is supported; otherwise the current mode is
     * left as it is. In every case a configuration read is issued at the end, so a reply can
     * update the mode again.
     */
    public void setSpeakerHeadphoneMode(SPEAKER_HEADPHONE_MODE mode)
    {
        CtUtilityLogger.v(TAG, "setSpeakerHeadphoneMode() - mode: " + mode);
        switch (mode)
        {
            case SPEAKER_MODE:
            {
                mSpeakerHeadphoneMode = SPEAKER_HEADPHONE_MODE.SPEAKER_MODE;
                mServices.setSpeakerConfiguration(Integer.MIN_VALUE);
                break;
            }

            case HEADPHONE_MODE:
            {
                if (isSpeakerHeadphoneModeEnabled())
                {
                    // The mode is assigned here before setSpeakerConfiguration, which assigns it
                    // again through updateSpkHpMode from the value it sends.
                    mSpeakerHeadphoneMode = SPEAKER_HEADPHONE_MODE.HEADPHONE_MODE;
                    setSpeakerConfiguration(SPEAKER_CONFIGURATION.HEADPHONES);
                }
                break;
            }

            default:
            {
                break;
            }
        }
        mServices.getSpeakerConfiguration();
    }

    /**
     * Any value other than the headphones mask yields speaker mode, including unknown values.
     */
    final private void updateSpkHpMode(int spkConfig)
    {
      CtUtilityLogger.v(TAG, "updateSpkHpMode() - spkConfig: " + spkConfig);
      if (spkConfig == SoundCoreDefs.SOUNDCORE_SPEAKER_CONFIGURATION_MASK_HEADPHONES)
      {
          mSpeakerHeadphoneMode = SPEAKER_HEADPHONE_MODE.HEADPHONE_MODE;
      }
      else
      {
          mSpeakerHeadphoneMode = SPEAKER_HEADPHONE_MODE.SPEAKER_MODE;
      }
      CtUtilityLogger.d(TAG,"updateSpkHpMode() - mSpeakerHeadphoneMode: " + mSpeakerHeadphoneMode.toString());
    }

    public boolean supportSpeakerModelSelectionControl()
    {
        return mServices.supportSpeakerModelSelectionControl();
    }

    /**
     * Returns the manager's model list as it is. The chosen model id comes back as a
     * SpeakerModelCallback from processSpeakerModel.
     */
    public ArrayList<stSpeakerModel> speakerModelList()
    {
        return mServices.speakerModelList();
    }

    public void getSpeakerModel()
    {
        mServices.getSpeakerModel();
    }

    public void setSpeakerModel(short id)
    {
        mServices.setSpeakerModel(id);
    }

    public boolean supportSpeakerPresetSelectionControl()
    {
        return mServices.supportSpeakerPresetSelectionControl();
    }

    public ArrayList<stSpeakerPreset> speakerPresetList()
    {
        return mServices.speakerPresetList();
    }

    /**
     * A change in preset support is reported separately, as the SPEAKER_PRESET_SUPPORT_CHANGED
     * manager event.
     */
    public void getSpeakerPresetSupport()
    {
        mServices.getSpeakerPresetSupport();
    }

    public void getSpeakerPreset()
    {
        mServices.getSpeakerPreset();
    }

    public void setSpeakerPreset(short id)
    {
        mServices.setSpeakerPreset(id);
    }

    /**
     * Reads data-store slot 2. processDataStore parses slot 2 replies as an integer distance.
     */
    public void getLongestSpeakerDistance()
    {
        mServices.getDataStore((short)2);
    }

    public void setLongestSpeakerDistance(float value)
    {
        // The float is cast to short, which drops any fraction: 3.7 is stored as 3.
        mServices.setDataStore((short)2, (short)value);
    }

    /**
     * The order of the constants does not reach the device. Each one is mapped to its own bit or
     * SoundCoreDefs mask in the methods below.
     */
    public static enum LED_CONTROL
    {
        ONOFF, PULSATION, INTENSITY, COLOUR, DURATION, COLOUR_CYCLE_MODE
    }

    public boolean supportLEDControls()
    {
        return mServices.supportLEDControls();
    }

    /**
     * The bit masks are local to this method. Each LED control is one bit of the manager's
     * supported mask, so 0x0C means intensity and colour are supported.
     */
    public boolean isLEDControlSupported(LED_CONTROL type)
    {
        final int LED_CONTROL_ONOFF             = 0x01;
        final int LED_CONTROL_PULSATION         = 0x02;
        final int LED_CONTROL_INTENSITY         = 0x04;
        final int LED_CONTROL_COLOUR            = 0x08;
        final int LED_CONTROL_DURATION          = 0x10;
        final int LED_CONTROL_COLOUR_CYCLE_MODE = 0x20;

        int supportedControls = (int)mServices.getSupportedLEDControls();

        boolean supported = false;
        switch (type)
        {
            case ONOFF:
            {
                supported = ((supportedControls & LED_CONTROL_ONOFF) == LED_CONTROL_ONOFF);
                break;
            }
            case PULSATION:
            {
                supported = ((supportedControls & LED_CONTROL_PULSATION) == LED_CONTROL_PULSATION);
                break;
            }
            case INTENSITY:
            {
                supported = ((supportedControls & LED_CONTROL_INTENSITY) == LED_CONTROL_INTENSITY);
                break;
            }
            case COLOUR:
            {
                supported = ((supportedControls & LED_CONTROL_COLOUR) == LED_CONTROL_COLOUR);
                break;
            }
            case DURATION:
            {
                supported = ((supportedControls & LED_CONTROL_DURATION) == LED_CONTROL_DURATION);
                break;
            }
            case COLOUR_CYCLE_MODE:
            {
                supported = ((supportedControls & LED_CONTROL_COLOUR_CYCLE_MODE) == LED_CONTROL_COLOUR_CYCLE_MODE);
                break;
            }
            default:
            {
                break;
            }
        }

        return supported;
    }

    /**
     * Turns the enum into its SoundCoreDefs mask and requests that value. processLEDControl maps
     * the mask in the reply back to the enum.
     */
    public void getLEDControlData(LED_CONTROL type)
    {
        switch (type)
        {
            case ONOFF:
            {
                mServices.getLEDControlData(SoundCoreDefs.SOUNDCORE_LED_CONTROL_MASK_ONOFF);
                break;
            }
            case PULSATION:
            {
                mServices.getLEDControlData(SoundCoreDefs.SOUNDCORE_LED_CONTROL_MASK_PULSATION);
                break;
            }
            case INTENSITY:
            {
                mServices.getLEDControlData(SoundCoreDefs.SOUNDCORE_LED_CONTROL_MASK_INTENSITY);
                break;
            }
            case COLOUR:
            {
                mServices.getLEDControlData(SoundCoreDefs.SOUNDCORE_LED_CONTROL_MASK_COLOUR);
                break;
            }
            case DURATION:
            {
                mServices.getLEDControlData(SoundCoreDefs.SOUNDCORE_LED_CONTROL_MASK_DURATION);
                break;
            }
            case COLOUR_CYCLE_MODE:
            {
                mServices.getLEDControlData(SoundCoreDefs.SOUNDCORE_LED_CONTROL_MASK_COLOUR_CYCLE_MODE);
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * Sends the value unchanged together with the mask for the chosen control. No range check is
     * done here.
     */
    public void setLEDControlData(LED_CONTROL type, int value)
    {
        switch (type)
        {
            case ONOFF:
            {
                mServices.setLEDControlData(SoundCoreDefs.SOUNDCORE_LED_CONTROL_MASK_ONOFF, value);
                break;
            }
            case PULSATION:
            {
                mServices.setLEDControlData(SoundCoreDefs.SOUNDCORE_LED_CONTROL_MASK_PULSATION, value);
                break;
            }
            case INTENSITY:
            {
                mServices.setLEDControlData(SoundCoreDefs.SOUNDCORE_LED_CONTROL_MASK_INTENSITY, value);
                break;
            }
            case COLOUR:
            {
                mServices.setLEDControlData(SoundCoreDefs.SOUNDCORE_LED_CONTROL_MASK_COLOUR, value);
                break;
            }
            case DURATION:
            {
                mServices.setLEDControlData(SoundCoreDefs.SOUNDCORE_LED_CONTROL_MASK_DURATION, value);
                break;
            }
            case COLOUR_CYCLE_MODE:
            {
                mServices.setLEDControlData(SoundCoreDefs.SOUNDCORE_LED_CONTROL_MASK_COLOUR_CYCLE_MODE, value);
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * UNKNOWN is ordinal 0, so LINE_IN, MIC_IN and OPTICAL_IN have ordinals 1, 2 and 3. These
     * ordinals are what setJackSelectorConfiguration sends.
     */
    public static enum JACK_SELECTOR_CONFIGURATION
    {
        UNKNOWN,
        LINE_IN,
        MIC_IN,
        OPTICAL_IN
    }

    public boolean supportJackSelectorControl()
    {
        return mServices.supportJackSelectorControl();
    }

    /**
     * Supported configurations are listed per port and indexed by portNum, and a port past the end
     * of the list is unsupported. Each entry is a bit mask, so 0x05 allows line-in and optical.
     * portNum must not be negative, because get would then throw.
     */
    public boolean isJackSelectorConfigurationSupported(int portNum, JACK_SELECTOR_CONFIGURATION configuration)
    {
        final int JACK_SELECTOR_CONFIG_LINE_IN = 0x01;
        final int JACK_SELECTOR_CONFIG_MIC_IN = 0x02;
        final int JACK_SELECTOR_CONFIG_OPTICAL_IN = 0x04;

        ArrayList<Integer> suppportedPortsList = mServices.getSupportedJackSelectorControls();

        boolean supported = false;
        int supportedConfig = 0;
        if (portNum < suppportedPortsList.size())
        {
            supportedConfig = suppportedPortsList.get(portNum);
        }
        else
        {
            return supported;
        }

        switch (configuration)
        {
            case LINE_IN:
            {
                supported = ((supportedConfig & JACK_SELECTOR_CONFIG_LINE_IN) == JACK_SELECTOR_CONFIG_LINE_IN);
                break;
            }
            case MIC_IN:
            {
                supported = ((supportedConfig & JACK_SELECTOR_CONFIG_MIC_IN) == JACK_SELECTOR_CONFIG_MIC_IN);
                break;
            }
            case OPTICAL_IN:
            {
                supported = ((supportedConfig & JACK_SELECTOR_CONFIG_OPTICAL_IN) == JACK_SELECTOR_CONFIG_OPTICAL_IN);
                break;
            }
            default:
            {
                break;
            }
        }

        return supported;
    }


    public void getJackSelectorConfiguration(int portNum)
    {
        mServices.getJackSelectorConfiguration(portNum);
    }

    /**
     * Sends the enum ordinal as the configuration. Only mic-in forwards configParam; line-in and
     * optical send -1. UNKNOWN sends nothing. These ordinals differ from the bit values tested in
     * isJackSelectorConfigurationSupported.
     */
    public void setJackSelectorConfiguration(int portNum, JACK_SELECTOR_CONFIGURATION configuration, int configParam)
    {
        switch (configuration)
        {
            case LINE_IN:
            {
                mServices.setJackSelectorConfiguration(portNum, JACK_SELECTOR_CONFIGURATION.LINE_IN.ordinal(), -1);
                break;
            }
            case MIC_IN:
            {
                mServices.setJackSelectorConfiguration(portNum, JACK_SELECTOR_CONFIGURATION.MIC_IN.ordinal(), configParam);
                break;
            }
            case OPTICAL_IN:
            {
                mServices.setJackSelectorConfiguration(portNum, JACK_SELECTOR_CONFIGURATION.OPTICAL_IN.ordinal(), -1);
                break;
            }
            default:
            {
                break;
            }
        }
    }

    public boolean supportWhiteNoiseControl()
    {
        return mServices.supportWhiteNoiseControl();
    }

    /**
     * channels is an OR of the WHITE_NOISE_CONTROL_CHANNEL_MASK bits. level is forwarded
     * unchanged.
     */
    public void startWhiteNoiseControl(int channels, int level)
    {
        mServices.startWhiteNoiseControl(channels, level);
    }

    public void stopWhiteNoiseControl()
    {
        mServices.stopWhiteNoiseControl();
    }

    public boolean supportAutoConnect()
    {
        return mServices.supportBluetoothAutoConnect();
    }

    /**
     * The state comes back through command 49 in handleEvent as an AutoConnectCallback built by
     * processAutoConnect.
     */
    public void getAutoConnect()
    {
        mServices.getBluetoothAutoConnectState();
    }

    public void setAutoConnect(boolean enable)
    {
        mServices.setBluetoothAutoConnectState(enable);
    }

    /**
     * Handles two event kinds. For RFCOMM input, the first parameter is a command number that is
     * routed to a process method. For a device state change, the outcome is a connected or
     * disconnected notification. Commands with no case are only logged.
     */
    private void handleEvent(CtBluetoothDeviceManagerCallbackWrapper callbackWrapper)
    {
        if(callbackWrapper.getEvent() == CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM)
        {
            // Every command number and field is read via toString and parsed, so a non-numeric
            // value throws NumberFormatException on the calling thread.
            final int cmd = Integer.parseInt(callbackWrapper.getParam(0).toString());
            switch (cmd)
            {
                case 2:
                {
                    CtUtilityLogger.i(TAG, "handleEvent() - Acknowledge");
                    break;
                }
                case 38:
                {
                    CtUtilityLogger.i(TAG, "handleEvent() - Get Hardware Button");
                    processGetHardwareButtonState(callbackWrapper);
                    break;
                }
                // The two audio-level commands, 35 and 34, share processAudioLevel, which branches
                // on the command value passed in.
                case 35:
                {
                    CtUtilityLogger.i(TAG, "handleEvent() - Get Audio Level");
                    processAudioLevel(cmd, callbackWrapper);
                    break;
                }
                case 36:
                {
                    CtUtilityLogger.i(TAG, "handleEvent() - Get Audio Mute");
                    processAudioMute(cmd, callbackWrapper);
                    break;
                }
                case 34:
                {
                    CtUtilityLogger.i(TAG, "handleEvent() - Get Audio Level Ranges");
                    processAudioLevel(cmd, callbackWrapper);
                    break;
                }
                case 17:
                {
                    // Parameter replies are not logged here. processGetParam logs only counts it
                    // rejects.
                    processGetParam(callbackWrapper);
                    break;
                }
                case 57:
                {
                    CtUtilityLogger.i(TAG, "handleEvent() - Get Feature Control");
                    processFeatureControl(callbackWrapper);
                    break;
                }
                case 49:
                {
                    processAutoConnect(callbackWrapper);
                    break;
                }
                case 60:
                {
                    processJackSelectorControl(callbackWrapper);
                    break;
                }
                case 81:
                {
                    processDataStore(callbackWrapper);
                    break;
                }
                case 26:
                {
                    CtUtilityLogger.i(TAG, "handleEvent() - ACTIVEMALCOLMPROFILE");
                    processGetActiveProfile(callbackWrapper);
                    break;
                }
                case 58:
                {
                    processLEDControl(callbackWrapper);
                    break;
                }
                case 42:
                {
                    CtUtilityLogger.i(TAG, "handleEvent() - Get Speaker Model");
                    processSpeakerModel(callbackWrapper);
                    break;
                }
                case 43:
                {
                    CtUtilityLogger.i(TAG, "handleEvent() - Get Speaker Preset");
                    processSpeakerPreset(callbackWrapper);
                    break;
                }
                case 41:
                {
                    CtUtilityLogger.i(TAG, "handleEvent() - Get Speaker Configuration");
                    processSpeakerConfiguration(callbackWrapper);
                    break;
                }
                default:
                {
                    CtUtilityLogger.i(TAG, "handleEvent() - unhandled command: " + cmd);
                    break;
                }
            }
        }

        // This is a separate if, not an else-if, so the event kind is tested again after the
        // RFCOMM branch.
        if(callbackWrapper.getEvent() == CtBluetoothDeviceManagerEvents.DEVICE_STATE_CHANGED)
        {
            CtUtilityLogger.i(TAG, "handleEvent() - Get Device State Changed");

            // Any state other than connected is reported as disconnected.
            CtBluetoothDevice bluetoothDevice = (CtBluetoothDevice) callbackWrapper.getParam(0);
            // device state 6 means connected
            if (bluetoothDevice.getDeviceState() == CtBluetoothDevice.STATE_CONNECTED)
            {
                CtUtilityLogger.v(TAG, "handleEvent() - Device State Changed: Connected");
                DeviceEventCallback cb = new DeviceEventCallback(DeviceEvent.eDeviceEvent_Connected);
                setChanged();
                notifyObservers(cb);
            }
            else
            {
                CtUtilityLogger.v(TAG, "handleEvent() - Device State Changed: Disconnected");
                DeviceEventCallback cb = new DeviceEventCallback(DeviceEvent.eDeviceEvent_Disconnected);
                setChanged();
                notifyObservers(cb);
            }
        }

    }

    /**
     * getParam(1) gives the parameter count. With a count of one, params 2 to 4 are the feature,
     * the parameter enum and the value, and the enum's class picks the GetParamCallback
     * constructor. With more than one, param 3 is a module id that decides which batch structure
     * param 2 should be. A count below one is logged and dropped. An unmatched type or module
     * leaves cb null, and null is still broadcast.
     */
    private void processGetParam(CtBluetoothDeviceManagerCallbackWrapper callbackWrapper)
    {
        int numParams = Integer.parseInt(callbackWrapper.getParam(1).toString());
        GetParamCallback cb = null;
        if (numParams == 1)
        {
            etFeature feat = (etFeature) callbackWrapper.getParam(2);
            Object param = callbackWrapper.getParam(3);
            float value = Float.parseFloat(callbackWrapper.getParam(4).toString());
            if (param instanceof etParam)
            {
                cb = new GetParamCallback(feat, (etParam)param, value);
            }
            else if (param instanceof etParamVIP)
            {
                cb = new GetParamCallback(feat, (etParamVIP)param, value);
            }
            else if (param instanceof etParamDDD)
            {
                cb = new GetParamCallback(feat, (etParamDDD)param, value);
            }
            else if (param instanceof etParamSweepTone)
            {
                cb = new GetParamCallback(feat, (etParamSweepTone)param, value);
            }
            else if (param instanceof etParamMasterControl)
            {
                cb = new GetParamCallback(feat, (etParamMasterControl)param, value);
            }
            else if (param instanceof etParamRoomCalibration)
            {
                cb = new GetParamCallback(feat, (etParamRoomCalibration)param, value);
            }
        }
        else if (numParams <= 1)
        {
            CtUtilityLogger.i(TAG, "processGetParam() - invalid number of params: " + numParams);
            return;
        }
        else
        {
            // The module id is only compared with the three SoundCoreDefs module constants. Any
            // other id leaves cb null.
            int moduleID = Integer.parseInt(callbackWrapper.getParam(3).toString());
            if (moduleID == SoundCoreDefs.MALCOLM_MODULE_ID_PLAYBACK_MGR)
            {
                Object param = callbackWrapper.getParam(2);
                if (param instanceof stParamEx)
                {
                    cb = new GetParamCallback((stParamEx)callbackWrapper.getParam(2));
                }
            }
            else if (moduleID == SoundCoreDefs.MALCOLM_MODULE_ID_VOICEINPUT_MGR)
            {
                Object param = callbackWrapper.getParam(2);
                if (param instanceof stParamsVIP)
                {
                    cb = new GetParamCallback((stParamsVIP)callbackWrapper.getParam(2));
                }
            }
            else if (moduleID == SoundCoreDefs.MALCOLM_MODULE_ID_DOLBYDIGITALDECODER_MGR)
            {
                if (callbackWrapper.getParam(2) instanceof stParamDDD)
                {
                    cb = new GetParamCallback((stParamDDD)callbackWrapper.getParam(2));
                }
            }
        }

        setChanged();
        notifyObservers(cb);
    }

    /**
     * Param 1 is the profile type. Param 2 keeps only its low seven bits, so -125 (0x83) gives
     * index 3.
     */
    private void processGetActiveProfile(CtBluetoothDeviceManagerCallbackWrapper callbackWrapper)
    {
        byte type = Byte.parseByte(callbackWrapper.getParam(1).toString());
        byte index = (byte)(Byte.parseByte(callbackWrapper.getParam(2).toString()) & 0x7f);
        GetProfileCallback cb = new GetProfileCallback(type, index);
        setChanged();
        notifyObservers(cb);
    }

    /**
     * Command 34 carries no data and only signals that level support is ready. Command 35 carries
     * the control id, level and channel in params 1 to 3.
     */
    private void processAudioLevel(final int cmd, CtBluetoothDeviceManagerCallbackWrapper callbackWrapper)
    {
        if (34 == cmd)
        {
            DeviceEventCallback cb = new DeviceEventCallback(DeviceEvent.eDeviceEvent_AudioLevelSupportReady);
            setChanged();
            notifyObservers(cb);
        }
        else if (35 == cmd)
        {
            byte controlId = Byte.parseByte(callbackWrapper.getParam(1).toString());
            short level = Short.parseShort(callbackWrapper.getParam(2).toString());
            byte channel = Byte.parseByte(callbackWrapper.getParam(3).toString());
            GetAudioLevelCallback cb = new GetAudioLevelCallback(controlId, level, channel);
            setChanged();
            notifyObservers(cb);
        }
    }

    private void processAudioMute(final int cmd, CtBluetoothDeviceManagerCallbackWrapper callbackWrapper)
    {
        byte controlId = Byte.parseByte(callbackWrapper.getParam(1).toString());
        // Boolean.parseBoolean returns true only for the text "true", ignoring case. Anything
        // else, including "1", reads as false.
        boolean state = Boolean.parseBoolean(callbackWrapper.getParam(2).toString());
        GetAudioMuteCallback cb = new GetAudioMuteCallback(controlId, state);
        setChanged();
        notifyObservers(cb);
    }

    /**
     * Sub-command 2 signals that supported-button data is ready. Sub-command 1 carries the current
     * button mask in param 2, parsed as long. Other sub-commands are ignored.
     */
    private void processGetHardwareButtonState(CtBluetoothDeviceManagerCallbackWrapper callbackWrapper)
    {
        int subCommand = Integer.parseInt(callbackWrapper.getParam(1).toString());
        if (subCommand == 2)
        {
            DeviceEventCallback cb = new DeviceEventCallback(DeviceEvent.eDeviceEvent_ButtonSupportedReady);
            setChanged();
            notifyObservers(cb);
        }
        else if (subCommand == 1)
        {
            long buttonMask = Long.parseLong(callbackWrapper.getParam(2).toString());
            GetHardwareButtonCallback cb = new GetHardwareButtonCallback(buttonMask);
            setChanged();
            notifyObservers(cb);
        }
    }

    /**
     * Registered on the manager in the constructor. It ignores updates from any other Observable
     * and any data that is neither a callback wrapper nor a manager event.
     */
    private Observer mObserver = new Observer()
    {
        @Override
        public void update(Observable observable, Object data)
        {
            CtUtilityLogger.i(TAG, "update()");
            if (observable.equals(mServices))
            {
                if (data instanceof CtBluetoothDeviceManagerCallbackWrapper)
                {
                    handleEvent((CtBluetoothDeviceManagerCallbackWrapper)data);
                }
                else if (data instanceof CtSoundCoreManager.EVENT)
                {
                    processSoundCoreMgrEvent((CtSoundCoreManager.EVENT)data);
                }
            }
        }
    };

    /**
     * Maps manager events to callbacks. Profile-ready carries 0 for speaker profiles and 1 for
     * microphone profiles. Preset events read the current index from the manager when the event
     * arrives. Events with no case produce no notification.
     */
    private void processSoundCoreMgrEvent(CtSoundCoreManager.EVENT event)
    {
        switch (event)
        {
            case INIT_SPEAKER_PROFILES_COMPLETE:
            {
                ProfileReadyCallback cb = new ProfileReadyCallback((byte) 0);
                setChanged();
                notifyObservers(cb);
                break;
            }
            case INIT_MICROPHONE_PROFILES_COMPLETE:
            {
                ProfileReadyCallback cb = new ProfileReadyCallback((byte) 1);
                setChanged();
                notifyObservers(cb);
                break;
            }
            case QUERY_FEATURE_COMPLETE:
            {
                DeviceEventCallback cb = new DeviceEventCallback(DeviceEvent.eDeviceEvent_DeviceReady);
                setChanged();
                notifyObservers(cb);
                break;
            }
            case CONTROL_STATE_ERROR:
            {
                DeviceEventCallback cb = new DeviceEventCallback(DeviceEvent.eDeviceEvent_ControlStateError);
                setChanged();
                notifyObservers(cb);
                break;
            }
            case CONTROL_STATE_REVOKED:
            {
                DeviceEventCallback cb = new DeviceEventCallback(DeviceEvent.eDeviceEvent_ControlRevoke);
                setChanged();
                notifyObservers(cb);
                break;
            }
            case EQ_PRESET_UPDATED:
            {
                int index = mServices.GetCurrentActiveGraphicEQPresetIndex();
                EQPresetCallback cb = new EQPresetCallback(index);
                setChanged();
                notifyObservers(cb);
                break;
            }
            case VFX_PRESET_READY:
            {
                int index = mServices.GetCurrentActiveVoiceFXPresetIndex();
                VFXPresetCallback cb = new VFXPresetCallback(index);
                setChanged();
                notifyObservers(cb);
                break;
            }
            case MIC_EQ_PRESET_READY:
            {
                int index = mServices.GetCurrentActiveMicEQPresetIndex();
                MicEQPresetCallback cb = new MicEQPresetCallback(index);
                setChanged();
                notifyObservers(cb);
                break;
            }
            case RFCOMM_CONNECT_FAILURE:
            {
                DeviceEventCallback cb = new DeviceEventCallback(DeviceEvent.eDeviceEvent_RFCommConnectFailure);
                setChanged();
                notifyObservers(cb);
                break;
            }
            case RFCOMM_DEVICE_SWITCH:
            {
                DeviceEventCallback cb = new DeviceEventCallback(DeviceEvent.eDeviceEvent_DeviceSwitched);
                setChanged();
                notifyObservers(cb);
                break;
            }
            case SPEAKER_CONFIGURATION_CHANGED:
            {
                DeviceEventCallback cb = new DeviceEventCallback(DeviceEvent.eDeviceEvent_SpeakerConfigurationChanged);
                setChanged();
                notifyObservers(cb);
                break;
            }
            case SPEAKER_PRESET_SUPPORT_CHANGED:
            {
                DeviceEventCallback cb = new DeviceEventCallback(DeviceEvent.eDeviceEvent_SpeakerPresetSupportChanged);
                setChanged();
                notifyObservers(cb);
                break;
            }
            case DEVICE_CONNECTED:
            {
                DeviceEventCallback cb = new DeviceEventCallback(DeviceEvent.eDeviceEvent_Connected);
                setChanged();
                notifyObservers(cb);
                break;
            }
            case DEVICE_DISCONNECTED:
            {
                DeviceEventCallback cb = new DeviceEventCallback(DeviceEvent.eDeviceEvent_Disconnected);
                setChanged();
                notifyObservers(cb);
                break;
            }
        }
    }

    /**
     * Inner thread that prepares a Looper and builds the static handler on itself. run then blocks
     * in Looper.loop until cancel quits it.
     */
    class HandlerCreationThread extends Thread
    {
        Looper myLooper;
        DeviceControl deviceControl;

        HandlerCreationThread(DeviceControl deviceControl)
        {
            this.deviceControl = deviceControl;
        }

        @Override
        public void run()
        {
            // prepare must come before the Handler is built, because a Handler created with no
            // Looper argument binds to the Looper of the thread that creates it.
            Looper.prepare();
            myLooper = Looper.myLooper();
            sHandler = new StaticHandler(deviceControl);
            Looper.loop();
        }

        /**
         * Quits the loop. myLooper is null until run has prepared it.
         */
        public void cancel()
        {
            myLooper.quit();
        }
    }

    /**
     * A static nested class that holds only a weak reference to the control, so a queued message
     * does not keep the control reachable. Messages that arrive after the target has been
     * collected are dropped.
     */
    static class StaticHandler extends Handler
    {

        private WeakReference<DeviceControl> mTarget = null;

        StaticHandler(DeviceControl target)
        {
            mTarget = new WeakReference<DeviceControl>(target);
        }

        @Override
        public void handleMessage(Message msg)
        {
            DeviceControl target = mTarget.get();
            if (target == null)
            {
                return;
            }

            switch (msg.what)
            {
                case MSG_PARAM_CALLBACK:
                {
                    // Uses the same setChanged and notifyObservers pair as the rest of the class,
                    // but observers run on the handler thread.
                    GetParamCallback cb = (GetParamCallback) msg.obj;
                    target.setChanged();
                    target.notifyObservers(cb);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * The state is true only for byte value 1. Zero and every other value read as false.
     */
    private void processAutoConnect(CtBluetoothDeviceManagerCallbackWrapper callbackWrapper)
    {
        byte value = Byte.parseByte(callbackWrapper.getParam(1).toString());
        boolean state = (value == 0x01);
        AutoConnectCallback cb = new AutoConnectCallback(state);
        setChanged();
        notifyObservers(cb);
    }

    /**
     * Sub-command 1 carries the status mask and sub-command 5 the availability mask, each parsed
     * as long from param 2. Other sub-commands are ignored. The two checks are independent ifs,
     * but at most one can match a given subCmd.
     */
    private void processFeatureControl(CtBluetoothDeviceManagerCallbackWrapper callbackWrapper)
    {
        byte subCmd = Byte.parseByte(callbackWrapper.getParam(1).toString());
        if (subCmd == 1)
        {
            long status = Long.parseLong(callbackWrapper.getParam(2).toString());
            GetFeatureControlStatusCallback cb = new GetFeatureControlStatusCallback(status);
            setChanged();
            notifyObservers(cb);
        }

        if (subCmd == 5)
        {
            long feature = Long.parseLong(callbackWrapper.getParam(2).toString());
            GetFeatureControlAvailabilityCallback cb = new GetFeatureControlAvailabilityCallback(feature);
            setChanged();
            notifyObservers(cb);
        }
    }

    /**
     * Param 2 holds the SoundCoreDefs LED mask, which is named status here, and param 3 holds its
     * value. An unknown mask returns without notifying anyone.
     */
    private void processLEDControl(CtBluetoothDeviceManagerCallbackWrapper callbackWrapper)
    {
        int status = Integer.parseInt(callbackWrapper.getParam(2).toString());
        int param = Integer.parseInt(callbackWrapper.getParam(3).toString());
        LED_CONTROL type;
        switch (status)
        {
            case SoundCoreDefs.SOUNDCORE_LED_CONTROL_MASK_ONOFF:
            {
                type = LED_CONTROL.ONOFF;
                break;
            }
            case SoundCoreDefs.SOUNDCORE_LED_CONTROL_MASK_PULSATION:
            {
                type = LED_CONTROL.PULSATION;
                break;
            }
            case SoundCoreDefs.SOUNDCORE_LED_CONTROL_MASK_INTENSITY:
            {
                type = LED_CONTROL.INTENSITY;
                break;
            }
            case SoundCoreDefs.SOUNDCORE_LED_CONTROL_MASK_COLOUR:
            {
                type = LED_CONTROL.COLOUR;
                break;
            }
            case SoundCoreDefs.SOUNDCORE_LED_CONTROL_MASK_DURATION:
            {
                type = LED_CONTROL.DURATION;
                break;
            }
            case SoundCoreDefs.SOUNDCORE_LED_CONTROL_MASK_COLOUR_CYCLE_MODE:
            {
                type = LED_CONTROL.COLOUR_CYCLE_MODE;
                break;
            }
            default:
            {
                return;
            }
        }

        LEDControlCallback cb = new LEDControlCallback(type, param);
        setChanged();
        notifyObservers(cb);
    }

    /**
     * Parses the option type, port number and port configuration from params 2 to 4 as integers,
     * then broadcasts them in a JackSelectorControlCallback.
     */
    private void processJackSelectorControl(CtBluetoothDeviceManagerCallbackWrapper callbackWrapper)
    {
        int optionType = Integer.parseInt(callbackWrapper.getParam(2).toString());
        int portNum    = Integer.parseInt(callbackWrapper.getParam(3).toString());
        int portConfig = Integer.parseInt(callbackWrapper.getParam(4).toString());

        JACK_SELECTOR_CONFIGURATION portConfiguration = JACK_SELECTOR_CONFIGURATION.UNKNOWN;
        if (portNum == JACK_SELECTOR_CONFIGURATION.LINE_IN.ordinal())
        {
            portConfiguration = JACK_SELECTOR_CONFIGURATION.LINE_IN;
        }
        else if (portNum == JACK_SELECTOR_CONFIGURATION.MIC_IN.ordinal())
        {
            portConfiguration = JACK_SELECTOR_CONFIGURATION.MIC_IN;
        }
        else if (portNum == JACK_SELECTOR_CONFIGURATION.OPTICAL_IN.ordinal())
        {
            portConfiguration = JACK_SELECTOR_CONFIGURATION.OPTICAL_IN;
        }

        JackSelectorControlCallback cb = new JackSelectorControlCallback(optionType, portConfiguration, portConfig);
        setChanged();
        notifyObservers(cb);
    }


    /**
     * The mode is updated before the switch, so it changes even for values that produce no
     * callback. Values other than 0x01, 0x02 and 0x04 return without notifying.
     */
    private void processSpeakerConfiguration(CtBluetoothDeviceManagerCallbackWrapper callbackWrapper)
    {
        final int SPEAKER_CONFIG_HEADPHONE = 0x01;
        final int SPEAKER_CONFIG_STEREO_2_0 = 0x02;
        final int SPEAKER_CONFIG_MULTI_CHANNEL_5_1 = 0x04;

        int config = Integer.parseInt(callbackWrapper.getParam(2).toString());
        SPEAKER_CONFIGURATION configuration;

        updateSpkHpMode(config);

        switch (config)
        {
            case SPEAKER_CONFIG_HEADPHONE:
            {
                configuration = SPEAKER_CONFIGURATION.HEADPHONES;
                break;
            }
            case SPEAKER_CONFIG_STEREO_2_0:
            {
                configuration = SPEAKER_CONFIGURATION.STEREO_2_0;
                break;
            }
            case SPEAKER_CONFIG_MULTI_CHANNEL_5_1:
            {
                configuration = SPEAKER_CONFIGURATION.MULTI_CHANNEL_5_1;
                break;
            }
            default:
            {
                return;
            }
        }

        SpeakerConfigurationCallback cb = new SpeakerConfigurationCallback(configuration);
        setChanged();
        notifyObservers(cb);
    }

    /**
     * Model and preset replies both carry the id in param 2, parsed as a short. A value outside
     * the short range throws.
     */
    private void processSpeakerModel(CtBluetoothDeviceManagerCallbackWrapper callbackWrapper)
    {
        short id = Short.parseShort(callbackWrapper.getParam(2).toString());
        SpeakerModelCallback cb = new SpeakerModelCallback(id);
        setChanged();
        notifyObservers(cb);
    }

    private void processSpeakerPreset(CtBluetoothDeviceManagerCallbackWrapper callbackWrapper)
    {
        short id = Short.parseShort(callbackWrapper.getParam(2).toString());
        SpeakerPresetCallback cb = new SpeakerPresetCallback(id);
        setChanged();
        notifyObservers(cb);
    }

    /**
     * Param 1 selects the data type. Type 1 parses param 2 as a UUID string, and type 2 parses it
     * as an integer distance. Other types return without notifying. UUID.fromString throws on
     * malformed text.
     */
    private void processDataStore(CtBluetoothDeviceManagerCallbackWrapper callbackWrapper)
    {
        int dataType = Integer.parseInt(callbackWrapper.getParam(1).toString());
        DataStoreCallback cb = null;
        switch (dataType)
        {
            case 1:
            {
                UUID deviceGuid = UUID.fromString(callbackWrapper.getParam(2).toString());
                cb = new DataStoreCallback(dataType, deviceGuid);
                break;
            }
            case 2:
            {
                int distance = Integer.parseInt(callbackWrapper.getParam(2).toString());
                cb = new DataStoreCallback(dataType, distance);
                break;
            }
            default:
                return;
        }

        setChanged();
        notifyObservers(cb);
    }
}
