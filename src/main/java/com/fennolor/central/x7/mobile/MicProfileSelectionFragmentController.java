/*
 * Drives a block of up to four mic-profile slots inside a given view. On show it fills each slot
 * from the category's items, registers for mic updates and highlights the cached active profile.
 * Two maps translate between slot positions (0 to 3) and device profile indexes. Tapping a slot
 * icon asks the device to load that profile, or asks the listener to edit it. The highlight only
 * moves when the device reports the new active profile through updateMicProfile, which posts to a
 * handler that calls setCurrentProfile; hide removes the mic listener.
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

public class MicProfileSelectionFragmentController implements View.OnClickListener, ProfileSettings.MicListener
{
	/**
	 * Matches the four slot layouts addressed by the getProfile lookups below, so a category item
	 * past position 3 is never shown.
	 */
	private static final int MaxMicProfilesPerCategory = 4;
	
	/**
	 * Owned by each controller, so every controller receives its own device updates.
	 */
	private StaticProfileHandler sStaticProfileHandler;

	/**
	 * Implemented by the host to react to slot taps; both methods receive the device profile
	 * index, not the slot position.
	 */
	public interface Listener
	{
		void showProfileInfo(final int index);
		void editProfile(final int index);
	}
	private Listener mListener;

	private DeviceServices mServices = AppServices.instance().deviceServices();
	View mView =  null;
	/**
	 * Category whose items fill the slots, passed to getMicProfileCategoryRecord in initProfiles.
	 */
	int mProfileCategory = -1;
	/**
	 * Active profile as last reported by the device; -1 until the first valid report reaches
	 * setCurrentProfile.
	 */
	int mCurrentProfile = -1;
	/**
	 * Profile most recently requested; it differs from mCurrentProfile while a load is pending and
	 * is reset to it on each device report.
	 */
	int mSelectedProfile = -1;
	
	/**
	 * Slot position to profile index; for example an item with m_index 7 at position 2 gives {2:
	 * 7}.
	 */
	private HashMap<Integer, Integer> mItemIndexMap = new HashMap<Integer, Integer>();
	/**
	 * Inverse of mItemIndexMap ({7: 2} for the same item), used to find the buttons of a given
	 * profile index.
	 */
	private HashMap<Integer, Integer> mProfileIndexMap = new HashMap<Integer, Integer>();
	
	/**
	 * Constructor
	 */
	public MicProfileSelectionFragmentController(final int profileCategory, final View view) 
	{
		mProfileCategory = profileCategory;
		mView = view;
		// The no-argument Handler binds to the looper of the constructing thread, so device
		// reports are applied on that thread.
		sStaticProfileHandler = new StaticProfileHandler(this);
	}

	public void show() 
	{
		if (mServices != null) 
		{
			// Slots must be mapped before setCurrentProfile, which looks the active profile up in
			// mProfileIndexMap.
			initProfiles();
			mServices.profileSettings().addMicListener(this);
			setCurrentProfile(mServices.profileSettings().getCachedActiveMicProfile());
		}
	}

	public void hide() 
	{
		if (mServices != null) 
		{
			mServices.profileSettings().removeMicListener(this);
		}
	}

	public int getCurrentProfile() 
	{
		return mCurrentProfile;
	}
	
	@Override
	public void micProfileReady() 
	{
	}

	@Override
	public void micProfileCategoryCountChange() 
	{
	}
	
	public void setListener(Listener l) 
	{
		mListener = l;
	}
	
	@Override
	public void onClick(View v) 
	{
		// Icon buttons set both values, while info buttons set only itemIndex and leave
		// selectedProfile at -1. With the example maps, profile_button_3 yields itemIndex 7 and
		// selectedProfile 7.
		int itemIndex = -1;
		int currentProfile = -1, selectedProfile = -1;
		switch (v.getId()) 
		{
			case R.id.profile_button_1:
			{
				itemIndex = mItemIndexMap.get(0);
				selectedProfile = itemIndex;
			}
			break;

			case R.id.profile_button_2:
			{
				itemIndex = mItemIndexMap.get(1);
				selectedProfile = itemIndex;
			}
			break;

			case R.id.profile_button_3:
			{
				itemIndex = mItemIndexMap.get(2);
				selectedProfile = itemIndex;
			}
			break;

			case R.id.profile_button_4:
			{
				itemIndex = mItemIndexMap.get(3);
				selectedProfile = itemIndex;
			}
			break;

			case R.id.profile_1_info:
			{
				itemIndex = mItemIndexMap.get(0);
			}
			break;

			case R.id.profile_2_info:
			{
				itemIndex = mItemIndexMap.get(1);
			}
			break;

			case R.id.profile_3_info:
			{
				itemIndex = mItemIndexMap.get(2);
			}
			break;

			case R.id.profile_4_info:
			{
				itemIndex = mItemIndexMap.get(3);
			}
			break;
		}

		// Icon buttons select the profile; info buttons only show info
		if (mServices.profileSettings().isValidMicProfile(selectedProfile)) 
		{
			currentProfile = selectedProfile;
			
			// Tapping the icon that is already highlighted opens the editor for a customizable
			// profile; any other icon tap requests a load.
			if(v.isSelected() && mServices.profileSettings().isMicProfileCustomizable(currentProfile))
			{
				editProfile(currentProfile);
			}
			else
			{
				setProfile(currentProfile);
			}
		}
		
		if(itemIndex != -1)
		{
			// The profile index is mapped back to its slot through mProfileIndexMap.
			ImageButton button = getProfileIconButton(mProfileIndexMap.get(itemIndex));
			// Info is shown only for the highlighted slot, so a tap on an already highlighted icon
			// also reaches this after the edit or load branch above.
			if(button.isSelected())
			{
				showProfileInfo(itemIndex);
			}
		}
	}
	
	private void showProfileInfo(final int index) 
	{
		if (mListener != null) 
		{
			mListener.showProfileInfo(index);
		}
    }
	
	private void editProfile(final int index) 
	{
		if (mListener != null) 
		{
			mListener.editProfile(index);
		}
    }
	
	private void setProfile(final int profile) 
	{
		// Repeated taps on a profile whose load is still pending send nothing; a tap on the active
		// profile is recorded but does not reload it.
		if(profile != mSelectedProfile)
		{
			mSelectedProfile = profile;
			if(profile != mCurrentProfile)
			{
				mServices.profileSettings().loadMicProfile(profile);
			}
		}
	}
	
	@Override
	public void updateMicProfile(int micProfileIndex)
	{	
		CtUtilityLogger.i(getClass().getName(), "updateMicProfile() - Returned index : " + micProfileIndex);
		
		// The profile index is carried in Message.what so the button changes happen on the
		// handler's thread rather than the caller's.
		sStaticProfileHandler.sendEmptyMessage(micProfileIndex);
	}
	
	private void setCurrentProfile(int micProfileIndex) 
	{
	    // An invalid index is ignored, leaving the highlight and mSelectedProfile unchanged.
	    if(mServices.profileSettings().isValidMicProfile(micProfileIndex))
	    {
	    	if(micProfileIndex != mCurrentProfile)
	    	{
		    	// The null check covers a previous profile from another category, which has no
		    	// slot here.
		    	if(mServices.profileSettings().isValidMicProfile(mCurrentProfile) && mProfileIndexMap.get(mCurrentProfile) != null)
		    	{
			    	getProfileIconButton(mProfileIndexMap.get(mCurrentProfile)).setSelected(false);
			    	getProfileInfoButton(mProfileIndexMap.get(mCurrentProfile)).setVisibility(View.GONE);
		    	}
		    	
		    	mCurrentProfile = micProfileIndex;
		    	
		    	// A new active profile outside this category only clears the old highlight.
		    	if(mProfileIndexMap.get(mCurrentProfile) != null)
		    	{
			    	getProfileIconButton(mProfileIndexMap.get(mCurrentProfile)).setSelected(true);
			    	getProfileInfoButton(mProfileIndexMap.get(mCurrentProfile)).setVisibility(View.VISIBLE);
		    	}
	    	}
	    	
	    	// Drops any pending request, so later taps are compared against the confirmed profile.
	    	mSelectedProfile = mCurrentProfile;
	    }
	}
	
    /**
     * Maps slot position 0 to 3 to its container view; any other value returns null.
     */
    private View getProfileView(int index)
    {
    	View view = null;
    	switch(index)
    	{
    		case 0:
    		{
    			view = mView.findViewById(R.id.profile_1);
    		}
    		break;
    		
    		case 1:
    		{
    			view = mView.findViewById(R.id.profile_2);
    		}
    		break;
    		
    		case 2:
    		{
    			view = mView.findViewById(R.id.profile_3);
    		}
    		break;
    		
    		case 3:
    		{
    			view = mView.findViewById(R.id.profile_4);
    		}
    		break;
    	}
    	
    	return view;
    }
    
    /**
     * Uses the same slot mapping for the icon button ids tested in onClick.
     */
    private ImageButton getProfileIconButton(int index)
    {
    	ImageButton button = null;
    	switch(index)
    	{
    		case 0:
    		{
    			button =  (ImageButton)mView.findViewById(R.id.profile_button_1);
    		}
    		break;
    		
    		case 1:
    		{
    			button =  (ImageButton)mView.findViewById(R.id.profile_button_2);
    		}
    		break;
    		
    		case 2:
    		{
    			button =  (ImageButton)mView.findViewById(R.id.profile_button_3);
    		}
    		break;
    		
    		case 3:
    		{
    			button =  (ImageButton)mView.findViewById(R.id.profile_button_4);
    		}
    		break;
    	}
    	return button;
    }
    
    /**
     * Name label of a slot, filled in initProfiles from the profile's NAME resource.
     */
    private TextView getProfileNameTextView(int index)
    {
    	TextView view = null;
    	switch(index)
    	{
    		case 0:
    		{
    			view = (TextView)mView.findViewById(R.id.profile_name_1);
    		}
    		break;
    		
    		case 1:
    		{
    			view = (TextView)mView.findViewById(R.id.profile_name_2);
    		}
    		break;
    		
    		case 2:
    		{
    			view = (TextView)mView.findViewById(R.id.profile_name_3);
    		}
    		break;
    		
    		case 3:
    		{
    			view = (TextView)mView.findViewById(R.id.profile_name_4);
    		}
    		break;
    	}
    	return view;
    }
    
    /**
     * Info button of a slot; setCurrentProfile makes it visible for the highlighted slot and hides
     * it for the previous one.
     */
    private Button getProfileInfoButton(int index)
    {
    	Button button = null;
    	switch(index)
    	{
    		case 0:
    		{
    			button = (Button)mView.findViewById(R.id.profile_1_info);
    		}
    		break;
    		
    		case 1:
    		{
    			button = (Button)mView.findViewById(R.id.profile_2_info);
    		}
    		break;
    		
    		case 2:
    		{
    			button = (Button)mView.findViewById(R.id.profile_3_info);
    		}
    		break;
    		
    		case 3:
    		{
    			button = (Button)mView.findViewById(R.id.profile_4_info);
    		}
    		break;
    	}
    	return button;
    }
	
	private void initProfiles() 
	{
		// After a category with at least one item the maps are non-empty, so later show calls
		// reuse the slots; a missing or empty category leaves them empty and is retried on the
		// next show.
		if(mItemIndexMap.size() == 0)
		{
			ProfileCategory category = mServices.profileSettings().getMicProfileCategoryRecord(mProfileCategory);
			if(category != null)
			{
				for(int index = 0; index < MaxMicProfilesPerCategory; index++)
				{
					// Slots are filled by position and a null item hides that slot's container;
					// for example items only at positions 0 and 1 show those slots and hide 2 and
					// 3.
					ProfileItem item = category.getItem(index);
	
					if(item != null)
					{
						mProfileIndexMap.put(item.m_index, index);
						mItemIndexMap.put(index, item.m_index);
							
						ImageButton button = getProfileIconButton(index);
						if(button != null)
						{
							button.setOnClickListener(this);
							// The same lookup supplies a drawable id here and a string id for the
							// label below, chosen by ProfileResource.
							button.setBackgroundResource(mServices.profileSettings().getMicProfileResource(mItemIndexMap.get(index), ProfileSettings.ProfileResource.ICON_MOBILE));
						}
						
						TextView textView = getProfileNameTextView(index);
						if(textView != null)
						{
							textView.setText(mServices.profileSettings().getMicProfileResource(mItemIndexMap.get(index), ProfileSettings.ProfileResource.NAME));
						}
						
						Button infoButton = getProfileInfoButton(index);
						if(infoButton != null)
						{
							infoButton.setOnClickListener(this);
						}
						
						getProfileView(index).setVisibility(View.VISIBLE);
					}
					else
					{
						getProfileView(index).setVisibility(View.GONE);
					}
				}
			}
		}
	}
	
    /**
     * Holds the controller weakly so queued messages do not keep it alive; a message arriving
     * after it is collected is dropped.
     */
    static class StaticProfileHandler extends Handler
    {
    	   
        private WeakReference<MicProfileSelectionFragmentController> mTarget = null;
        
        StaticProfileHandler(MicProfileSelectionFragmentController target)
        {
            mTarget = new WeakReference<MicProfileSelectionFragmentController>(target);
        }
             
        @Override
        public void handleMessage(Message msg)
        {	
            MicProfileSelectionFragmentController target = mTarget.get();                    
            
            if (target != null)
            {                  	
            	target.setCurrentProfile(msg.what);

            }
        }
    }
}
