/*
 * Drives a row of up to four speaker-profile slots inside a given view. On first show it fills
 * each slot's icon and name from the category's items and hides empty slots, then registers as a
 * speaker-profile listener and highlights the cached active profile. Two maps translate between
 * slot positions 0–3 and profile indexes. A slot click either loads that profile with the matching
 * EQ preset, or asks the Listener to edit it when the slot is already highlighted and
 * customizable; an info click asks the Listener to show info. Device callbacks are posted through
 * a Handler before they touch views, and hide unregisters.
 */
package com.fennolor.central.x7.mobile;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.ProfileCategory;
import com.fennolor.central.x7.device.ProfileItem;
import com.fennolor.central.x7.device.ProfileSettings;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Controller for ProfileSelection view
 *
 */
public class SpkProfileSelectionFragmentController implements View.OnClickListener, ProfileSettings.SpkListener {
    /**
     * Message codes that handleMessage uses to tell an active-profile change from an icon refresh.
     */
    private static final int SPK_PROFILE_CALLBACK = 1;
    private static final int SPK_PROFILE_IMAGE_CALLBACK = 2;

    final static private String TAG = "SpkProfileSelectionFragmentController";

    /**
     * Fetched once, during construction; show and hide do nothing when it is null.
     */
    private DeviceServices mServices = AppServices.instance().deviceServices();
    View mView = null;
    /**
     * The category whose items fill the slots; -1 until the constructor sets it.
     */
    int mProfileCategory = -1;
    /**
     * Profile the device reports as active, whose slot is highlighted; -1 means none yet.
     */
    int mCurrentProfile = -1;
    /**
     * Last profile requested by a click or confirmed by the device, used to drop repeated clicks.
     */
    int mSelectedProfile = -1;
    private Listener mListener;

    /**
     * Maps slot position to profile index, while mProfileIndexMap holds the reverse; for example,
     * a category item at position 2 with m_index 7 gives {2->7} here and {7->2} there.
     */
    private HashMap<Integer, Integer> mItemIndexMap = new HashMap<Integer, Integer>();
    private HashMap<Integer, Integer> mProfileIndexMap = new HashMap<Integer, Integer>();

    /**
     * Matches the four sets of button, name, info and container views looked up below.
     */
    private final static int MaxSpkProfilesPerCategory = 4;

    public interface Listener {
        void showProfileInfo(int slot);
        void editProfile(int slot);
    }

    public SpkProfileSelectionFragmentController(int profileCategory, View v) {
        mProfileCategory = profileCategory;
        mView = v;

        // The no-argument Handler binds to the looper of the thread that constructs the
        // controller, so callbacks are handled on that thread.
        sCallbackHandler = new CallbackHandler(this);
    }

    /**
     * Field initialisers run before the constructor body, so this null is set first and then
     * replaced by the constructor.
     */
    private CallbackHandler sCallbackHandler = null;

    public void show(){
        if (mServices != null) {
            // Must run before setCurrentProfile, which needs mProfileIndexMap to find the slot to
            // highlight.
            initProfiles();

            mServices.profileSettings().addSpkListener(this);

            // Uses the cached value so the highlight shows without waiting for a device callback.
            setCurrentProfile(mServices.profileSettings().getCachedActiveSpkProfile());
        }
    }

    public void hide(){
        if (mServices != null) {
            mServices.profileSettings().removeSpkListener(this);
        }
    }

    public int getCurrentProfile(){
        return mCurrentProfile;
    }

    public void setListener(Listener l){
        mListener = l;
    }

    @Override
    public void onClick(View v) {
        // Stays -1 for info clicks, while infoPressed stays -1 for slot clicks.
        int profile = -1;
        int infoPressed = -1;

        switch (v.getId()) {
            case R.id.profile_button_1:
                profile = mItemIndexMap.get(0);
                break;
            case R.id.profile_button_2:
                profile = mItemIndexMap.get(1);
                break;
            case R.id.profile_button_3:
                profile = mItemIndexMap.get(2);
                break;
            case R.id.profile_button_4:
                profile = mItemIndexMap.get(3);
                break;
            case R.id.profile_1_info:
                infoPressed = mItemIndexMap.get(0);
                break;
            case R.id.profile_2_info:
                infoPressed = mItemIndexMap.get(1);
                break;
            case R.id.profile_3_info:
                infoPressed = mItemIndexMap.get(2);
                break;
            case R.id.profile_4_info:
                infoPressed = mItemIndexMap.get(3);
                break;
            default:
                break;
        }

        if (mServices.profileSettings().isValidSpkProfile(profile)) {
            // Only the button setCurrentProfile marked as selected, the active profile, reports
            // isSelected, so a second tap on it opens the editor when the profile is customizable.
            if (v.isSelected() && mServices.profileSettings().isSpkProfileCustomizable(profile)) {
                editProfile(profile);
            } else {
                setProfile(profile);
            }
        }

        // The info branch is skipped when no info button was pressed.
        if (infoPressed != -1 && mServices.profileSettings().isValidSpkProfile(infoPressed)) {
            showProfileInfo(infoPressed);
        }
    }

    private void showProfileInfo(int slot) {
        if (mListener != null) {
            mListener.showProfileInfo(slot);
        }
    }

    private void editProfile(int slot) {
        if (mListener != null) {
            mListener.editProfile(slot);
        }
    }

    /**
     * Example: the active profile is 3 and profile 5 is clicked, so mSelectedProfile becomes 5 and
     * 5 is loaded; clicking 5 again before the device confirms does nothing. The profile index
     * doubles as the EQ preset index.
     */
    private void setProfile(int profile) {
        if (profile != mSelectedProfile) {
            mSelectedProfile = profile;

            if (mSelectedProfile != mCurrentProfile) {
                mServices.profileSettings().loadSpkProfile(profile);
                mServices.eqSettings().loadPresetIndex(profile);
            }
        }
    }

    @Override
    public void updateSpkProfile(int profile) {
        // May be called off the UI thread, so the profile is boxed into msg.obj and handled by the
        // Handler.
        CtUtilityLogger.i(TAG, "updateSpkProfile() - Returned index : " + profile);

        Message msg = Message.obtain(sCallbackHandler, SPK_PROFILE_CALLBACK, profile);
        sCallbackHandler.sendMessage(msg);
    }

    /**
     * Ignores invalid indexes. On a change it clears the old slot's icon selection and hides its
     * info button, then marks the new slot. mSelectedProfile is always resynced, which cancels any
     * pending click that the device did not apply.
     */
    private void setCurrentProfile(int profile) {
        if (mServices.profileSettings().isValidSpkProfile(profile)) {
            if (profile != mCurrentProfile) {
                // The old profile may be outside this category, so it is touched only if it has a
                // slot.
                if (mServices.profileSettings().isValidSpkProfile(mCurrentProfile) && mProfileIndexMap.get(mCurrentProfile) != null) {
                    getProfileIconButton(mProfileIndexMap.get(mCurrentProfile)).setSelected(false);
                    getProfileInfoButton(mProfileIndexMap.get(mCurrentProfile)).setVisibility(View.GONE);
                }

                mCurrentProfile = profile;

                // A profile from another category has no slot, so nothing is highlighted, though
                // it still becomes current.
                if (mProfileIndexMap.get(mCurrentProfile) != null) {
                    getProfileIconButton(mProfileIndexMap.get(mCurrentProfile)).setSelected(true);
                    getProfileInfoButton(mProfileIndexMap.get(mCurrentProfile)).setVisibility(View.VISIBLE);
                }
            }

            mSelectedProfile = mCurrentProfile;
        }
    }

    /**
     * Each getter maps slot position 0–3 to that slot's view id in mView and returns null for any
     * other position.
     */
    private View getProfileView(int index) {
        switch (index) {
            case 0:
                return mView.findViewById(R.id.profile_1);
            case 1:
                return mView.findViewById(R.id.profile_2);
            case 2:
                return mView.findViewById(R.id.profile_3);
            case 3:
                return mView.findViewById(R.id.profile_4);
            default:
                break;
        }

        return null;
    }

    private ImageButton getProfileIconButton(int index) {
        switch (index) {
            case 0:
                return (ImageButton) mView.findViewById(R.id.profile_button_1);
            case 1:
                return (ImageButton) mView.findViewById(R.id.profile_button_2);
            case 2:
                return (ImageButton) mView.findViewById(R.id.profile_button_3);
            case 3:
                return (ImageButton) mView.findViewById(R.id.profile_button_4);
            default:
                break;
        }

        return null;
    }

    private TextView getProfileNameTextView(int index) {
        switch (index) {
            case 0:
                return (TextView) mView.findViewById(R.id.profile_name_1);
            case 1:
                return (TextView) mView.findViewById(R.id.profile_name_2);
            case 2:
                return (TextView) mView.findViewById(R.id.profile_name_3);
            case 3:
                return (TextView) mView.findViewById(R.id.profile_name_4);
            default:
                break;
        }

        return null;
    }

    private Button getProfileInfoButton(int index) {
        switch (index) {
            case 0:
                return (Button) mView.findViewById(R.id.profile_1_info);
            case 1:
                return (Button) mView.findViewById(R.id.profile_2_info);
            case 2:
                return (Button) mView.findViewById(R.id.profile_3_info);
            case 3:
                return (Button) mView.findViewById(R.id.profile_4_info);
            default:
                break;
        }

        return null;
    }

    private void initProfiles() {
        // A non-empty map means the slots were already filled, so later show calls skip this; a
        // category with no items leaves the map empty, and the fill is tried again on the next
        // show.
        if (mItemIndexMap.size() == 0) {
            ProfileCategory category = mServices.profileSettings().getSpkProfileCategoryRecord(mProfileCategory);

            // With no category record nothing is filled and the slots keep their layout state.
            if (category != null) {
                ImageButton button = null;
                TextView textView = null;
                Button infoButton = null;
                ProfileItem item = null;

                for (int i = 0; i < MaxSpkProfilesPerCategory; i++) {
                    item = category.getItem(i);

                    if (item != null) {
                        // Both maps are filled together so each stays the inverse of the other.
                        mProfileIndexMap.put(item.m_index, i);
                        mItemIndexMap.put(i, item.m_index);

                        button = getProfileIconButton(i);

                        if (button != null) {
                            button.setOnClickListener(this);
                            button.setBackgroundResource(mServices.profileSettings().getSpkProfileResource(mItemIndexMap.get(i),
                                    ProfileSettings.ProfileResource.ICON_MOBILE));
                        }

                        textView = getProfileNameTextView(i);

                        if (textView != null) {
                            textView.setText(mServices.profileSettings().getSpkProfileResource(
                                    mItemIndexMap.get(i),
                                    ProfileSettings.ProfileResource.NAME));
                        }

                        infoButton = getProfileInfoButton(i);

                        if (infoButton != null) {
                            infoButton.setOnClickListener(this);
                        }

                        // A null item marks an empty position whose whole container is hidden.
                        getProfileView(i).setVisibility(View.VISIBLE);
                    } else {
                        getProfileView(i).setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Forwards messages to the controller held by a weak reference and ignores them once that
     * reference is cleared.
     */
    class CallbackHandler extends Handler {
        private WeakReference<SpkProfileSelectionFragmentController> mTarget = null;

        CallbackHandler(SpkProfileSelectionFragmentController x) {
            mTarget = new WeakReference<SpkProfileSelectionFragmentController>(x);
        }

        @Override
        public void handleMessage(Message msg) {
            final SpkProfileSelectionFragmentController target = mTarget.get();
            if (target != null) {
                if(msg.what == SPK_PROFILE_CALLBACK) {
                    CtUtilityLogger.i(TAG, "handleMessage, SPK_PROFILE_CALLBACK");
                    // Unboxes the Integer that updateSpkProfile stored.
                    int profile = (int) msg.obj;
                    target.setCurrentProfile(profile);
                } else if(msg.what == SPK_PROFILE_IMAGE_CALLBACK) {
                    CtUtilityLogger.i(TAG, "handleMessage, SPK_PROFILE_IMAGE_CALLBACK");
                    target.updateSpkProfileImageUI();
                }
            }
        }
    }

    /**
     * The callbacks here and in spkProfileCategoryCountChange are required by SpkListener but have
     * no effect.
     */
    @Override
    public void spkProfileReady() {
        // no functional
    }

    @Override
    public void spkProfileCategoryCountChange() {
        // no functional
    }

    @Override
    public void updateSpkProfileImage() {
        CtUtilityLogger.i(TAG, "updateSpkProfileImage()");
        sCallbackHandler.sendEmptyMessage(SPK_PROFILE_IMAGE_CALLBACK);
    }

    /**
     * Walks each profile index shown, maps it back to its slot and reloads that button's mobile
     * icon, picking up changed images without rebuilding the slots.
     */
    private void updateSpkProfileImageUI() {
        CtUtilityLogger.i(TAG, "updateSpkProfileImageUI()");
        for(int value : mItemIndexMap.values()) {
            // update profile screen image
            ImageButton button = getProfileIconButton(mProfileIndexMap.get(value));
            if (button != null) {
                button.setBackgroundResource(mServices.profileSettings().getSpkProfileResource(value, ProfileSettings.ProfileResource.ICON_MOBILE));
            }
        }
    }


}
