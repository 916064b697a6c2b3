/*
 * Shows the device's speaker profiles as a fixed grid of up to three categories with four slots
 * each, lets the user pick one, and keeps the highlighted slot in step with the device.
 * createLayout stores the root view, builds the click listeners and the two message handlers, and
 * onResume then fills the grid once through initProfiles before it registers as a speaker-profile
 * listener. Three maps link a grid slot (0 to 11) to a device profile index and back, and link
 * that index to its category. Listener callbacks post a message, and the handler calls back into
 * the fragment, where the slot views are updated.
 */
package com.fennolor.central.x7.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.BaseSizeDetectionFragment;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.ProfileCategory;
import com.fennolor.central.x7.device.ProfileItem;
import com.fennolor.central.x7.device.ProfileSettings;
import com.fennolor.central.x7.device.ProfileSettings.ProfileResource;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class FragmentSpkProfileSelection3Page extends BaseSizeDetectionFragment implements ProfileSettings.SpkListener {
	//C l a s s    C o n s t a n t s
	private static final String TAG = "FragmentSpkProfileSelection3Page";
	/**
	 * Together with the next constant this fixes the grid at 3 x 4 = 12 slots, which is why every
	 * view lookup below handles exactly the cases 0 to 11.
	 */
	private static final int MaxSpkProfileCategories = 3;
	private static final int MaxSpkProfilesPerCategory = 4;

	//C l a s s    V a r i a b l e s
	private boolean mLayoutCreated = false;
	/**
	 * Static, so each createLayout replaces the handler that an earlier instance stored; the
	 * handler itself keeps only a weak reference to its fragment.
	 */
	private static FragmentSpkProfileSelection3Page.StaticProfileHandler sStaticProfileHandler;
	private static FragmentSpkProfileSelection3Page.StaticSpkProfileImageHandler sStaticSpkProfileImageHandler;
	private DeviceServices mDeviceServices;
	private OnClickListener mProfileButtonOnClickListener;
	private OnClickListener mProfileInfoButtonOnClickListener;
	private float mScaleFactor = 1.0f;

	//I n s t a n c e    V a r i a b l e s
	private View mView = null;
	
	/**
	 * Device profile index whose slot is shown as selected, or -1 when no slot is highlighted;
	 * createLayout resets it so the next update redraws the highlight on the new views.
	 */
	int mCurrentProfile = -1;
	/**
	 * Last index the user asked for; setProfile compares against it so that a repeated tap on the
	 * same slot sends nothing to the device.
	 */
	int mSelectedProfile = -1;
	
	/**
	 * Grid slot (category * 4 + position) mapped to the device profile index shown there; it stays
	 * empty until initProfiles runs, and initProfiles only fills it while it is empty.
	 */
	private HashMap<Integer, Integer> mItemIndexMap = new HashMap<Integer, Integer>();
	/**
	 * Reverse of the map above: device profile index mapped to its grid slot, used to find which
	 * buttons to highlight or refresh.
	 */
	private HashMap<Integer, Integer> mProfileIndexMap = new HashMap<Integer, Integer>();
	/**
	 * Device profile index mapped to its category number 0 to 2, passed on to the info page.
	 */
	private HashMap<Integer, Integer> mProfileIndexCategoryMap = new HashMap<Integer, Integer>();

	//C l a s s    M e t h o d s
	public static FragmentSpkProfileSelection3Page newInstance(int layoutId) {
		FragmentSpkProfileSelection3Page fragment = new FragmentSpkProfileSelection3Page();
		// The base class receives both the caller's layout id and this fragment's own mobile
		// layout resource.
		BaseSizeDetectionFragment.initNewInstance(fragment, layoutId, R.layout.fragment_profile_selection3_mobile);
		return fragment;
	}

	@Override
	protected void createLayout(View view) {
		CtUtilityLogger.i(TAG, "createLayout()");
		
		//Save view
		mView = view;
		// The maps hold slots from the previous view, so they are emptied here; otherwise
		// initProfiles would find them non-empty and leave the new view unfilled.
		mItemIndexMap.clear();
		mProfileIndexMap.clear();
		mProfileIndexCategoryMap.clear();
		mCurrentProfile = -1;

		//Initialise application singleton services
		AppServices appServices =  AppServices.instance();
		// The singleton must be initialised with the application context before deviceServices()
		// is asked for below.
		appServices.init(getActivity().getApplicationContext());

		//Get device services
		mDeviceServices = appServices.deviceServices();

		// Created here and not in a constructor, so each new layout gets handlers that point at
		// this instance.
		sStaticProfileHandler = new StaticProfileHandler(this);
		sStaticSpkProfileImageHandler = new StaticSpkProfileImageHandler(this);

		mProfileButtonOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();
				
				int index = -1;

	        	// Turns the tapped button id into its slot number 0 to 11, then uses mItemIndexMap
	        	// to get the device profile index for that slot.
	        	switch(id) {
	        	case R.id.profile_button_1:
	        		index = mItemIndexMap.get(0);
	        		break;
	        		
	        	case R.id.profile_button_2:
	        		index = mItemIndexMap.get(1);
	        		break;
	        		
	        	case R.id.profile_button_3:
	        		index = mItemIndexMap.get(2);
	        		break;

	        	case R.id.profile_button_4:
	        		index = mItemIndexMap.get(3);
	        		break;
	        		
	        	case R.id.profile_button_5:
	        		index = mItemIndexMap.get(4);
	        		break;
	        		
	        	case R.id.profile_button_6:
	        		index = mItemIndexMap.get(5);
	        		break;

	        	case R.id.profile_button_7:
	        		index = mItemIndexMap.get(6);
	        		break;
	        		
	        	case R.id.profile_button_8:
	        		index = mItemIndexMap.get(7);
	        		break;

	        	case R.id.profile_button_9:
	        		index = mItemIndexMap.get(8);
	        		break;

	        	case R.id.profile_button_10:
	        		index = mItemIndexMap.get(9);
	        		break;

	        	case R.id.profile_button_11:
	        		index = mItemIndexMap.get(10);
	        		break;

	        	case R.id.profile_button_12:
	        		index = mItemIndexMap.get(11);
	        		break;
        		}

	        	CtUtilityLogger.v(TAG, "onClick() - index: " + index);
	        	// Taps whose index the device does not accept are ignored, including the -1 left
	        	// when the id matched no case.
	        	if (mDeviceServices.profileSettings().isValidSpkProfile(index)) {
	        		// The selected state is set only by updateSpkProfileViaHandler, so a second
	        		// tap on the active customizable profile opens its settings instead of loading
	        		// it again.
	        		if (v.isSelected() && mDeviceServices.profileSettings().isSpkProfileCustomizable(index)) {
	        			//Show edit page when the already selected customizable profile is clicked
	        			editProfile();

	        		} else {
	        			//Set profile
	        			setProfile(index);
	        		}	        		
	        	}
			}
		};

		mProfileInfoButtonOnClickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same slot lookup as the profile buttons, but keyed on the info button ids.
				int id = v.getId();

				int index = -1;

	        	switch(id) {
	        	case R.id.profile_info_button_1:
	        		index = mItemIndexMap.get(0);
	        		break;

	        	case R.id.profile_info_button_2:
	        		index = mItemIndexMap.get(1);
	        		break;

	        	case R.id.profile_info_button_3:
	        		index = mItemIndexMap.get(2);
	        		break;

	        	case R.id.profile_info_button_4:
	        		index = mItemIndexMap.get(3);
	        		break;

	        	case R.id.profile_info_button_5:
	        		index = mItemIndexMap.get(4);
	        		break;

	        	case R.id.profile_info_button_6:
	        		index = mItemIndexMap.get(5);
	        		break;

	        	case R.id.profile_info_button_7:
	        		index = mItemIndexMap.get(6);
	        		break;

	        	case R.id.profile_info_button_8:
	        		index = mItemIndexMap.get(7);
	        		break;

	        	case R.id.profile_info_button_9:
	        		index = mItemIndexMap.get(8);
	        		break;

	        	case R.id.profile_info_button_10:
	        		index = mItemIndexMap.get(9);
	        		break;

	        	case R.id.profile_info_button_11:
	        		index = mItemIndexMap.get(10);
	        		break;

	        	case R.id.profile_info_button_12:
	        		index = mItemIndexMap.get(11);
	        		break;
        		}

	        	//Show speaker profile info page
	        	showSpkProfileInfoPage(index);
			}
		};

		// Checked by onResume, so profile setup and listener registration do not run before the
		// views and listeners exist.
		mLayoutCreated = true;
	}
	
	private void showSpkProfileInfoPage(int index) {
        Intent i = new Intent(getActivity().getApplicationContext(), SpeakerProfileInfoActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("profileInfoIndex", index);
        // The category comes from mProfileIndexCategoryMap, which only has entries for indices
        // that initProfiles placed in the grid.
        bundle.putInt("PARAM_PROFILE_INFO_CURRENT_CATEGORY", mProfileIndexCategoryMap.get(index));
        bundle.putInt("PARAM_MAX_PROFILE_PER_CATEGORY", MaxSpkProfilesPerCategory);
        i.putExtras(bundle);
     	// Starts the speaker profile info activity with the profile index, its category and the
     	// slots-per-category count.
     	i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
     	startActivity(i);
	}
	
    @Override
	public void onResume() { 
    	super.onResume();

    	// With no active device there is nothing to show, so the grid is not filled and no
    	// listener is registered.
    	if (mLayoutCreated && mDeviceServices.getActiveDevice() != null) {
    		// Runs before the listener is registered and before the cached profile is applied, so
    		// any update already finds its slot in mProfileIndexMap.
    		initProfiles();
	    	
	    	//Register for profile changes
	    	mDeviceServices.profileSettings().addSpkListener(this);
	    	
	    	// Sends the cached active profile through the same handler path as a live change, so
	    	// the highlight is restored on each resume.
	    	updateSpkProfile(mDeviceServices.profileSettings().getCachedActiveSpkProfile());
    	}
    }

	@Override
	public void onPause() {
		super.onPause();
		
		// Stops device callbacks while the page is not in the foreground; onResume registers
		// again.
		mDeviceServices.profileSettings().removeSpkListener(this);
	}

	@Override
	protected void redrawMainItemLayout() {
		CtUtilityLogger.i(TAG, "redrawMainItemLayout()");
		View rootScrollView = this.getView();
		
		//Update root layout
		if (this.getView() != null) {
			// Makes the root view visible once the base class asks for the main layout to be
			// redrawn.
			rootScrollView.setVisibility(View.VISIBLE);
		}
	}	

	//
	//P r i v a t e    M e t h o d s
	//
	private void editProfile() {
		CtUtilityLogger.v(TAG, "editProfile()");
		
       	//Show speaker settings page
        Intent i = new Intent(getActivity().getApplicationContext(), SpkSettingsPageActivity.class);
     	i.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
     	startActivity(i);
	}

	private void setProfile(int index) {
		// Example: mCurrentProfile 5, user taps index 7: both checks pass and 7 is loaded; a
		// second tap on 7 does nothing; tapping 5 records 5 but sends nothing, since the device
		// already reports it.
		if (index != mSelectedProfile) {
			mSelectedProfile = index;

			if (index != mCurrentProfile) {
				//Set speaker profile to device
				mDeviceServices.profileSettings().loadSpkProfile(index);
				// The equalizer preset is loaded with the same index number as the speaker
				// profile.
				mDeviceServices.eqSettings().loadPresetIndex(index);
			}
		}
	}

	@Override
	public void spkProfileCategoryCountChange() {
		//Nothing to do here
	}

	@Override
	public void spkProfileReady() {
		//Nothing to do here
	}

	@Override
	public void updateSpkProfile(int index) {
		// The profile index is carried in the message's what field; the handler passes it to
		// updateSpkProfileViaHandler.
		sStaticProfileHandler.sendEmptyMessage(index);
	}

	public void updateSpkProfileViaHandler(int index) {
		CtUtilityLogger.i(TAG, "updateSpkProfile() - Returned index : " + index);
		// Indices the device does not accept leave both the highlight and mSelectedProfile
		// untouched.
		if (mDeviceServices.profileSettings().isValidSpkProfile(index)) {
			if (index != mCurrentProfile) {
				//Handle previous profile visuals
				if (mDeviceServices.profileSettings().isValidSpkProfile(mCurrentProfile) && mProfileIndexMap.get(mCurrentProfile) != null) {
					ImageButton button = getProfileIconButton(mProfileIndexMap.get(mCurrentProfile));
					button.setSelected(false);

					//Hide info button
					Button info = getProfileInfoButton(mProfileIndexMap.get(mCurrentProfile));
					// Each slot's info button is shown only while that slot is the selected one.
					info.setVisibility(View.GONE);
				}

				//Set new profile
				mCurrentProfile = index;

				//Handle current profile visuals
				if (mProfileIndexMap.get(mCurrentProfile) != null) {
					ImageButton button = getProfileIconButton(mProfileIndexMap.get(mCurrentProfile));
					button.setSelected(true);
					
					//Show info button
					Button info = getProfileInfoButton(mProfileIndexMap.get(mCurrentProfile));
					info.setVisibility(View.VISIBLE);
				}
			}

			// Realigns the user's choice with what the device reports, so a later tap on a
			// different slot is not skipped by setProfile.
			mSelectedProfile = mCurrentProfile;
		}
	}

	private void initProfiles() {
		CtUtilityLogger.v(TAG, "initProfiles - mItemIndexMap.size(): " + mItemIndexMap.size());
		
		// Runs only while the maps are empty. The grid is built once per layout, and later
		// resumes reuse it even if the device's categories have changed.
		if (mItemIndexMap.size() == 0) {
			// Missing categories are hidden as a whole, while in present categories each of the
			// four slots is shown or hidden by whether the category has an item there.
			for (int c = 0; c < MaxSpkProfileCategories; c++) {
				ProfileCategory category = mDeviceServices.profileSettings().getSpkProfileCategoryRecord(c);
				if (category != null) {
					//Set category name	
					TextView categoryName = getCategoryNameTextView(c);
					if (categoryName != null) {
						categoryName.setText(category.getName());
					}

					//Loop through each profile in each category
					for (int p = 0; p < MaxSpkProfilesPerCategory; p++) {
						// Slot number inside the 12-slot grid; for example category 1, position 2
						// gives 1 * 4 + 2 = 6, which is the seventh button, icon and name view.
						int index = c * MaxSpkProfilesPerCategory + p;

						//Get the profile in that index from device
						ProfileItem item = category.getItem(p);
						if (item != null) {
							//Set up profile view
							mProfileIndexMap.put(item.m_index, index);
							mProfileIndexCategoryMap.put(item.m_index, c);
							mItemIndexMap.put(index, item.m_index);

							// The click listener and images are set only when both the button and
							// its icon view exist in the layout.
							ImageButton button = getProfileIconButton(index);
							ImageView icon = getProfileIcon(index);
							if (button != null && icon != null) {
								//Set button on click listener
								button.setOnClickListener(mProfileButtonOnClickListener);
								
								//Fetch profile button image from device
								button.setImageResource(mDeviceServices.profileSettings().getSpkProfileResource(mItemIndexMap.get(index), ProfileResource.BUTTON));

								//Fetch profile info icon from device service
								icon.setImageResource(mDeviceServices.profileSettings().getSpkProfileResource(mItemIndexMap.get(index), ProfileResource.ICON_INFO));
							}
							
							// The info button gets its listener here, but it stays hidden until
							// updateSpkProfileViaHandler selects this slot.
							Button info = getProfileInfoButton(index);
							if (info != null) {
								//Set button on click listener
								info.setOnClickListener(mProfileInfoButtonOnClickListener);
							}
							
							//Set profile name
							TextView nameView = getProfileNameTextView(index);
							if (nameView != null) {
								nameView.setText(mDeviceServices.profileSettings().getSpkProfileResource(mItemIndexMap.get(index), ProfileResource.NAME));
							}
														
							//Make sure category view is visible
							View categoryView = getCategoryView(c);
							// Set again for every filled slot; a category whose four slots are all
							// empty keeps whatever visibility the layout gave it.
							categoryView.setVisibility(View.VISIBLE);
							
							//Make sure item view is visible
							View itemView = getProfileView(index);
							itemView.setVisibility(View.VISIBLE);
							
							// Position 0 of each category has no divider: getProfileDivider
							// returns null for slots 0, 4 and 8.
							if (p > 0) {
								//Make sure item divider is visible
								ImageView divider = getProfileDivider(index);
								divider.setVisibility(View.VISIBLE);
							}

						} else {
							//Hide profile view
							View itemView = getProfileView(index);
							// An empty slot inside a present category is hidden along with the
							// divider before it.
							itemView.setVisibility(View.GONE);
							
							if (p > 0) {
								//Hide item divider
								ImageView divider = getProfileDivider(index);
								divider.setVisibility(View.GONE);
							}
							
						}
					}
					
				} else {
					//Hide category layout
					View categoryView = getCategoryView(c);
					// Hides the category container when the device returns no record for this
					// category number.
					categoryView.setVisibility(View.GONE);
				}
			}
		}
	}

	private View getCategoryView(int c) {
		// Category numbers outside 0 to 2 return null.
		switch (c) {
		default:
			return null;
			
		case 0:
			return mView.findViewById(R.id.category_1);
			
		case 1:
			return mView.findViewById(R.id.category_2);
			
		case 2:
			return mView.findViewById(R.id.category_3);
		}
	}
	
	private TextView getCategoryNameTextView(int c) {
		switch (c) {
		default:
			return null;
			
		case 0:
			return (TextView) mView.findViewById(R.id.category_name_1);
			
		case 1:
			return (TextView) mView.findViewById(R.id.category_name_2);
			
		case 2:
			return (TextView) mView.findViewById(R.id.category_name_3);
		}
	}
	
	private View getProfileView(int index) {
		// Maps a grid slot 0 to 11 to its container view; any other value returns null.
		switch (index) {
		default:
			return null;
			
		case 0:
			return mView.findViewById(R.id.profile_1);
			
		case 1:
			return mView.findViewById(R.id.profile_2);
			
		case 2:
			return mView.findViewById(R.id.profile_3);
			
		case 3:
			return mView.findViewById(R.id.profile_4);
			
		case 4:
			return mView.findViewById(R.id.profile_5);
			
		case 5:
			return mView.findViewById(R.id.profile_6);
			
		case 6:
			return mView.findViewById(R.id.profile_7);
			
		case 7:
			return mView.findViewById(R.id.profile_8);
			
		case 8:
			return mView.findViewById(R.id.profile_9);
			
		case 9:
			return mView.findViewById(R.id.profile_10);
			
		case 10:
			return mView.findViewById(R.id.profile_11);
			
		case 11:
			return mView.findViewById(R.id.profile_12);
		}
	}
	
	private ImageButton getProfileIconButton(int index) {
		// Slot 0 to 11 to the profile button; this is the view whose selected state marks the
		// current profile.
		switch (index) {
		default:
			return null;
			
		case 0:
			return (ImageButton) mView.findViewById(R.id.profile_button_1);
			
		case 1:
			return (ImageButton) mView.findViewById(R.id.profile_button_2);
			
		case 2:
			return (ImageButton) mView.findViewById(R.id.profile_button_3);
			
		case 3:
			return (ImageButton) mView.findViewById(R.id.profile_button_4);
			
		case 4:
			return (ImageButton) mView.findViewById(R.id.profile_button_5);
			
		case 5:
			return (ImageButton) mView.findViewById(R.id.profile_button_6);
			
		case 6:
			return (ImageButton) mView.findViewById(R.id.profile_button_7);
			
		case 7:
			return (ImageButton) mView.findViewById(R.id.profile_button_8);
			
		case 8:
			return (ImageButton) mView.findViewById(R.id.profile_button_9);
			
		case 9:
			return (ImageButton) mView.findViewById(R.id.profile_button_10);
			
		case 10:
			return (ImageButton) mView.findViewById(R.id.profile_button_11);
			
		case 11:
			return (ImageButton) mView.findViewById(R.id.profile_button_12);
		}
	}
	
	private ImageView getProfileIcon(int index) {
		// Slot 0 to 11 to the info icon image beside the button.
		switch (index) {
		default:
			return null;
			
		case 0:
			return (ImageView) mView.findViewById(R.id.profile_icon_1);
			
		case 1:
			return (ImageView) mView.findViewById(R.id.profile_icon_2);
			
		case 2:
			return (ImageView) mView.findViewById(R.id.profile_icon_3);
			
		case 3:
			return (ImageView) mView.findViewById(R.id.profile_icon_4);
			
		case 4:
			return (ImageView) mView.findViewById(R.id.profile_icon_5);
			
		case 5:
			return (ImageView) mView.findViewById(R.id.profile_icon_6);
			
		case 6:
			return (ImageView) mView.findViewById(R.id.profile_icon_7);
			
		case 7:
			return (ImageView) mView.findViewById(R.id.profile_icon_8);
			
		case 8:
			return (ImageView) mView.findViewById(R.id.profile_icon_9);
			
		case 9:
			return (ImageView) mView.findViewById(R.id.profile_icon_10);

		case 10:
			return (ImageView) mView.findViewById(R.id.profile_icon_11);

		case 11:
			return (ImageView) mView.findViewById(R.id.profile_icon_12);
		}
	}
	
	private TextView getProfileNameTextView(int index) {
		// Slot 0 to 11 to the text view showing the profile name.
		switch (index) {
		default:
			return null;
			
		case 0:
			return (TextView) mView.findViewById(R.id.profile_name_1);
			
		case 1:
			return (TextView) mView.findViewById(R.id.profile_name_2);
			
		case 2:
			return (TextView) mView.findViewById(R.id.profile_name_3);
			
		case 3:
			return (TextView) mView.findViewById(R.id.profile_name_4);
			
		case 4:
			return (TextView) mView.findViewById(R.id.profile_name_5);
			
		case 5:
			return (TextView) mView.findViewById(R.id.profile_name_6);
			
		case 6:
			return (TextView) mView.findViewById(R.id.profile_name_7);
			
		case 7:
			return (TextView) mView.findViewById(R.id.profile_name_8);
			
		case 8:
			return (TextView) mView.findViewById(R.id.profile_name_9);
			
		case 9:
			return (TextView) mView.findViewById(R.id.profile_name_10);
			
		case 10:
			return (TextView) mView.findViewById(R.id.profile_name_11);
			
		case 11:
			return (TextView) mView.findViewById(R.id.profile_name_12);
		}
	}
	
	private Button getProfileInfoButton(int index) {
		// Slot 0 to 11 to the info button, shown only for the selected slot.
		switch (index) {
		default:
			return null;
			
		case 0:
			return (Button) mView.findViewById(R.id.profile_info_button_1);
			
		case 1:
			return (Button) mView.findViewById(R.id.profile_info_button_2);
			
		case 2:
			return (Button) mView.findViewById(R.id.profile_info_button_3);
			
		case 3:
			return (Button) mView.findViewById(R.id.profile_info_button_4);
			
		case 4:
			return (Button) mView.findViewById(R.id.profile_info_button_5);
			
		case 5:
			return (Button) mView.findViewById(R.id.profile_info_button_6);
			
		case 6:
			return (Button) mView.findViewById(R.id.profile_info_button_7);
			
		case 7:
			return (Button) mView.findViewById(R.id.profile_info_button_8);
			
		case 8:
			return (Button) mView.findViewById(R.id.profile_info_button_9);
			
		case 9:
			return (Button) mView.findViewById(R.id.profile_info_button_10);
			
		case 10:
			return (Button) mView.findViewById(R.id.profile_info_button_11);
			
		case 11:
			return (Button) mView.findViewById(R.id.profile_info_button_12);
		}
	}
	
	private ImageView getProfileDivider(int index) {
		// Dividers exist only before positions 1 to 3 of each category, so slots 0, 4 and 8 fall
		// to the default and return null; for example slot 6 is category 1, position 2, which
		// gives profile_divider_2_2.
		switch (index) {
		default:
			return null;
			
		case 1:
			return (ImageView) mView.findViewById(R.id.profile_divider_1_1);
			
		case 2:
			return (ImageView) mView.findViewById(R.id.profile_divider_1_2);
			
		case 3:
			return (ImageView) mView.findViewById(R.id.profile_divider_1_3);
			
		case 5:
			return (ImageView) mView.findViewById(R.id.profile_divider_2_1);
			
		case 6:
			return (ImageView) mView.findViewById(R.id.profile_divider_2_2);
			
		case 7:
			return (ImageView) mView.findViewById(R.id.profile_divider_2_3);
			
		case 9:
			return (ImageView) mView.findViewById(R.id.profile_divider_3_1);
			
		case 10:
			return (ImageView) mView.findViewById(R.id.profile_divider_3_2);
			
		case 11:
			return (ImageView) mView.findViewById(R.id.profile_divider_3_3);
		}
	}

	@Override
	public void updateSpkProfileImage() {
		// The message value is not read by the image handler; only the fact that a message arrived
		// matters.
		sStaticSpkProfileImageHandler.sendEmptyMessage(1);
	}
	
	public void updateSpkProfileImageViaHandler() {
		CtUtilityLogger.i(TAG, "updateSpkProfileImage()");

		// Walks the device profile indices placed in the grid and maps each back to its slot
		// through mProfileIndexMap; with an empty grid nothing is refreshed.
		for (int index : mItemIndexMap.values()) {
			//Fetch button
			ImageButton button = getProfileIconButton(mProfileIndexMap.get(index));
			if (button != null) {
				//Set button image from device
				button.setImageResource(mDeviceServices.profileSettings().getSpkProfileResource(index, ProfileResource.BUTTON));
			}
		}
	}

	//Static handler holding only a weak reference to the fragment
	static class StaticProfileHandler extends Handler {
		/**
		 * Weak reference so a pending message does not keep the fragment alive; once it is
		 * collected, messages are dropped.
		 */
		private WeakReference<FragmentSpkProfileSelection3Page> mTarget = null;
		
		StaticProfileHandler(FragmentSpkProfileSelection3Page target) {
			mTarget = new WeakReference<FragmentSpkProfileSelection3Page>(target);
		}

		@Override
        public void handleMessage(Message msg) {
			// Null once the fragment has been collected, in which case the index in msg.what is
			// discarded.
			FragmentSpkProfileSelection3Page target = mTarget.get();
			if (target != null) {
				target.updateSpkProfileViaHandler(msg.what);
			}
		}
	}
	
	//Static handler holding only a weak reference to the fragment
	static class StaticSpkProfileImageHandler extends Handler {
		private WeakReference<FragmentSpkProfileSelection3Page> mTarget = null;
		
		StaticSpkProfileImageHandler(FragmentSpkProfileSelection3Page target) {
			mTarget = new WeakReference<FragmentSpkProfileSelection3Page>(target);
		}

		@Override
        public void handleMessage(Message msg) {
			// Same weak-reference check as the profile handler before refreshing the button
			// images.
			FragmentSpkProfileSelection3Page target = mTarget.get();
			if (target != null) {
				target.updateSpkProfileImageViaHandler();
			}
		}
	}
}
