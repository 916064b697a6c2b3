/*
 * Drives a panel of up to twelve mic-profile slots, laid out as three categories of four, and
 * keeps its highlight in step with the device's active mic profile. show() fills the slots once
 * from the profile settings, highlights the cached active profile and registers for mic profile
 * changes; hide() hides the panel and unregisters. A click on a slot turns the slot number into a
 * profile index through mItemIndexMap, then loads that profile, or asks the listener to edit it
 * when it is already current and customizable. Change callbacks are posted through a static
 * handler, which moves the highlight in setCurrentProfile using the reverse map mProfileIndexMap.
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

public class FragmentMicProfileSelectionController implements View.OnClickListener, ProfileSettings.MicListener {
	
	private static final String TAG = "FragmentMicProfileSelectionController";
	/**
	 * Number of category rows. With four slots each this gives slots 0..11, which match the twelve
	 * view ids per kind in the lookup methods below.
	 */
	private static final int MaxMicProfileCategories = 3;
	private static final int MaxMicProfilesPerCategory = 4;
	/**
	 * Reassigned by every constructor call, so updateMicProfile posts to the handler of the most
	 * recently built controller.
	 */
	private static StaticProfileHandler sStaticProfileHandler;
	
	private Listener mListener;
	private View mPanel;
	private View mEditButton;
	private DeviceServices mServices;
	/**
	 * Profile index reported as active by the device; -1 until setCurrentProfile accepts a valid
	 * index.
	 */
	int mCurrentProfile;
	/**
	 * Last profile index requested through setProfile. setCurrentProfile resets it to
	 * mCurrentProfile, so repeated clicks before the device answers do not reload.
	 */
	int mSelectedProfile;
	/**
	 * Slot number (category * 4 + position) to profile index; filled only for slots that hold an
	 * item.
	 */
	private HashMap <Integer, Integer> mItemIndexMap;
	/**
	 * Reverse of mItemIndexMap: profile index to slot number. It is used to find which icon and
	 * info button to highlight.
	 */
	private HashMap <Integer, Integer> mProfileIndexMap;
	private boolean isLayoutResized=false;
	
	/**
	 * Callbacks to the hosting page. Each call is skipped while no listener is set.
	 */
	public interface Listener {
		public void editProfile(int index);
		public void showProfileInfo(int index);
		public void hideProfile();
	}
	
	/**
	 * The panel must contain editButton and the category/profile views looked up below. Both
	 * indices start at -1 so the first valid profile always counts as a change.
	 */
	public FragmentMicProfileSelectionController(View panel) {
		
		mServices = AppServices.instance().deviceServices();
		mCurrentProfile = -1;
		mSelectedProfile = -1;
		mItemIndexMap   = new HashMap<Integer, Integer>();
		mProfileIndexMap = new HashMap<Integer, Integer>();
		
		mPanel = panel;
		
		// Set up edit button.
		mEditButton = mPanel.findViewById(R.id.editButton);
		// Edits the active profile (mCurrentProfile), not the last clicked one.
		mEditButton.setOnClickListener(new View.OnClickListener() {

			// Implements View.OnClickListener.onClick().
			@Override
			public void onClick(View v) {
					editProfile(mCurrentProfile);
			}
		});
		
		// Created here, so handler messages are delivered on the thread whose Looper was current
		// during construction.
		sStaticProfileHandler = new StaticProfileHandler(this);
	}
	
	public void setListener(Listener listener) {
		mListener = listener;
	}

	/**
	 * initProfiles must run before setCurrentProfile, because the highlight step needs
	 * mProfileIndexMap to find the slot of the active profile.
	 */
	public void show() {
		initProfiles();
		setCurrentProfile(mServices.profileSettings().getCachedActiveMicProfile());
		mPanel.setVisibility(View.VISIBLE);
		
		mServices.profileSettings().addMicListener(this);
	}

	/**
	 * INVISIBLE keeps the panel's space in the layout. Unregistering stops updateMicProfile calls
	 * while the panel is hidden.
	 */
	public void hide(){
		mPanel.setVisibility(View.INVISIBLE);
		
		// Unregister for mic profile change.
		mServices.profileSettings().removeMicListener(this);
	}

	// Implements View.OnClickListener.onClick().
	@Override
	public void onClick(View v) {
		// Buttons 1..12 map to slots 0..11. For example, if slot 5 holds profile 9, a click on
		// profile_button_6 gives profileIndex 9. Listeners are attached only to filled slots, so
		// get() finds an entry. One of the two indices stays -1 for any click.
		int id = v.getId();
		int profileIndex = -1;
		int profileInfoIndex = -1;
		switch (id) {
		case R.id.profile_button_1:
			profileIndex = mItemIndexMap.get(0);
			break;
		case R.id.profile_button_2:
			profileIndex = mItemIndexMap.get(1);
			break;
		case R.id.profile_button_3:
			profileIndex = mItemIndexMap.get(2);
			break;
		case R.id.profile_button_4:
			profileIndex = mItemIndexMap.get(3);
			break;
		case R.id.profile_button_5:
			profileIndex = mItemIndexMap.get(4);
			break;
		case R.id.profile_button_6:
			profileIndex = mItemIndexMap.get(5);
			break;
		case R.id.profile_button_7:
			profileIndex = mItemIndexMap.get(6);
			break;
		case R.id.profile_button_8:
			profileIndex = mItemIndexMap.get(7);
			break;
		case R.id.profile_button_9:
			profileIndex = mItemIndexMap.get(8);
			break;
		case R.id.profile_button_10:
			profileIndex = mItemIndexMap.get(9);
			break;
		case R.id.profile_button_11:
			profileIndex = mItemIndexMap.get(10);
			break;
		case R.id.profile_button_12:
			profileIndex = mItemIndexMap.get(11);
			break;
		case R.id.profile_info_button_1:
			profileInfoIndex = mItemIndexMap.get(0);
			break;
		case R.id.profile_info_button_2:
			profileInfoIndex = mItemIndexMap.get(1);
			break;
		case R.id.profile_info_button_3:
			profileInfoIndex = mItemIndexMap.get(2);
			break;
		case R.id.profile_info_button_4:
			profileInfoIndex = mItemIndexMap.get(3);
			break;
		// Info buttons 5..12 map to slots 4..11.
		case R.id.profile_info_button_5:
			profileInfoIndex = mItemIndexMap.get(4);
			break;
		case R.id.profile_info_button_6:
			profileInfoIndex = mItemIndexMap.get(5);
			break;
		case R.id.profile_info_button_7:
			profileInfoIndex = mItemIndexMap.get(6);
			break;
		case R.id.profile_info_button_8:
			profileInfoIndex = mItemIndexMap.get(7);
			break;
		case R.id.profile_info_button_9:
			profileInfoIndex = mItemIndexMap.get(8);
			break;
		case R.id.profile_info_button_10:
			profileInfoIndex = mItemIndexMap.get(9);
			break;
		case R.id.profile_info_button_11:
			profileInfoIndex = mItemIndexMap.get(10);
			break;
		case R.id.profile_info_button_12:
			profileInfoIndex = mItemIndexMap.get(11);
			break;
		}
		
		//Activates the profile
		if(mServices.profileSettings().isValidMicProfile(profileIndex)) {
			if (v.isSelected() && mServices.profileSettings().isMicProfileCustomizable(profileIndex)) {
				editProfile(profileIndex);
			} else {
				setProfile(profileIndex);
			}
		}
		
		//Shows the profile information
		CtUtilityLogger.d(TAG,"profileInfoIndex : " + profileInfoIndex);
		// Info is shown only when the slot's icon is selected, and setCurrentProfile selects only
		// the active profile's icon.
		if (mServices.profileSettings().isValidSpkProfile(profileInfoIndex)){
			if (this.getProfileIconButton(mProfileIndexMap.get(profileInfoIndex)).isSelected()){
				showProfileInfo(profileInfoIndex);
			}
		}
	}
	
	private void showProfileInfo(int index) {
		if (mListener != null) {
			mListener.showProfileInfo(index);
		}
	}
	
	private void editProfile(int index) {
		if (mListener != null) {
			mListener.editProfile(index);
		}
	}
	
	/**
	 * Records the request even when it equals the active profile, but calls loadMicProfile only
	 * for a different one. Example: current 3, click 5 sets mSelectedProfile to 5 and loads 5; a
	 * second click on 5 before the update arrives does nothing.
	 */
	private void setProfile(int index) {
		if (index != mSelectedProfile) {
			mSelectedProfile = index;
			
			if (index != mCurrentProfile) {
				CtUtilityLogger.i(getClass().getName(), "setProfile() - Profile index : " + index );
				mServices.profileSettings().loadMicProfile(index);
			}
		}
	}
	
	/**
	 * No action; the slots are built only once, in initProfiles.
	 */
	public void micProfileCategoryCountChange() {
		
	}
	
	public void micProfileReady() {
		
	}

	/**
	 * Passes the index as the message code, so setCurrentProfile runs on the handler's thread
	 * rather than the caller's.
	 */
	public void updateMicProfile(int index) {
		
		CtUtilityLogger.i(getClass().getName(), "updateMicProfile() - Returned index : " + index);
        sStaticProfileHandler.sendEmptyMessage(index);
		
	}
	
	/**
	 * Holds the controller weakly so pending messages do not keep it alive. A message that arrives
	 * after the controller is collected is dropped.
	 */
	static class StaticProfileHandler extends Handler{
		private WeakReference<FragmentMicProfileSelectionController> mTarget = null;
		
		StaticProfileHandler(FragmentMicProfileSelectionController target){
			mTarget = new WeakReference<FragmentMicProfileSelectionController>(target);
		}
		
		@Override
        public void handleMessage(Message msg) {
			FragmentMicProfileSelectionController target = mTarget.get();
			if(target != null)
				target.setCurrentProfile(msg.what);
        }
	}
	
	/**
	 * Invalid indices are ignored entirely. On a change, the previous slot loses its selection and
	 * its info button, and the new slot gains both. The null checks cover profiles that sit in no
	 * slot. Example: moving from profile 2 (slot 0) to profile 7 (slot 4) clears profile_button_1
	 * and selects profile_button_5.
	 */
	private void setCurrentProfile(int index) {
		
		if(mServices.profileSettings().isValidMicProfile(index)) {
			
			if (index != mCurrentProfile) {
				// Rollback the previous selection
				if(mServices.profileSettings().isValidMicProfile(mCurrentProfile)) {
					if(mProfileIndexMap.get(mCurrentProfile)!=null)
					{
						getProfileIconButton(mProfileIndexMap.get(mCurrentProfile)).setSelected(false);
						getProfileInfoButton(mProfileIndexMap.get(mCurrentProfile)).setVisibility(View.INVISIBLE);
					}
				}
				
				// Set current profile index
				mCurrentProfile = index;
				
				if(mProfileIndexMap.get(mCurrentProfile)!=null)
				{

					// Turn on the selected slot
				   getProfileIconButton(mProfileIndexMap.get(mCurrentProfile)).setSelected(true);
				   getProfileInfoButton(mProfileIndexMap.get(mCurrentProfile)).setVisibility(View.VISIBLE);
					
				}
			}
			
			// Done even when the index is unchanged, so a pending setProfile request is cleared
			// once the device confirms.
			mSelectedProfile = mCurrentProfile;
			
			// Set up edit button.
			mEditButton.setEnabled(mServices.profileSettings().isMicProfileCustomizable(index));
		}
	}
	
	/**
	 * Returns null for any index outside 0..2.
	 */
	private View getCategoryView(int catIndex)
	{
		View v=null;

		switch(catIndex)
		{
			case 0:
				v=mPanel.findViewById(R.id.category_1);
				break;

			case 1:
				v=mPanel.findViewById(R.id.category_2);
				break;

			case 2:
				v=mPanel.findViewById(R.id.category_3);
				break;
		}
		
		return v;
	}

	private TextView getCategoryNameTextView (int catIndex)
	{
		TextView  v=null;

		switch(catIndex)
		{
			case 0:
				v=(TextView)mPanel.findViewById(R.id.category_name_1);
				break;

			case 1:
				v=(TextView)mPanel.findViewById(R.id.category_name_2);
				break;

			case 2:
				v=(TextView)mPanel.findViewById(R.id.category_name_3);
				break;
		}
		
		return v;
	}

	/**
	 * Slot container for slots 0..11; null for any other index. The icon, info and name lookups
	 * below use the same numbering.
	 */
	private View getProfileView(int profIndex)
	{
		View v=null;
		switch(profIndex)
		{
			case 0:
				v=mPanel.findViewById(R.id.profile_1);
				break;

			case 1:
				v=mPanel.findViewById(R.id.profile_2);
				break;


			case 2:
				v=mPanel.findViewById(R.id.profile_3);
				break;


			case 3:
				v=mPanel.findViewById(R.id.profile_4);
				break;

			case 4:
				v=mPanel.findViewById(R.id.profile_5);
				break;

			case 5:
				v=mPanel.findViewById(R.id.profile_6);
				break;

			case 6:
				v=mPanel.findViewById(R.id.profile_7);
				break;

			case 7:
				v=mPanel.findViewById(R.id.profile_8);
				break;

			case 8:
				v=mPanel.findViewById(R.id.profile_9);
				break;

			case 9:
				v=mPanel.findViewById(R.id.profile_10);
				break;

			case 10:
				v=mPanel.findViewById(R.id.profile_11);
				break;

			case 11:
				v=mPanel.findViewById(R.id.profile_12);
				break;
		}
		
		return v;
	}

	private ImageButton getProfileIconButton(int profIndex)
	{
		ImageButton v=null;
		switch(profIndex)
		{
			case 0:
				v=(ImageButton)mPanel.findViewById(R.id.profile_button_1);
				break;

			case 1:
				v=(ImageButton)mPanel.findViewById(R.id.profile_button_2);
				break;


			case 2:
				v=(ImageButton)mPanel.findViewById(R.id.profile_button_3);
				break;


			case 3:
				v=(ImageButton)mPanel.findViewById(R.id.profile_button_4);
				break;

			case 4:
				v=(ImageButton)mPanel.findViewById(R.id.profile_button_5);
				break;

			case 5:
				v=(ImageButton)mPanel.findViewById(R.id.profile_button_6);
				break;

			case 6:
				v=(ImageButton)mPanel.findViewById(R.id.profile_button_7);
				break;

			case 7:
				v=(ImageButton)mPanel.findViewById(R.id.profile_button_8);
				break;

			case 8:
				v=(ImageButton)mPanel.findViewById(R.id.profile_button_9);
				break;

			case 9:
				v=(ImageButton)mPanel.findViewById(R.id.profile_button_10);
				break;

			case 10:
				v=(ImageButton)mPanel.findViewById(R.id.profile_button_11);
				break;

			case 11:
				v=(ImageButton)mPanel.findViewById(R.id.profile_button_12);
				break;
		}
		
		return v;
	}
	/**
	 * Info button for slots 0..11; null otherwise.
	 */
	private Button getProfileInfoButton(int profIndex)
	{
		Button v=null;
		switch(profIndex)
		{
			case 0:
				v=(Button)mPanel.findViewById(R.id.profile_info_button_1);
				break;

			case 1:
				v=(Button)mPanel.findViewById(R.id.profile_info_button_2);
				break;

			
			case 2:
				v=(Button)mPanel.findViewById(R.id.profile_info_button_3);
				break;

			
			case 3:
				v=(Button)mPanel.findViewById(R.id.profile_info_button_4);
				break;

			case 4:
				v=(Button)mPanel.findViewById(R.id.profile_info_button_5);
				break;

			case 5:
				v=(Button)mPanel.findViewById(R.id.profile_info_button_6);
				break;

			case 6:
				v=(Button)mPanel.findViewById(R.id.profile_info_button_7);
				break;

			case 7:
				v=(Button)mPanel.findViewById(R.id.profile_info_button_8);
				break;

			case 8:
				v=(Button)mPanel.findViewById(R.id.profile_info_button_9);
				break;

			case 9:
				v=(Button)mPanel.findViewById(R.id.profile_info_button_10);
				break;

			case 10:
				v=(Button)mPanel.findViewById(R.id.profile_info_button_11);
				break;

			case 11:
				v=(Button)mPanel.findViewById(R.id.profile_info_button_12);
				break;
		}
		
		return v;
	}

	private TextView getProfileNameTextView (int profIndex)
	{
		TextView v=null;

		switch(profIndex)
		{
			case 0:
				v=(TextView)mPanel.findViewById(R.id.profile_name_1);
				break;

			case 1:
				v=(TextView)mPanel.findViewById(R.id.profile_name_2);
				break;


			case 2:
				v=(TextView)mPanel.findViewById(R.id.profile_name_3);
				break;


			case 3:
				v=(TextView)mPanel.findViewById(R.id.profile_name_4);
				break;

			case 4:
				v=(TextView)mPanel.findViewById(R.id.profile_name_5);
				break;

			case 5:
				v=(TextView)mPanel.findViewById(R.id.profile_name_6);
				break;

			case 6:
				v=(TextView)mPanel.findViewById(R.id.profile_name_7);
				break;

			case 7:
				v=(TextView)mPanel.findViewById(R.id.profile_name_8);
				break;

			case 8:
				v=(TextView)mPanel.findViewById(R.id.profile_name_9);
				break;

			case 9:
				v=(TextView)mPanel.findViewById(R.id.profile_name_10);
				break;

			case 10:
				v=(TextView)mPanel.findViewById(R.id.profile_name_11);
				break;

			case 11:
				v=(TextView)mPanel.findViewById(R.id.profile_name_12);
				break;
		}
		
		return v;
	}
	
	/**
	 * The empty-map test makes this run once per controller, so later show() calls only
	 * re-highlight. Example: category 1, position 2 gives slot 6, which uses profile_button_7 and
	 * profile_name_7.
	 */
	private void initProfiles() {

		// Initialize mic profiles
		if (mItemIndexMap.size() == 0) {
			
			// Get profiles
			for (int i = 0; i < MaxMicProfileCategories; i++) {
				ProfileCategory cat = mServices.profileSettings().getMicProfileCategoryRecord(i);
				
				if (cat != null) {
					// Get category label
					TextView textView = getCategoryNameTextView(i);
					if (textView != null) {
						textView.setText(cat.getName());
					}
					
					for (int j = 0; j < MaxMicProfilesPerCategory; j++) {
						int index = i * MaxMicProfilesPerCategory + j;
						ProfileItem item = cat.getItem(j);
						
						if (item != null) {
							mProfileIndexMap.put(item.m_index, index);
							mItemIndexMap.put(index, item.m_index);
							
							ImageButton button = getProfileIconButton(index);
							if (button != null) {
								button.setOnClickListener(this);
								// The icon and the name are read by profile index, not by slot
								// number.
								button.setBackgroundResource(mServices.profileSettings().getMicProfileResource(mItemIndexMap.get(index), ProfileSettings.ProfileResource.ICON_TABLET));
							}
							
							Button button1 = getProfileInfoButton(index);
							if (button1 != null) {
								button1.setOnClickListener(this);
							}
							
							// Set profile name
							TextView profileText = getProfileNameTextView(index);
							if (profileText != null) {
								profileText.setText(mServices.profileSettings().getMicProfileResource(mItemIndexMap.get(index), ProfileSettings.ProfileResource.NAME));
							}
							
							// Show profile slot
							View v = getCategoryView(i);
							// A category is shown as soon as it has at least one item.
							v.setVisibility(View.VISIBLE);
							getProfileView(index).setVisibility(View.VISIBLE);
						}
						else {
							// INVISIBLE keeps empty slots in the grid, so the remaining items keep
							// their positions. A missing category uses GONE and frees its row.
							getProfileView(index).setVisibility(View.INVISIBLE);
						}
					}
				} else {
					getCategoryView(i).setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Scales each slot's info button and icon from their measured sizes, for example 100 px at
	 * ratio 1.2 gives 120. The name width is set to the new icon width, and the text is cut to
	 * 85%. Because the sizes come from current measurements, a second run would compound, so the
	 * flag limits it to one run.
	 */
	public void resizeLayoutItems(float ratio){
		//Resize the layout only once because the code below has already changed the size of the layout items
		if(!isLayoutResized){
			CtUtilityLogger.i(TAG, "scaleFactor="+ratio);
			isLayoutResized=true;
			for (int i = 0; i < MaxMicProfileCategories; i++) {
				
				for (int j = 0; j < MaxMicProfilesPerCategory; j++) {
					int index = i * MaxMicProfilesPerCategory + j;
					
					Button button1 = getProfileInfoButton(index);
					
					ImageButton button = getProfileIconButton(index);
					TextView profileText = getProfileNameTextView(index);
					
					if (button != null) {
						CtUtilityLogger.i(TAG, "Button Width="+button1.getMeasuredWidth());
						CtUtilityLogger.i(TAG, "Button Height="+button1.getMeasuredHeight());
						
						CtUtilityLogger.i(TAG, "Original Layout Width="+button1.getLayoutParams().width);
						CtUtilityLogger.i(TAG, "Original Layout Height="+button1.getLayoutParams().height);
						
						// Measured sizes are used instead of the layout parameters, so the result
						// is in pixels even when the parameters are wrap_content or match_parent.
						button1.getLayoutParams().width = (int) (button1.getMeasuredWidth() * ratio);
						button1.getLayoutParams().height = (int) (button1.getMeasuredHeight() * ratio);
						
						CtUtilityLogger.i(TAG, "Resized Layout Width="+button.getLayoutParams().width);
						CtUtilityLogger.i(TAG, "Resized Layout Height="+button.getLayoutParams().height);
						
						int temp=button.getMeasuredWidth();
						
						CtUtilityLogger.i(TAG, "Image Width="+temp);
						CtUtilityLogger.i(TAG, "Image Height="+button.getMeasuredHeight());
						CtUtilityLogger.i(TAG, "Original Layout Width="+button.getLayoutParams().width);
						CtUtilityLogger.i(TAG, "Original Layout Height="+button.getLayoutParams().height);
						
						button.getLayoutParams().width = (int) (button.getMeasuredWidth() * ratio);
						button.getLayoutParams().height = (int) (button.getMeasuredHeight() * ratio);
						
						CtUtilityLogger.i(TAG, "Resized Layout Width="+button.getLayoutParams().width);
						CtUtilityLogger.i(TAG, "Resized Layout Height="+button.getLayoutParams().height);
						
						if(profileText != null) {
							profileText.getLayoutParams().width = button.getLayoutParams().width;
							
							CtUtilityLogger.i(TAG, "Original Text Size="+profileText.getTextSize());
							// getTextSize returns pixels, so the new size is set in PX units.
							// Example: 20 px becomes 17 px.
							profileText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(profileText.getTextSize() * 0.85));
							CtUtilityLogger.i(TAG, "Resized Text Size="+profileText.getTextSize());
						}
					}
				}
			}
		}
	}
}
