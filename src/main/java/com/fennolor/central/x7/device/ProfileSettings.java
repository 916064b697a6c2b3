package com.fennolor.central.x7.device;

import com.fennolor.central.x7.ListenersChecker;
import com.fennolor.central.x7.R;
import com.fennolor.lib.soundcoreMgr.stProfileInfo;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.logic.device.DeviceControl;
import com.fennolor.logic.device.DeviceEventCallback;
import com.fennolor.logic.device.GetHardwareButtonCallback;
import com.fennolor.logic.device.GetProfileCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class ProfileSettings {

    private static final String TAG = "ProfileSettings";

    /**
     * These counts and the category lists and maps below are static, so every ProfileSettings
     * instance shares one cache; a reset through any instance clears it for all. -1 means not yet
     * queried.
     */
    private static int NumMicProfiles = -1;
    private static int NumSpkProfiles = -1;

    private static ArrayList<ProfileCategory> mSpkProfileCategories = new ArrayList<ProfileCategory>();
    private static ArrayList<ProfileCategory> mMicProfileCategories = new ArrayList<ProfileCategory>();
    private static Map<Integer, Map<ProfileIndex, Integer>> mSpkProfileMap = new HashMap<Integer, Map<ProfileIndex, Integer>>();
    private static Map<Integer, Map<ProfileIndex, Integer>> mMicProfileMap = new HashMap<Integer, Map<ProfileIndex, Integer>>();

    /**
     * Per-instance cache of the last active profile index reported by the device; -1 means nothing
     * reported yet.
     */
    private byte m_actSpkProfileCached = -1;
    private byte m_actMicProfileCached = -1;

    /**
     * Static like the profile caches, so the SBX state is shared by all instances and cleared by
     * resetSpkProfiles().
     */
    private static boolean mSBXBtnEnable = false;

    private HashSet<MicListener> mMicListeners = new HashSet<ProfileSettings.MicListener>();
    private HashSet<SpkListener> mSpkListeners = new HashSet<ProfileSettings.SpkListener>();

    private DeviceControl mServices;

    /**
     * Enumeration of profile index types.
     */
    private enum ProfileIndex {
        CATEGORY, ITEM
    }

    /**
     * Enumeration of profile resources.
     */
    public enum ProfileResource {
        NAME, ICON_TABLET, ICON_MOBILE, DESCRIPTION, ICON_DEFAULT, ICON_INFO, BUTTON
    }

    public interface MicListener {

        /**
         * <b>MicListener</b> interface method, use to update microphone profile.
         */
        void updateMicProfile(int index);

        /**
         * <b>MicListener</b> interface method, use to notify microphone
         * category count change.
         */
        void micProfileCategoryCountChange();

        /**
         * <b>MicListener</b> interface method, use to notify microphone profile
         * information has been queried and stored in cache.
         */
        void micProfileReady();
    }

    public interface SpkListener {

        /**
         * <b>SpkListener</b> interface method, use to update speaker profile.
         */
        void updateSpkProfile(int index);

        /**
         * <b>SpkListener</b> interface method, use to update speaker profile
         * image.
         */
        void updateSpkProfileImage();

        /**
         * <b>SpkListener</b> interface method, use to notify speaker category
         * count change.
         */
        void spkProfileCategoryCountChange();

        /**
         * <b>SpkListener</b> interface method, use to notify speaker profile
         * has been cached.
         */
        void spkProfileReady();
    }

    public ProfileSettings(DeviceControl services) {
        mServices = services;
    }

    /**
     * <b>ProfileSettings</b> method, use to cleanup all {@link SpkListener}
     * and {@link MicListener}.
     */
    void cleanupListeners() {
        CtUtilityLogger.v(TAG, "cleanupListeners()");
        ListenersChecker.check(TAG, mSpkListeners);
        ListenersChecker.check(TAG, mMicListeners);
        mSpkListeners.clear();
        mMicListeners.clear();
        // The observer is removed outright here, not through checkAndRemoveObserver, because both
        // listener sets were just emptied.
        mServices.deleteObserver(mObserver);
        // This also clears the static caches, which other instances share.
        reset();
    }

    /**
     * <b>ProfileSettings</b> method, use to cleanup.
     */
    void cleanup() {
        CtUtilityLogger.v(TAG, "cleanup()");
        cleanupListeners();
        // After this the instance cannot be used again: adding a listener would throw a
        // NullPointerException on the nulled sets.
        mSpkListeners = null;
        mMicListeners = null;
        mServices = null;
    }

    /**
     * <b>ProfileSettings</b> method, use to reset speaker profile.
     */
    void resetSpkProfiles() {
        NumSpkProfiles = -1;
        m_actSpkProfileCached = -1;
        mSBXBtnEnable = false;
        mSpkProfileCategories.clear();
        mSpkProfileMap.clear();
    }

    /**
     * <b>ProfileSettings</b> method, use to reset microphone profile.
     */
    void resetMicProfiles() {
        NumMicProfiles = -1;
        m_actMicProfileCached = -1;
        mMicProfileCategories.clear();
        mMicProfileMap.clear();
    }

    /**
     * <b>ProfileSettings</b> method, use to reset profiles.
     */
    void reset() {
        resetSpkProfiles();
        resetMicProfiles();
    }

    /**
     * <b>ProfileSettings</b> method, use to reset profiles and initialize
     * profiles.
     */
    public void init() {
        // reset() sets both counts to -1 first, so the init steps below always query the device
        // again.
        reset();
        initSpkProfileSettings();
        initMicProfileSettings();
    }

    /**
     * <b>ProfileSettings</b> method, use to add {@link MicListener}.<br>
     * 
     * @param listener
     *            microphone listener.
     */
    public void addMicListener(MicListener listener) {
        if (!mMicListeners.contains(listener)) {
            mMicListeners.add(listener);
            checkAndAddObserver();
        }
    }

    /**
     * <b>ProfileSettings</b> method, use to remove {@link MicListener}.<br>
     * 
     * @param listener
     *            microphone listener.
     */
    public void removeMicListener(MicListener listener) {
        if (mMicListeners.contains(listener)) {
            mMicListeners.remove(listener);
            checkAndRemoveObserver();
        }
    }

    /**
     * <b>ProfileSettings</b> method, use to add {@link SpkListener}.<br>
     * 
     * @param listener
     *            speaker listener.
     */
    public void addSpkListener(SpkListener listener) {
        if (!mSpkListeners.contains(listener)) {
            mSpkListeners.add(listener);
            checkAndAddObserver();
        }
    }

    /**
     * <b>ProfileSettings</b> method, use to remove {@link SpkListener}.<br>
     * 
     * @param listener
     *            speaker listener.
     */
    public void removeSpkListener(SpkListener listener) {
        if (mSpkListeners.contains(listener)) {
            mSpkListeners.remove(listener);
            checkAndRemoveObserver();
        }
    }

    /**
     * <b>ProfileSettings</b> method, use to register {@link Observer} for
     * callback events when a listener is added.
     */
    private void checkAndAddObserver() {
        // A total of 1 means this is the first listener of either kind, so the observer is
        // registered exactly once. Later additions leave it alone.
        if (mMicListeners.size() + mSpkListeners.size() == 1) {
            mServices.addObserver(mObserver);
        }
    }

    /**
     * <b>ProfileSettings</b> method, use to unregister {@link Observer} for
     * callback events when a listener is removed.
     */
    private void checkAndRemoveObserver() {
        // The observer is unregistered only when the last listener of either kind has gone.
        if (mMicListeners.size() + mSpkListeners.size() == 0) {
            mServices.deleteObserver(mObserver);
        }
    }

    /**
     * <b>ProfileSettings</b> method, use to check if device support Malcolm
     * profiles.<br>
     * 
     * @return {@code true} if the device supports the Malcolm profile
     *         sub feature; otherwise, return {@code false}.
     */
    public boolean supportMalcolmProfiles() {
        return mServices.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_PROFILES);
    }

    /****************************************************************************
     * Speaker
     ****************************************************************************/
    private void initSpkProfileSettings() {
        // The device is queried only while the count is -1, so calling this twice without a reset
        // keeps the first result.
        if (NumSpkProfiles < 0) {
            NumSpkProfiles = mServices.getNumProfile((byte) 0);
            mSpkProfileCategories.clear();
            mSpkProfileMap.clear();
            // Indexes run from 0 to count-1. A type or subtype the switch does not know is
            // skipped, so the map may hold fewer entries than the count.
            for (int i = 0; i < NumSpkProfiles; i++) {
                addSpkProfileItem(i);
            }
            // Sent after every index has been added, so listeners see the full category list.
            for (SpkListener listener : new LinkedList<ProfileSettings.SpkListener>(mSpkListeners)) {
                listener.spkProfileReady();
            }
        }
        // The active profile is requested even when the cache was already filled; the answer
        // arrives asynchronously through the observer.
        if (NumSpkProfiles > 0) {
            getActiveSpkProfile();
        }
    }

    private void addSpkProfileItem(int index) {
        // An index already in the map is skipped, so adding the same index twice creates no second
        // item.
        boolean isProfileItem = !mSpkProfileMap.containsKey(index);
        if (isProfileItem) {
            // An index with no info object is skipped, as the isXxx queries below also check for
            // null.
            stProfileInfo info = getSpkProfileInfo(index);
            if (info == null) {
                return;
            }
            byte type = info.getType();
            byte subType = info.getSubType();

            int category_id = -1;
            int category_name = -1;
            int category_name_mobile = -1;
            int category_icon = -1;
            int category_image = -1;
            int name = -1;
            int icon_tablet = -1;
            int icon_tablet_sbxoff = -1;
            int icon_mobile = -1;
            int icon_mobile_sbxoff = -1;
            int icon_default = -1;
            int icon_popup = -1;
            int description = -1;
            int appOverride = -1;

            // Map the profile type and sub type to its category and item resources.
            switch (type) {
                case 1:
                    category_name_mobile = R.string.profile_cat_movies_mobile;
                    switch (subType) {
                        case 0:
                            icon_mobile = R.drawable.selector_spk_profile_mobile_movie;
                            icon_tablet = R.drawable.selector_spk_profile_tablet_movie;
                            icon_tablet_sbxoff = R.drawable.selector_spk_profile_tablet_movie_off;
                            icon_mobile_sbxoff = R.drawable.selector_spk_profile_mobile_movie_off;
                            category_name = R.string.profile_cat_movies;
                            category_icon = R.drawable.selector_spk_profile_cat_movie;
                            category_image = R.drawable.profile_movieprofile;
                            name = R.string.profile_cat_movies;
                            description = R.string.spk_profile_info_movies;
                            // This chained assignment gives the default icon, the popup icon and
                            // the override the same drawable. Only the base profile of each
                            // category (subtype 0) sets an override.
                            icon_default =
                                    icon_popup =
                                            appOverride =
                                                    R.drawable.profile_movieprofile_default;
                            break;
                        case 1:
                            name = R.string.spk_profile_dynamic_boost;
                            icon_popup = R.drawable.info_icon_dynamicboost;
                            icon_tablet_sbxoff = R.drawable.selector_spk_profile_dynamic_boost_off;
                            icon_mobile_sbxoff = R.drawable.selector_spk_profile_dynamic_boost_off;
                            icon_tablet = R.drawable.selector_spk_profile_dynamic_boost;
                            icon_mobile = R.drawable.selector_spk_profile_dynamic_boost;
                            icon_default = R.drawable.selector_spk_profile_dynamic_boost_info_thumb;
                            description = R.string.spk_profile_info_dynamic_boost;
                            category_name = R.string.profile_cat_movies;
                            category_icon = R.drawable.selector_spk_profile_cat_movie;
                            category_image = R.drawable.profile_movieprofile;
                            break;
                        case 2:
                            name = R.string.spk_profile_night_mode;
                            icon_tablet = R.drawable.selector_spk_profile_night_mode;
                            icon_mobile = R.drawable.selector_spk_profile_night_mode;
                            icon_tablet_sbxoff = R.drawable.selector_spk_profile_night_mode_off;
                            icon_mobile_sbxoff = R.drawable.selector_spk_profile_night_mode_off;
                            icon_default = R.drawable.selector_spk_profile_night_mode_info_thumb;
                            icon_popup = R.drawable.info_icon_nightmode;
                            description = R.string.spk_profile_info_night_mode;
                            category_name = R.string.profile_cat_movies;
                            category_icon = R.drawable.selector_spk_profile_cat_movie;
                            category_image = R.drawable.profile_movieprofile;
                            break;
                        case 3:
                            name = R.string.spk_profile_loud_mode;
                            icon_tablet = R.drawable.selector_spk_profile_loud_mode;
                            icon_tablet_sbxoff = R.drawable.selector_spk_profile_loud_mode_off;
                            icon_mobile = R.drawable.selector_spk_profile_loud_mode;
                            icon_mobile_sbxoff = R.drawable.selector_spk_profile_loud_mode_off;
                            icon_default = R.drawable.selector_spk_profile_loud_mode_info_thumb;
                            icon_popup = R.drawable.info_icon_loudmode;
                            description = R.string.spk_profile_info_loud_mode;
                            category_name = R.string.profile_cat_movies;
                            category_icon = R.drawable.selector_spk_profile_cat_movie;
                            category_image = R.drawable.profile_movieprofile;
                            break;
                        case 4:
                            name = R.string.spk_profile_clear_dialog;
                            icon_tablet = R.drawable.selector_spk_profile_clear_dialog;
                            icon_tablet_sbxoff = R.drawable.selector_spk_profile_clear_dialog_off;
                            icon_mobile = R.drawable.selector_spk_profile_clear_dialog;
                            icon_mobile_sbxoff = R.drawable.selector_spk_profile_clear_dialog_off;
                            icon_default = R.drawable.selector_spk_profile_clear_dialog_info_thumb;
                            icon_popup = R.drawable.info_icon_cleardialog;
                            description = R.string.spk_profile_info_clear_dialog;
                            category_name = R.string.profile_cat_movies;
                            category_icon = R.drawable.selector_spk_profile_cat_movie;
                            category_image = R.drawable.profile_movieprofile;
                            break;
                        // An unknown subtype clears isProfileItem, so the index gets no category,
                        // no item and no map entry.
                        default:
                            category_name = -1;
                            category_name_mobile = -1;
                            category_image = -1;
                            category_icon = -1;
                            isProfileItem = false;
                            break;
                    }
                    break;
                case 2:
                    category_name_mobile = R.string.profile_cat_music_mobile;
                    switch (subType) {
                        case 0:
                            icon_mobile = R.drawable.selector_spk_profile_mobile_music;
                            icon_tablet = R.drawable.selector_spk_profile_tablet_music;
                            icon_tablet_sbxoff = R.drawable.selector_spk_profile_tablet_music_off;
                            icon_mobile_sbxoff = R.drawable.selector_spk_profile_mobile_music_off;
                            description = R.string.spk_profile_info_music;
                            name = category_name = R.string.profile_cat_music;
                            icon_default =
                                    icon_popup =
                                            appOverride =
                                                    R.drawable.profile_musicprofile_default;
                            category_icon = R.drawable.selector_spk_profile_cat_music;
                            category_image = R.drawable.profile_musicprofile;
                            break;
                        case 1:
                            name = R.string.spk_profile_warm_sound;
                            icon_tablet = R.drawable.selector_spk_profile_warm_sound;
                            icon_tablet_sbxoff = R.drawable.selector_spk_profile_warm_sound_off;
                            icon_mobile = R.drawable.selector_spk_profile_warm_sound;
                            icon_mobile_sbxoff = R.drawable.selector_spk_profile_warm_sound_off;
                            icon_default = R.drawable.selector_spk_profile_warm_sound_info_thumb;
                            icon_popup = R.drawable.info_icon_warmsound;
                            description = R.string.spk_profile_info_warm_sound;
                            category_name = R.string.profile_cat_music;
                            category_icon = R.drawable.selector_spk_profile_cat_music;
                            category_image = R.drawable.profile_musicprofile;
                            break;
                        case 2:
                            name = R.string.spk_profile_vocal_purity;
                            icon_tablet = R.drawable.selector_spk_profile_vocal_purity;
                            icon_tablet_sbxoff = R.drawable.selector_spk_profile_vocal_purity_off;
                            icon_mobile = R.drawable.selector_spk_profile_vocal_purity;
                            icon_mobile_sbxoff = R.drawable.selector_spk_profile_vocal_purity_off;
                            icon_default = R.drawable.selector_spk_profile_vocal_purity_info_thumb;
                            icon_popup = R.drawable.info_icon_vocalpurity;
                            description = R.string.spk_profile_info_vocal_purity;
                            category_name = R.string.profile_cat_music;
                            category_icon = R.drawable.selector_spk_profile_cat_music;
                            category_image = R.drawable.profile_musicprofile;
                            break;
                        case 3:
                            description = R.string.spk_profile_info_sbx_default;
                            icon_popup = R.drawable.info_icon_sbxdefault;
                            icon_tablet_sbxoff = R.drawable.selector_spk_profile_sbx_default_off;
                            icon_mobile_sbxoff = R.drawable.selector_spk_profile_sbx_default_off;
                            icon_tablet = R.drawable.selector_spk_profile_sbx_default;
                            icon_mobile = R.drawable.selector_spk_profile_sbx_default;
                            icon_default = R.drawable.selector_spk_profile_sbx_default_info_thumb;
                            name = R.string.spk_profile_sbx_default;
                            category_name = R.string.profile_cat_music;
                            category_icon = R.drawable.selector_spk_profile_cat_music;
                            category_image = R.drawable.profile_musicprofile;
                            break;
                        case 4:
                            name = R.string.spk_profile_smart_volume;
                            icon_tablet = R.drawable.selector_spk_profile_smart_volume;
                            icon_tablet_sbxoff = R.drawable.selector_spk_profile_smart_volume_off;
                            icon_mobile = R.drawable.selector_spk_profile_smart_volume;
                            icon_mobile_sbxoff = R.drawable.selector_spk_profile_smart_volume_off;
                            icon_default = R.drawable.selector_spk_profile_smart_volume_info_thumb;
                            icon_popup = R.drawable.info_icon_smartvolume;
                            description = R.string.spk_profile_info_smart_volume;
                            category_name = R.string.profile_cat_music;
                            category_icon = R.drawable.selector_spk_profile_cat_music;
                            category_image = R.drawable.profile_musicprofile;
                            break;
                        default:
                            category_name = -1;
                            category_name_mobile = -1;
                            category_icon = -1;
                            category_image = -1;
                            isProfileItem = false;
                            break;
                    }
                    break;
                case 3:
                    category_name_mobile = R.string.profile_cat_gaming_mobile;
                    switch (subType) {
                        case 0:
                            icon_tablet = R.drawable.selector_spk_profile_tablet_gaming;
                            icon_tablet_sbxoff = R.drawable.selector_spk_profile_tablet_gaming_off;
                            name = category_name = R.string.profile_cat_gaming;
                            icon_mobile = R.drawable.selector_spk_profile_mobile_gaming;
                            icon_mobile_sbxoff = R.drawable.selector_spk_profile_mobile_gaming_off;
                            icon_default =
                                    icon_popup =
                                            appOverride =
                                                    R.drawable.profile_gameprofile_default;
                            description = R.string.spk_profile_info_gaming;
                            category_icon = R.drawable.selector_spk_profile_cat_gaming;
                            category_image = R.drawable.profile_gameprofile;
                            break;
                        case 1:
                            name = R.string.spk_profile_positional_audio;
                            icon_tablet = R.drawable.selector_spk_profile_positional_audio;
                            icon_tablet_sbxoff = R.drawable.selector_spk_profile_positional_audio_off;
                            icon_mobile = R.drawable.selector_spk_profile_positional_audio;
                            icon_mobile_sbxoff = R.drawable.selector_spk_profile_positional_audio_off;
                            icon_default = R.drawable.selector_spk_profile_positional_audio_info_thumb;
                            icon_popup = R.drawable.info_icon_positionalaudio;
                            description = R.string.spk_profile_info_positional_audio;
                            category_name = R.string.profile_cat_gaming;
                            category_icon = R.drawable.selector_spk_profile_cat_gaming;
                            category_image = R.drawable.profile_gameprofile;
                            break;
                        case 2:
                            name = R.string.spk_profile_cinematic_action;
                            icon_tablet = R.drawable.selector_spk_profile_cinematic_action;
                            icon_tablet_sbxoff = R.drawable.selector_spk_profile_cinematic_action_off;
                            icon_mobile = R.drawable.selector_spk_profile_cinematic_action;
                            icon_mobile_sbxoff = R.drawable.selector_spk_profile_cinematic_action_off;
                            icon_default = R.drawable.selector_spk_profile_cinematic_action_info_thumb;
                            icon_popup = R.drawable.info_icon_cinematicaction;
                            description = R.string.spk_profile_info_cinematic_action;
                            category_name = R.string.profile_cat_gaming;
                            category_icon = R.drawable.selector_spk_profile_cat_gaming;
                            category_image = R.drawable.profile_gameprofile;
                            break;
                        case 3:
                            name = R.string.spk_profile_stadium_surround;
                            icon_tablet = R.drawable.selector_spk_profile_stadium_surround;
                            icon_tablet_sbxoff = R.drawable.selector_spk_profile_stadium_surround_off;
                            icon_mobile = R.drawable.selector_spk_profile_stadium_surround;
                            icon_mobile_sbxoff = R.drawable.selector_spk_profile_stadium_surround_off;
                            icon_default = R.drawable.selector_spk_profile_stadium_surround_info_thumb;
                            icon_popup = R.drawable.info_icon_stadiumsurround;
                            description = R.string.spk_profile_info_stadium_surround;
                            category_name = R.string.profile_cat_gaming;
                            category_icon = R.drawable.selector_spk_profile_cat_gaming;
                            category_image = R.drawable.profile_gameprofile;
                            break;
                        case 4:
                            name = R.string.spk_profile_clear_comms;
                            icon_tablet = R.drawable.selector_spk_profile_clear_comms;
                            icon_tablet_sbxoff = R.drawable.selector_spk_profile_clear_comms_off;
                            icon_mobile = R.drawable.selector_spk_profile_clear_comms;
                            icon_mobile_sbxoff = R.drawable.selector_spk_profile_clear_comms_off;
                            icon_default = R.drawable.selector_spk_profile_clear_comms_info_thumb;
                            icon_popup = R.drawable.info_icon_clearcomms;
                            description = R.string.spk_profile_info_clear_comms;
                            category_name = R.string.profile_cat_gaming;
                            category_icon = R.drawable.selector_spk_profile_cat_gaming;
                            category_image = R.drawable.profile_gameprofile;
                            break;
                        default:
                            category_name = -1;
                            category_name_mobile = -1;
                            category_icon = -1;
                            isProfileItem = false;
                            break;
                    }
                    break;
                // An unknown type is skipped, so any later lookup of this index gets the fallback
                // resources.
                default:
                    isProfileItem = false;
                    break;
            }
            boolean category_added = false;
            if (isProfileItem) {
                boolean category_found = false;
                // Categories are matched by their name resource id, so every item that shares a
                // category name lands in one category, in the order first seen.
                for (ProfileCategory category : mSpkProfileCategories) {
                    if (category.getName() == category_name) {
                        category_id = category.getId();
                        category_found = true;
                        break;
                    }
                }
                if (!category_found) {
                    // A new category's id equals its list position, which keeps get(category_id)
                    // below valid; this depends on categories never being removed one at a time.
                    category_id = mSpkProfileCategories.size();
                    mSpkProfileCategories.add(new ProfileCategory(category_id, category_name, category_name_mobile,
                            category_icon, category_image, new ArrayList<ProfileItem>()));
                    category_added = true;
                }
                // The item id is the item's position in its category, so item ids count from 0 in
                // the order the indexes are added.
                int item_id = mSpkProfileCategories.get(category_id).getItems().size();
                mSpkProfileCategories.get(category_id).addItem(
                        new ProfileItem(item_id, index, name, icon_tablet, icon_tablet_sbxoff, icon_mobile,
                                icon_mobile_sbxoff, icon_default, icon_popup, description, appOverride));
                // The map translates a device profile index into its category and item, for
                // example index 7 to category 1, item 2.
                Map<ProfileIndex, Integer> profile_map = new HashMap<ProfileIndex, Integer>();
                profile_map.put(ProfileIndex.CATEGORY, category_id);
                profile_map.put(ProfileIndex.ITEM, item_id);
                mSpkProfileMap.put(index, profile_map);

            }
            // Listeners are told only when a new category appears; a new item in an existing
            // category sends nothing.
            if (category_added) {
                for (SpkListener listener : new LinkedList<ProfileSettings.SpkListener>(mSpkListeners)) {
                    CtUtilityLogger.v(TAG, "Update Listener : " + listener.getClass().getName());
                    listener.spkProfileCategoryCountChange();
                }
            }
        }
    }

    /**
     * <b>ProfileSettings</b> method, use to get speaker profile category count.<br>
     * 
     * @return speaker profile category count.
     */
    public int getSpkProfileCategoryCount() {
        return mSpkProfileCategories.size();
    }

    /**
     * <b>ProfileSettings</b> method, use to get microphone profile category count.
     * 
     * @return microphone profile category count.
     */
    public int getMicProfileCategoryCount() {
        return mMicProfileCategories.size();
    }

    /**
     * <b>ProfileSettings</b> method, use to get speaker profile category at index.
     * 
     * @param index
     *            of speaker profile category.
     * @return {@link ProfileCategory}.
     */
    public ProfileCategory getSpkProfileCategoryRecord(int index) {
        if (index >= 0 && index < mSpkProfileCategories.size()) {
            return mSpkProfileCategories.get(index);
        }
        return null;
    }

    /**
     * <b>ProfileSettings</b> method, use to get microphone profile category at
     * index.
     * 
     * @param index
     *            of microphone profile category.
     * @return {@link ProfileCategory}
     */
    public ProfileCategory getMicProfileCategoryRecord(int index) {
        if (index >= 0 && index < mMicProfileCategories.size()) {
            return mMicProfileCategories.get(index);
        }
        return null;
    }

    /**
     * <b>ProfileSettings</b> method, use to check if the speaker profile is
     * updatable at <i>index</i>.
     * 
     * @param index
     *            of speaker profile needs to be checked.
     * @return {@code true} if the profile at <i>index</i> is updatable, return
     *         {@code false} otherwise.
     * @see stProfileInfo
     */
    public boolean isSpkProfileUpdatable(int index) {
        stProfileInfo info = getSpkProfileInfo(index);
        if (info != null) {
            return info.isUpdatable();
        }
        return false;
    }

    /**
     * <b>ProfileSettings</b> method, use to check if the microphone profile is
     * updatable at <i>index</i>.
     * 
     * @param index
     *            of microphone profile needs to be checked.
     * @return {@code true} if the profile at <i>index</i> is updatable, return
     *         {@code false} otherwise.
     * @see stProfileInfo
     */
    public boolean isMicProfileUpdatable(int index) {
        stProfileInfo info = getMicProfileInfo(index);
        if (info != null) {
            return info.isUpdatable();
        }
        return false;
    }

    /**
     * <b>ProfileSettings</b> method, use to check if the speaker profile is
     * customizable at <i>index</i>.
     * 
     * @param index
     *            of speaker profile needs to be checked.
     * @return {@code true} if the profile at <i>index</i> is customizable,
     *         return {@code false} otherwise.
     * @see stProfileInfo
     */
    public boolean isSpkProfileCustomizable(int index) {
        stProfileInfo info = getSpkProfileInfo(index);
        if (info != null) {
            return info.isCustomizable();
        }
        return false;
    }

    /**
     * <b>ProfileSettings</b> method, use to check if the microphone profile is
     * customizable at <i>index</i>.
     * 
     * @param index
     *            of microphone profile needs to be checked.
     * @return {@code true} if the profile at <i>index</i> is customizable,
     *         return {@code false} otherwise.
     * @see stProfileInfo
     */
    public boolean isMicProfileCustomizable(int index) {
        stProfileInfo info = getMicProfileInfo(index);
        if (info != null) {
            return info.isCustomizable();
        }
        return false;
    }

    /**
     * <b>ProfileSettings</b> method, use to check if the speaker profile is
     * auto saved at <i>index</i>.
     * 
     * @param index
     *            of speaker profile needs to be checked.
     * @return {@code true} if the profile at <i>index</i> is auto saved, return
     *         {@code false} otherwise.
     * @see stProfileInfo
     */
    public boolean isSpkProfileAutoSave(int index) {
        stProfileInfo info = getSpkProfileInfo(index);
        if (info != null) {
            return info.isAutoSave();
        }
        return false;
    }

    /**
     * <b>ProfileSettings</b> method, use to check if the microphone profile is
     * auto saved at <i>index</i>.
     * 
     * @param index
     *            of microphone profile needs to be checked.
     * @return {@code true} if the profile at <i>index</i> is auto saved, return
     *         {@code false} otherwise.
     * @see stProfileInfo
     */
    public boolean isMicProfileAutoSave(int index) {
        stProfileInfo info = getMicProfileInfo(index);
        if (info != null) {
            return info.isAutoSave();
        }
        return false;
    }

    /**
     * <b>ProfileSettings</b> method, use to get speaker profile info at <i>index</i>.<br>
     * 
     * @param index
     *            of speaker profile info needs to be queried.
     * @return stProfileInfo is returned.
     * @see stProfileInfo
     */
    public stProfileInfo getSpkProfileInfo(int index) {
        return mServices.getProfileInfo((byte) 0, index);
    }

    /**
     * <b>ProfileSettings</b> method, use to get microphone profile info at <i>index</i>.
     * 
     * @param index
     *            of microphone profile info needs to be queried.
     * @return stProfileInfo is returned.
     * @see stProfileInfo
     */
    public stProfileInfo getMicProfileInfo(int index) {
        return mServices.getProfileInfo((byte) 1, index);
    }

    /**
     * <b>ProfileSettings</b> method, use to get category index for speaker
     * profile at <i>id</i>.
     * 
     * @param id
     *            of profile which category would be queried.
     * @return {@code -1} if <i>id</i> is not found in {@link #mSpkProfileMap}, otherwise,
     *         return stored category in {@link #mSpkProfileMap}.
     */
    public int getSpkProfileCategory(int id) {
        Map<ProfileIndex, Integer> profile_map = mSpkProfileMap.get(id);
        if (profile_map != null) {
            return profile_map.get(ProfileIndex.CATEGORY);
        } else {
            return -1;
        }
    }

    /**
     * <b>ProfileSettings</b> method, use to get speaker profile category type
     * for speaker profile at <i>id</i>.
     * 
     * @param id
     *            of profile which category type would be queried.
     * @return {@code 3} for gaming, {@code 1} for movies, {@code 2} for music,
     *         otherwise {@code 0}.
     */
    public byte getSpkProfileCategoryType(int id) {
        int category = getSpkProfileCategory(id);
        if (category != -1) {
            // The type is worked out from the category name resource, so it follows the same
            // type-to-category mapping as addSpkProfileItem: 1 movies, 2 music, 3 gaming.
            int category_name = getSpkProfileCategoryRecord(category).getName();
            if (category_name == R.string.profile_cat_gaming) {
                return 3;
            } else if (category_name == R.string.profile_cat_movies) {
                return 1;
            } else if (category_name == R.string.profile_cat_music) {
                return 2;
            }
        }
        return 0;
    }

    /***************************************************************************
     * Microphone
     **************************************************************************/
    private void initMicProfileSettings() {
        if (NumMicProfiles < 0) {
            NumMicProfiles = mServices.getNumProfile((byte) 1);
            mMicProfileCategories.clear();
            mMicProfileMap.clear();
            for (int i = 0; i < NumMicProfiles; i++) {
                addMicProfileItem(i);
            }
            for (MicListener listener : new LinkedList<ProfileSettings.MicListener>(mMicListeners)) {
                listener.micProfileReady();
            }
        }
        if (NumMicProfiles > 0) {
            getActiveMicProfile();
        }
    }

    /**
     * The microphone mapping accepts only type 65 with subtypes 0 to 4. All of them go into one
     * untitled category.
     */
    private void addMicProfileItem(int index) {
        boolean isProfileItem = !mMicProfileMap.containsKey(index);
        if (isProfileItem) {
            stProfileInfo info = getMicProfileInfo(index);
            if (info == null) {
                return;
            }
            byte type = info.getType();
            byte subType = info.getSubType();
            int category_id = -1;
            int category_name = -1;
            int category_name_mobile = -1;
            int name = -1;
            int icon_tablet = -1;
            int icon_tablet_sbxoff = -1;
            int icon_default = -1;
            int icon_popup = -1;
            int description = -1;
            switch (type) {
                case 65:
                    switch (subType) {
                        case 0:
                            category_name = R.string.profile_cat_no_title;
                            category_name_mobile = R.string.profile_cat_no_title_mobile;
                            // Subtype 0 uses the voice-call drawable for the tablet, default and
                            // popup icons at once, and the undefined string for both name and
                            // description.
                            icon_tablet =
                                    icon_default =
                                            icon_popup =
                                                    R.drawable.selector_mic_profile_voice_call;
                            icon_tablet_sbxoff = R.drawable.selector_mic_profile_voice_call_off;
                            name = R.string.mic_profile_undefined;
                            description =
                                    R.string.mic_profile_undefined;
                            break;
                        case 1:
                            category_name = R.string.profile_cat_no_title;
                            category_name_mobile = R.string.profile_cat_no_title_mobile;
                            name = R.string.mic_profile_voice_call;
                            icon_popup = R.drawable.info_icon_voicecall;
                            description = R.string.mic_profile_info_voice_call;
                            icon_tablet_sbxoff = R.drawable.selector_mic_profile_voice_call_off;
                            icon_default = R.drawable.selector_mic_profile_voice_call_info_thumb;
                            icon_tablet = R.drawable.selector_mic_profile_voice_call;
                            break;
                        case 2:
                            category_name = R.string.profile_cat_no_title;
                            category_name_mobile = R.string.profile_cat_no_title_mobile;
                            name = R.string.mic_profile_voice_focus;
                            icon_tablet = R.drawable.selector_mic_profile_voice_focus;
                            icon_tablet_sbxoff = R.drawable.selector_mic_profile_voice_focus_off;
                            icon_default = R.drawable.selector_mic_profile_voice_focus_info_thumb;
                            icon_popup = R.drawable.info_icon_voicefocus;
                            description = R.string.mic_profile_info_voice_focus;
                            break;
                        case 3:
                            category_name = R.string.profile_cat_no_title;
                            category_name_mobile = R.string.profile_cat_no_title_mobile;
                            name = R.string.mic_profile_voice_recognition;
                            icon_tablet = R.drawable.selector_mic_profile_voice_recognition;
                            icon_tablet_sbxoff = R.drawable.selector_mic_profile_voice_recognition_off;
                            icon_default = R.drawable.selector_mic_profile_voice_recognition_info_thumb;
                            icon_popup = R.drawable.info_icon_voicerecognition;
                            description = R.string.mic_profile_info_voice_recognition;
                            break;
                        case 4:
                            category_name = R.string.profile_cat_no_title;
                            category_name_mobile = R.string.profile_cat_no_title_mobile;
                            name = R.string.mic_profile_voice_fx;
                            icon_tablet = R.drawable.selector_mic_profile_voice_fx;
                            icon_tablet_sbxoff = R.drawable.selector_mic_profile_voice_fx_off;
                            icon_default = R.drawable.selector_mic_profile_voice_fx_info_thumb;
                            icon_popup = R.drawable.info_icon_voicefx;
                            description = R.string.mic_profile_info_voice_fx;
                            break;
                        default:
                            category_name = -1;
                            category_name_mobile = -1;
                            isProfileItem = false;
                            break;
                    }
                    break;
                default:
                    isProfileItem = false;
                    break;
            }
            boolean category_added = false;
            if (isProfileItem) {
                boolean category_found = false;
                for (ProfileCategory category : mMicProfileCategories) {
                    if (category.getName() == category_name) {
                        category_id = category.getId();
                        category_found = true;
                        break;
                    }
                }
                if (!category_found) {
                    category_id = mMicProfileCategories.size();
                    // Microphone categories carry no icon or image, so both are -1.
                    mMicProfileCategories.add(new ProfileCategory(
                            category_id, category_name, category_name_mobile, -1, -1,
                            new ArrayList<ProfileItem>()));
                    category_added = true;
                }
                int item_id = mMicProfileCategories.get(category_id).getItems().size();
                int appOverride = -1;
                // The tablet icons are passed twice, so a microphone item's mobile icons match its
                // tablet icons.
                mMicProfileCategories.get(category_id).addItem(
                        new ProfileItem(item_id, index, name, icon_tablet, icon_tablet_sbxoff,
                                icon_tablet, icon_tablet_sbxoff, icon_default, icon_popup,
                                description, appOverride));
                Map<ProfileIndex, Integer> profile_map = new HashMap<ProfileIndex, Integer>();
                profile_map.put(ProfileIndex.CATEGORY, category_id);
                profile_map.put(ProfileIndex.ITEM, item_id);
                mMicProfileMap.put(index, profile_map);
            }
            if (category_added) {
                for (MicListener listener : new LinkedList<ProfileSettings.MicListener>(mMicListeners)) {
                    CtUtilityLogger.v(TAG, "Update Listener : " + listener.getClass().getName());
                    listener.micProfileCategoryCountChange();
                }
            }
        }
    }

    /**
     * <b>ProfileSettings</b> method, use to get category index for microphone
     * profile at <i>id</i>.
     * 
     * @param id
     *            of profile which category would be queried.
     * @return {@code -1} if <i>id</i> is not found in {@link #mMicProfileMap},
     *         otherwise, return stored category in {@link #mMicProfileMap}.
     */
    public int getMicProfileCategory(int id) {
        Map<ProfileIndex, Integer> profile_map = mMicProfileMap.get(id);
        if (profile_map != null) {
            return profile_map.get(ProfileIndex.CATEGORY);
        } else {
            return -1;
        }
    }

    /***************************************************************************
     * Profile Operations
     **************************************************************************/
    /**
     * <b>ProfileSettings</b> method, use to load microphone profile at
     * <i>id</i>.
     * 
     * @param id
     *            of profile needs to be loaded.
     */
    public void loadMicProfile(int id) {
        if (isValidMicProfile(id)) {
            mServices.loadProfile((byte) 1, id);
            getActiveMicProfile();
        }
    }

    /**
     * <b>ProfileSettings</b> method, use to load speaker profile at
     * <i>id</i>.
     * 
     * @param id
     *            of profile needs to be loaded.
     */
    public void loadSpkProfile(int id) {
        if (isValidSpkProfile(id)) {
            mServices.loadProfile((byte) 0, id);
            getActiveSpkProfile();
        }
    }

    /**
     * <b>ProfileSettings</b> method, use to save microphone profile at
     * <i>id</i>.
     * 
     * @param id
     *            of profile needs to be saved.
     */
    public void saveMicProfile(int id) {
        if (isValidMicProfile(id)) {
            mServices.saveProfile((byte) 1, id);
        }
    }

    /**
     * <b>ProfileSettings</b> method, use to save speaker profile at
     * <i>id</i>.
     * 
     * @param id
     *            of profile needs to be saved.
     */
    public void saveSpkProfile(int id) {
        if (isValidSpkProfile(id)) {
            mServices.saveProfile((byte) 0, id);
        }
    }

    /**
     * <b>ProfileSettings</b> method, use to restore microphone profile at
     * <i>id</i>.
     * 
     * @param id
     *            of profile needs to be restored.
     */
    public void restoreMicProfile(int id) {
        if (isValidMicProfile(id)) {
            mServices.restoreProfile((byte) 1, id);
            // After a restore the profile is loaded again, which also requests the active index
            // and so refreshes the cache.
            loadMicProfile(id);
        }
    }

    /**
     * <b>ProfileSettings</b> method, use to restore speaker profile at
     * <i>id</i>.
     * 
     * @param id
     *            of profile needs to be restored.
     */
    public void restoreSpkProfile(int id) {
        if (isValidSpkProfile(id)) {
            mServices.restoreProfile((byte) 0, id);
            loadSpkProfile(id);
        }
    }

    /**
     * <b>ProfileSettings</b> method, use to get current microphone profile.
     */
    public void getActiveMicProfile() {
        mServices.getActiveProfile((byte) 1);
    }

    /**
     * <b>ProfileSettings</b> method, use to get current speaker profile.
     */
    public void getActiveSpkProfile() {
        mServices.getActiveProfile((byte) 0);
    }

    /**
     * <b>ProfileSettings</b> method, use to get cached current microphone profile.<br>
     * If nothing is cached yet, the current microphone profile is requested.
     * 
     * @return {@link #m_actMicProfileCached}; if this value is equal to {@code -1},
     *         return default value {@code 0} after requesting it with
     *         {@link #getActiveMicProfile()}.
     */
    public byte getCachedActiveMicProfile() {
        // On a cache miss this only sends the request and returns 0 at once. The real value
        // arrives later through handleData and updateMicProfile/updateSpkProfile.
        byte ret = m_actMicProfileCached;
        if (ret == -1) {
            getActiveMicProfile();
            ret = 0;
        }
        return ret;
    }

    /**
     * <b>ProfileSettings</b> method, use to get cached current speaker profile.<br>
     * If nothing is cached yet, the current speaker profile is requested.
     * 
     * @return {@link #m_actSpkProfileCached}; if this value is equal to {@code -1},
     *         return default value {@code 0} after requesting it with
     *         {@link #getActiveSpkProfile()}.
     */
    public byte getCachedActiveSpkProfile() {
        // Same rule as the microphone version: a miss returns 0 now, and listeners receive the
        // real index once the device answers.
        byte ret = m_actSpkProfileCached;
        if (ret == -1) {
            getActiveSpkProfile();
            ret = 0;
        }
        return ret;
    }

    /**
     * <b>ProfileSettings</b> method, use to get speaker profile resource.<br>
     * 
     * @param id
     *            of profile needs to be queried.
     * @param resource
     *            of of the resources that a profile consists of
     * @return id is queried in speaker profile, id of profile resource is
     *         returned; otherwise, it will check if {@link #isSBXEnable()} is
     *         {@code true}:<br>
     *         &#160;&#160;&#160;&#160;&#160;&#160;&#160;&#160;if it is
     *         {@code true}, id of SBX Studio Pro is returned; otherwise, id of
     *         SBX Studio Pro Disable is returned.<br>
     *         it it is {@code false}, id of SBX Studio Pro Disable is returned.
     * @see #initSpkProfileSettings()
     * @see #getActiveSpkProfile()
     */
    public int getSpkProfileResource(int id, ProfileResource resource) {
        if (isValidSpkProfile(id)) {
            Map<ProfileIndex, Integer> record = mSpkProfileMap.get(id);
            int category_id = record.get(ProfileIndex.CATEGORY);
            int item_id = record.get(ProfileIndex.ITEM);
            // Only the icon and button resources differ between the two branches; name,
            // description, default icon and info icon come from the same item fields either way.
            if (isSBXEnable()) {
                switch (resource) {
                    case NAME:
                        return mSpkProfileCategories.get(category_id).getItem(item_id).m_name;
                    case ICON_TABLET:
                        return mSpkProfileCategories.get(category_id).getItem(item_id).m_icon_tablet;
                    case ICON_MOBILE:
                        return mSpkProfileCategories.get(category_id).getItem(item_id).m_icon_mobile;
                    case DESCRIPTION:
                        return mSpkProfileCategories.get(category_id).getItem(item_id).m_description;
                    case ICON_DEFAULT:
                        return mSpkProfileCategories.get(category_id).getItem(item_id).m_icon_default;
                    case ICON_INFO:
                        return mSpkProfileCategories.get(category_id).getItem(item_id).m_icon_popup;
                    case BUTTON:
                        return R.drawable.selector_profile_button;
                }
            } else {
                switch (resource) {
                    case NAME:
                        return mSpkProfileCategories.get(category_id).getItem(item_id).m_name;
                    case ICON_TABLET:
                        return mSpkProfileCategories.get(category_id).getItem(item_id).m_icon_tablet_sbxoff;
                    case ICON_MOBILE:
                        return mSpkProfileCategories.get(category_id).getItem(item_id).m_icon_mobile_sbxoff;
                    case DESCRIPTION:
                        return mSpkProfileCategories.get(category_id).getItem(item_id).m_description;
                    case ICON_DEFAULT:
                        return mSpkProfileCategories.get(category_id).getItem(item_id).m_icon_default;
                    case ICON_INFO:
                        return mSpkProfileCategories.get(category_id).getItem(item_id).m_icon_popup;
                    case BUTTON:
                        return R.drawable.selector_profile_button_off;
                }
            }
        } else {
            // An index with no cached item, including every index before init or after a reset,
            // falls back to fixed SBX Studio Pro resources instead of returning -1, so the UI
            // always has something to draw.
            if (isSBXEnable()) {
                switch (resource) {
                    case NAME:
                        CtUtilityLogger.i(TAG,"Returning SBX Pro Studio");
                        return R.string.sbx_studio_pro;
                    case ICON_TABLET:
                    case ICON_MOBILE:
                    case ICON_DEFAULT:
                        return R.drawable.avatar_sbxdefault_active;
                    case DESCRIPTION:
                        return R.string.spk_profile_info_sbx_default;
                    case ICON_INFO:
                        return R.drawable.info_icon_sbxdefault;
                    case BUTTON:
                        return R.drawable.selector_profile_button;
                }
            } else {
                switch (resource) {
                    case NAME:
                        CtUtilityLogger.i(TAG,"Returning SBX Pro Studio");
                        return R.string.sbx_studio_pro;
                    case ICON_TABLET:
                    case ICON_MOBILE:
                    case ICON_DEFAULT:
                        return R.drawable.avatar_sbxdefault_disable;
                    case DESCRIPTION:
                        return R.string.spk_profile_info_sbx_default;
                    case ICON_INFO:
                        return R.drawable.info_icon_sbxdefault;
                    case BUTTON:
                        return R.drawable.selector_profile_button_off;
                }
            }
        }
        // Reached only for a resource with no case in the chosen switch, such as ICON_DEFAULT on
        // the microphone side.
        return -1;
    }

    /**
     * <b>ProfileSettings</b> method, use to get microphone profile resource at
     * <i>id</i>.
     * 
     * @param id
     *            of profile needs to be queried.
     * @param resource
     *            of specified profile needs to be queried.
     * @return the specified resource of the microphone profile {@link ProfileItem}
     *         if it is a valid microphone profile; otherwise, the default
     *         CrystalVoice resource. {@code -1} if the resource is not handled.
     */
    public int getMicProfileResource(int id, ProfileResource resource) {
        if (isValidMicProfile(id)) {
            Map<ProfileIndex, Integer> record = mMicProfileMap.get(id);
            int category_id = record.get(ProfileIndex.CATEGORY);
            int item_id = record.get(ProfileIndex.ITEM);
            // ICON_DEFAULT has no case in this switch, so a valid microphone profile also gets -1
            // for it.
            switch (resource) {
                case NAME:
                    return mMicProfileCategories.get(category_id).getItem(item_id).m_name;
                case ICON_TABLET:
                    return mMicProfileCategories.get(category_id).getItem(item_id).m_icon_tablet;
                case ICON_MOBILE:
                    return mMicProfileCategories.get(category_id).getItem(item_id).m_icon_mobile;
                case DESCRIPTION:
                    return mMicProfileCategories.get(category_id).getItem(item_id).m_description;
                case ICON_INFO:
                    return mMicProfileCategories.get(category_id).getItem(item_id).m_icon_popup;
                case BUTTON:
                    return R.drawable.selector_profile_button;
            }
        } else {
            // An index with no cached microphone item falls back to the CrystalVoice voice-call
            // resources. ICON_DEFAULT has no case here, so it gets -1.
            switch (resource) {
                case NAME:
                    return R.string.crystalvoice;
                case ICON_TABLET:
                case ICON_MOBILE:
                    return R.drawable.avatar_voicecall_active;
                case DESCRIPTION:
                    return R.string.mic_profile_info_voice_call;
                case ICON_INFO:
                    return R.drawable.info_icon_voicecall;
                case BUTTON:
                    return R.drawable.selector_profile_button;
            }
        }
        return -1;
    }

    /**
     * <b>ProfileSettings</b> method, use to check specified microphone profile is
     * valid or not.
     * 
     * @param id
     *            of profile needs to be checked.
     * @return {@code true} if specified microphone profile is valid,
     *         else return {@code false}.
     */
    public boolean isValidMicProfile(int id) {
        return mMicProfileMap.containsKey(id);
    }

    /**
     * <b>ProfileSettings</b> method, use to check specified speaker profile is
     * valid or not.
     * 
     * @param id
     *            of profile needs to be checked.
     * @return {@code true} if specified speaker profile is valid,
     *         else return {@code false}.
     */
    public boolean isValidSpkProfile(int id) {
        return mSpkProfileMap.containsKey(id);
    }

    /**
     * <b>ProfileSettings</b> method, use to get number of microphone profiles.
     * 
     * @return number of microphone profiles.
     */
    public int getNumMicProfiles() {
        return NumMicProfiles;
    }

    /**
     * <b>ProfileSettings</b> method, use to get number of speaker profiles.
     * 
     * @return number of speaker profiles.
     */
    public int getNumSpkProfiles() {
        return NumSpkProfiles;
    }

    /**
     * <b>ProfileSettings</b> method, use to set enable state for Dynamic Boost SBX.
     * 
     * @param state
     *            of Dynamic Boost SBX.
     */
    private void setSBXEnableState(boolean state) {
        // Every speaker listener is told to redraw its image even when the state has not changed.
        CtUtilityLogger.v(TAG, "setSBXEnableState : mSBXBtnEnable="+mSBXBtnEnable +" state="+state);
        mSBXBtnEnable = state;
        for (SpkListener listener : new LinkedList<ProfileSettings.SpkListener>(mSpkListeners)) {
            CtUtilityLogger.v(TAG, "Update Listener : " + listener.getClass().getName());
            listener.updateSpkProfileImage();
        }
    }

    /**
     * <b>ProfileSettings</b> method, use to get enable state of Dynamic Boost SBX.
     * 
     * @return {@link #mSBXBtnEnable}.
     */
    private static boolean isSBXEnable() {
        return mSBXBtnEnable;
    }

    /***************************************************************************
     * Handlers
     **************************************************************************/
    private Observer mObserver = new Observer() {

        @Override
        public void update(Observable observable, Object data) {
            // Callback types other than the three below are ignored.
            if (data != null) {
                if (data instanceof GetProfileCallback) {
                    handleData((GetProfileCallback) data);
                } else if (data instanceof GetHardwareButtonCallback) {
                    handleHardwareBtn((GetHardwareButtonCallback) data);
                } else if (data instanceof DeviceEventCallback) {
                    handleDeviceEvent((DeviceEventCallback) data);
                }
            }
        }
    };

    private void handleHardwareBtn(GetHardwareButtonCallback callback) {
        CtUtilityLogger.d(TAG, "handleHardwareBtn()");
        // Only the lowest bit of the button state sets the SBX flag; for example a state of 3
        // enables it and a state of 2 disables it, whatever the higher bits hold.
        setSBXEnableState((callback.state() & 1L) != 0);
    }

    private void handleData(GetProfileCallback callback) {
        switch (callback.type()) {
            case Recording:
                int mic_profile = callback.index();
                // Only indexes already in the profile map are cached and forwarded, so a report
                // that arrives before init, or after a reset, is dropped.
                if (isValidMicProfile(mic_profile)) {
                    // The index is narrowed to a byte, so indexes above 127 wrap to negative
                    // values; 255 would become -1 and look like the "nothing cached" value.
                    m_actMicProfileCached = (byte) mic_profile;
                    // The null check covers an event that arrives after cleanup() has nulled the
                    // listener sets.
                    if (mMicListeners != null) {
                        // Each loop runs over a copy, so a listener may add or remove listeners
                        // from inside its callback without a ConcurrentModificationException.
                        for (MicListener listener : new LinkedList<ProfileSettings.MicListener>(mMicListeners)) {
                            listener.updateMicProfile(mic_profile);
                        }
                    }
                }
                break;
            case Playback:
                int spk_profile = callback.index();
                if (isValidSpkProfile(spk_profile)) {
                    m_actSpkProfileCached = (byte) spk_profile;
                    if (mSpkListeners != null) {
                        for (SpkListener listener : new LinkedList<ProfileSettings.SpkListener>(mSpkListeners)) {
                            listener.updateSpkProfile(spk_profile);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Connect, disconnect and device switch all clear the cached profiles and counts. The next
     * init() then queries the device again, because the counts are back at -1.
     */
    private void handleDeviceEvent(DeviceEventCallback callback) {
        switch (callback.event()) {
            case eDeviceEvent_Connected:
                /* Fall through */
            case eDeviceEvent_Disconnected:
                /* Fall through */
            case eDeviceEvent_DeviceSwitched:
                reset();
                break;
        }
    }
}
