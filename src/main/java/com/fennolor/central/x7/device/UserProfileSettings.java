/*
 * Keeps the list of audio profiles for the connected device in step with the device's live
 * settings. initUserProfileSettings builds mProfileList from the device's factory profiles, then
 * its user profiles, and prepares a custom entry that is appended only when the live settings
 * match no stored profile; many methods turn a list index into a user-list index by subtracting
 * the factory count, so that order must hold. initCurrentProfile must come next: it requests every
 * supported setting, and the callbacks routed through mObserver fill mCurrentProfile and set bits
 * in mCurrentSettingsMask until the mask is back to -1, when the saved profile or a matching one
 * is selected. After that, a callback that changes a value moves the selection to the custom
 * entry, while setUserProfile, add, update, remove, import and export change the device, the
 * cached lists, the saved GUID and the listeners together.
 */
package com.fennolor.central.x7.device;

import android.content.Context;

import com.fennolor.central.x7.R;
import com.fennolor.central.x7.SharedPreferenceConstants;
import com.fennolor.lib.userprofilesMgr.CtUserProfileItem;
import com.fennolor.lib.utility.CtUtilityFile;
import com.fennolor.lib.utility.CtUtilityGraphics;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilitySharedPreference;
import com.fennolor.lib.utility.CtUtilityString;
import com.fennolor.logic.device.DDDProperty;
import com.fennolor.logic.device.DeviceControl;
import com.fennolor.logic.device.EQPresetCallback;
import com.fennolor.logic.device.GetHardwareButtonCallback;
import com.fennolor.logic.device.GetParamCallback;
import com.fennolor.logic.device.MicEQPresetCallback;
import com.fennolor.logic.device.MicProperty;
import com.fennolor.logic.device.Property;
import com.fennolor.logic.device.SpkProperty;
import com.fennolor.logic.device.VFXPresetCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

/**
 * Every index held in mCurrentProfileIndex or passed to the public methods refers to mProfileList;
 * the custom entry is appended at the end, and addUserProfile removes it after appending a new
 * user entry, so user entries stay ahead of it.
 */
public class UserProfileSettings {
    private static final String TAG                 = "UserProfileSettings";

    /**
     * GUID of the custom entry, and the default getLastProfileIndex reads when no GUID has been
     * saved; that scan skips CUSTOM entries, so the default gives -1 unless a factory or user
     * profile carries the same GUID.
     */
    public static final String  CUSTOM_PROFILE_GUID = "00000000000000000000000000000000";
    /**
     * The only file version validateImportFile accepts and the version exportCurrentProfile stamps
     * on each export; 2.0 is exact as a float, so the != test matches a file written with this
     * value.
     */
    public static final float   VALID_IMPORT_FILE_VERSION = (float)2.0;

    /**
     * Builds mCurrentDeviceID from four-digit uppercase hex IDs, e.g. vendor 0x1A2 and product 0xB
     * give USB_VID_01A2_PID_000B; the profile lookups, the import check and exports all use that
     * string.
     */
    private static final String DEVICE_USB_ID_FORMAT = "USB_VID_%s_PID_%s";

    // Bits of mCurrentSettingsMask, one per setting read back from the device.
    private static final long SPK_CMSS_ENABLE        = 1L;
    private static final long SPK_CMSS_LEVEL         = 2L;
    private static final long SPK_CRYSTALIZER_ENABLE = 4L;
    private static final long SPK_CRYSTALIZER_LEVEL  = 8L;
    private static final long SPK_XBASS_ENABLE       = 16L;
    private static final long SPK_XBASS_LEVEL        = 32L;
    private static final long SPK_XBASS_CROSSFREQ    = 64L;
    private static final long SPK_SVM_ENABLE         = 128L;
    private static final long SPK_SVM_LEVEL          = 256L;
    private static final long SPK_SVM_MODE           = 512L;
    private static final long SPK_DIALOGPLUS_ENABLE  = 1024L;
    private static final long SPK_DIALOGPLUS_LEVEL   = 2048L;
    private static final long SPK_BASSMGT_ENABLE     = 4096L;
    private static final long SPK_BASSMGT_CROSSFREQ  = 8192L;
    private static final long SPK_BASSMGT_GAIN       = 16384L;
    private static final long SPK_EQ_ENABLE          = 32768L;
    private static final long SPK_EQ_PREAMP          = 65536L;
    private static final long SPK_EQ_BAND0           = 131072L;
    private static final long SPK_EQ_BAND1           = 262144L;
    private static final long SPK_EQ_BAND2           = 524288L;
    private static final long SPK_EQ_BAND3           = 1048576L;
    private static final long SPK_EQ_BAND4           = 2097152L;
    private static final long SPK_EQ_BAND5           = 4194304L;
    private static final long SPK_EQ_BAND6           = 8388608L;
    private static final long SPK_EQ_BAND7           = 16777216L;
    private static final long SPK_EQ_BAND8           = 33554432L;
    private static final long SPK_EQ_BAND9           = 67108864L;
    /**
     * Microphone settings start at bit 27, after the 27 speaker bits above; MIC_VOICEFX_PRESET and
     * MIC_EQ_PRESET are set by the preset handlers rather than by handleParam.
     */
    private static final long MIC_VOICEFX_ENABLE     = 134217728L;
    private static final long MIC_VOICEFX_PRESET     = 268435456L;
    private static final long MIC_SVM_ENABLE         = 536870912L;
    private static final long MIC_SVM_LEVEL          = 1073741824L;
    /**
     * 2^31 is one past Integer.MAX_VALUE, so from here on the bits fit only because the constants
     * and the mask are long; the L suffix is needed for the literal to compile.
     */
    private static final long MIC_NR_ENABLE          = 2147483648L;
    private static final long MIC_VOICEFOCUS_ENABLE  = 4294967296L;
    private static final long MIC_VOICEFOCUS_ANGLE   = 8589934592L;
    private static final long MIC_AEC_ENABLE         = 17179869184L;

    private static final long MIC_EQ_ENABLE          = 34359738368L;
    private static final long MIC_EQ_PRESET          = 68719476736L;

    /**
     * Bit 37 is the highest in use; bits 38 to 63 are never cleared, so they stay set and let the
     * mask equal -1 once every cleared bit has been set again.
     */
    private static final long DDD_DRC_MODE           = 137438953472L;

    /**
     * Kind of each mProfileList entry: FACTORY and USER entries mirror the device's factory and
     * user lists, CUSTOM is the single mCustomProfileItem standing for live settings that match no
     * stored profile.
     */
    public enum ProfileType {
        FACTORY,
        USER,
        CUSTOM
    }

    /**
     * Value of mUserProfileAction; the param and preset handlers treat anything but NONE as a
     * pending read-back, and only INIT has a completion step in their switch statements.
     */
    public enum ACTION {
        INIT,
        ADD,
        UPDATE,
        EXPORT,
        NONE
    }

    /**
     * Outcome of validateImportFile, from which the caller chooses importNewProfile or
     * importIntoExistingProfile.
     */
    public static class ImportResult {
        public enum Result {
            IMPORT_FILE_OK,
            IMPORT_FILE_NOT_VALID,
            IMPORT_FILE_NOT_COMPATIBLE,
            PROFILE_ALREADY_EXISTS
        }

        public Result   mResult;
        /**
         * Combined mProfileList index of the user profile with the same name, set only with
         * PROFILE_ALREADY_EXISTS; -1 otherwise.
         */
        public int      mProfileIndex;

        public ImportResult() {}

        public ImportResult(Result result, int profileIndex) {
            mResult = result;
            mProfileIndex = profileIndex;
        }
    }

    /**
     * Handed to every listener by exportUserProfileToFile; mFile is the target file whether or not
     * the write succeeded.
     */
    public static class ExportResult {
        public enum Result {
            SUCCESS,
            WRITE_ERROR
        }

        public Result   mResult;
        public File     mFile;

        public ExportResult() {}

        public ExportResult(Result result, File file) {
            mResult = result;
            mFile = file;
        }
    }

    /***********************************************************************************************
     * Listener
     **********************************************************************************************/
    public interface Listener {
        /**
         * Called from handleCurrentProfileInitComplete once the INIT read-back has finished and
         * mCurrentProfileIndex has been chosen.
         */
        void updateUserProfileInitComplete();

        /**
         * Called after the custom entry is added or removed, or after a user entry is added while
         * no custom entry was listed.
         */
        void updateUserProfileList();

        /**
         * Called after most selection changes and after an avatar change; the selection made at
         * the end of INIT is reported through updateUserProfileInitComplete instead.
         */
        void updateUserProfileSelection();

        /**
         * Called once per export attempt that reaches the write, with SUCCESS or WRITE_ERROR.
         */
        void updateUserProfileExportResult(ExportResult result);
    }

    /**
     * Used for the custom entry's name, the shared preferences and the app files directory; set to
     * null by cleanup.
     */
    private Context                             mContext;
    /**
     * Index into mProfileList, -1 until a profile is selected; it is stored without bounds checks,
     * so callers keep it in range.
     */
    private int                                 mCurrentProfileIndex = -1;
    /**
     * Factory entries first, then user entries, then the custom entry when present; a user entry
     * at index i sits at i - mFactoryProfileList.size() in mUserProfileList, e.g. index 4 with
     * three factory profiles is user entry 1.
     */
    private ArrayList<UserProfileItem>          mProfileList = new ArrayList<UserProfileItem>();
    /**
     * Live copy of the device's settings: replaced by a copy of a profile when one is applied or
     * matched, then edited in place by the callback handlers; adding a profile or exporting the
     * custom entry reads it.
     */
    private CtUserProfileItem                   mCurrentProfile = new CtUserProfileItem();
    /**
     * Set by initUserProfileSettings; a different value there triggers a full rebuild of the
     * lists.
     */
    private String                              mCurrentDeviceID;
    /**
     * As returned by the device for mCurrentDeviceID; may be null, which the loops in
     * initUserProfileSettings allow for.
     */
    private ArrayList<CtUserProfileItem>        mFactoryProfileList = new ArrayList<CtUserProfileItem>();
    private ArrayList<CtUserProfileItem>        mUserProfileList = new ArrayList<CtUserProfileItem>();
    private SharedObserverListeners<Listener>   mListeners;
    private boolean                             mInitialized = false;
    /**
     * Guards mUserProfileAction and mCurrentSettingsMask between initCurrentProfile and
     * handleParam, handleVFXPreset and handleMicEQPreset, so those handlers cannot judge
     * completion while the mask is being rebuilt.
     */
    private Object                              mUserProfileActionLock = new Object();
    private ACTION                              mUserProfileAction = ACTION.NONE;
    /**
     * Reset to -1; getCurrentDeviceSettings clears one bit per requested value and each answer
     * sets its bit again, so -1 means every requested value has arrived. Bits of unsupported
     * features are never cleared.
     */
    private long                                mCurrentSettingsMask = -1;
    /**
     * One instance per device, added to and removed from mProfileList; it is a UserProfileItem and
     * never enters the CtUserProfileItem lists, so it has no stored settings.
     */
    private UserProfileItem                     mCustomProfileItem;
    /**
     * Number of hardware-button callbacks to let pass, set by setProfileToDevice for each
     * noise-reduction or voice-focus switch it sends, so that many callbacks after applying a
     * profile do not move the selection to the custom entry.
     */
    private int                                 mHardwareButtonParamCount = 0;

    /**
     * Device control used for every read, write and profile store; set to null by cleanup.
     */
    DeviceControl                               mServices;
    File                                        mExportFile = null;

    /**
     * Routes device callbacks by their runtime type to the handlers below, which write the
     * received values into mCurrentProfile; null and unrecognised objects are dropped.
     */
    private Observer mObserver = new Observer() {
        @Override
        public void update(Observable observable, Object object) {
            if (object == null)
                return;

            if (object instanceof GetParamCallback) {
                GetParamCallback callback = (GetParamCallback)object;
                handleGetParam(callback);
            } else if (object instanceof GetHardwareButtonCallback) {
                GetHardwareButtonCallback callback = (GetHardwareButtonCallback)object;
                handleHardwareButton(callback);
            } else if (object instanceof VFXPresetCallback) {
                VFXPresetCallback callback = (VFXPresetCallback)object;
                handleVFXPreset(callback);
            } else if (object instanceof MicEQPresetCallback) {
                MicEQPresetCallback callback = (MicEQPresetCallback)object;
                handleMicEQPreset(callback);
            } else if (object instanceof EQPresetCallback) {
                EQPresetCallback callback = (EQPresetCallback)object;
                handleEQPreset(callback);
            }
        }
    };

    /***********************************************************************************************
     * Constructor
     **********************************************************************************************/
    public UserProfileSettings(Context context, DeviceControl services) {
        // mObserver is handed over only here, together with the same device control, and
        // addListener and removeListener also go through this SharedObserverListeners.
        mContext = context;
        mServices = services;
        mListeners = new SharedObserverListeners<Listener>(mServices, mObserver);
    }

    /***********************************************************************************************
     *  Clean up
     **********************************************************************************************/
    void cleanupListeners() {
        CtUtilityLogger.v(TAG, "cleanupListeners()");
        mListeners.cleanupListeners();
    }

    /**
     * Drops the listeners and then the references this object works with; any later call that
     * reaches mServices, mContext or mListeners fails with a NullPointerException, so this must be
     * the last call.
     */
    void cleanup() {
        CtUtilityLogger.v(TAG, "cleanup()");
        cleanupListeners();
        mListeners = null;
        mServices = null;
        mContext = null;
    }

    /***********************************************************************************************
     * Public Methods
     **********************************************************************************************/
    public void addListener(Listener listener) {
        mListeners.addListener(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.removeListener(listener);
    }

    /**
     * Rebuilds only when the formatted ID differs, ignoring case, from the last one; a call for
     * the same device keeps the list, selection and custom entry and only sets mInitialized. The
     * live settings are not read here; initCurrentProfile does that next.
     */
    public void initUserProfileSettings() {
        CtUtilityLogger.v(TAG, "initUserProfileSettings()");

        int     vendorId = mServices.getVendorId();
        int     deviceId = mServices.getDeviceId();

        // %04X pads to four uppercase hex digits, so IDs up to 0xFFFF give fixed-width strings;
        // larger values print more digits.
        String  vendorIdString = String.format("%04X", vendorId);
        String  deviceIdString = String.format("%04X", deviceId);
        String  deviceIDTemp = String.format(DEVICE_USB_ID_FORMAT,
                                             vendorIdString,
                                             deviceIdString);

        if (deviceIDTemp != null && (mCurrentDeviceID == null || !mCurrentDeviceID.equalsIgnoreCase(deviceIDTemp))) {
            // While false, getUserProfileItemList returns null and the guarded public actions do
            // nothing.
            mInitialized = false;
            mCurrentDeviceID = deviceIDTemp;
            mCurrentProfileIndex = -1;
            // Clearing also drops any custom entry of the previous device; the new custom entry is
            // made below but not added.
            mProfileList.clear();

            initFactoryProfiles();
            // A null list means the device returned none, and the loop is skipped.
            if (mFactoryProfileList != null) {
                for (CtUserProfileItem item : mFactoryProfileList) {
                    mProfileList.add(new UserProfileItem(item.getProfileID(),
                                                         ProfileType.FACTORY,
                                                         item.getGUID(),
                                                         item.getProfileName(),
                                                         item.getAvatar()));
                }
            }

            initUserProfiles();
            if (mUserProfileList != null) {
                for (CtUserProfileItem item : mUserProfileList) {
                    mProfileList.add(new UserProfileItem(item.getProfileID(),
                                                         ProfileType.USER,
                                                         item.getGUID(),
                                                         item.getProfileName(),
                                                         item.getAvatar()));
                }
            }

            // ID -1 keeps removeUserProfile from sending it to the device; only
            // addCustomProfileItem puts it into mProfileList.
            mCustomProfileItem = new UserProfileItem(-1,
                                                     ProfileType.CUSTOM,
                                                     CUSTOM_PROFILE_GUID,
                                                     mContext.getString(R.string.custom),
                                                     "avatar_custom");
        }
        // Set even when the ID was unchanged and nothing was rebuilt.
        mInitialized = true;
    }

    /**
     * Replaces the cached factory list with the device's list for mCurrentDeviceID; a null result
     * is logged as zero profiles.
     */
    private void initFactoryProfiles() {
        mFactoryProfileList = mServices.getDeviceFactoryProfiles(mCurrentDeviceID);
        CtUtilityLogger.i(TAG, "initUserProfileSettings() - Num Factory Profiles: " + String.valueOf((mFactoryProfileList == null ? 0 : mFactoryProfileList.size())));
    }

    /**
     * Same as initFactoryProfiles for the user list; its entries line up, in order, with the USER
     * entries of mProfileList.
     */
    private void initUserProfiles() {
        mUserProfileList = mServices.getDeviceUserProfiles(mCurrentDeviceID);
        CtUtilityLogger.i(TAG, "initUserProfileSettings() - Num User Profiles: " + String.valueOf((mUserProfileList == null ? 0 : mUserProfileList.size())));
    }

    /**
     * Finds the mProfileList index of the GUID saved by saveProfileGUID, comparing without case
     * and only among FACTORY and USER entries, and returns the first match or -1. With three
     * factory profiles and the saved GUID on the second user profile the result is 4.
     */
    private int getLastProfileIndex() {
        String profileGUID = CtUtilitySharedPreference.getPreference(mContext,
                                                                     SharedPreferenceConstants.SHARED_PREF_FILE,
                                                                     SharedPreferenceConstants.KEY_PROFILE_GUID,
                                                                     CUSTOM_PROFILE_GUID);
        // Setup index to custom profile.
        int profileIndex = -1;
        for (int i = 0; i < mProfileList.size(); ++i) {
            UserProfileItem profile = mProfileList.get(i);
            if (profile.mType == ProfileType.FACTORY || profile.mType == ProfileType.USER) {
                 if (profile.mGUID.equalsIgnoreCase(profileGUID)) {
                     profileIndex = i;
                     break;
                 }
            }
        }

        if (profileIndex >= 0)
            CtUtilityLogger.i(TAG, "getMatchingProfileIndex() - Found matching guid: " + profileGUID + " index: " + profileIndex);
        else
            CtUtilityLogger.i(TAG, "getMatchingProfileIndex() - No matching guid: " + profileGUID);

        return profileIndex;
    }

    /**
     * Must follow initUserProfileSettings, because getCurrentDeviceSettings returns at once while
     * mInitialized is false. Holding the lock while the mask is reset and the requests go out
     * keeps the handlers from seeing a half-built mask.
     */
    public void initCurrentProfile() {
        synchronized (mUserProfileActionLock) {
            mUserProfileAction = ACTION.INIT;
            getCurrentDeviceSettings();
        }
    }

    /**
     * Returns mProfileList itself, not a copy, so callers see later additions and removals; null
     * until initialization has finished.
     */
    public ArrayList<UserProfileItem> getUserProfileItemList() {
        return mInitialized ? mProfileList : null;
    }

    public int getCurrentProfileIndex() {
        CtUtilityLogger.i(TAG, "getCurrentProfileIndex() - mCurrentProfileIndex: " + mCurrentProfileIndex);
        return mCurrentProfileIndex;
    }

    /**
     * Matches user profile names after trimming both and ignoring case, so " Rock " matches
     * "rock", and returns the combined index, e.g. user position 1 plus three factory profiles
     * gives 4. Factory names are not searched; -1 means no user profile has the name.
     */
    public int getUserProfileIndex(String profileName) {
        if (mUserProfileList != null) {
            for (int i = 0; i < mUserProfileList.size(); ++i) {
                String name = mUserProfileList.get(i).getProfileName();
                if (name.trim().equalsIgnoreCase(profileName.trim()))
                    return i + mFactoryProfileList.size();
            }
        }
        return -1;
    }

    /**
     * Requests every setting of each supported feature and clears all their mask bits before the
     * property batches go out; the answers come back through mObserver. For a device with only
     * surround and AEC, the mask drops from -1 to fffffffbfffffffc and is back to -1 once the two
     * surround values and the AEC value arrive.
     */
    private void getCurrentDeviceSettings() {
        if (!mInitialized)
            return;
        ArrayList<SpkProperty>  spkPropList = new ArrayList<SpkProperty>();
        ArrayList<MicProperty>  micPropList = new ArrayList<MicProperty>();
        ArrayList<DDDProperty>  dddPropList = new ArrayList<DDDProperty>();
        // Starting with all bits set counts the bits of unsupported features as already arrived.
        mCurrentSettingsMask = -1;

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_SURROUND)) {
            spkPropList.add(SpkProperty.CMSS.Enable);
            spkPropList.add(SpkProperty.CMSS.Level);
            mCurrentSettingsMask &= ~SPK_CMSS_ENABLE;
            mCurrentSettingsMask &= ~SPK_CMSS_LEVEL;
        }

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_CRYSTALIZER)) {
            spkPropList.add(SpkProperty.Crystalizer.Enable);
            spkPropList.add(SpkProperty.Crystalizer.Level);
            mCurrentSettingsMask &= ~SPK_CRYSTALIZER_ENABLE;
            mCurrentSettingsMask &= ~SPK_CRYSTALIZER_LEVEL;
        }

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_XBASS)) {
            spkPropList.add(SpkProperty.XBass.Enable);
            spkPropList.add(SpkProperty.XBass.Level);
            spkPropList.add(SpkProperty.XBass.Freq);
            mCurrentSettingsMask &= ~SPK_XBASS_ENABLE;
            mCurrentSettingsMask &= ~SPK_XBASS_LEVEL;
            mCurrentSettingsMask &= ~SPK_XBASS_CROSSFREQ;
        }

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_SVM)) {
            spkPropList.add(SpkProperty.SmartVolume.Enable);
            spkPropList.add(SpkProperty.SmartVolume.Level);
            spkPropList.add(SpkProperty.SmartVolume.Mode);
            mCurrentSettingsMask &= ~SPK_SVM_ENABLE;
            mCurrentSettingsMask &= ~SPK_SVM_LEVEL;
            mCurrentSettingsMask &= ~SPK_SVM_MODE;
        }

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_DIALOG_PLUS)) {
            spkPropList.add(SpkProperty.DialogPlus.Enable);
            spkPropList.add(SpkProperty.DialogPlus.Level);
            mCurrentSettingsMask &= ~SPK_DIALOGPLUS_ENABLE;
            mCurrentSettingsMask &= ~SPK_DIALOGPLUS_LEVEL;
        }

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_BASS_MGMT)) {
            spkPropList.add(SpkProperty.BassManagement.Enable);
            spkPropList.add(SpkProperty.BassManagement.Freq);
            spkPropList.add(SpkProperty.BassManagement.Subwoofer_Boost);
            mCurrentSettingsMask &= ~SPK_BASSMGT_ENABLE;
            mCurrentSettingsMask &= ~SPK_BASSMGT_CROSSFREQ;
            mCurrentSettingsMask &= ~SPK_BASSMGT_GAIN;
        }

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_GRAPHIC_EQ)) {
            spkPropList.add(SpkProperty.Equalizer.Enable);
            spkPropList.add(SpkProperty.Equalizer.Preamp_Gain);
            spkPropList.add(SpkProperty.Equalizer.Band0_Gain);
            spkPropList.add(SpkProperty.Equalizer.Band1_Gain);
            spkPropList.add(SpkProperty.Equalizer.Band2_Gain);
            spkPropList.add(SpkProperty.Equalizer.Band3_Gain);
            spkPropList.add(SpkProperty.Equalizer.Band4_Gain);
            spkPropList.add(SpkProperty.Equalizer.Band5_Gain);
            spkPropList.add(SpkProperty.Equalizer.Band6_Gain);
            spkPropList.add(SpkProperty.Equalizer.Band7_Gain);
            spkPropList.add(SpkProperty.Equalizer.Band8_Gain);
            spkPropList.add(SpkProperty.Equalizer.Band9_Gain);

            mCurrentSettingsMask &= ~SPK_EQ_ENABLE;
            mCurrentSettingsMask &= ~SPK_EQ_PREAMP;
            mCurrentSettingsMask &= ~SPK_EQ_BAND0;
            mCurrentSettingsMask &= ~SPK_EQ_BAND1;
            mCurrentSettingsMask &= ~SPK_EQ_BAND2;
            mCurrentSettingsMask &= ~SPK_EQ_BAND3;
            mCurrentSettingsMask &= ~SPK_EQ_BAND4;
            mCurrentSettingsMask &= ~SPK_EQ_BAND5;
            mCurrentSettingsMask &= ~SPK_EQ_BAND6;
            mCurrentSettingsMask &= ~SPK_EQ_BAND7;
            mCurrentSettingsMask &= ~SPK_EQ_BAND8;
            mCurrentSettingsMask &= ~SPK_EQ_BAND9;
        }

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_VOICE_FX)) {
            micPropList.add(MicProperty.VoiceFx.Enable);
            mCurrentSettingsMask &= ~MIC_VOICEFX_ENABLE;
            mCurrentSettingsMask &= ~MIC_VOICEFX_PRESET;
            // The voice effect preset is not a property: getFxSettings asks for it, and
            // handleVFXPreset sets MIC_VOICEFX_PRESET when it answers.
            mServices.getFxSettings();
        }

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_MIC_SVM)) {
            micPropList.add(MicProperty.SmartVol.Enable);
            micPropList.add(MicProperty.SmartVol.Level);
            mCurrentSettingsMask &= ~MIC_SVM_ENABLE;
            mCurrentSettingsMask &= ~MIC_SVM_LEVEL;
        }

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_NOISE_CANCELLATION)) {
            micPropList.add(MicProperty.NoiseReduction.Enable);
            mCurrentSettingsMask &= ~MIC_NR_ENABLE;
        }

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_VOICE_FOCUS)) {
            micPropList.add(MicProperty.VoiceFocus.Enable);
            micPropList.add(MicProperty.VoiceFocus.Angle);
            mCurrentSettingsMask &= ~MIC_VOICEFOCUS_ENABLE;
            mCurrentSettingsMask &= ~MIC_VOICEFOCUS_ANGLE;
        }

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_AEC)) {
            micPropList.add(MicProperty.Aec.Enable);
            mCurrentSettingsMask &= ~MIC_AEC_ENABLE;
        }

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_MIC_EQ)) {
            micPropList.add(MicProperty.MicEQ.Enable);
            mCurrentSettingsMask &= ~MIC_EQ_ENABLE;
            mCurrentSettingsMask &= ~MIC_EQ_PRESET;
            // Likewise the microphone EQ preset arrives through handleMicEQPreset, which sets
            // MIC_EQ_PRESET.
            mServices.getMicEQSettings();
        }

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_DD_DRC)) {
            dddPropList.add(DDDProperty.DynamicRange.Range);
            mCurrentSettingsMask &= ~DDD_DRC_MODE;
        }

        CtUtilityLogger.i(TAG, "getCurrentSettings() - mCurrentSettingsMask: " + String.format("%x", mCurrentSettingsMask));

        // One request per group, sent only when the group has properties; every bit was cleared
        // above, so answers to the first batch cannot complete INIT before the later batches are
        // requested.
        if (spkPropList.size() > 0) {
            SpkProperty[] spkProps = spkPropList.toArray(new SpkProperty[spkPropList.size()]);
            mServices.getProperties(spkProps);
        }

        if (micPropList.size() > 0) {
            MicProperty[] micProps = micPropList.toArray(new MicProperty[micPropList.size()]);
            mServices.getProperties(micProps);
        }

        if (dddPropList.size() > 0) {
            DDDProperty[] dddProps = dddPropList.toArray(new DDDProperty[dddPropList.size()]);
            mServices.getProperties(dddProps);
        }
    }

    /**
     * Applies the factory or user profile at this mProfileList index to the device; the custom
     * entry has no stored settings, so choosing it does nothing. An index outside the list throws
     * from get.
     */
    public void setUserProfile(int index) {
        if (!mInitialized)
            return;

        CtUtilityLogger.i(TAG, "setUserProfile() - index : " + index);
        CtUserProfileItem profileItem = null;
        ProfileType type = mProfileList.get(index).mType;
        switch (type) {
            case FACTORY:
                CtUtilityLogger.i(TAG, "setUserProfile() - Factory Profile - index : " + index);
                // Factory entries come first, so the list index is also the factory list index.
                profileItem = mFactoryProfileList.get(index);
                break;
            case USER:
                CtUtilityLogger.i(TAG, "setUserProfile() - User Profile - index : " + String.valueOf(index - mFactoryProfileList.size()));
                profileItem = mUserProfileList.get(index - mFactoryProfileList.size());
                break;
            case CUSTOM:
                return;
        }

        if (profileItem != null) {
            // The custom entry is last, so removing it leaves index valid; the removal also
            // selects the last entry, which setCurrentProfileIndex below overwrites.
            removeCustomProfileItem();
            setProfileToDevice(profileItem);
            setCurrentProfileIndex(index);
            updateUserProfileSelection();
        }
    }

    /**
     * Writes one profile's settings for each supported feature in three batches (speaker,
     * microphone, dynamic range); switches go as 1.0 or 0.0 and whole numbers are cast to float.
     * At the end the GUID is saved and a copy of the profile becomes mCurrentProfile, so later
     * callbacks compare against the applied values.
     */
    private void setProfileToDevice(CtUserProfileItem profileItem) {
        if (profileItem == null)
            return;

        CtUtilityLogger.v(TAG, "setProfileToDevice()");
        // Reset here and counted up below for each hardware-button setting that is sent.
        mHardwareButtonParamCount = 0;

        ArrayList<SpkProperty> spkPropList = new ArrayList<SpkProperty>();
        ArrayList<Float>    spkPropValues = new ArrayList<Float>();
        ArrayList<MicProperty> micPropList = new ArrayList<MicProperty>();
        ArrayList<Float>    micPropValues = new ArrayList<Float>();
        ArrayList<DDDProperty> dddPropList = new ArrayList<DDDProperty>();
        ArrayList<Float>    dddPropValues = new ArrayList<Float>();

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_SURROUND)) {
            spkPropList.add(SpkProperty.CMSS.Enable);
            spkPropValues.add(profileItem.getSurroundEnable() ? (float)1.0 : (float)0.0);

            spkPropList.add(SpkProperty.CMSS.Level);
            spkPropValues.add(profileItem.getSurroundLevel());
        }

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_CRYSTALIZER)) {
            spkPropList.add(SpkProperty.Crystalizer.Enable);
            spkPropValues.add(profileItem.getCrystalizerEnable() ? (float)1.0 : (float)0.0);

            spkPropList.add(SpkProperty.Crystalizer.Level);
            spkPropValues.add(profileItem.getCrystalizerLevel());
        }

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_XBASS)) {
            spkPropList.add(SpkProperty.XBass.Enable);
            spkPropValues.add(profileItem.getXBassEnable() ? (float)1.0 : (float)0.0);

            spkPropList.add(SpkProperty.XBass.Level);
            spkPropValues.add(profileItem.getXBassLevel());

            spkPropList.add(SpkProperty.XBass.Freq);
            spkPropValues.add((float)profileItem.getXBassCrossFreq());
        }

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_SVM)) {
            spkPropList.add(SpkProperty.SmartVolume.Enable);
            spkPropValues.add(profileItem.getSVMEnable() ? (float)1.0 : (float)0.0);

            spkPropList.add(SpkProperty.SmartVolume.Level);
            spkPropValues.add(profileItem.getSVMLevel());

            spkPropList.add(SpkProperty.SmartVolume.Mode);
            spkPropValues.add((float)profileItem.getSVMMode());
        }

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_DIALOG_PLUS)) {
            spkPropList.add(SpkProperty.DialogPlus.Enable);
            spkPropValues.add(profileItem.getDlgPlusEnable() ? (float)1.0 : (float)0.0);

            spkPropList.add(SpkProperty.DialogPlus.Level);
            spkPropValues.add(profileItem.getDlgPlusLevel());
        }

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_BASS_MGMT)) {
            spkPropList.add(SpkProperty.BassManagement.Enable);
            spkPropValues.add(profileItem.getBassMgtEnable() ? (float)1.0 : (float)0.0);

            spkPropList.add(SpkProperty.BassManagement.Freq);
            spkPropValues.add((float)profileItem.getBassMgtCrossFreq());

            spkPropList.add(SpkProperty.BassManagement.Subwoofer_Boost);
            spkPropValues.add(profileItem.getBassMgtGain() ? (float)1.0 : (float)0.0);
        }

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_GRAPHIC_EQ)) {
            spkPropList.add(SpkProperty.Equalizer.Enable);
            spkPropValues.add(profileItem.getSpkEQEnable() ? (float)1.0 : (float)0.0);

            spkPropList.add(SpkProperty.Equalizer.Preamp_Gain);
            spkPropValues.add((float)profileItem.getSpkEQPreamp());

            spkPropList.add(SpkProperty.Equalizer.Band0_Gain);
            spkPropValues.add((float)profileItem.getSpkEQBand0());

            spkPropList.add(SpkProperty.Equalizer.Band1_Gain);
            spkPropValues.add((float)profileItem.getSpkEQBand1());

            spkPropList.add(SpkProperty.Equalizer.Band2_Gain);
            spkPropValues.add((float)profileItem.getSpkEQBand2());

            spkPropList.add(SpkProperty.Equalizer.Band3_Gain);
            spkPropValues.add((float)profileItem.getSpkEQBand3());

            spkPropList.add(SpkProperty.Equalizer.Band4_Gain);
            spkPropValues.add((float)profileItem.getSpkEQBand4());

            spkPropList.add(SpkProperty.Equalizer.Band5_Gain);
            spkPropValues.add((float)profileItem.getSpkEQBand5());

            spkPropList.add(SpkProperty.Equalizer.Band6_Gain);
            spkPropValues.add((float)profileItem.getSpkEQBand6());

            spkPropList.add(SpkProperty.Equalizer.Band7_Gain);
            spkPropValues.add((float)profileItem.getSpkEQBand7());

            spkPropList.add(SpkProperty.Equalizer.Band8_Gain);
            spkPropValues.add((float)profileItem.getSpkEQBand8());

            spkPropList.add(SpkProperty.Equalizer.Band9_Gain);
            spkPropValues.add((float)profileItem.getSpkEQBand9());
        }

        // Both lists grow together, so their sizes match; the values are unboxed into the float
        // array setProperties takes.
        if (spkPropList.size() > 0 && spkPropList.size() == spkPropValues.size()) {
            SpkProperty[] spkProps = spkPropList.toArray(new SpkProperty[spkPropList.size()]);
            float[] spkValues = new float[spkPropValues.size()];
            for (int i = 0; i < spkPropValues.size(); ++i)
                spkValues[i] = spkPropValues.get(i);
            mServices.setProperties(spkProps, spkValues);
        }

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_VOICE_FX)) {
            micPropList.add(MicProperty.VoiceFx.Enable);
            micPropValues.add(profileItem.getVoiceFXEnable() ? (float)1.0 : (float)0.0);

            // Profiles store the preset one higher than the device, with 0 meaning none: a stored
            // 3 selects device preset 2, and a stored 0 sends no preset.
            mServices.fxNames();
            if (profileItem.getVoiceFXPreset() > 0)
                mServices.setFxPreset(profileItem.getVoiceFXPreset()-1);
        }

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_MIC_SVM)) {
            micPropList.add(MicProperty.SmartVol.Enable);
            micPropValues.add(profileItem.getVIPSVMEnable() ? (float)1.0 : (float)0.0);

            micPropList.add(MicProperty.SmartVol.Level);
            micPropValues.add(profileItem.getVIPSVMLevel());
        }

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_NOISE_CANCELLATION)) {
            // Compared with mCurrentProfile before setCurrentProfile at the end replaces it, i.e.
            // with the settings in effect before this profile; an unchanged switch is neither sent
            // nor counted.
            if (profileItem.getNREnable() != mCurrentProfile.getNREnable()) {
                mHardwareButtonParamCount++;
                micPropList.add(MicProperty.NoiseReduction.Enable);
                micPropValues.add(profileItem.getNREnable() ? (float)1.0 : (float)0.0);
            }
        }

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_VOICE_FOCUS)) {
            if (profileItem.getVoiceFocusEnable() != mCurrentProfile.getVoiceFocusEnable()) {
                mHardwareButtonParamCount++;
                micPropList.add(MicProperty.VoiceFocus.Enable);
                micPropValues.add(profileItem.getVoiceFocusEnable() ? (float)1.0 : (float)0.0);
            }
            // The angle is sent whether or not the switch changed.
            micPropList.add(MicProperty.VoiceFocus.Angle);
            micPropValues.add((float)profileItem.getVoiceFocusAngle());
        }

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_AEC)) {
            micPropList.add(MicProperty.Aec.Enable);
            micPropValues.add(profileItem.getAECEnable() ? (float)1.0 : (float)0.0);
        }

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_MIC_EQ)) {
            micPropList.add(MicProperty.MicEQ.Enable);
            micPropValues.add(profileItem.getMicEQEnable() ? (float)1.0 : (float)0.0);

            mServices.miceqNames();
            // Same one-higher preset rule as the voice effect preset.
            if (profileItem.getMicEQPreset() > 0)
                mServices.setMicEQPreset(profileItem.getMicEQPreset()-1);
        }

        if (micPropList.size() > 0 && micPropList.size() == micPropValues.size()) {
            MicProperty[] micProps = micPropList.toArray(new MicProperty[micPropList.size()]);
            float[] micValues = new float[micPropValues.size()];
            for (int i = 0; i < micPropValues.size(); ++i)
                micValues[i] = micPropValues.get(i);
            mServices.setProperties(micProps, micValues);
        }

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_DD_DRC)) {
            dddPropList.add(DDDProperty.DynamicRange.Range);
            dddPropValues.add((float) profileItem.getDolbyDRCMode());
        }

        if (dddPropList.size() > 0 && dddPropList.size() == dddPropValues.size()) {
            DDDProperty[] dddProps = dddPropList.toArray(new DDDProperty[dddPropList.size()]);
            float[] dddValues = new float[dddPropValues.size()];
            for (int i = 0; i < dddPropValues.size(); ++i)
                dddValues[i] = dddPropValues.get(i);
            mServices.setProperties(dddProps, dddValues);
        }

        // Saving the GUID lets getLastProfileIndex reselect this profile after the next
        // initialization.
        saveProfileGUID(profileItem.getGUID());
        setCurrentProfile(profileItem);
    }

    /**
     * Runs once the INIT read-back is complete. It prefers the profile whose GUID was saved if it
     * still matches the live settings; otherwise it tries each factory profile, then each user
     * profile, skipping the saved one already tested; with no match it selects the custom entry.
     * Listeners are told last.
     */
    private void handleCurrentProfileInitComplete() {
        int                  profileIndex = getLastProfileIndex();
        CtUserProfileItem    profileItem = null;
        CtUserProfileItem    profileLastSelected = null;

        if (profileIndex >= 0) {
            // Below the factory count the index is a factory index, otherwise a user index after
            // subtracting it: with three factory profiles, index 4 is user profile 1.
            profileLastSelected = profileIndex < mFactoryProfileList.size() ? mFactoryProfileList.get(profileIndex) : mUserProfileList.get(profileIndex - mFactoryProfileList.size());
            if (isMatchingUserProfile(profileLastSelected, mCurrentProfile))
                profileItem = profileLastSelected;
            else    // Clear index as custom should be last selected profile.
                profileIndex = -1;
        }

        // The loop conditions stop both scans as soon as a profile has been found.
        for (int i = 0; profileItem == null && mFactoryProfileList != null && i < mFactoryProfileList.size(); ++i) {
            CtUserProfileItem item = mFactoryProfileList.get(i);
            if (profileLastSelected != null && item.getGUID().equalsIgnoreCase(profileLastSelected.getGUID()))
                continue;
            if (isMatchingUserProfile(item, mCurrentProfile)) {
                CtUtilityLogger.i(TAG, "handleCurrentProfileInitComplete() - Found matching factory profile. index: " + i);
                profileItem = item;
                profileIndex = i;
                break;
            }
        }

        for (int i = 0; profileItem == null && mUserProfileList != null && i < mUserProfileList.size(); ++i) {
            CtUserProfileItem item = mUserProfileList.get(i);
            if (profileLastSelected != null && item.getGUID().equalsIgnoreCase(profileLastSelected.getGUID()))
                continue;
            if (isMatchingUserProfile(item, mCurrentProfile)) {
                CtUtilityLogger.i(TAG, "handleCurrentProfileInitComplete() - Found matching user profile. index: " + i);
                profileItem = item;
                profileIndex = i + mFactoryProfileList.size();
                break;
            }
        }

        if (profileIndex >= 0 && profileItem != null) {
            CtUtilityLogger.i(TAG, "handleCurrentProfileInitComplete() - Found matching profile. index: " + profileIndex);
            removeCustomProfileItem();
            saveProfileGUID(profileItem.getGUID());
            // The matched profile replaces the live copy, so settings of unsupported features now
            // also come from the stored profile.
            setCurrentProfile(profileItem);
            setCurrentProfileIndex(profileIndex);
        } else {
            CtUtilityLogger.i(TAG, "handleCurrentProfileInitComplete() - No matching profile found. Adding/Selecting custom profile!");
            // If the custom entry was already listed, addCustomProfileItem selected nothing; the
            // custom entry is last, so selecting the last entry selects it.
            if (!addCustomProfileItem()) {
                setCurrentProfileIndex(mProfileList.size() - 1);
            }
        }

        updateUserProfileInitComplete();
    }

    /**
     * True only when at least one feature is supported and every value of every supported feature
     * is equal; unsupported features and the speaker EQ preset are ignored. Floats are compared
     * exactly, so 0.5 matches 0.5 but not 0.50001. The &= chain runs every comparison so each
     * group's running result is logged. With no supported feature the result is false, which leads
     * to the custom entry.
     */
    private boolean isMatchingUserProfile(CtUserProfileItem profileItem1, CtUserProfileItem profileItem2) {
        boolean supported = false;
        boolean result = true;
        CtUtilityLogger.i(TAG, "isMatchingUserProfile() - profileItem1: " + profileItem1.getProfileName());
        CtUtilityLogger.i(TAG, "isMatchingUserProfile() - profileItem1: " + profileItem1.getGUID());

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_SURROUND)) {
            supported = true;
            result &= profileItem1.getSurroundEnable() == profileItem2.getSurroundEnable();
            result &= profileItem1.getSurroundLevel() == profileItem2.getSurroundLevel();
        }
        CtUtilityLogger.d(TAG, "isMatchingUserProfile() - MALCOLM_SUBFEATURE_SURROUND::result: " + result);

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_CRYSTALIZER)) {
            supported = true;
            result &= profileItem1.getCrystalizerEnable() == profileItem2.getCrystalizerEnable();
            result &= profileItem1.getCrystalizerLevel() == profileItem2.getCrystalizerLevel();
        }
        CtUtilityLogger.d(TAG, "isMatchingUserProfile() - MALCOLM_SUBFEATURE_CRYSTALIZER::result: " + result);

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_XBASS)) {
            supported = true;
            result &= profileItem1.getXBassEnable() == profileItem2.getXBassEnable();
            result &= profileItem1.getXBassLevel() == profileItem2.getXBassLevel();
            result &= profileItem1.getXBassCrossFreq() == profileItem2.getXBassCrossFreq();
        }
        CtUtilityLogger.d(TAG, "isMatchingUserProfile() - MALCOLM_SUBFEATURE_XBASS::result: " + result);

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_SVM)) {
            supported = true;
            result &= profileItem1.getSVMEnable() == profileItem2.getSVMEnable();
            result &= profileItem1.getSVMLevel() == profileItem2.getSVMLevel();
            result &= profileItem1.getSVMMode() == profileItem2.getSVMMode();
        }
        CtUtilityLogger.d(TAG, "isMatchingUserProfile() - MALCOLM_SUBFEATURE_SVM::result: " + result);

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_DIALOG_PLUS)) {
            supported = true;
            result &= profileItem1.getDlgPlusEnable() == profileItem2.getDlgPlusEnable();
            result &= profileItem1.getDlgPlusLevel() == profileItem2.getDlgPlusLevel();
        }
        CtUtilityLogger.d(TAG, "isMatchingUserProfile() - MALCOLM_SUBFEATURE_DIALOG_PLUS::result: " + result);

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_BASS_MGMT)) {
            supported = true;
            result &= profileItem1.getBassMgtEnable() == profileItem2.getBassMgtEnable();
            result &= profileItem1.getBassMgtCrossFreq() == profileItem2.getBassMgtCrossFreq();
            result &= profileItem1.getBassMgtGain() == profileItem2.getBassMgtGain();
        }
        CtUtilityLogger.d(TAG, "isMatchingUserProfile() - MALCOLM_SUBFEATURE_BASS_MGMT::result: " + result);

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_GRAPHIC_EQ)) {
            supported = true;
            result &= profileItem1.getSpkEQEnable() == profileItem2.getSpkEQEnable();
            result &= profileItem1.getSpkEQPreamp() == profileItem2.getSpkEQPreamp();
            result &= profileItem1.getSpkEQBand0() == profileItem2.getSpkEQBand0();
            result &= profileItem1.getSpkEQBand1() == profileItem2.getSpkEQBand1();
            result &= profileItem1.getSpkEQBand2() == profileItem2.getSpkEQBand2();
            result &= profileItem1.getSpkEQBand3() == profileItem2.getSpkEQBand3();
            result &= profileItem1.getSpkEQBand4() == profileItem2.getSpkEQBand4();
            result &= profileItem1.getSpkEQBand5() == profileItem2.getSpkEQBand5();
            result &= profileItem1.getSpkEQBand6() == profileItem2.getSpkEQBand6();
            result &= profileItem1.getSpkEQBand7() == profileItem2.getSpkEQBand7();
            result &= profileItem1.getSpkEQBand8() == profileItem2.getSpkEQBand8();
            result &= profileItem1.getSpkEQBand9() == profileItem2.getSpkEQBand9();
        }
        CtUtilityLogger.d(TAG, "isMatchingUserProfile() - MALCOLM_SUBFEATURE_GRAPHIC_EQ::result: " + result);

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_VOICE_FX)) {
            supported = true;
            result &= profileItem1.getVoiceFXEnable() == profileItem2.getVoiceFXEnable();
            result &= profileItem1.getVoiceFXPreset() == profileItem2.getVoiceFXPreset();
        }
        CtUtilityLogger.d(TAG, "isMatchingUserProfile() - MALCOLM_SUBFEATURE_VOICE_FX::result: " + result);

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_MIC_SVM)) {
            supported = true;
            result &= profileItem1.getVIPSVMEnable() == profileItem2.getVIPSVMEnable();
            result &= profileItem1.getVIPSVMLevel() == profileItem2.getVIPSVMLevel();
        }
        CtUtilityLogger.d(TAG, "isMatchingUserProfile() - MALCOLM_SUBFEATURE_MIC_SVM::result: " + result);

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_NOISE_CANCELLATION)) {
            supported = true;
            result &= profileItem1.getNREnable() == profileItem2.getNREnable();
        }
        CtUtilityLogger.d(TAG, "isMatchingUserProfile() - MALCOLM_SUBFEATURE_NOISE_CANCELLATION::result: " + result);

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_VOICE_FOCUS)) {
            supported = true;
            result &= profileItem1.getVoiceFocusEnable() == profileItem2.getVoiceFocusEnable();
            result &= profileItem1.getVoiceFocusAngle() == profileItem2.getVoiceFocusAngle();
        }
        CtUtilityLogger.d(TAG, "isMatchingUserProfile() - MALCOLM_SUBFEATURE_VOICE_FOCUS::result: " + result);

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_AEC)) {
            supported = true;
            result &= profileItem1.getAECEnable() == profileItem2.getAECEnable();
        }
        CtUtilityLogger.d(TAG, "isMatchingUserProfile() - MALCOLM_SUBFEATURE_AEC::result: " + result);

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_MIC_EQ)) {
            supported = true;
            result &= profileItem1.getMicEQEnable() == profileItem2.getMicEQEnable();
            result &= profileItem1.getMicEQPreset() == profileItem2.getMicEQPreset();
        }
        CtUtilityLogger.d(TAG, "isMatchingUserProfile() - MALCOLM_SUBFEATURE_MIC_EQ::result: " + result);

        if (mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_DD_DRC)) {
            supported = true;
            result &= profileItem1.getDolbyDRCMode() == profileItem2.getDolbyDRCMode();
        }
        CtUtilityLogger.d(TAG, "isMatchingUserProfile() - MALCOLM_SUBFEATURE_DD_DRC::result: " + result);

        return supported && result;
    }

    /**
     * Stores the live settings as a new user profile named profileName, under a fresh random GUID
     * and the avatar path profiles/<GUID> inside the files directory. mCurrentProfile itself takes
     * these identity fields and, on success, the ID the device returns.
     */
    public void addCurrentProfile(String profileName) {
        if (!mInitialized)
            return;

        mCurrentProfile.setGUID(CtUtilityString.fromUUID(UUID.randomUUID()));
        mCurrentProfile.setDeviceID(mCurrentDeviceID);
        mCurrentProfile.setProfileName(profileName);
        mCurrentProfile.setAvatar("profiles/" + mCurrentProfile.getGUID());

        // A positive ID means the device stored it; addUserProfile already removed any custom
        // entry, so the new profile is the last entry.
        if (addUserProfile(mCurrentProfile) > 0) {
            saveProfileGUID(mCurrentProfile.getGUID());
            setCurrentProfileIndex(mProfileList.size() - 1);
            updateUserProfileSelection();
        }
    }

    /**
     * Gives a new profile the default avatar from the app assets; a failed copy is only logged and
     * the profile is kept.
     */
    private void copyCustomAvatar(File outputFile) {
        try {
            CtUtilityFile.copyFileFromAssets(mContext, "graphics/avatar_custom.png", outputFile);
        } catch (Exception e) {
            CtUtilityLogger.e(TAG, e.getMessage());
        }
    }

    /**
     * Stores the profile on the device and, only for a positive ID, mirrors it locally: copies the
     * default avatar, appends a USER entry to mProfileList and a copy to mUserProfileList. The ID
     * is returned as received, so callers test it for > 0.
     */
    private int addUserProfile(CtUserProfileItem profileItem) {
        int profileID = mServices.addUserProfile(profileItem);
        CtUtilityLogger.i(TAG, "addUserProfile - profileID: " + profileID);
        if (profileID > 0) {
            File  avatarFile = new File(mContext.getFilesDir() + "/" + profileItem.getAvatar());
            copyCustomAvatar(avatarFile);

            UserProfileItem profile = new UserProfileItem(profileID,
                                                          ProfileType.USER,
                                                          profileItem.getGUID(),
                                                          profileItem.getProfileName(),
                                                          profileItem.getAvatar());
            // Appended after any custom entry; removing that entry below leaves this one at the
            // end.
            mProfileList.add(profile);
            profileItem.setProfileID(profileID);
            // A copy, as in updateUserProfile: the caller may pass mCurrentProfile, which the device
            // callbacks keep changing.
            mUserProfileList.add(new CtUserProfileItem(profileItem));
            // removeCustomProfileItem reports the list change itself when it removes something, so
            // list listeners are told once either way.
            if (!removeCustomProfileItem())
                updateUserProfileList();
        }
        return profileID;
    }

    /**
     * Overwrites the user profile at this index with the live settings, keeping its GUID, ID, name
     * and avatar; indices outside the list and non-USER entries are ignored.
     */
    public void updateProfile(int index) {
        if (!mInitialized || index < 0 || index >= mProfileList.size())
            return;

        if (!mProfileList.get(index).mType.equals(ProfileType.USER))
            return;

        mCurrentProfile.setGUID(mProfileList.get(index).mGUID);
        mCurrentProfile.setProfileID(mProfileList.get(index).mID);
        mCurrentProfile.setDeviceID(mCurrentDeviceID);
        // The name comes from the cached user profile at the matching user index.
        mCurrentProfile.setProfileName(mUserProfileList.get(index - mFactoryProfileList.size()).getProfileName());
        mCurrentProfile.setAvatar(mProfileList.get(index).mAvatar);

        // The selection is set after updateUserProfile, whose removal of the custom entry moves
        // the selection to the last entry.
        if (updateUserProfile(index, mCurrentProfile)) {
            setCurrentProfileIndex(index);
            saveProfileGUID(mCurrentProfile.getGUID());
            updateUserProfileSelection();
        }
    }

    /**
     * The cache changes only after the device accepts the update: the custom entry is removed and
     * a copy replaces the cached user profile, so later edits of the passed item, often
     * mCurrentProfile, do not reach the cache.
     */
    private boolean updateUserProfile(int index, CtUserProfileItem profileItem) {
        boolean result = mServices.updateUserProfile(profileItem);
        if (result) {
            removeCustomProfileItem();
            mUserProfileList.set(index - mFactoryProfileList.size(), new CtUserProfileItem(profileItem));
        }
        return result;
    }

    /**
     * Deletes a USER profile on the device and, on success, its avatar file, its mProfileList
     * entry and its cached copy, then selects the custom entry, adding it if absent. Factory and
     * custom entries are left alone, and the file deletion's result is not checked.
     */
    public void removeProfile(int index) {
        if (!mInitialized)
            return;

        UserProfileItem profileItem = mProfileList.get(index);
        if (profileItem.mType.equals(ProfileType.USER)) {
            // Both entries are looked up before anything is removed, while the index still lines
            // up.
            CtUserProfileItem userProfileItem = mUserProfileList.get(index - mFactoryProfileList.size());
            if (removeUserProfile(userProfileItem.getProfileID())) {
                File  avatarFile = new File(mContext.getFilesDir() + "/" + profileItem.mAvatar);
                avatarFile.delete();
                mProfileList.remove(profileItem);
                mUserProfileList.remove(userProfileItem);
                // When the custom entry already existed it is last, so selecting the last entry
                // selects it.
                if (!addCustomProfileItem())
                    setCurrentProfileIndex(mProfileList.size() - 1);
                updateUserProfileSelection();
            }
        }
    }

    /**
     * IDs below zero, such as the custom entry's -1, are not sent and give false.
     */
    private boolean removeUserProfile(int profileID) {
        boolean success = false;
        if (profileID >= 0)
            success = mServices.removeUserProfile(profileID);
        return success;
    }

    /**
     * Appends the custom entry only if it is not already listed, so it appears at most once.
     * Adding it clears the saved GUID, selects it, notifies list listeners and returns true;
     * callers send the selection update themselves. False means nothing changed.
     */
    private boolean addCustomProfileItem() {
        CtUtilityLogger.v(TAG, "addCustomProfileItem()");
        boolean result = false;
        int index = mProfileList.lastIndexOf(mCustomProfileItem);
        if (index < 0) {
            mProfileList.add(mCustomProfileItem);
            index = mProfileList.size() - 1;
            removeProfileGUID();
            setCurrentProfileIndex(index);
            updateUserProfileList();
            result = true;
        }
        return result;
    }

    /**
     * Removes the custom entry if listed, selects the last remaining entry, notifies list
     * listeners and returns whether anything was removed; most callers set the selection again
     * right after.
     */
    private boolean removeCustomProfileItem() {
        if (mProfileList.remove(mCustomProfileItem)) {
            setCurrentProfileIndex(mProfileList.size() - 1);
            updateUserProfileList();
            CtUtilityLogger.i(TAG, "Custom Profile Item Removed - mProfileList.size(): " + mProfileList.size());
            return true;
        }
        CtUtilityLogger.i(TAG, "Custom Profile Item NOT Removed - mProfileList.size(): " + mProfileList.size());
        return false;
    }

    /**
     * Scales the chosen image into the current profile's avatar file, after dropping any cached
     * bitmap for that path so the new image is loaded. A failure is logged and no selection update
     * is sent.
     */
    public void updateCurrentProfileAvatar(File avatarFile) {
        try {
            CtUtilityLogger.i(TAG, "updateCurrentProfileAvatar() - mCurrentProfile.getAvatar(): " + mCurrentProfile.getAvatar());
            File  outputFile = new File(mContext.getFilesDir() + "/" + mCurrentProfile.getAvatar());
            CtUtilityGraphics.clearBitmapFromMemoryCache(outputFile.getAbsolutePath());
            CtUtilityGraphics.createScaledBitmapFromFile(mContext, avatarFile, outputFile, 100);
            updateUserProfileSelection();
        } catch (Exception e) {
            CtUtilityLogger.e(TAG, e.getMessage());
        }
    }

    /**
     * Parses the file through the device control and checks it without changing any state.
     */
    public ImportResult validateImportFile(File importFile) {
        CtUserProfileItem profile = mServices.getDeviceUserProfileFromFile(importFile);

        // Failed to import profile.
        if (profile == null)
            return new ImportResult(ImportResult.Result.IMPORT_FILE_NOT_VALID, -1);

        // Successfully imported profile, now check if profile is valid for current device.
        // Check profile device id and version.
        if (!profile.getDeviceID().equalsIgnoreCase(mCurrentDeviceID) || profile.getVersion() != VALID_IMPORT_FILE_VERSION)
            return new ImportResult(ImportResult.Result.IMPORT_FILE_NOT_COMPATIBLE, -1);

        // Check if the import profile name already exists
        int profileIndex = getUserProfileIndex(profile.getProfileName());
        // The index is a combined mProfileList index, ready to pass to importIntoExistingProfile.
        if (profileIndex >= 0)
            return new ImportResult(ImportResult.Result.PROFILE_ALREADY_EXISTS, profileIndex);

        return new ImportResult(ImportResult.Result.IMPORT_FILE_OK, -1);
    }

    /**
     * Adds the file's settings as a new user profile under the file's name, with a fresh GUID,
     * this device's ID and a new avatar path, then applies it and selects it. validateImportFile
     * is not run here, so callers check first.
     */
    public void importNewProfile(File importFile) {
        CtUserProfileItem  profileItem = mServices.getDeviceUserProfileFromFile(importFile);

        if (profileItem == null)
            return;

        profileItem.setGUID(CtUtilityString.fromUUID(UUID.randomUUID()));
        profileItem.setDeviceID(mCurrentDeviceID);
        profileItem.setAvatar("profiles/" + profileItem.getGUID());

        int profileID = addUserProfile(profileItem);
        if (profileID > 0) {
            profileItem.setProfileID(profileID);
            setProfileToDevice(profileItem);
            // addUserProfile removed any custom entry, so the new profile is last.
            setCurrentProfileIndex(mProfileList.size() - 1);
            updateUserProfileSelection();
        }
    }

    /**
     * Replaces the user profile at this index with the file's settings, keeping the entry's GUID,
     * ID and avatar; the stored name is the one in the file. The index must point at a USER entry,
     * since updateUserProfile subtracts the factory count from it.
     */
    public void importIntoExistingProfile(int index, File importFile) {
        CtUserProfileItem  profileItem = mServices.getDeviceUserProfileFromFile(importFile);

        if (profileItem == null)
            return;

        profileItem.setGUID(mProfileList.get(index).mGUID);
        profileItem.setProfileID(mProfileList.get(index).mID);
        profileItem.setDeviceID(mCurrentDeviceID);
        profileItem.setAvatar(mProfileList.get(index).mAvatar);

        if (updateUserProfile(index, profileItem)) {
            // Applied only after the device stores it; the selection is set last because removing
            // the custom entry moved it.
            setProfileToDevice(profileItem);
            setCurrentProfileIndex(index);
            updateUserProfileSelection();
        }
    }

    /**
     * Writes the selected profile to outputPath under the given name; the custom entry exports the
     * live settings. Nothing happens before initialization or with no selection.
     */
    public void exportCurrentProfile(String name, File outputPath) {
        if (!mInitialized || mCurrentProfileIndex < 0)
            return;

        CtUserProfileItem profileItem = null;
        switch (mProfileList.get(mCurrentProfileIndex).mType) {
            case FACTORY:
                // Each case works on a copy, so the stamps below do not alter the cached profiles
                // or mCurrentProfile.
                profileItem = new CtUserProfileItem(mFactoryProfileList.get(mCurrentProfileIndex));
                break;
            case USER:
                profileItem = new CtUserProfileItem(mUserProfileList.get(mCurrentProfileIndex - mFactoryProfileList.size()));
                break;
            case CUSTOM:
                profileItem = new CtUserProfileItem(mCurrentProfile);
                break;
        }

        if (profileItem != null && outputPath != null) {
            // Version and device ID are what validateImportFile checks when the file is read back;
            // the GUID is replaced with a fresh one.
            profileItem.setVersion(VALID_IMPORT_FILE_VERSION);
            profileItem.setGUID(CtUtilityString.fromUUID(UUID.randomUUID()));
            profileItem.setDeviceID(mCurrentDeviceID);
            profileItem.setProfileName(name);
            exportUserProfileToFile(profileItem, outputPath);
        }
    }

    /**
     * An existing file is deleted first; otherwise the parent directories are created. The outcome
     * goes to the listeners rather than back to the caller.
     */
    private void exportUserProfileToFile(CtUserProfileItem profileItem, File outputFile) {
        if (outputFile == null || profileItem == null)
            return;

        if (outputFile.exists()) {
            outputFile.delete();
        } else {
            CtUtilityLogger.d(TAG, "exportUserProfileToFile() - Creating directory: " + outputFile.getParent());
            new File(outputFile.getParent()).mkdirs();
        }

        if (mServices.writeDeviceUserProfileToFile(profileItem, outputFile)) {
            updateUserProfileExportResult(ExportResult.Result.SUCCESS, outputFile);
        } else {
            updateUserProfileExportResult(ExportResult.Result.WRITE_ERROR, outputFile);
        }
    }

    private void updateUserProfileInitComplete() {
        // Each notification iterates over mListeners.getCopy() and runs the listeners on the
        // calling thread.
        Iterable<Listener> updateList = mListeners.getCopy();
        for (Listener callback : updateList)
            callback.updateUserProfileInitComplete();
    }

    private void updateUserProfileList() {
        Iterable<Listener> updateList = mListeners.getCopy();
        for (Listener callback : updateList)
            callback.updateUserProfileList();
    }

    private void updateUserProfileSelection() {
        Iterable<Listener> updateList = mListeners.getCopy();
        for (Listener callback : updateList)
            callback.updateUserProfileSelection();
    }

    private void updateUserProfileExportResult(ExportResult.Result result, File file) {
        // One result object is shared by all listeners.
        ExportResult exportResult = new ExportResult(result, file);
        Iterable<Listener> updateList = mListeners.getCopy();
        for (Listener callback : updateList)
            callback.updateUserProfileExportResult(exportResult);
    }

    /**
     * A callback may carry several values; each goes through handleParam in order, each taking the
     * lock on its own.
     */
    private void handleGetParam(GetParamCallback callback) {
        GetParamCallback.ParamData[] paramList = callback.params();
        for (GetParamCallback.ParamData param : paramList)
            handleParam(param);
    }

    /**
     * Reads noise reduction from bit 0x100 and voice focus from bit 0x8 of the state, e.g. 0x108
     * turns both on and 0x8 only voice focus, and stores both in mCurrentProfile. While
     * mHardwareButtonParamCount is positive a callback only counts it down; otherwise a change
     * selects the custom entry. It takes no lock and leaves the mask alone.
     */
    private void handleHardwareButton(GetHardwareButtonCallback callback) {
        CtUtilityLogger.v(TAG, "handleHardwareButton()");
        long    hardwareButtonState = callback.state();
        boolean nrEnable = (hardwareButtonState & 0x100L) != 0;
        boolean voiceFocusEnable = (hardwareButtonState & 8L) != 0;

        CtUtilityLogger.d(TAG, "handleHardwareButton() - nrEnable: " + nrEnable);
        CtUtilityLogger.d(TAG, "handleHardwareButton() - voiceFocusEnable: " + voiceFocusEnable);

        boolean updateProfile = mCurrentProfile.getNREnable() != nrEnable;
        updateProfile = updateProfile || mCurrentProfile.getVoiceFocusEnable() != voiceFocusEnable;

        mCurrentProfile.setVoiceFocusEnable(voiceFocusEnable);
        mCurrentProfile.setNREnable(nrEnable);

        CtUtilityLogger.d(TAG, "handleHardwareButton() - mHardwareButtonParamCount: " + mHardwareButtonParamCount);
        // Counted down once per callback, whatever the state says.
        if (mHardwareButtonParamCount > 0 ) {
            mHardwareButtonParamCount--;
        } else if (updateProfile) {
            if (addCustomProfileItem())
                updateUserProfileSelection();
        }
    }

    /**
     * The device preset is zero-based and stored one higher, e.g. device preset 2 is stored as 3.
     * While an action is pending the answer sets its mask bit and may complete INIT; otherwise a
     * changed preset selects the custom entry.
     */
    private void handleVFXPreset(VFXPresetCallback callback) {
        synchronized (mUserProfileActionLock) {
            boolean updateProfile = mCurrentProfile.getVoiceFXPreset() != callback.preset() + 1;
            mCurrentProfile.setVoiceFXPreset(callback.preset() + 1);
            mCurrentSettingsMask |= MIC_VOICEFX_PRESET;

            if (!mUserProfileAction.equals(ACTION.NONE)) {
                CtUtilityLogger.i(TAG, "handleVFXPreset() - mCurrentSettingsMask: " + String.format("%x", mCurrentSettingsMask));
                if (mCurrentSettingsMask == -1) {
                    switch (mUserProfileAction) {
                        case INIT:
                            CtUtilityLogger.v(TAG, "handleParam() - Current Profile Init Complete");
                            handleCurrentProfileInitComplete();
                            break;
                    }
                    // Reset so later callbacks count as changes again.
                    mUserProfileAction = ACTION.NONE;
                }
            } else if (updateProfile){
                if (addCustomProfileItem())
                    updateUserProfileSelection();
            }
        }
    }

    /**
     * Same rules as handleVFXPreset, for the microphone EQ preset and its MIC_EQ_PRESET bit.
     */
    private void handleMicEQPreset(MicEQPresetCallback callback) {
        synchronized (mUserProfileActionLock) {
            boolean updateProfile = mCurrentProfile.getMicEQPreset() != callback.preset() + 1;
            mCurrentProfile.setMicEQPreset(callback.preset() + 1);
            mCurrentSettingsMask |= MIC_EQ_PRESET;

            if (!mUserProfileAction.equals(ACTION.NONE)) {
                CtUtilityLogger.i(TAG, "handleMicEQPreset() - mCurrentSettingsMask: " + String.format("%x", mCurrentSettingsMask));
                if (mCurrentSettingsMask == -1) {
                    switch (mUserProfileAction) {
                        case INIT:
                            CtUtilityLogger.v(TAG, "handleParam() - Current Profile Init Complete");
                            handleCurrentProfileInitComplete();
                            break;
                    }
                    mUserProfileAction = ACTION.NONE;
                }
            } else if (updateProfile){
                if (addCustomProfileItem())
                    updateUserProfileSelection();
            }
        }
    }

    /**
     * Copies one read-back value into mCurrentProfile using the getter that fits the field
     * (switch, level or whole number), sets its mask bit and notes whether the value changed.
     * While an action is pending it may complete INIT; otherwise a change selects the custom
     * entry. A null property is ignored.
     */
    private void handleParam(GetParamCallback.ParamData param) {
        boolean updateProfile = false;
        CtUtilityLogger.v(TAG, "handleParam()");
        Property property = param.property();
        if (property == null) {
            CtUtilityLogger.v(TAG, "handleParam() - null property in callback");
            return;
        }
        synchronized (mUserProfileActionLock) {
            // Each branch compares before it stores, so updateProfile reflects the value held
            // before this callback.
            if (property.equals(SpkProperty.CMSS.Enable)) {
                updateProfile = mCurrentProfile.getSurroundEnable() != param.boolValue();
                mCurrentProfile.setSurroundEnable(param.boolValue());
                mCurrentSettingsMask |= SPK_CMSS_ENABLE;
            } else if (property.equals(SpkProperty.CMSS.Level)) {
                updateProfile = mCurrentProfile.getSurroundLevel() != param.floatValue();
                mCurrentProfile.setSurroundLevel(param.floatValue());
                mCurrentSettingsMask |= SPK_CMSS_LEVEL;
            } else if (property.equals(SpkProperty.Crystalizer.Enable)) {
                updateProfile = mCurrentProfile.getCrystalizerEnable() != param.boolValue();
                mCurrentProfile.setCrystalizerEnable(param.boolValue());
                mCurrentSettingsMask |= SPK_CRYSTALIZER_ENABLE;
            } else if (property.equals(SpkProperty.Crystalizer.Level)) {
                updateProfile = mCurrentProfile.getCrystalizerLevel() != param.floatValue();
                mCurrentProfile.setCrystalizerLevel(param.floatValue());
                mCurrentSettingsMask |= SPK_CRYSTALIZER_LEVEL;
            } else if (property.equals(SpkProperty.XBass.Enable)) {
                updateProfile = mCurrentProfile.getXBassEnable() != param.boolValue();
                mCurrentProfile.setXBassEnable(param.boolValue());
                mCurrentSettingsMask |= SPK_XBASS_ENABLE;
            } else if (property.equals(SpkProperty.XBass.Level)) {
                updateProfile = mCurrentProfile.getXBassLevel() != param.floatValue();
                mCurrentProfile.setXBassLevel(param.floatValue());
                mCurrentSettingsMask |= SPK_XBASS_LEVEL;
            } else if (property.equals(SpkProperty.XBass.Freq)) {
                updateProfile = mCurrentProfile.getXBassCrossFreq() != param.intValue();
                mCurrentProfile.setXBassCrossFreq(param.intValue());
                mCurrentSettingsMask |= SPK_XBASS_CROSSFREQ;
            } else if (property.equals(SpkProperty.SmartVolume.Enable)) {
                updateProfile = mCurrentProfile.getSVMEnable() != param.boolValue();
                mCurrentProfile.setSVMEnable(param.boolValue());
                mCurrentSettingsMask |= SPK_SVM_ENABLE;
            } else if (property.equals(SpkProperty.SmartVolume.Mode)) {
                updateProfile = mCurrentProfile.getSVMMode() != param.intValue();
                mCurrentProfile.setSVMMode(param.intValue());
                mCurrentSettingsMask |= SPK_SVM_MODE;
            } else if (property.equals(SpkProperty.SmartVolume.Level)) {
                updateProfile = mCurrentProfile.getSVMLevel() != param.floatValue();
                mCurrentProfile.setSVMLevel(param.floatValue());
                mCurrentSettingsMask |= SPK_SVM_LEVEL;
            } else if (property.equals(SpkProperty.DialogPlus.Enable)) {
                updateProfile = mCurrentProfile.getDlgPlusEnable() != param.boolValue();
                mCurrentProfile.setDlgPlusEnable(param.boolValue());
                mCurrentSettingsMask |= SPK_DIALOGPLUS_ENABLE;
            } else if (property.equals(SpkProperty.DialogPlus.Level)) {
                updateProfile = mCurrentProfile.getDlgPlusLevel() != param.floatValue();
                mCurrentProfile.setDlgPlusLevel(param.floatValue());
                mCurrentSettingsMask |= SPK_DIALOGPLUS_LEVEL;
            } else if (property.equals(SpkProperty.BassManagement.Enable)) {
                updateProfile = mCurrentProfile.getBassMgtEnable() != param.boolValue();
                mCurrentProfile.setBassMgtEnable(param.boolValue());
                mCurrentSettingsMask |= SPK_BASSMGT_ENABLE;
            } else if (property.equals(SpkProperty.BassManagement.Freq)) {
                updateProfile = mCurrentProfile.getBassMgtCrossFreq() != param.intValue();
                mCurrentProfile.setBassMgtCrossFreq(param.intValue());
                mCurrentSettingsMask |= SPK_BASSMGT_CROSSFREQ;
            } else if (property.equals(SpkProperty.BassManagement.Subwoofer_Boost)) {
                updateProfile = mCurrentProfile.getBassMgtGain() != param.boolValue();
                mCurrentProfile.setBassMgtGain(param.boolValue());
                mCurrentSettingsMask |= SPK_BASSMGT_GAIN;
            } else if (property.equals(SpkProperty.Equalizer.Enable)) {
                updateProfile = mCurrentProfile.getSpkEQEnable() != param.boolValue();
                mCurrentProfile.setSpkEQEnable(param.boolValue());
                mCurrentSettingsMask |= SPK_EQ_ENABLE;
            } else if (property.equals(SpkProperty.Equalizer.Preamp_Gain)) {
                updateProfile = mCurrentProfile.getSpkEQPreamp() != param.intValue();
                mCurrentProfile.setSpkEQPreamp((param.intValue()));
                mCurrentSettingsMask |= SPK_EQ_PREAMP;
            } else if (property.equals(SpkProperty.Equalizer.Band0_Gain)) {
                updateProfile = mCurrentProfile.getSpkEQBand0() != param.intValue();
                mCurrentProfile.setSpkEQBand0(param.intValue());
                mCurrentSettingsMask |= SPK_EQ_BAND0;
            } else if (property.equals(SpkProperty.Equalizer.Band1_Gain)) {
                updateProfile = mCurrentProfile.getSpkEQBand1() != param.intValue();
                mCurrentProfile.setSpkEQBand1(param.intValue());
                mCurrentSettingsMask |= SPK_EQ_BAND1;
            } else if (property.equals(SpkProperty.Equalizer.Band2_Gain)) {
                updateProfile = mCurrentProfile.getSpkEQBand2() != param.intValue();
                mCurrentProfile.setSpkEQBand2(param.intValue());
                mCurrentSettingsMask |= SPK_EQ_BAND2;
            } else if (property.equals(SpkProperty.Equalizer.Band3_Gain)) {
                updateProfile = mCurrentProfile.getSpkEQBand3() != param.intValue();
                mCurrentProfile.setSpkEQBand3(param.intValue());
                mCurrentSettingsMask |= SPK_EQ_BAND3;
            } else if (property.equals(SpkProperty.Equalizer.Band4_Gain)) {
                updateProfile = mCurrentProfile.getSpkEQBand4() != param.intValue();
                mCurrentProfile.setSpkEQBand4(param.intValue());
                mCurrentSettingsMask |= SPK_EQ_BAND4;
            } else if (property.equals(SpkProperty.Equalizer.Band5_Gain)) {
                updateProfile = mCurrentProfile.getSpkEQBand5() != param.intValue();
                mCurrentProfile.setSpkEQBand5(param.intValue());
                mCurrentSettingsMask |= SPK_EQ_BAND5;
            } else if (property.equals(SpkProperty.Equalizer.Band6_Gain)) {
                updateProfile = mCurrentProfile.getSpkEQBand6() != param.intValue();
                mCurrentProfile.setSpkEQBand6(param.intValue());
                mCurrentSettingsMask |= SPK_EQ_BAND6;
            } else if (property.equals(SpkProperty.Equalizer.Band7_Gain)) {
                updateProfile = mCurrentProfile.getSpkEQBand7() != param.intValue();
                mCurrentProfile.setSpkEQBand7(param.intValue());
                mCurrentSettingsMask |= SPK_EQ_BAND7;
            } else if (property.equals(SpkProperty.Equalizer.Band8_Gain)) {
                updateProfile = mCurrentProfile.getSpkEQBand8() != param.intValue();
                mCurrentProfile.setSpkEQBand8(param.intValue());
                mCurrentSettingsMask |= SPK_EQ_BAND8;
            } else if (property.equals(SpkProperty.Equalizer.Band9_Gain)) {
                updateProfile = mCurrentProfile.getSpkEQBand9() != param.intValue();
                mCurrentProfile.setSpkEQBand9(param.intValue());
                mCurrentSettingsMask |= SPK_EQ_BAND9;
            } else if (property.equals(MicProperty.VoiceFx.Enable)) {
                updateProfile = mCurrentProfile.getVoiceFXEnable() != param.boolValue();
                mCurrentProfile.setVoiceFXEnable(param.boolValue());
                mCurrentSettingsMask |= MIC_VOICEFX_ENABLE;
            } else if (property.equals(MicProperty.SmartVol.Enable)) {
                updateProfile = mCurrentProfile.getVIPSVMEnable() != param.boolValue();
                mCurrentProfile.setVIPSVMEnable(param.boolValue());
                mCurrentSettingsMask |= MIC_SVM_ENABLE;
            } else if (property.equals(MicProperty.SmartVol.Level)) {
                updateProfile = mCurrentProfile.getVIPSVMLevel() != param.floatValue();
                mCurrentProfile.setVIPSVMLevel(param.floatValue());
                mCurrentSettingsMask |= MIC_SVM_LEVEL;
            } else if (property.equals(MicProperty.NoiseReduction.Enable)) {
                updateProfile = mCurrentProfile.getNREnable() != param.boolValue();
                mCurrentProfile.setNREnable(param.boolValue());
                mCurrentSettingsMask |= MIC_NR_ENABLE;
            } else if (property.equals(MicProperty.VoiceFocus.Enable)) {
                updateProfile = mCurrentProfile.getVoiceFocusEnable() != param.boolValue();
                mCurrentProfile.setVoiceFocusEnable(param.boolValue());
                mCurrentSettingsMask |= MIC_VOICEFOCUS_ENABLE;
            } else if (property.equals(MicProperty.VoiceFocus.Angle)) {
                updateProfile = mCurrentProfile.getVoiceFocusAngle() != param.intValue();
                mCurrentProfile.setVoiceFocusAngle(param.intValue());
                mCurrentSettingsMask |= MIC_VOICEFOCUS_ANGLE;
            } else if (property.equals(MicProperty.Aec.Enable)) {
                updateProfile = mCurrentProfile.getAECEnable() != param.boolValue();
                mCurrentProfile.setAECEnable(param.boolValue());
                mCurrentSettingsMask |= MIC_AEC_ENABLE;
            } else if (property.equals(MicProperty.MicEQ.Enable)) {
                updateProfile = mCurrentProfile.getMicEQEnable() != param.boolValue();
                mCurrentProfile.setMicEQEnable(param.boolValue());
                mCurrentSettingsMask |= MIC_EQ_ENABLE;
            } else if (property.equals(DDDProperty.DynamicRange.Range)) {
                updateProfile = mCurrentProfile.getDolbyDRCMode() != param.intValue();
                mCurrentProfile.setDolbyDRCMode( param.intValue());
                mCurrentSettingsMask |= DDD_DRC_MODE;
            } else {
                CtUtilityLogger.i(TAG, "Unhandled property: " + property.toString());
            }

            // While an action is pending, changes are expected and do not select the custom entry;
            // once the mask is all ones again INIT selects a profile and the action ends.
            if (!mUserProfileAction.equals(ACTION.NONE)) {
                CtUtilityLogger.i(TAG, "handleParam() - mCurrentSettingsMask: " + String.format("%x", mCurrentSettingsMask));
                if (mCurrentSettingsMask == -1) {
                    switch (mUserProfileAction) {
                        case INIT:
                            CtUtilityLogger.v(TAG, "handleParam() - Current Profile Init Complete");
                            handleCurrentProfileInitComplete();
                            break;
                    }
                    mUserProfileAction = ACTION.NONE;
                }
            } else if (updateProfile){
                // Any change, not only an EQ band, sets the stored speaker EQ preset to 0 before
                // the custom entry is selected.
                mCurrentProfile.setSpkEQPreset(0);
                // True means the custom entry was just added and selected, so selection listeners
                // are told; if it was already listed nothing is sent.
                if (addCustomProfileItem())
                    updateUserProfileSelection();
            }
        }
    }

    /**
     * Stores the speaker EQ preset one higher than the device reports; unlike the other handlers
     * it takes no lock, sets no mask bit and never selects the custom entry.
     */
    private void handleEQPreset(EQPresetCallback callback) {
        CtUtilityLogger.v(TAG, "handleEQPreset()");
        int preset = callback.preset()+1;
        mCurrentProfile.setSpkEQPreset(preset);
    }

    private void setCurrentProfile(CtUserProfileItem profileItem) {
        // Called after a profile is applied, matched or stored; the callback handlers then edit
        // this copy.
        CtUtilityLogger.i(TAG, "setCurrentProfile() - profile name: " + profileItem.getProfileName() + " profile guid: " + profileItem.getGUID());

        // Explicitly calling ctor because we just want to hold a copy of the selected profile and
        // not be affected if the factory/user profile list is updated/cleared.
        mCurrentProfile = new CtUserProfileItem(profileItem);
    }

    /**
     * Accepts any value, including -1 for no selection.
     */
    private void setCurrentProfileIndex(int index) {
        CtUtilityLogger.i(TAG, "setCurrentProfileIndex() - index: " + index);
        mCurrentProfileIndex = index;
    }

    /**
     * One preference key serves every device, so after switching devices getLastProfileIndex finds
     * the saved GUID only if the new device has a profile with it.
     */
    private void saveProfileGUID(String profileGUID) {
        CtUtilityLogger.i(TAG, "saveProfileGUID() - guid: " + profileGUID);
        CtUtilitySharedPreference.setPreference(mContext,
                                                SharedPreferenceConstants.SHARED_PREF_FILE,
                                                SharedPreferenceConstants.KEY_PROFILE_GUID,
                                                profileGUID);
    }

    /**
     * Called when the custom entry is added, so the next getLastProfileIndex reads the default it
     * passes and gives -1 unless a stored profile carries that GUID.
     */
    private void removeProfileGUID() {
        CtUtilityLogger.i(TAG, "removeProfileGUID()");
        CtUtilitySharedPreference.removePreference(mContext,
                                                   SharedPreferenceConstants.SHARED_PREF_FILE,
                                                   SharedPreferenceConstants.KEY_PROFILE_GUID);
    }
}
