/*
 * Tracks the device's active microphone profile and its category for the selection screen, and
 * turns edit-button clicks into listener calls. While shown, it is registered with ProfileSettings
 * as a MicListener. updateMicProfile stores a valid new profile index, derives its category and
 * enables the edit button only for customizable profiles. On the first such update it also asks
 * the listener to show that category.
 */
package com.fennolor.central.x7.mobile;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.ProfileSettings;
import com.fennolor.lib.utility.CtUtilityLogger;

public class MicProfileSelectionController implements ProfileSettings.MicListener {
	private static final String TAG = "SpkProfilesController";
	private Listener mListener;
	/**
	 * Read when the object is constructed, so AppServices must already be initialised.
	 */
	private DeviceServices mServices = AppServices.instance().deviceServices();
	
	private FragmentActivity mAct;
	private View mEditButton;

	int mCurrentProfileCategory=0;
	int mCurrentProfile = -1;
	int mSelectedProfile = -1;
	
	/**
	 * Set by the first valid profile change, so showCategory fires only once per controller; later
	 * changes do not move the pager.
	 */
	boolean m_categoryInitDone = false;
	
	public MicProfileSelectionController(FragmentActivity activity) {
		CtUtilityLogger.i(TAG, "Constructor");
		mAct=activity;
		// The host's layout must contain editButton.
		mEditButton =mAct.findViewById(R.id.editButton);
		mEditButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Sends the current profile, which is -1 before any valid update.
				editProfile(mCurrentProfile);  
			}
		});	
		
	}
	public void show() {
		mServices.profileSettings().addMicListener(this);
		getActiveProfile();
	}
	public void hide() {
		mServices.profileSettings().removeMicListener(this);
	}
	public int getActiveProfileCategory() {
		return mCurrentProfileCategory;
	}
    public int getCurrentProfile() {
        return mCurrentProfile;
    }     
    public void getActiveProfile() {
    	mServices.profileSettings().getActiveMicProfile();
    }
	public interface Listener {
        public void showCategory(int category);
        public void editProfile(int index);
	}
	public void setListener(Listener listener) {
		mListener=listener;
	}
	// This procedure only deal with edit button click, 
	// send the index to the listener as to bring up the next screen
	private void editProfile(int index) {
		if (null!=mListener) {
			mListener.editProfile(index);
		}
	}
	@Override
	public void updateMicProfile(int index) {
		CtUtilityLogger.i(getClass().getName(),
				"updateMicProfile() - Returned index : " + index);
		setCurrentProfile(index);
	}
	private void setCurrentProfile(int index) {
		if(mServices.profileSettings().isValidMicProfile(index)){
			
			// Invalid and repeated indices are ignored, so the category and the button state are
			// recomputed only on a real change. setListener must have been called before the first
			// valid update.
			if (index!= mCurrentProfile) {
				CtUtilityLogger.i(getClass().getName(),
						"setCurrentProfile() - index : " + index);
				mCurrentProfile = index;
				mSelectedProfile = mCurrentProfile;

				mCurrentProfileCategory = mServices.profileSettings().getMicProfileCategory(mSelectedProfile);
				
				if (false==m_categoryInitDone) {
					mListener.showCategory(mCurrentProfileCategory);
					m_categoryInitDone = true;
				}

				mEditButton.setEnabled(mServices.profileSettings().isMicProfileCustomizable(mCurrentProfile));
			}
		}
	}

	@Override
	public void micProfileCategoryCountChange() {
		// Only a MicProfileSelectionActivity host gets its page count refreshed; any other host
		// ignores the change.
		if (mAct instanceof  MicProfileSelectionActivity) {
			((MicProfileSelectionActivity)mAct).updateNumCategory();
		}		
	}
	@Override
	public void micProfileReady() {
		
	}
}
