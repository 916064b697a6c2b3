/*
 * Shows up to three speaker-profile slots on a tablet page, each with an icon button, a name and
 * an info button, and lets the user load, edit or ask for information about a profile.
 * createLayout looks up the views, builds the click listeners and creates the static handlers.
 * onResume then maps slots to profile indexes through initProfiles, registers for ProfileSettings
 * and HardwareControl callbacks, and applies the cached active profile. Callbacks are posted to
 * handlers that hold the fragment weakly and then update the highlighted slot, the icons or the
 * SBX checkbox. mCurrentProfile and mSelectedProfile are shared between the click path and the
 * callback path, and onResume does its work only after createLayout has set mLayoutCreated.
 */
package com.fennolor.central.x7.tablet;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.BaseSizeDetectionFragment;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.HardwareControl;
import com.fennolor.central.x7.device.ProfileCategory;
import com.fennolor.central.x7.device.ProfileItem;
import com.fennolor.central.x7.device.ProfileSettings;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Implements both listener interfaces, but only updateSpkProfile, updateSpkProfileImage and
 * updateButtonState do any work; the other callbacks are empty.
 */
public class FragmentSpkProfileSelection2Page extends
		BaseSizeDetectionFragment implements ProfileSettings.SpkListener, HardwareControl.Listener {

	private static final String TAG = "FragmentSpkProfileSelection2Page";
	/**
	 * Used as the message code for both the button-state handler and the image handler, though the
	 * image handler never reads it.
	 */
	private static final int BUTTON_STATE_CALLBACK = 1;
	
	/**
	 * With one profile per category, the slot number computed in initProfiles equals the category
	 * number, so the three categories fill slots 0, 1 and 2, matching the three groups of view
	 * ids.
	 */
	private static final int MaxSpkProfileCategories = 3;
	private static final int MaxSpkProfilesPerCategory = 1;
	
	private DeviceServices mDeviceServices;
	private boolean mLayoutCreated = false;
	
	private View mView = null;

	/**
	 * Profile index currently highlighted, or -1 when no valid profile has been reported since the
	 * layout was built.
	 */
	int mCurrentProfile = -1;
	/**
	 * Last profile index requested through setProfile, used to skip repeated requests;
	 * updateSpkProfileViaHandler resets it to the confirmed current profile.
	 */
	int mSelectedProfile = -1;
	/**
	 * The two maps are inverses of each other. Button slot 0..2 maps to a profile index, and the
	 * profile index maps back to its slot. Both are cleared by createLayout and filled once per
	 * layout by initProfiles.
	 */
	private HashMap<Integer, Integer> mItemIndexMap = new HashMap<Integer, Integer>(); // (Position, Actual Index)
	private HashMap<Integer, Integer> mProfileIndexMap = new HashMap<Integer, Integer>(); // (Actual Index, Position)
	
	private Button mEditButton;
	private View.OnClickListener mEditButtonOnClickListener;

	private CheckBox mSBXProfileCheckbox;
	private CompoundButton.OnCheckedChangeListener mSBXProfileCheckboxOnCheckedChangeListener;

	private View.OnClickListener mProfileButtonOnClickListener;
	private View.OnClickListener mProfileInfoButtonOnClickListener;

	public interface Listener {
		void editSpkProfile(int index);
		void showSpkProfileInfo(int index);
	}
	
	/**
	 * While null, edit and info requests are only logged.
	 */
	private Listener mListener = null;
	
	public void setListener(Listener listener) {
		mListener = listener;
	}
	
	public FragmentSpkProfileSelection2Page() {
	}
	
	public static FragmentSpkProfileSelection2Page newInstance(int positionInPager) {
		FragmentSpkProfileSelection2Page fragment = new FragmentSpkProfileSelection2Page();
		initNewInstance(fragment, positionInPager, R.layout.fragment_profile_selection2_tablet);
		return fragment;
	}
	
	@Override
	protected void createLayout(View view) {
		CtUtilityLogger.i(TAG, "createLayout()");
		
		mView = view;
		mItemIndexMap.clear();
		mProfileIndexMap.clear();
		// Resetting to -1 makes the first reported profile after a new layout highlight its slot,
		// even if it matches the index from before.
		mCurrentProfile = -1;
		
		AppServices.instance().init(
				getActivity().getApplicationContext());
		mDeviceServices = AppServices.instance().deviceServices();
		
		// The handlers are static and replaced on every layout, so messages reach the fragment
		// that most recently ran createLayout, held only weakly.
		sStaticCallbackHandler = new StaticCallbackHandler(this);
		sStaticUpdateSpkProfileHandler = new StaticUpdateSpkProfileHandler(this);
		sStaticSpkProfileImageHandler = new StaticSpkProfileImageHandler(this);
		
		/**
		 * SBX profile checkbox
		 */
		mSBXProfileCheckbox = (CheckBox) mView.findViewById(R.id.sbx_profile_checkbox);
		// Stays hidden unless onResume finds an active device that supports the SBX master enable.
		mSBXProfileCheckbox.setVisibility(View.GONE);
		
		/**
		 * Edit button
		 */
		mEditButton = (Button) mView.findViewById(R.id.editButton);
		// Hidden until onResume finds an active device.
		mEditButton.setVisibility(View.GONE);
		
		/**
		 * SBX profile checkbox on check listener
		 */
		mSBXProfileCheckboxOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setSBXProfileOnOffState(isChecked);
			}
		};
		
		/**
		 * Edit current Profile
		 */
		mEditButtonOnClickListener = new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// May pass -1 if no valid profile has been reported yet.
				editProfile(mCurrentProfile);
			}
		};
		
		/**
		 * Profile button's OnClickListener
		 */
		mProfileButtonOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int buttonId = -1;
				int itemIndex = -1;
				switch (v.getId())
				{
				case R.id.profile_button_1:  buttonId = 0;	break;
				case R.id.profile_button_2:  buttonId = 1;	break;
				case R.id.profile_button_3:  buttonId = 2;	break;
				default:
					break;
				}
				
				// An unknown view id leaves itemIndex at -1, and isValidSpkProfile decides what
				// happens with it.
				if (buttonId != -1)
					itemIndex = mItemIndexMap.get(buttonId);
				CtUtilityLogger.v(TAG, "onClick() - index: " + itemIndex);
				
				
				if (mDeviceServices.profileSettings().isValidSpkProfile(itemIndex)) {
					// A tap on the slot that is already highlighted opens the editor when that
					// profile is customizable. For example, if slot 1 maps to profile 4 and 4 is
					// current, the button is selected and the editor opens; any other tap loads
					// the profile.
					if (v.isSelected() && mDeviceServices.profileSettings().isSpkProfileCustomizable(itemIndex)) {
						editProfile(itemIndex);
					}
					else {
						setProfile(itemIndex);
					}
					
				}
			}
		};
		
		mProfileInfoButtonOnClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int buttonId = -1;
				int itemIndex = -1;
				switch (v.getId())
				{
				case R.id.profile_button_1_info:  buttonId = 0;	break;
				case R.id.profile_button_2_info:  buttonId = 1;	break;
				case R.id.profile_button_3_info:  buttonId = 2;	break;
				default:
					break;
				}
				
				if (buttonId != -1)
					itemIndex = mItemIndexMap.get(buttonId);
				
				// Called even when the id was not recognized, with -1.
				showProfileInfo(itemIndex);
			}
		};
		
		mLayoutCreated = true;
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Without an active device, listeners are not registered and the checkbox and edit button
		// stay hidden.
		if (mLayoutCreated && mDeviceServices.getActiveDevice() != null) {
			
			initProfiles();
			
			// Registered after initProfiles so that callbacks find the slot maps already filled.
			mDeviceServices.profileSettings().addSpkListener(this);
			
			// The cached value goes through the same handler path as live updates.
			updateSpkProfile(mDeviceServices.profileSettings().getCachedActiveSpkProfile());
			
			if (mDeviceServices.hardwareControl().supportSBXMasterEnable()) {
				mDeviceServices.hardwareControl().addListener(this);
				// Requests the current state; the answer arrives later through updateButtonState.
				mDeviceServices.hardwareControl().getButtonState();
				
				mSBXProfileCheckbox.setOnCheckedChangeListener(mSBXProfileCheckboxOnCheckedChangeListener);
				mSBXProfileCheckbox.setVisibility(View.VISIBLE);
			}
			
			mEditButton.setOnClickListener(mEditButtonOnClickListener);
			mEditButton.setVisibility(View.VISIBLE);
		}
	}
	
    @Override
    public void onPause() {
        super.onPause();

        // Unregistering stops callbacks while the page is not in the foreground.
        mDeviceServices.profileSettings().removeSpkListener(this);
        
        mDeviceServices.hardwareControl().removeListener(this);
    }
    
    @Override
	protected void redrawMainItemLayout() {
		CtUtilityLogger.i(TAG, "redrawMainItemLayout()");
		
		getView().setVisibility(View.VISIBLE);
		
	}
    
    private void editProfile(int profId)
    {
    	CtUtilityLogger.i(TAG, "editProfile():" + profId);
    	if (mListener != null)
    		mListener.editSpkProfile(profId);
    }
    
    private void setProfile(int profId)
    {
    	// Skips a profile already requested. If profile 2 is current and its slot is tapped,
    	// mSelectedProfile becomes 2 and nothing is sent. Tapping profile 5 sends
    	// loadSpkProfile(5) and loadPresetIndex(5).
    	if (profId != mSelectedProfile) {
	    	mSelectedProfile = profId;
	    	
	    	if (profId != mCurrentProfile)
	    	{
	    		mDeviceServices.profileSettings().loadSpkProfile(profId);
	    		// The EQ preset is loaded with the same index number as the profile.
	    		mDeviceServices.eqSettings().loadPresetIndex(profId);
	    	}
    	}
    }
    
    private void showProfileInfo(int profId) {
    	CtUtilityLogger.i(TAG, "showProfileInfo():" + profId);
    	if (mListener != null)
    		mListener.showSpkProfileInfo(profId);
    }
    
    private void setSBXProfileOnOffState(boolean isOn) {
		// After writing the switch, the state is read back so the checkbox ends up showing the
		// device's answer.
		mDeviceServices.hardwareControl().setButton(
				1, isOn);
		mDeviceServices.hardwareControl().getButtonState();
	}
    
    @Override
	public void spkProfileReady() {
	}

	@Override
	public void spkProfileCategoryCountChange() {
	}

	@Override
	public void updateSpkProfile(int index) {
		// The index travels as the message code so the UI change runs on the handler's thread.
		sStaticUpdateSpkProfileHandler.sendEmptyMessage(index);
	}
	
	/**
	 * Moves the highlight: the old slot's icon is deselected and its info button hidden, then the
	 * new slot is selected and its info button shown. For example, going from profile 4 in slot 1
	 * to profile 7 in slot 2 clears slot 1 and marks slot 2. Invalid indexes are ignored.
	 */
	public void updateSpkProfileViaHandler(int index){
        CtUtilityLogger.i(TAG, "updateSpkProfile() - Returned index : " + index);
        
        if(mDeviceServices.profileSettings().isValidSpkProfile(index))
        {
        	if (index != mCurrentProfile) {
	        	if (mDeviceServices.profileSettings().isValidSpkProfile(mCurrentProfile))
	        	{
	        		if (mProfileIndexMap.get(mCurrentProfile) != null)
	        		{
	        			getProfileIconButton(mProfileIndexMap.get(mCurrentProfile)).setSelected(false);
	        			getProfileInfoButton(mProfileIndexMap.get(mCurrentProfile)).setVisibility(View.GONE);
	        		}
	        	}
	        	mCurrentProfile = index;
	        	if (mProfileIndexMap.get(mCurrentProfile) != null){
	        		getProfileIconButton(mProfileIndexMap.get(mCurrentProfile)).setSelected(true);
	        		getProfileInfoButton(mProfileIndexMap.get(mCurrentProfile)).setVisibility(View.VISIBLE);
	        	}
        	}
        	// Runs even when the index is unchanged, so setProfile always compares against the
        	// value the device confirmed.
        	mSelectedProfile = mCurrentProfile;
        }
	}
	
    private static StaticUpdateSpkProfileHandler sStaticUpdateSpkProfileHandler;
    static class StaticUpdateSpkProfileHandler extends Handler {
		/**
		 * A weak reference lets a queued message find the fragment gone and do nothing.
		 */
		private WeakReference<FragmentSpkProfileSelection2Page> mTarget = null;
		
		StaticUpdateSpkProfileHandler(FragmentSpkProfileSelection2Page target) {
			mTarget = new WeakReference<FragmentSpkProfileSelection2Page>(target);
		}
		
		@Override
		public void handleMessage(Message msg) {
			FragmentSpkProfileSelection2Page target = mTarget.get();
			if (target != null) {
				target.updateSpkProfileViaHandler(msg.what);
			}
		}
    };
	
	private void initProfiles(){
		CtUtilityLogger.v(TAG, "initProfiles - mItemIndexMap.size(): " + mItemIndexMap.size());
		
		// This runs only once per layout. Later resumes reuse the same mapping, so category
		// changes are not picked up here (spkProfileCategoryCountChange is empty).
		if (mItemIndexMap.size() == 0)
		{
		// Slot number is j * MaxSpkProfilesPerCategory + n; with j = 2 and n = 0 it gives slot 2.
		for (int j = 0; j < MaxSpkProfileCategories; j++) {
			ProfileCategory category = mDeviceServices.profileSettings().getSpkProfileCategoryRecord(j);
			
			// A missing category leaves its slot's view with whatever visibility the layout gives
			// it.
			if (category != null)
			{
				for (int n = 0; n < MaxSpkProfilesPerCategory; n++)
				{
					int buttonId = j * MaxSpkProfilesPerCategory + n;
					
					ProfileItem profItem = category.getItem(n);
					
					if (profItem != null)
					{
						// Both directions are stored so clicks can go from slot to profile and
						// callbacks from profile to slot.
						mProfileIndexMap.put(profItem.m_index, buttonId);
	            		mItemIndexMap.put(buttonId, profItem.m_index);
						
						// profile Icon button
						ImageButton button = getProfileIconButton(buttonId);
						if (button != null)
						{
				        	button.setOnClickListener(mProfileButtonOnClickListener);
				        	
				    		int resId = mDeviceServices.profileSettings().getSpkProfileResource(mItemIndexMap.get(buttonId), ProfileSettings.ProfileResource.ICON_TABLET);
				    		button.setBackgroundResource(resId);
						}
						
						// profile name
						TextView tv = getProfileNameTextView(buttonId);
						if (tv != null)
						{
							int name = mDeviceServices.profileSettings().getSpkProfileResource(mItemIndexMap.get(buttonId), ProfileSettings.ProfileResource.NAME);
							tv.setText(name);
						}
						
						// profile info button
						button = getProfileInfoButton(buttonId);
						if (button != null)
						{
				        	button.setOnClickListener(mProfileInfoButtonOnClickListener);
						}
				        
				        getProfileView(buttonId).setVisibility(View.VISIBLE);
					}
					else
					{
				        // INVISIBLE keeps the empty slot's space so the other slots do not shift.
				        getProfileView(buttonId).setVisibility(View.INVISIBLE);
					}
				}
				
			}

		}
		}
	}
	
	/**
	 * Returns null for any index outside 0 to 2; the icon, name and info lookups below follow the
	 * same rule.
	 */
	private View getProfileView(int index)
	{
		View view = null;
		
		switch (index) {
		
		case 0: view = mView.findViewById(R.id.profile_1); break;
		case 1: view = mView.findViewById(R.id.profile_2); break;
		case 2: view = mView.findViewById(R.id.profile_3); break;

		default:
			break;
		}
		
		return view;
	}
	
	private static StaticSpkProfileImageHandler sStaticSpkProfileImageHandler;
    static class StaticSpkProfileImageHandler extends Handler {
		private WeakReference<FragmentSpkProfileSelection2Page> mTarget = null;

		StaticSpkProfileImageHandler(FragmentSpkProfileSelection2Page target) {
			mTarget = new WeakReference<FragmentSpkProfileSelection2Page>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			FragmentSpkProfileSelection2Page target = mTarget.get();
			if (target != null) {
				CtUtilityLogger.i(TAG, "handleMessage, BUTTON_STATE_CALLBACK");
				// Redraws every mapped icon, whatever the message holds.
				target.updateSpkProfileImageUI();
			}
		}
	};
	
    private ImageButton getProfileIconButton(int index) {
		ImageButton view = null;
		
		switch (index) {
		
		case 0: view = (ImageButton) mView.findViewById(R.id.profile_button_1); break;
		case 1: view = (ImageButton) mView.findViewById(R.id.profile_button_2); break;
		case 2: view = (ImageButton) mView.findViewById(R.id.profile_button_3); break;

		default:
			break;
		}
		
		return view;

	}
	
    private TextView getProfileNameTextView(int index) {
		TextView view = null;
		
		switch (index) {
		
		case 0: view = (TextView) mView.findViewById(R.id.profile_name_1); break;
		case 1: view = (TextView) mView.findViewById(R.id.profile_name_2); break;
		case 2: view = (TextView) mView.findViewById(R.id.profile_name_3); break;

		default:
			break;
		}
		
		return view;

	}
	
	private ImageButton getProfileInfoButton(int index) {
		ImageButton view = null;
		
		switch (index) {
		
		case 0: view = (ImageButton) mView.findViewById(R.id.profile_button_1_info); break;
		case 1: view = (ImageButton) mView.findViewById(R.id.profile_button_2_info); break;
		case 2: view = (ImageButton) mView.findViewById(R.id.profile_button_3_info); break;

		default:
			break;
		}
		
		return view;

	}
	
	@Override
	public void updateSpkProfileImage() {
		// The handler does not read the message code.
		sStaticSpkProfileImageHandler.sendEmptyMessage(BUTTON_STATE_CALLBACK);
	}
	
	public void updateSpkProfileImageUI(){
		CtUtilityLogger.i(TAG, "updateSpkProfileImage()");
		// Iterates profile indexes and converts each back to its slot through mProfileIndexMap.
		for (int index: mItemIndexMap.values())
		{
			ImageButton button = getProfileIconButton(mProfileIndexMap.get(index));
			if (button != null)
			{
				int resId = mDeviceServices.profileSettings().getSpkProfileResource(index, ProfileSettings.ProfileResource.ICON_TABLET);
				button.setBackgroundResource(resId);
			}
		}
	}
	
	@Override
	public void updateButtonState(long state) {
		CtUtilityLogger.v(TAG, "updateButtonState() - "+ state);
		// The state is boxed as a Long in the message object and unboxed in StaticCallbackHandler.
		Message msg = Message.obtain(sStaticCallbackHandler,
				BUTTON_STATE_CALLBACK, Long.valueOf(state));
		sStaticCallbackHandler.sendMessage(msg);
	}
    
    private void updateButtonStateUI(long state) {
		CtUtilityLogger.v(TAG, "updateButtonStateUI() - "+ state);
		// The listener is removed while the box is set, because setChecked fires onCheckedChanged,
		// which would send setButton back to the hardware.
		mSBXProfileCheckbox.setOnCheckedChangeListener(null);
		// Only the lowest bit counts: a state of 5 checks the box, and a state of 4 clears it.
		mSBXProfileCheckbox.setChecked((state & 1L) != 0);
		mSBXProfileCheckbox.setOnCheckedChangeListener(mSBXProfileCheckboxOnCheckedChangeListener);
		
	}
    
    static class StaticCallbackHandler extends Handler {
		private WeakReference<FragmentSpkProfileSelection2Page> mTarget = null;

		StaticCallbackHandler(FragmentSpkProfileSelection2Page target) {
			mTarget = new WeakReference<FragmentSpkProfileSelection2Page>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			FragmentSpkProfileSelection2Page target = mTarget.get();
			if (target != null) {
				// Any other message code is ignored.
				switch (msg.what) {
				case BUTTON_STATE_CALLBACK:
					CtUtilityLogger.i(TAG, "handleMessage, BUTTON_STATE_CALLBACK");
					target.updateButtonStateUI(((Long) msg.obj).longValue());
					break;
				}
			}
		}
	};
    private static StaticCallbackHandler sStaticCallbackHandler;

	/**
	 * Required by HardwareControl.Listener; this page reacts only to button state.
	 */
	@Override
	public void hardwareSubFeatureSupportReady() {
		
	}
	
	@Override
	public void updateAudioLevel(byte setting, short level, byte audioStreamType) {
		
	}

	@Override
	public void updateAudioMute(byte setting, boolean isMuted) {
		
	}
}
