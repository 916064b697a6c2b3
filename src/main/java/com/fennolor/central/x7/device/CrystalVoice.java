/*
 * Wraps a DeviceControl service for microphone and speaker voice processing: it checks which
 * sub-features the device supports and with what permission, requests their current values, writes
 * new values, and relays device callbacks to registered Listener objects. Reads are asynchronous,
 * because the get methods only ask the service, and the answers come back through mObserver, which
 * dispatches each callback by its type to a handler that notifies every listener. The class also
 * keeps FX and MicEQ preset lists for display, filled by the Add methods. The factory counts, set
 * by SetNumberOfFxFactoryPreset and setNumOfMicEQNames, should be set before preset callbacks
 * arrive, since the handlers check reported indices against them. cleanup nulls the service,
 * listener set and context, so nothing else should be called after it.
 */
package com.fennolor.central.x7.device;

import android.content.Context;
import android.util.SparseArray;

import com.fennolor.central.x7.R;
import com.fennolor.lib.soundcoreMgr.etParam;
import com.fennolor.lib.soundcoreMgr.etParamVIP;
import com.fennolor.lib.soundcoreMgr.stAudioControl;
import com.fennolor.lib.soundcoreMgr.stFeatureControl;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.logic.device.DeviceControl;
import com.fennolor.logic.device.GetAudioMuteCallback;
import com.fennolor.logic.device.GetFeatureControlStatusCallback;
import com.fennolor.logic.device.GetHardwareButtonCallback;
import com.fennolor.logic.device.GetParamCallback;
import com.fennolor.logic.device.MicEQPresetCallback;
import com.fennolor.logic.device.MicProperty;
import com.fennolor.logic.device.Property;
import com.fennolor.logic.device.SpkProperty;
import com.fennolor.logic.device.VFXPresetCallback;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class CrystalVoice {
    private static final String TAG = "CrystalVoice";

    private Context mContext;
    private DeviceControl mServices;
    private SharedObserverListeners<Listener> mListeners;
    /**
     * Single shared entry that stands for a device FX preset outside the factory range. It is
     * appended to or removed from mFxPresetsList, and lastIndexOf and remove locate it there.
     */
    private FxPresetItem mCustomPresetItem;

    /**
     * Backing list for the FX preset picker, returned live by getFxPresetsList. While the custom
     * entry is present it is always the last element, because addCustomPreset appends it.
     */
    private ArrayList<FxPresetItem> mFxPresetsList = new ArrayList<FxPresetItem>();
    private ArrayList<MicEQPresetItem> mMicEqPresetsList = new ArrayList<MicEQPresetItem>();

    /**
     * Number of factory FX presets. While it is 0, every index handleVFXPreset receives is treated
     * as custom.
     */
    private int mNumFactoryPresets = 0;
    /**
     * Number of MicEQ presets. While it is 0, handleMicEQPreset maps every index to -1.
     */
    private int mNumMicEQPresets = 0;

    /**
     * Listeners and callers use an offset from this minimum, not the raw angle. With the range
     * 20..180, offsets run 0..160.
     */
    public static final int VOICE_FOCUS_ANGLE_MIN = 20;
    public static final int VOICE_FOCUS_ANGLE_MAX = 180;

    public enum PresetType {
        FACTORY,
        USER,
        CUSTOM
    }

    /**
     * Pairs each constant with a numeric key from 0 to 7, so LOOKUP can translate in both
     * directions.
     */
    public enum Setting {
        MALCOLM_SUBFEATURE_VOICE_FX(0),
        MALCOLM_SUBFEATURE_MIC_SVM(1),
        MALCOLM_SUBFEATURE_NOISE_CANCELLATION(2),
        MALCOLM_SUBFEATURE_AEC(3),
        MALCOLM_SUBFEATURE_VOICE_FOCUS(4),
        MALCOLM_SUBFEATURE_BT_FAREND_NOISE_REDUCTION(5),
        MALCOLM_SUBFEATURE_DUALMIC_END_FIRING(6),
        FEATURE_CONTROL_MASK_ANC(7);

        static final SparseArray<Setting> LOOKUP = new SparseArray<Setting>();

        int mSetting;

        static {
            Setting[] settings = values();
            for (Setting setting : settings) {
                LOOKUP.put(setting.mSetting, setting);
            }
        }

        Setting(int setting) {
            mSetting = setting;
        }

        /**
         * Returns null for a key no constant uses, because SparseArray.get returns null for
         * missing keys.
         */
        public static Setting lookup(int value) {
            return LOOKUP.get(value);
        }

        /**
         * Every constant is put into LOOKUP by the static block, so indexOfValue finds a position
         * whose key is then returned.
         */
        public static int lookupKey(Setting setting) {
            int index = LOOKUP.indexOfValue(setting);
            return LOOKUP.keyAt(index);
        }
    }

    public CrystalVoice(Context context, DeviceControl services) {
        mContext = context;
        mServices = services;
        // mObserver is a field initializer, so it is already set when the constructor body hands
        // it to the listener set.
        mListeners = new SharedObserverListeners<CrystalVoice.Listener>(mServices, mObserver);
        // Index -1 keeps the custom entry apart from factory indices, which start at 0. Its label
        // comes from resources, so the context must be non-null here.
        mCustomPresetItem = new FxPresetItem(-1, PresetType.CUSTOM, mContext.getString(R.string.custom));
    }

    /**
     * Builds a fresh list from the service's names, with each item's index equal to its array
     * position, for example the third name gets index 2. It does not touch mMicEqPresetsList.
     */
    public ArrayList<MicEQPresetItem> getMicEQFactoryPresetsList() {
        String presetNames[] = mServices.miceqNames();
        ArrayList<MicEQPresetItem> list = new ArrayList<MicEQPresetItem>();

        for (int i = 0; i < presetNames.length; i++) {
            list.add(new MicEQPresetItem(i, PresetType.FACTORY, presetNames[i]));
        }

        return list;
    }

    /**
     * Same scheme as the MicEQ list, using fxNames. The result is not stored;
     * AddFxFactoryPresetList is what replaces mFxPresetsList.
     */
    public ArrayList<FxPresetItem> getFactoryPresetsList() {
        String presetNames[] = mServices.fxNames();
        ArrayList<FxPresetItem> list = new ArrayList<FxPresetItem>();

        for (int i = 0; i < presetNames.length; i++) {
            list.add(new FxPresetItem(i, PresetType.FACTORY, presetNames[i]));
        }

        return list;
    }

    /**
     * Only the first branch tests for null, but instanceof is false for null, so the other
     * branches also skip it. Callback types that match no branch are ignored.
     */
    private Observer mObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (data != null && data instanceof GetParamCallback) {
                handleData((GetParamCallback) data);
            } else if (data instanceof GetHardwareButtonCallback) {
                handleHardwareButton((GetHardwareButtonCallback) data);
            } else if (data instanceof VFXPresetCallback) {
                handleVFXPreset((VFXPresetCallback) data);
            } else if (data instanceof GetFeatureControlStatusCallback) {
                handleFeatureControlStatus((GetFeatureControlStatusCallback) data);
            } else if (data instanceof MicEQPresetCallback) {
                handleMicEQPreset((MicEQPresetCallback) data);
            } else if (data instanceof GetAudioMuteCallback) {
                handleAudioMuteData((GetAudioMuteCallback) data);
            }
        }
    };

    void cleanupListeners() {
        CtUtilityLogger.v(TAG, "cleanupListeners()");

        mListeners.cleanupListeners();
    }

    /**
     * After this call mServices, mListeners and mContext are null, so any later method that
     * reaches them throws a NullPointerException.
     */
    void cleanup() {
        CtUtilityLogger.v(TAG, "cleanup()");

        cleanupListeners();

        mListeners = null;
        mServices = null;
        mContext = null;
    }

    public void addListener(Listener listener) {
        mListeners.addListener(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.removeListener(listener);
    }

    // Feature Support
    public boolean supportMicEQ() {
        return mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_MIC_EQ);
    }

    public boolean supportVoiceFX() {
        return mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_VOICE_FX);
    }

    public boolean supportMicSVM() {
        return mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_MIC_SVM);
    }

    public boolean supportNoiseReduction() {
        return mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_NOISE_CANCELLATION);
    }

    public boolean supportAEC() {
        return mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_AEC);
    }

    public boolean supportVoiceFocus() {
        return mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_VOICE_FOCUS);
    }

    public boolean supportBTFarEndNoiseReduction() {
        return mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_BT_FAREND_NOISE_REDUCTION);
    }

    public boolean supportDualMicEndFiring() {
        return mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_DUALMIC_END_FIRING);
    }

    public boolean supportANC() {
        return mServices.isFeatureControlSupported(stFeatureControl.Feature.ANC);
    }

    // Feature Permission
    public boolean isBTFarEndNoiseReductionEnableBrandingOnly() {
        return (mServices.getMalcolmParamPermission(etParam.eParamLineNoiseReduction_Enable) ==
                DeviceControl.MalcolmParamPermission.NO_ACCESS);
    }

    public boolean isBTFarEndNoiseReductionEnableReadOnly() {
        return (mServices.getMalcolmParamPermission(etParam.eParamLineNoiseReduction_Enable) ==
                DeviceControl.MalcolmParamPermission.READ_ONLY);
    }

    public boolean isAECEnableBrandingOnly() {
        return (mServices.getMalcolmParamPermission(etParamVIP.eParamVIPACE_Enable) ==
                DeviceControl.MalcolmParamPermission.NO_ACCESS);
    }

    public boolean isAECEnableReadOnly() {
        return (mServices.getMalcolmParamPermission(etParamVIP.eParamVIPACE_Enable) ==
                DeviceControl.MalcolmParamPermission.READ_ONLY);
    }
    
    public boolean isANCEnableReadOnly() {
        return (mServices.getFeatureControlPermission(stFeatureControl.Feature.ANC) ==
                stFeatureControl.Permission.READ_ONLY);
    }

    /**
     * Requests only the properties of supported features. Mic and speaker properties are separate
     * types, so they go in two calls, and an empty list sends no request at all. Values come back
     * later as a GetParamCallback and reach listeners through handleData.
     */
    public void getCrystalVoiceSettings() {
        ArrayList<MicProperty> micProperties = new ArrayList<MicProperty>();
        ArrayList<SpkProperty> spkProperties = new ArrayList<SpkProperty>();

        if (supportVoiceFX()) {
            micProperties.add(MicProperty.VoiceFx.Enable);
        }

        if (supportMicSVM()) {
            micProperties.add(MicProperty.SmartVol.Enable);
            micProperties.add(MicProperty.SmartVol.Level);
        }

        if (supportNoiseReduction()) {
            micProperties.add(MicProperty.NoiseReduction.Enable);
        }

        // AEC needs both support and a permission other than NO_ACCESS. READ_ONLY still gets read.
        if (supportAEC() && !isAECEnableBrandingOnly()) {
            micProperties.add(MicProperty.Aec.Enable);
        }

        if (supportBTFarEndNoiseReduction() && !isBTFarEndNoiseReductionEnableBrandingOnly()) {
            spkProperties.add(SpkProperty.BTFarEndNoiseReduction.Enable);
        }

        if (supportVoiceFocus()) {
            micProperties.add(MicProperty.VoiceFocus.Enable);
            micProperties.add(MicProperty.VoiceFocus.Angle);
        }

        if (supportMicEQ()) {
            micProperties.add(MicProperty.MicEQ.Enable);
        }

        if (micProperties.size() > 0) {
            MicProperty properties[] = micProperties.toArray(new MicProperty[micProperties.size()]);
            mServices.getProperties(properties);
        }

        if (spkProperties.size() > 0) {
            SpkProperty properties[] = spkProperties.toArray(new SpkProperty[spkProperties.size()]);
            mServices.getProperties(properties);
        }
    }

    public void getMicEQSettings() {
        if (supportMicEQ()) {
            mServices.getMicEQSettings();
        }
    }

    public void getVoiceFxSettings() {
        if (supportVoiceFX()) {
            mServices.getFxSettings();
        }
    }
    
    public void getFeatureControlSettings() {
        if (supportANC()) {
            mServices.getFeatureControlStatus();
        }
    }
    
    /**
     * Returns the internal list itself, so changes a caller makes show up here.
     */
    public ArrayList<MicEQPresetItem> getMicEqPresetsList() {
        return mMicEqPresetsList;
    }

    public ArrayList<FxPresetItem> getFxPresetsList() {
        return mFxPresetsList;
    }
    
    // Voice FX
    public void setFxEnable(boolean enable) {
        // Listeners are told at once, without waiting for the device to report the new value.
        mServices.setProperty(MicProperty.VoiceFx.Enable, enable);

        for (Listener listener : mListeners.getCopy()) {
            listener.updateFxEnable(enable);
        }
    }

    /**
     * A preset chosen by index is a factory preset, so any custom entry is dropped first.
     * Listeners then refresh the list before they receive the selection.
     */
    public void setFxPreset(int index) {
        mServices.setFxPreset(index);

        removeCustomPreset();
        updateFxPresetSelection(index);
    }

    private boolean addCustomPreset() {
        // lastIndexOf below 0 means the custom entry is absent, which keeps at most one copy in
        // the list. Listeners are notified only when the list actually changes.
        boolean addedCustom = (mFxPresetsList.lastIndexOf(mCustomPresetItem) < 0);

        if (addedCustom) {
            mFxPresetsList.add(mCustomPresetItem);
            updateFxPresetList();
        }

        return addedCustom;
    }

    private boolean removeCustomPreset() {
        boolean removed = mFxPresetsList.remove(mCustomPresetItem);

        if (removed) {
            updateFxPresetList();
        }

        return removed;
    }

    private void updateFxPresetList() {
        for (Listener listener : mListeners.getCopy()) {
            listener.updateFxPresetList();
        }
    }

    private void updateFxPresetSelection(int index) {
        for (Listener listener : mListeners.getCopy()) {
            listener.updateFxSelection(index);
        }
    }

    /**
     * The stored count bounds the indices accepted in handleMicEQPreset, and it is also forwarded
     * to the service.
     */
    public void setNumOfMicEQNames(int num) {
        mNumMicEQPresets = num;
        mServices.setNumOfMicEQNames(mNumMicEQPresets);

    }

    // MicEQ
    public void setMicEQEnable(boolean enable) {
        mServices.setProperty(MicProperty.MicEQ.Enable, enable);
    }

    public void setMicEQPreset(int index) {
        mServices.setMicEQPreset(index);

        updateMicEQPresetSelection(index);
    }

    private void updateMicEQPresetSelection(int index) {
        for (Listener listener : mListeners.getCopy()) {
            listener.updateMicEQSelection(index);
        }
    }

    // Smart Volume
    public void setSmartVolEnable(boolean enable) {
        mServices.setProperty(MicProperty.SmartVol.Enable, enable);
    }

    public void setSmartVolLevel(int level) {
        // Converts a percentage to a fraction, for example 75 becomes 0.75. On reads, listeners
        // receive percentValue.
        float value = level / (float) 100;
        mServices.setProperty(MicProperty.SmartVol.Level, value);
    }

    // Acoustic Echo Cancelation
    public void setAecEnable(boolean enable) {
        mServices.setProperty(MicProperty.Aec.Enable, enable);
    }

    public void setBTFarEndNoiseReductionEnable(boolean enable) {
        mServices.setProperty(SpkProperty.BTFarEndNoiseReduction.Enable, enable);
    }

    public void setVoiceFocusEnable(boolean enable) {
        mServices.setProperty(MicProperty.VoiceFocus.Enable, enable);
    }

    public void setVoiceFocusAngle(int angle) {
        // Adds the minimum angle back, for example offset 40 is sent as 60. handleParam subtracts
        // it again.
        mServices.setProperty(MicProperty.VoiceFocus.Angle, angle + VOICE_FOCUS_ANGLE_MIN);
    }

    public void setNoiseReductionEnable(boolean enable) {
        mServices.setProperty(MicProperty.NoiseReduction.Enable, enable);
    }
    
    public void setAncEnable(boolean enable) {
        mServices.setFeatureControlState(stFeatureControl.Feature.ANC, enable);
    }
    
    /**
     * The outer loop is over listeners, so each listener receives every param of the callback in
     * order before the next listener does.
     */
    private void handleData(GetParamCallback callback) {
        for (Listener listener : mListeners.getCopy()) {
            for (GetParamCallback.ParamData data : callback.params()) {
                handleParam(listener, data);
            }
        }
    }

    /**
     * Properties that match no branch are ignored, so a callback can carry values this class does
     * not show.
     */
    private void handleParam(Listener listener, GetParamCallback.ParamData data) {
        Property prop = data.property();
        if (null == prop) {
            CtUtilityLogger.d(TAG, "handleParam() - null property in callback");
            return;
        }

        if (prop.equals(MicProperty.VoiceFx.Enable)) {
            listener.updateFxEnable(data.boolValue());
        } else if (prop.equals(MicProperty.SmartVol.Enable)) {
            listener.updateSmartVolEnable(data.boolValue());
        } else if (prop.equals(MicProperty.SmartVol.Level)) {
            listener.updateSmartVolLevel(data.percentValue());
        } else if (prop.equals(MicProperty.Aec.Enable)) {
            listener.updateAecEnable(data.boolValue());
        } else if (prop.equals(MicProperty.VoiceFocus.Enable)) {
            listener.updateVoiceFocusEnable(data.boolValue());
        } else if (prop.equals(MicProperty.VoiceFocus.Angle)) {
            // Reverses the offset applied in setVoiceFocusAngle, for example 60 read from the
            // device becomes 40.
            listener.updateVoiceFocusAngle(data.intValue() - VOICE_FOCUS_ANGLE_MIN);
        } else if (prop.equals(MicProperty.NoiseReduction.Enable)) {
            listener.updateNoiseReductionEnable(data.boolValue());
        } else if (prop.equals(MicProperty.MicEQ.Enable)) {
            listener.updateMicEQEnable(data.boolValue());
        } else if (prop.equals(SpkProperty.BTFarEndNoiseReduction.Enable)) {
            listener.updateBTFarEndNoiseReductionEnable(data.boolValue());
        }
    }

    private void handleMicEQPreset(MicEQPresetCallback data) {
        int MicEQPresetIndex = data.preset();

        CtUtilityLogger.v(TAG, "handleMicEQPreset() - MicEQPresetIndex:" + MicEQPresetIndex);

        int last = mNumMicEQPresets;

        // Out-of-range indices select the last preset. With 5 presets, both -1 and 7 become 4, and
        // with a count of 0 the selection becomes -1.
        if (MicEQPresetIndex < 0 || MicEQPresetIndex >= mNumMicEQPresets) {
            MicEQPresetIndex = last - 1;
        }

        CtUtilityLogger.v(TAG, "handleMicEQPreset() - MicEQPresetIndex:" + MicEQPresetIndex);

        updateMicEQPresetSelection(MicEQPresetIndex);
    }

    private void handleVFXPreset(VFXPresetCallback data) {

        int fxPresetIndex = data.preset();

        CtUtilityLogger.v(TAG, "handleVFXPreset() - fxPresetIndex:" + fxPresetIndex);
        CtUtilityLogger.v(TAG, "handleVFXPreset() - mNumFactoryPresets:" + mNumFactoryPresets);
        // An index inside the factory range removes the custom entry. Any other index, for example
        // 9 with 6 factory presets, appends the custom entry if it is missing and selects the last
        // position. With a six-item list that position is 6.
        if (fxPresetIndex >= 0 && fxPresetIndex < mNumFactoryPresets) {
            removeCustomPreset();
        } else {
            addCustomPreset();
            // Update fxPresetIndex to the last of mFxPresetsList
            fxPresetIndex = mFxPresetsList.size() - 1;
        }

        CtUtilityLogger.v(TAG, "handleVFXPreset() - fxPresetIndex:" + fxPresetIndex);

        updateFxPresetSelection(fxPresetIndex);
    }

    private void handleHardwareButton(GetHardwareButtonCallback button) {
        // state bit masks differ from the button ids passed to isButtonSupported()
        boolean vipMasterEnable = (button.state() & 0x10000L) != 0;

        boolean voiceFocusEnable = (button.state() & 8L) != 0;

        boolean noiseReductionEnable = (button.state() & 0x100L) != 0;

        // For each listener, only the features whose hardware button the service reports as
        // supported are pushed.
        for (Listener listener : mListeners.getCopy()) {
            if (mServices.isButtonSupported(DeviceControl.BUTTON_VIP)) {
                listener.updateVIPMasterEnable(vipMasterEnable);
            }

            if (mServices.isButtonSupported(DeviceControl.BUTTON_VOICE_FOCUS)) {
                listener.updateVoiceFocusEnable(voiceFocusEnable);
            }

            if (mServices.isButtonSupported(DeviceControl.BUTTON_NOISE_REDUCTION)) {
                listener.updateNoiseReductionEnable(noiseReductionEnable);
            }
        }
    }
    
    private void handleFeatureControlStatus(GetFeatureControlStatusCallback status) {
        for (Listener listener : mListeners.getCopy()) {
            // Every listener gets the ANC flag, tested from a single bit of the status value.
            listener.updateAncEnable((status.status() & 4L) != 0);
        }
    }

    private void handleAudioMuteData(GetAudioMuteCallback callback) {
        CtUtilityLogger.v(TAG, "handleAudioMuteData() index: " + callback.index() + " state: " + callback
                .state()); 

        byte audiocontrolindex = callback.index();
        boolean micAudioMute = callback.state();
        
        // The callback index is a position in the service's audio control list. The size check
        // skips indices beyond it, and a null list is skipped as well.
        ArrayList<stAudioControl> audiocontrol = mServices.getAudioControl();
        
        if (audiocontrol!= null && audiocontrol.size() > audiocontrolindex) {
            // Only an audio control whose type is 3 produces a mute update for listeners.
            if (audiocontrol.get(audiocontrolindex).getType() == 3){
                for (Listener listener : mListeners.getCopy()) {
                    listener.updateMicAudioControlMute(micAudioMute);
                }
            }
        }
    }

    /**
     * Sets the boundary handleVFXPreset uses to tell factory indices from custom ones.
     */
    public void SetNumberOfFxFactoryPreset(int numberOfPreset) {
        mNumFactoryPresets = numberOfPreset;
    }

    public void AddFxFactoryPresetList(ArrayList<FxPresetItem> fxPresetList) {
        // Clearing also drops any custom entry, so the list holds exactly the given factory items
        // afterwards.
        mFxPresetsList.clear();
        mFxPresetsList.addAll(fxPresetList);
    }

    public void AddMicEqFactoryPresetList(ArrayList<MicEQPresetItem> micEqPresetList) {
        mMicEqPresetsList.clear();
        mMicEqPresetsList.addAll(micEqPresetList);
    }

    /**
     * Receives the values this class reads or writes. Selection indices are positions in the
     * preset lists, and updateVoiceFocusAngle receives an offset from VOICE_FOCUS_ANGLE_MIN.
     */
    public interface Listener {
        public void updateMicAudioControlMute(boolean mute);

        public void updateFxEnable(boolean enable);

        public void updateFxSelection(int index);

        public void updateFxPresetList();

        public void updateMicEQEnable(boolean enable);

        public void updateMicEQSelection(int index);

        public void updateSmartVolEnable(boolean enable);

        public void updateSmartVolLevel(int level);

        public void updateAecEnable(boolean enable);

        public void updateBTFarEndNoiseReductionEnable(boolean enable);

        public void updateVoiceFocusEnable(boolean enable);

        public void updateVoiceFocusAngle(int angle);

        public void updateNoiseReductionEnable(boolean enable);
        
        public void updateVIPMasterEnable(boolean enable);
        
        public void updateAncEnable(boolean enable);
    }
}
