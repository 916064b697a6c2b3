/*
 * Shows a titleless popup listing up to four mic profiles of one category, with the device's
 * active profile highlighted and the picture and description of the highlighted profile below. The
 * category number comes from the fragment arguments. onCreateView reads the cached active mic
 * profile, fills each row from the category record and hides rows with no item. It records the
 * active profile's slot in mSelectedProfileIconButton before showing that slot's info. The click
 * handler only moves the highlight between slots and refreshes the info shown here.
 */
package com.fennolor.central.x7.tablet;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.ProfileCategory;
import com.fennolor.central.x7.device.ProfileItem;
import com.fennolor.lib.utility.CtUtilityLogger;

public class DialogFragmentMicProfileInfo extends DialogFragment implements View.OnClickListener {
    private static final String TAG = "DialogFragmentMicProfileInfo";
    private static final String PARAM_CATEGORY = "currentCategory";

    private DeviceServices mDeviceServices;
    /**
     * Row containers for the four slots, indexed the same way as the button and name lookups.
     */
    private View[] mProfileLayout = null;
    private View mDialogView;
    private int mCurrentProfileCategory;
    /**
     * Slot 0 to 3 of the highlighted button; stays 0 when no item matches the active profile, so
     * slot 0's info is shown in that case.
     */
    private int mSelectedProfileIconButton;
    /**
     * Compared with each item's m_index to find the active profile's slot.
     */
    private byte mCurrentProfile;
    private ImageView mProfileInfo;
    private TextView mProfileInfoText;

    /**
     * Sets both the size of mProfileLayout and how many category items initProfiles asks for.
     */
    private static final int MaxMicProfilesPerCategory = 4;

    /**
     * Keeps the category under PARAM_CATEGORY, the key onCreate reads; without arguments onCreate
     * uses category 0.
     */
    public static DialogFragmentMicProfileInfo newInstance(int category) {
        DialogFragmentMicProfileInfo f = new DialogFragmentMicProfileInfo();

        Bundle args = new Bundle();
        args.putInt(PARAM_CATEGORY, category);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int style = DialogFragment.STYLE_NO_TITLE;
        int theme = 0;
        setStyle(style, theme);

        mCurrentProfileCategory = (getArguments() != null) ? getArguments().getInt(PARAM_CATEGORY) : 0;

        CtUtilityLogger.d(TAG, "onCreate() " + mCurrentProfileCategory);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mDialogView = inflater.inflate(R.layout.mic_profile_info_dialog, container);
        mDeviceServices = AppServices.instance().deviceServices();

        // Must be read before initProfiles, which uses it to choose the highlighted slot.
        mCurrentProfile = mDeviceServices.profileSettings().getCachedActiveMicProfile();

        mProfileLayout = new View[MaxMicProfilesPerCategory];
        mProfileLayout[0] = mDialogView.findViewById(R.id.profile_1);
        mProfileLayout[1] = mDialogView.findViewById(R.id.profile_2);
        mProfileLayout[2] = mDialogView.findViewById(R.id.profile_3);
        mProfileLayout[3] = mDialogView.findViewById(R.id.profile_4);

        mProfileInfo = (ImageView) mDialogView.findViewById(R.id.profile);
        mProfileInfoText = (TextView) mDialogView.findViewById(R.id.profile_info);

        initProfiles();

        // Runs after initProfiles so that the slot it shows is the one just recorded.
        showProfileInfo(mCurrentProfileCategory, mSelectedProfileIconButton);

        getDialog().setCanceledOnTouchOutside(true);

        return mDialogView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Window width and height in pixels from dimension resources, applied on every resume.
        getDialog().getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.profile_info_popup_width),
                getResources().getDimensionPixelSize(R.dimen.mic_profile_info_popup_height));
    }

    private void initProfiles() {
        CtUtilityLogger.d(TAG, "initProfiles");

        ProfileCategory category = mDeviceServices.profileSettings().getMicProfileCategoryRecord(mCurrentProfileCategory);

        // With no record for the category, the rows keep their inflated state, get no click
        // listener, and the highlighted slot stays 0.
        if (category != null) {
            for (int idx = 0; idx < MaxMicProfilesPerCategory; idx++) {
                // Asks for every slot 0 to 3; a null item means the category has no profile there.
                ProfileItem item = category.getItem(idx);
                if (item != null) {
                    mProfileLayout[idx].setVisibility(View.VISIBLE);

                    getProfileNameTextView(idx).setText(item.m_name);
                    ImageButton button = getProfileIconButton(idx);
                    button.setOnClickListener(this);
                    button.setBackgroundResource(item.m_icon_thumb);
                    // Highlights only the row whose item index equals the active profile; if more
                    // than one matched, the last one's slot is kept.
                    setProfileButton(idx, mCurrentProfile == item.m_index);

                    if (mCurrentProfile == item.m_index) {
                        mSelectedProfileIconButton = idx;
                    }
                } else {
                    // Trim non-present profiles
                    mProfileLayout[idx].setVisibility(View.GONE);
                }
            }
        } else {
            CtUtilityLogger.d(TAG, "initProfiles() category is null!");
        }
    }

    /**
     * Checks the button for null, so a slot outside 0 to 3 is ignored.
     */
    private void setProfileButton(int idx, boolean selected) {
        ImageButton b = getProfileIconButton(idx);
        if (b != null) {
            b.setSelected(selected);
        }
    }

    /**
     * Maps slots 0 to 3 to the four buttons; any other value yields null.
     */
    private ImageButton getProfileIconButton(int idx) {
        switch (idx) {
            case 0:
                return (ImageButton) mDialogView.findViewById(R.id.profile_button_1);
            case 1:
                return (ImageButton) mDialogView.findViewById(R.id.profile_button_2);
            case 2:
                return (ImageButton) mDialogView.findViewById(R.id.profile_button_3);
            case 3:
                return (ImageButton) mDialogView.findViewById(R.id.profile_button_4);
            default:
                return null;
        }
    }

    /**
     * Same slot mapping as getProfileIconButton, for the name labels.
     */
    private TextView getProfileNameTextView(int idx) {
        switch (idx) {
            case 0:
                return (TextView) mDialogView.findViewById(R.id.profile_name_1);
            case 1:
                return (TextView) mDialogView.findViewById(R.id.profile_name_2);
            case 2:
                return (TextView) mDialogView.findViewById(R.id.profile_name_3);
            case 3:
                return (TextView) mDialogView.findViewById(R.id.profile_name_4);
            default:
                return null;
        }
    }

    @Override
    public void onClick(View view) {
        // -1 marks a click from a view that is none of the four buttons.
        int selectedProfileIndex = -1;

        switch (view.getId()) {
            case R.id.profile_button_1:
                selectedProfileIndex = 0;
                break;
            case R.id.profile_button_2:
                selectedProfileIndex = 1;
                break;
            case R.id.profile_button_3:
                selectedProfileIndex = 2;
                break;
            case R.id.profile_button_4:
                selectedProfileIndex = 3;
                break;
            default:
                break;
        }

        // Clear the selected mic profile.
        setProfileButton(mSelectedProfileIconButton, false);

        // A view that is none of the buttons moves the highlight to slot 0.
        if (selectedProfileIndex != -1) {
            mSelectedProfileIconButton = selectedProfileIndex;
        } else {
            mSelectedProfileIconButton = 0;
        }

        setProfileButton(mSelectedProfileIconButton, true);

        showProfileInfo(mCurrentProfileCategory, mSelectedProfileIconButton);
    }

    /**
     * Looks the category record up again on every call. With no record or no item at idx, as
     * initProfiles allows, the info is left unchanged.
     */
    private void showProfileInfo(int category, int idx) {
        ProfileCategory record = mDeviceServices.profileSettings().getMicProfileCategoryRecord(category);
        ProfileItem profile = (record != null) ? record.getItem(idx) : null;
        if (profile == null) {
            return;
        }

        // The info image comes from m_icon_popup, while the row buttons use m_icon_thumb.
        mProfileInfo.setBackgroundResource(profile.m_icon_popup);
        mProfileInfoText.setText(profile.m_description);
    }
}
