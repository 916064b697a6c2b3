/*
 * Shows a popup describing one speaker profile, chosen by a global index that counts profiles
 * across all categories in order. onCreateView reads the category records from the device profile
 * settings, records how many profiles each category holds and finds the category containing the
 * starting index. It then picks one of two modes. If any category has more than one profile,
 * per-category profile buttons are filled and can be selected; otherwise those buttons are hidden
 * and each category button stands for a single profile. Clicks on category or profile buttons
 * recompute the global index and refresh the image and description through showProfileInfo.
 */
package com.fennolor.central.x7.tablet;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.ProfileCategory;
import com.fennolor.central.x7.device.ProfileItem;
import com.fennolor.lib.utility.CtUtilityLogger;

public class DialogFragmentSpkProfileInfo extends DialogFragment implements View.OnClickListener {
    /**
     * Stays true only while every category seen holds at most one profile; initProfileCategories
     * clears it, and it then selects how onCreateView, onClick and showProfileInfo lay out the
     * dialog.
     */
    private boolean mThreeProfileTwoPanelLayout = true;
    private int mNumCategory = -1;
    /**
     * Profile count per category, indexed by category number; used to convert between the global
     * profile index and a position inside one category.
     */
    private int[] mNumProfileInCategory = null;
    /**
     * Global index over all categories in order, e.g. with counts [2, 3] index 3 is the second
     * profile of category 1.
     */
    private int mProfileIndex = -1;
    private int mProfileCategory = -1;
    /**
     * Which of the four profile button slots is currently marked selected, so onClick can unselect
     * it before marking another.
     */
    private int mSelectedProfileIconButton = 0;
    private DeviceServices mDeviceServices;
    private TextView mProfileInfoTitleText;
    private View[] mProfileLayout = null;
    private ImageView mProfileInfo;
    private TextView  mProfileInfoText;

    View mDialogView;

    private static final String TAG = "DialogFragmentSpkProfileInfo";
    private static final String PARAM_PROFILE_IDX = "currentProfile";
    /**
     * Number of profile slots in the layout; categories with more items show only their first
     * four.
     */
    private static final int MAX_PROFILE_HANDLED_BY_LAYOUT = 4;

    /**
     * The index is kept in the arguments bundle, so it is available again when the system
     * recreates the fragment.
     */
    public static DialogFragmentSpkProfileInfo newInstance(int profileIndex) {
        DialogFragmentSpkProfileInfo speakerProfileInfo = new DialogFragmentSpkProfileInfo();

        Bundle bundle = new Bundle();
        bundle.putInt(PARAM_PROFILE_IDX, profileIndex);
        speakerProfileInfo.setArguments(bundle);

        return speakerProfileInfo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CtUtilityLogger.d(TAG, "onCreate()");

        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        // Falls back to index 0 when the fragment was created without arguments.
        mProfileIndex = (getArguments() != null) ?
                getArguments().getInt(PARAM_PROFILE_IDX) : 0;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        CtUtilityLogger.d(TAG, "onCreateView() ");
        mDialogView = inflater.inflate(R.layout.spk_profile_info_dialog, container);
        mDeviceServices = AppServices.instance().deviceServices();
        // Slots 0-3 hold the container views of the four profile entries, which initProfiles shows
        // or hides.
        mProfileLayout = new View[MAX_PROFILE_HANDLED_BY_LAYOUT];

        mProfileLayout[0] = mDialogView.findViewById(R.id.profile_1);
        mProfileLayout[1] = mDialogView.findViewById(R.id.profile_2);
        mProfileLayout[2] = mDialogView.findViewById(R.id.profile_3);
        mProfileLayout[3] = mDialogView.findViewById(R.id.profile_4);
        mProfileInfoTitleText = (TextView) mDialogView.findViewById(R.id.profile_title);
        mProfileInfo = (ImageView) mDialogView.findViewById(R.id.profile);
        mProfileInfoText = (TextView) mDialogView.findViewById(R.id.profile_info);


        // Must run before the branch below, because it sets mThreeProfileTwoPanelLayout and the
        // starting mProfileCategory that both paths use.
        initProfileCategories();

        if (!mThreeProfileTwoPanelLayout) {
            initProfiles(mProfileIndex, mProfileCategory);
            setProfileCategoryButton(mProfileCategory, true);
            showProfileInfo(mProfileIndex, mProfileCategory);
        }
        else {
            // In single-profile mode only the category button marks the selection, so the four
            // profile slots are hidden.
            setProfileCategoryButton(mProfileCategory, true);
            showProfileInfo(mProfileIndex, mProfileCategory);
            hideProfileButton();
        }

        // Tapping outside the popup dismisses it.
        getDialog().setCanceledOnTouchOutside(true);

        return mDialogView;
    }

    @Override public void onResume() {
        super.onResume();

        // Replaces the window's default size with fixed pixel dimensions each time the dialog
        // resumes.
        getDialog().getWindow().setLayout(
                getResources().getDimensionPixelSize(R.dimen.profile_info_popup_width),
                getResources().getDimensionPixelSize(R.dimen.spk_profile_info_popup_height));
    }

    /**
     * Only three category buttons exist; any other index yields null, which callers check, so
     * categories past the third get no button.
     */
    private ImageButton getCategoryIconButton(int index) {
        switch(index) {
            case 0: return (ImageButton)mDialogView.findViewById(R.id.profileCategoryButton1);
            case 1: return (ImageButton)mDialogView.findViewById(R.id.profileCategoryButton2);
            case 2: return (ImageButton)mDialogView.findViewById(R.id.profileCategoryButton3);
            default: return null;
        }
    }

    /**
     * Walks the categories in order with a running total of profiles; the first category whose
     * total exceeds mProfileIndex is the one holding it. Example: counts [2, 3, 1] and index 3
     * give totals 2, then 5, so category 1 is chosen. If the index is beyond every total,
     * mProfileCategory stays -1.
     */
    private void initProfileCategories() {
        int profileIndex = 0;
        mNumCategory = mDeviceServices.profileSettings().getSpkProfileCategoryCount();
        mNumProfileInCategory = new int[ mNumCategory ];
        mProfileCategory = -1;

        for (int category = 0; category < mNumCategory; ++category) {
            ProfileCategory profileCategory =
                mDeviceServices.profileSettings().getSpkProfileCategoryRecord(category);
            if (profileCategory != null) {
                mNumProfileInCategory[category] = profileCategory.getNum();
                profileIndex += mNumProfileInCategory[category];

                if (mProfileCategory == -1 && mProfileIndex < profileIndex) {
                    mProfileCategory = category;
                }

                // One category with two or more profiles is enough to switch the whole dialog to
                // multi-profile mode.
                if (mNumProfileInCategory[category] > 1) {
                    mThreeProfileTwoPanelLayout = false;
                }

                ImageButton categoryIconButton = getCategoryIconButton(category);

                if (categoryIconButton != null) {
                    categoryIconButton.setOnClickListener(this);
                    categoryIconButton.setImageResource(profileCategory.getPopupIcon());
                }
            }
            else {
                // A missing record counts as zero profiles, so later index sums skip it, and its
                // button is hidden.
                mNumProfileInCategory[category] = 0;

                ImageButton categoryIconButton = getCategoryIconButton(category);

                if (categoryIconButton != null) {
                    categoryIconButton.setVisibility(View.GONE);
                }
            }
        }
    }

    private void hideProfileButton() {
        CtUtilityLogger.d(TAG, "hideProfileCategoryButton()");
        // All four slots map to views, so these lookups never return null here.
        for (int index = 0; index < MAX_PROFILE_HANDLED_BY_LAYOUT; ++index) {
            getProfileIconButton(index).setVisibility(View.GONE);
            getProfileNameTextView(index).setVisibility(View.GONE);
            getProfileInfoLayout(index).setVisibility(View.GONE);
        }
    }

    /**
     * For index -1 or above 2, getCategoryIconButton returns null and nothing changes.
     */
    private void setProfileCategoryButton(int index, boolean selected) {
        CtUtilityLogger.d(TAG, "setProfileCategoryButton()");
        ImageButton profileCategoryButton = getCategoryIconButton(index);
        if (profileCategoryButton != null) {
            profileCategoryButton.setSelected(selected);
        }
    }

    private void setProfileButton(int index, boolean selected) {
        CtUtilityLogger.d(TAG, "setProfileButton()");
        ImageButton profileButton = getProfileIconButton(index);
        if (profileButton != null) {
            profileButton.setSelected(selected);
        }
    }

    @Override
    public void onClick(View v) {
        // Category buttons set category and profile buttons set the profile slot; any other id
        // leaves both at -1.
        int vid = v.getId();
        boolean categoryChanged = false;
        int profile = -1;
        int category = -1;

        switch (vid) {
            case R.id.profileCategoryButton1:
                categoryChanged = true;
                category = 0;
                break;

            case R.id.profileCategoryButton2:
                categoryChanged = true;
                category = 1;
                break;

            case R.id.profileCategoryButton3:
                categoryChanged = true;
                category = 2;
                break;

            case R.id.profile_button_1:
                profile = 0;
                break;

            case R.id.profile_button_2:
                profile = 1;
                break;

            case R.id.profile_button_3:
                profile = 2;
                break;

            case R.id.profile_button_4:
                profile = 3;
                break;
        }

        // Picking a category jumps to its first profile; picking a profile keeps the current
        // category.
        if (!mThreeProfileTwoPanelLayout) {
            int newProfileIndex = 0;
            int newCategory = categoryChanged ? category : mProfileCategory;
            int newProfile = categoryChanged ? 0 : profile;

            // Adds the counts of every category before newCategory, then the slot within it. The
            // post-increment test makes the body run for categories 0 through newCategory
            // inclusive. Example: counts [2, 3, 1], newCategory 1 and newProfile 2: pass 0 adds 2,
            // pass 1 adds 2, giving global index 4.
            int selectedCategory = 0;
            do {
                if (selectedCategory == newCategory) {
                    newProfileIndex += newProfile;
                }
                else {
                    newProfileIndex += mNumProfileInCategory[selectedCategory];
                }
            } while (selectedCategory++ < newCategory);
            mProfileIndex = newProfileIndex;

            // Refills the slots for the target category, marks the button whose item index matches
            // and updates mSelectedProfileIconButton.
            initProfiles(newProfileIndex, newCategory);

            // reset selected profile button.
            setProfileButton(mSelectedProfileIconButton, false);

            // The old category button is unselected using mProfileCategory before it is
            // overwritten; a new category starts at its first slot.
            if (categoryChanged) {
                setProfileCategoryButton(mProfileCategory, false);
                mProfileCategory = newCategory;
                setProfileCategoryButton(mProfileCategory, true);
                mSelectedProfileIconButton = 0;
            }
            else {
                mSelectedProfileIconButton = profile;
            }
            setProfileButton(mSelectedProfileIconButton, true);
            showProfileInfo(mProfileIndex, mProfileCategory);
        }
        else {
            if (categoryChanged) {
                setProfileCategoryButton(mProfileCategory, false);
                mProfileCategory = category;
                setProfileCategoryButton(mProfileCategory, true);
            }
            // Here each category stands for one profile, so the category number serves as the
            // global index. showProfileInfo then subtracts the counts of earlier categories to
            // reach the item, e.g. category 2 with counts [1, 1, 1] gives item 0.
            mProfileIndex = mProfileCategory;
            showProfileInfo(mProfileIndex, mProfileCategory);
        }
    }

    /**
     * Only the first four items of the category get a slot, and slots with no item are hidden.
     * profileIndex is global and is compared with each item's m_index, so the selected slot is the
     * one whose item carries that index.
     */
    private void initProfiles(int profileIndex, int profileCategory) {
        ProfileCategory category =
                mDeviceServices.profileSettings().getSpkProfileCategoryRecord(profileCategory);

        if (category != null) {
            for (int index = 0; index < MAX_PROFILE_HANDLED_BY_LAYOUT; ++index) {
                ProfileItem profile = category.getItem(index);

                if (profile != null) {
                    mProfileLayout[index].setVisibility(View.VISIBLE);
                    TextView profileName = getProfileNameTextView(index);
                    profileName.setText(profile.m_name);

                    ImageButton profileButton = getProfileIconButton(index);
                    profileButton.setOnClickListener(this);
                    profileButton.setBackgroundResource(profile.m_icon_thumb);
                    setProfileButton(index, profileIndex == profile.m_index);

                    if (profileIndex == profile.m_index) {
                        mSelectedProfileIconButton = index;
                    }
                }
                else {
                    mProfileLayout[index].setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Maps slots 0-3 to the profile buttons; other indexes give null.
     */
    private ImageButton getProfileIconButton(int index) {
        switch(index) {
            case 0: return (ImageButton)mDialogView.findViewById(R.id.profile_button_1);
            case 1: return (ImageButton)mDialogView.findViewById(R.id.profile_button_2);
            case 2: return (ImageButton)mDialogView.findViewById(R.id.profile_button_3);
            case 3: return (ImageButton)mDialogView.findViewById(R.id.profile_button_4);
            default: return null;
        }
    }

    private TextView getProfileNameTextView(int index) {
        switch(index) {
            case 0: return (TextView)mDialogView.findViewById(R.id.profile_name_1);
            case 1: return (TextView)mDialogView.findViewById(R.id.profile_name_2);
            case 2: return (TextView)mDialogView.findViewById(R.id.profile_name_3);
            case 3: return (TextView)mDialogView.findViewById(R.id.profile_name_4);
            default: return null;
        }
    }

    private RelativeLayout getProfileInfoLayout(int index) {
        switch(index) {
            case 0: return (RelativeLayout)mDialogView.findViewById(R.id.profile_1);
            case 1: return (RelativeLayout)mDialogView.findViewById(R.id.profile_2);
            case 2: return (RelativeLayout)mDialogView.findViewById(R.id.profile_3);
            case 3: return (RelativeLayout)mDialogView.findViewById(R.id.profile_4);
            default: return null;
        }
    }

    /**
     * Converts the global index to a position within profileCategory by subtracting the profile
     * counts of all earlier categories, e.g. index 4 in category 1 with counts [2, 3] gives item
     * 2; -1 is treated as the first item. If the record or the item is missing, the views keep
     * their previous contents.
     */
    private void showProfileInfo(int profileIndex, int profileCategory) {
        CtUtilityLogger.d(TAG, "showProfileInfo()");

        int realProfileIndex = 0;
        if (profileIndex == -1) {
            realProfileIndex = 0;
        }
        else {
            realProfileIndex = profileIndex;
            for (int category = 0; category < profileCategory; ++category) {
                realProfileIndex -= mNumProfileInCategory[category];
            }
        }

        ProfileCategory category =
                mDeviceServices.profileSettings().getSpkProfileCategoryRecord(profileCategory);
        ProfileItem curProfile = (category != null) ? category.getItem(realProfileIndex) : null;

        if (curProfile != null) {
            // In multi-profile mode initProfiles already shows each name under its button, so the
            // title is hidden; in single-profile mode the title carries the name.
            if (!mThreeProfileTwoPanelLayout) {
                mProfileInfoTitleText.setVisibility(View.GONE);
            }
            else {
                mProfileInfoTitleText.setText(curProfile.m_name);
                mProfileInfoTitleText.setVisibility(View.VISIBLE);
            }
            mProfileInfo.setImageResource(curProfile.m_icon_popup);
            mProfileInfoText.setText(curProfile.m_description);
        }
    }
}
