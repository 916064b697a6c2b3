/*
 * Drives a grid of up to three categories of four speaker-profile slots inside a given panel. It
 * fills slot names and icons from the device's profile settings, keeps two maps between the twelve
 * on-screen slot positions and the profile indices those settings use, and turns taps into load,
 * edit or info requests. show() builds the grid, highlights the cached active profile and
 * registers for speaker-profile callbacks, and hide() unregisters. The callbacks are posted
 * through two Handlers, so the highlight and icon updates run on the looper of the thread that
 * built the controller.
 */
package com.fennolor.central.x7.tablet;

import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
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

public class FragmentSpkProfileSelectionController implements View.OnClickListener, ProfileSettings.SpkListener
{
    private static final String TAG = "SpkProfileSelectionFragmentController";

    /**
     * Receives profile indices as the profile settings number them, not slot positions, so the
     * host can open the editor or the info view for that profile.
     */
    public interface Listener
    {
        void editProfile(int profileIndex);
        void showProfileInfo(int profileIndex);
    }

    /**
     * Together these give a 3 x 4 grid of twelve slots, which matches the twelve view ids each
     * getter below resolves. A slot's position is categoryIndex * 4 + itemIndex, so category 2,
     * item 1 is slot 9.
     */
    private static final int MaxSpkProfileCategories 	= 3;
    private static final int MaxSpkProfilesPerCategory   = 4;
    /**
     * These are shared by all instances, and each constructor replaces both. Callbacks therefore
     * reach only the most recently constructed controller, which the handlers hold weakly.
     */
    private static StaticProfileHandler sStaticProfileHandler = null;
    private static StaticUpdateProfileImageHandler sStaticUpdateProfileImageHandler = null;

    private DeviceServices mServices = null;
    private Listener mListener = null;
    private View mPanel = null;
    private View mEditButton = null;

    /**
     * Profile index that is currently highlighted as active, or -1 before any valid profile has
     * been applied. It changes only through setCurrentProfile.
     */
    int mCurrentProfile = -1;
    /**
     * Last profile index a tap asked to load. setProfile compares against it so that repeated taps
     * do not send repeated load requests while a load is pending.
     */
    int mSelectedProfile = -1;
    /**
     * Maps a slot position (0..11) to a profile index. initProfiles fills it once, and while it is
     * empty the grid has not been built yet.
     */
    private HashMap<Integer, Integer> mItemIndexMap = new HashMap<Integer, Integer>();
    /**
     * Inverse of mItemIndexMap: maps a profile index to its slot position. A profile with no entry
     * here has no slot, so setCurrentProfile cannot highlight it.
     */
    private HashMap<Integer, Integer> mProfileIndexMap = new HashMap<Integer, Integer>();

    /**
     * Makes resizeLayoutItems run once. The method scales from measured sizes, so a second call
     * would shrink the views again.
     */
    private boolean isLayoutResized = false;

    /**
     * Creates the handlers here so they bind to this thread's looper. Every later updateSpkProfile
     * and updateSpkProfileImage callback is delivered on that thread.
     */
    public FragmentSpkProfileSelectionController(View panel)
    {
        mServices = AppServices.instance().deviceServices();
        mPanel = panel;
        mEditButton = mPanel.findViewById(R.id.editButton);
        mEditButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Edits the active profile rather than mSelectedProfile. If a load is still
                // pending, this is the profile that was active before the tap.
                editProfile(mCurrentProfile);
            }
        });

        sStaticProfileHandler = new StaticProfileHandler(this);
        sStaticUpdateProfileImageHandler = new StaticUpdateProfileImageHandler(this);
    }

    public void setListener(Listener listener)
    {
        mListener = listener;
    }

    /**
     * initProfiles must run before setCurrentProfile, because the highlight finds its slot through
     * mProfileIndexMap. The listener is added last, after the grid reflects the cached state.
     */
    public void show()
    {
        initProfiles();
        setCurrentProfile(mServices.profileSettings().getCachedActiveSpkProfile());
        // Requests the hardware button state only when the hardware reports support for SBX master
        // enable.
        if (mServices.hardwareControl().supportSBXMasterEnable())
        	mServices.hardwareControl().getButtonState();
        mPanel.setVisibility(View.VISIBLE);
        mServices.profileSettings().addSpkListener(this);
    }

    /**
     * Stops new profile callbacks. Messages the handlers have already queued are still delivered.
     */
    public void hide()
    {
        mPanel.setVisibility(View.INVISIBLE);
        mServices.profileSettings().removeSpkListener(this);
    }

    /**
     * Resolves the tapped view id to a slot position, then to a profile index through
     * mItemIndexMap. Icon buttons and info buttons set different variables, so the other variable
     * stays -1. Only slots that held an item get this listener. For example, profile_button_6 is
     * slot 5, which is category 1, item 1.
     */
    @Override
    public void onClick(View view)
    {
        int profileIndex = -1;
        int profileInfoIndex = -1;

        switch (view.getId())
        {
            case R.id.profile_info_button_1: profileInfoIndex = mItemIndexMap.get(0); break;
            case R.id.profile_info_button_2: profileInfoIndex = mItemIndexMap.get(1); break;
            case R.id.profile_info_button_3: profileInfoIndex = mItemIndexMap.get(2); break;
            case R.id.profile_info_button_4: profileInfoIndex = mItemIndexMap.get(3); break;
            case R.id.profile_info_button_5: profileInfoIndex = mItemIndexMap.get(4); break;
            case R.id.profile_info_button_6: profileInfoIndex = mItemIndexMap.get(5); break;
            case R.id.profile_info_button_7: profileInfoIndex = mItemIndexMap.get(6); break;
            case R.id.profile_info_button_8: profileInfoIndex = mItemIndexMap.get(7); break;
            case R.id.profile_info_button_9: profileInfoIndex = mItemIndexMap.get(8); break;
            case R.id.profile_info_button_10: profileInfoIndex = mItemIndexMap.get(9); break;
            case R.id.profile_info_button_11: profileInfoIndex = mItemIndexMap.get(10); break;
            case R.id.profile_info_button_12: profileInfoIndex = mItemIndexMap.get(11); break;

            case R.id.profile_button_1: profileIndex = mItemIndexMap.get(0); break;
            case R.id.profile_button_2: profileIndex = mItemIndexMap.get(1); break;
            case R.id.profile_button_3: profileIndex = mItemIndexMap.get(2); break;
            case R.id.profile_button_4: profileIndex = mItemIndexMap.get(3); break;
            case R.id.profile_button_5: profileIndex = mItemIndexMap.get(4); break;
            case R.id.profile_button_6: profileIndex = mItemIndexMap.get(5); break;
            case R.id.profile_button_7: profileIndex = mItemIndexMap.get(6); break;
            case R.id.profile_button_8: profileIndex = mItemIndexMap.get(7); break;
            case R.id.profile_button_9: profileIndex = mItemIndexMap.get(8); break;
            case R.id.profile_button_10: profileIndex = mItemIndexMap.get(9); break;
            case R.id.profile_button_11: profileIndex = mItemIndexMap.get(10); break;
            case R.id.profile_button_12: profileIndex = mItemIndexMap.get(11); break;
        }

        // view.isSelected() reflects the highlight set in setCurrentProfile, so the edit branch
        // can only fire for the active profile's slot. Every other valid tap goes to setProfile.
        if (mServices.profileSettings().isValidSpkProfile(profileIndex))
        {
            // Tapping the already selected customizable profile opens it for editing
            if ((view.isSelected() == true) && (mServices.profileSettings().isSpkProfileCustomizable(profileIndex)))
            	editProfile(profileIndex);
            else
            setProfile(profileIndex);
        }

        CtUtilityLogger.d(TAG, "profileInfoIndex : "+profileInfoIndex);
        if(mServices.profileSettings().isValidSpkProfile(profileInfoIndex))
        {
        	showProfileInfo(profileInfoIndex);
        }
    }

    private void showProfileInfo(int profile)
    {
    	if (mListener != null)
            mListener.showProfileInfo(profile);
    }

    private void editProfile(int profile)
    {
        if (mListener != null)
            mListener.editProfile(profile);
    }

    /**
     * Asks the settings to load a profile only if it differs from both the last request and the
     * active profile. The highlight does not move here; it moves when updateSpkProfile reports
     * back. With current 3, a tap on 7 loads 7, and a second tap on 7 before the callback does
     * nothing. A tap on 3 only resets mSelectedProfile to 3.
     */
    private void setProfile(int profile)
    {
        if (profile != mSelectedProfile)
        {
            mSelectedProfile = profile;
            if (mSelectedProfile != mCurrentProfile)
            {
                CtUtilityLogger.i(getClass().getName(),"setProfile() - Profile index : " + mSelectedProfile);
                mServices.profileSettings().loadSpkProfile(mSelectedProfile);
            }
        }
    }

    //IMPLEMENT INTERFACE
    @Override
    public void spkProfileReady()
    {
    }

    @Override
    public void spkProfileCategoryCountChange()
    {
    }

    /**
     * Passes the reported index as msg.what. StaticProfileHandler then calls setCurrentProfile on
     * the handler's thread instead of the caller's thread.
     */
    @Override
    public void updateSpkProfile(int index)
    {
        CtUtilityLogger.i(getClass().getName(),"updateSpkProfile() - Returned index : " + index);
        sStaticProfileHandler.sendEmptyMessage(index);
    }

    /**
     * Invalid indices change nothing. For a new profile, this clears the old slot's highlight and
     * hides its info button, then marks the new slot, so only the active slot shows an info
     * button. The null checks skip profiles that have no slot. mSelectedProfile is synced so later
     * taps compare against the real state.
     */
    private void setCurrentProfile(int profile)
    {
        if (mServices.profileSettings().isValidSpkProfile(profile))
        {
            if (profile != mCurrentProfile)
            {
            	if (mServices.profileSettings().isValidSpkProfile(mCurrentProfile) && mProfileIndexMap.get(mCurrentProfile) != null)
            	{
                	getProfileIconButton(mProfileIndexMap.get(mCurrentProfile)).setSelected(false);
                	getProfileInfoButton(mProfileIndexMap.get(mCurrentProfile)).setVisibility(View.INVISIBLE);
            	}

                mCurrentProfile = profile;

                if (mProfileIndexMap.get(mCurrentProfile) != null)
                {
                getProfileIconButton(mProfileIndexMap.get(mCurrentProfile)).setSelected(true);
                getProfileInfoButton(mProfileIndexMap.get(mCurrentProfile)).setVisibility(View.VISIBLE);
                }
            }
            mSelectedProfile = mCurrentProfile;
            // The edit button is usable only when the active profile is customizable, as reported
            // by the settings.
            mEditButton.setEnabled(mServices.profileSettings().isSpkProfileCustomizable(profile));
        }
    }

    /**
     * Returns the container for categories 0..2, or null for any other index.
     */
    private View getCategoryView(int categoryIndex)
    {
        View view = null;
        switch (categoryIndex)
        {
            case 0: view = mPanel.findViewById(R.id.category_1); break;
            case 1: view = mPanel.findViewById(R.id.category_2); break;
            case 2: view = mPanel.findViewById(R.id.category_3); break;
        }
        return view;
    }

    private TextView getCategoryNameTextView(int categoryIndex)
    {
        TextView view = null;
        switch (categoryIndex)
        {
            case 0: view = (TextView)mPanel.findViewById(R.id.category_name_1); break;
            case 1: view = (TextView)mPanel.findViewById(R.id.category_name_2); break;
            case 2: view = (TextView)mPanel.findViewById(R.id.category_name_3); break;
        }
        return view;
    }

    /**
     * The slot getters below all take a slot position 0..11, not a profile index, and return null
     * outside that range.
     */
    private View getProfileView(int profileIndex)
    {
        View view = null;
        switch (profileIndex)
        {
            case 0: view = mPanel.findViewById(R.id.profile_1); break;
            case 1: view = mPanel.findViewById(R.id.profile_2); break;
            case 2: view = mPanel.findViewById(R.id.profile_3); break;
            case 3: view = mPanel.findViewById(R.id.profile_4); break;
            case 4: view = mPanel.findViewById(R.id.profile_5); break;
            case 5: view = mPanel.findViewById(R.id.profile_6); break;
            case 6: view = mPanel.findViewById(R.id.profile_7); break;
            case 7: view = mPanel.findViewById(R.id.profile_8); break;
            case 8: view = mPanel.findViewById(R.id.profile_9); break;
            case 9: view = mPanel.findViewById(R.id.profile_10); break;
            case 10: view = mPanel.findViewById(R.id.profile_11); break;
            case 11: view = mPanel.findViewById(R.id.profile_12); break;
        }
        return view;
    }

    private ImageButton getProfileIconButton(int profileIndex)
    {
        ImageButton button = null;
        switch (profileIndex)
        {
            case 0: button = (ImageButton)mPanel.findViewById(R.id.profile_button_1); break;
            case 1: button = (ImageButton)mPanel.findViewById(R.id.profile_button_2); break;
            case 2: button = (ImageButton)mPanel.findViewById(R.id.profile_button_3); break;
            case 3: button = (ImageButton)mPanel.findViewById(R.id.profile_button_4); break;
            case 4: button = (ImageButton)mPanel.findViewById(R.id.profile_button_5); break;
            case 5: button = (ImageButton)mPanel.findViewById(R.id.profile_button_6); break;
            case 6: button = (ImageButton)mPanel.findViewById(R.id.profile_button_7); break;
            case 7: button = (ImageButton)mPanel.findViewById(R.id.profile_button_8); break;
            case 8: button = (ImageButton)mPanel.findViewById(R.id.profile_button_9); break;
            case 9: button = (ImageButton)mPanel.findViewById(R.id.profile_button_10); break;
            case 10: button = (ImageButton)mPanel.findViewById(R.id.profile_button_11); break;
            case 11: button = (ImageButton)mPanel.findViewById(R.id.profile_button_12); break;
        }
        return button;
    }
    
    private Button getProfileInfoButton(int profileIndex)
    {
    	Button button = null;
    	switch (profileIndex)
    	{
    	case 0: button = (Button)mPanel.findViewById(R.id.profile_info_button_1); break;
    	case 1: button = (Button)mPanel.findViewById(R.id.profile_info_button_2); break;
    	case 2: button = (Button)mPanel.findViewById(R.id.profile_info_button_3); break;
    	case 3: button = (Button)mPanel.findViewById(R.id.profile_info_button_4); break;
    	case 4: button = (Button)mPanel.findViewById(R.id.profile_info_button_5); break;
    	case 5: button = (Button)mPanel.findViewById(R.id.profile_info_button_6); break;
    	case 6: button = (Button)mPanel.findViewById(R.id.profile_info_button_7); break;
    	case 7: button = (Button)mPanel.findViewById(R.id.profile_info_button_8); break;
    	case 8: button = (Button)mPanel.findViewById(R.id.profile_info_button_9); break;
    	case 9: button = (Button)mPanel.findViewById(R.id.profile_info_button_10); break;
    	case 10: button = (Button)mPanel.findViewById(R.id.profile_info_button_11); break;
    	case 11: button = (Button)mPanel.findViewById(R.id.profile_info_button_12); break;
    	}
    	return button;
    }

    private TextView getProfileNameTextView(int profileIndex)
    {
        TextView view = null;
        switch (profileIndex)
        {
            case 0: view = (TextView)mPanel.findViewById(R.id.profile_name_1); break;
            case 1: view = (TextView)mPanel.findViewById(R.id.profile_name_2); break;
            case 2: view = (TextView)mPanel.findViewById(R.id.profile_name_3); break;
            case 3: view = (TextView)mPanel.findViewById(R.id.profile_name_4); break;
            case 4: view = (TextView)mPanel.findViewById(R.id.profile_name_5); break;
            case 5: view = (TextView)mPanel.findViewById(R.id.profile_name_6); break;
            case 6: view = (TextView)mPanel.findViewById(R.id.profile_name_7); break;
            case 7: view = (TextView)mPanel.findViewById(R.id.profile_name_8); break;
            case 8: view = (TextView)mPanel.findViewById(R.id.profile_name_9); break;
            case 9: view = (TextView)mPanel.findViewById(R.id.profile_name_10); break;
            case 10: view = (TextView)mPanel.findViewById(R.id.profile_name_11); break;
            case 11: view = (TextView)mPanel.findViewById(R.id.profile_name_12); break;
        }
        return view;
    }

    /**
     * Builds the grid only while mItemIndexMap is empty, so later show() calls reuse the first
     * build. For each category the settings return, it sets the category name, then records,
     * wires, labels and shows every item slot. A missing item leaves its slot INVISIBLE and
     * keeping its space, while a missing category is GONE and collapses.
     */
    private void initProfiles()
    {
        int profileIndex = 0;
        if (mItemIndexMap.size() == 0)
        {
            View button;

            for (int categoryIndex = 0; categoryIndex < FragmentSpkProfileSelectionController.MaxSpkProfileCategories; ++categoryIndex)
            {
                ProfileCategory category = mServices.profileSettings().getSpkProfileCategoryRecord(categoryIndex);

                if (category != null)
                {
                    TextView text = getCategoryNameTextView(categoryIndex);
                    if (text != null)
                        text.setText(category.getName());

                    for (int profileItemIndex = 0; profileItemIndex < FragmentSpkProfileSelectionController.MaxSpkProfilesPerCategory; ++profileItemIndex)
                    {
                        // For example, category 1, item 2 gives 1 * 4 + 2 = slot 6.
                        profileIndex = categoryIndex * FragmentSpkProfileSelectionController.MaxSpkProfilesPerCategory + profileItemIndex;
                        ProfileItem item = category.getItem(profileItemIndex);
                        if (item != null)
                        {
                            // item.m_index is the profile index the settings use. Both directions
                            // are stored so that taps and callbacks can convert either way.
                            mProfileIndexMap.put(item.m_index, profileIndex);
                            mItemIndexMap.put(profileIndex, item.m_index);
                            button = getProfileIconButton(profileIndex);
                            if (button != null)
                            {
                                button.setOnClickListener(this);
                                // Tablets use ICON_TABLET here, as does
                                // updateSpkProfileImageViaHandler.
                                button.setBackgroundResource(mServices.profileSettings().getSpkProfileResource(mItemIndexMap.get(profileIndex), ProfileSettings.ProfileResource.ICON_TABLET));
                            }
                            text = getProfileNameTextView(profileIndex);
                            if (text != null)
                                text.setText(mServices.profileSettings().getSpkProfileResource(mItemIndexMap.get(profileIndex), ProfileSettings.ProfileResource.NAME));
                            
                            button = getProfileInfoButton(profileIndex);
                            if (button != null)
                            {
                            	button.setOnClickListener(this);
                            }

                            // A category container is made visible only once it has at least one
                            // item. A category whose items are all missing keeps its layout
                            // visibility.
                            getCategoryView(categoryIndex).setVisibility(View.VISIBLE);
                            getProfileView(profileIndex).setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            getProfileView(profileIndex).setVisibility(View.INVISIBLE);
                        }
                    }
                }
                else
                {
                    getCategoryView(categoryIndex).setVisibility(View.GONE);
                }
            }
        }
    }
    
    /**
     * Scales each slot's info button and icon button by scaleFactor, starting from their measured
     * sizes. It sets the name label's width to the new icon width and shrinks its text to 85%. The
     * measured sizes are 0 until a measure pass has run, so this needs an already laid-out panel.
     */
    public void resizeLayoutItems(float scaleFactor)
    {
    	if (!isLayoutResized)
    	{
        	CtUtilityLogger.i(TAG, "scaleFactor="+scaleFactor);
        	int profileIndex = 0;
        	isLayoutResized = true;
        	
        	for (int categoryIndex = 0; categoryIndex < FragmentSpkProfileSelectionController.MaxSpkProfileCategories; ++categoryIndex)
        	{
        		for (int profileItemIndex = 0; profileItemIndex < FragmentSpkProfileSelectionController.MaxSpkProfilesPerCategory; ++profileItemIndex)
                {
        			profileIndex = categoryIndex * FragmentSpkProfileSelectionController.MaxSpkProfilesPerCategory + profileItemIndex;
        			ImageButton imageButton = getProfileIconButton(profileIndex);
        			TextView textView = getProfileNameTextView(profileIndex);
        			Button buttonInfo = getProfileInfoButton(profileIndex);
        			
        			if (imageButton != null)
                    {
        				CtUtilityLogger.i(TAG, "Button Width="+buttonInfo.getMeasuredWidth());
        				CtUtilityLogger.i(TAG, "Button Height="+buttonInfo.getMeasuredHeight());
        				
        				CtUtilityLogger.i(TAG, "Original Layout Width="+buttonInfo.getLayoutParams().width);
        				CtUtilityLogger.i(TAG, "Original Layout Height="+buttonInfo.getLayoutParams().height);
        				
        				// The cast truncates toward zero, so a 75 px button at scale 0.72 gives
        				// 54.0, which becomes 54 px.
        				buttonInfo.getLayoutParams().width = (int) (buttonInfo.getMeasuredWidth() * scaleFactor);
        				buttonInfo.getLayoutParams().height = (int) (buttonInfo.getMeasuredHeight() * scaleFactor);
        				        				
            			CtUtilityLogger.i(TAG, "Resized Layout Width="+buttonInfo.getLayoutParams().width);
            			CtUtilityLogger.i(TAG, "Resized Layout Height="+buttonInfo.getLayoutParams().height);
            			
        				CtUtilityLogger.i(TAG, "Image Width="+imageButton.getMeasuredWidth());
        				CtUtilityLogger.i(TAG, "Image Height="+imageButton.getMeasuredHeight());
        				
        				CtUtilityLogger.i(TAG, "Original Layout Width="+imageButton.getLayoutParams().width);
        				CtUtilityLogger.i(TAG, "Original Layout Height="+imageButton.getLayoutParams().height);
        				
        				imageButton.getLayoutParams().width = (int) (imageButton.getMeasuredWidth() * scaleFactor);
        				imageButton.getLayoutParams().height = (int) (imageButton.getMeasuredHeight() * scaleFactor);
        				
            			CtUtilityLogger.i(TAG, "Resized Layout Width="+imageButton.getLayoutParams().width);
            			CtUtilityLogger.i(TAG, "Resized Layout Height="+imageButton.getLayoutParams().height);
            			
            			if (textView != null)
                        {
                			// The label's width follows the icon's new width, which keeps the name
                			// centred under an icon of the same size.
                			textView.getLayoutParams().width = imageButton.getLayoutParams().width;
                			
                			CtUtilityLogger.i(TAG, "Original Text Size="+textView.getTextSize());
                			// getTextSize returns pixels, so the size is set back in
                			// COMPLEX_UNIT_PX to avoid a unit change. The factor is a fixed 0.85
                			// regardless of scaleFactor, so 20 px becomes 17 px.
                			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (textView.getTextSize() * 0.85));
                			CtUtilityLogger.i(TAG, "Resized Text Size="+textView.getTextSize());
                        }
                    }
                }
        	}
    	}
    }
    
    /**
     * Posts an update to the image handler. The message value 1 is not read by
     * StaticUpdateProfileImageHandler.
     */
    @Override
    public void updateSpkProfileImage() 
    {
    	sStaticUpdateProfileImageHandler.sendEmptyMessage(1);
    }
    
    /**
     * Reloads the ICON_TABLET background for every mapped slot. It iterates the profile indices in
     * mItemIndexMap and maps each one back to its slot through mProfileIndexMap.
     */
    public void updateSpkProfileImageViaHandler() 
    {
    	CtUtilityLogger.i(TAG, "updateSpkProfileImage()");
    	ImageButton imageButton = null;
    	    	    	
    	for (int profileIndex : mItemIndexMap.values())  
        {
    		imageButton = getProfileIconButton(mProfileIndexMap.get(profileIndex));
    		if (imageButton != null)
            {                               
                imageButton.setBackgroundResource(mServices.profileSettings().getSpkProfileResource(profileIndex, ProfileSettings.ProfileResource.ICON_TABLET));
            }   
        }              
    }
    
    // Handler [Start]
    static class StaticProfileHandler extends Handler
    {
        /**
         * Held weakly so a queued message does not keep a discarded controller alive; a cleared
         * reference means the message is dropped.
         */
        private WeakReference<FragmentSpkProfileSelectionController> mTarget = null;

        StaticProfileHandler(FragmentSpkProfileSelectionController context)
        {
            mTarget =  new WeakReference<FragmentSpkProfileSelectionController>(context);
        }

        /**
         * msg.what carries the profile index posted by updateSpkProfile.
         */
        @Override
        public void handleMessage(Message msg)
        {
            FragmentSpkProfileSelectionController context = mTarget.get();
            if(context != null)
                context.setCurrentProfile(msg.what);
        }
    }
    
    /**
     * Runs updateSpkProfileImageViaHandler on the looper thread for each message it receives,
     * ignoring the message contents.
     */
    static class StaticUpdateProfileImageHandler extends Handler
    {
        private WeakReference<FragmentSpkProfileSelectionController> mTarget = null;

        StaticUpdateProfileImageHandler(FragmentSpkProfileSelectionController context)
        {
            mTarget =  new WeakReference<FragmentSpkProfileSelectionController>(context);
        }

        @Override
        public void handleMessage(Message msg)
        {
            FragmentSpkProfileSelectionController context = mTarget.get();
            if(context != null)
                context.updateSpkProfileImageViaHandler();
        }
    }
    // Handler [End]
}
