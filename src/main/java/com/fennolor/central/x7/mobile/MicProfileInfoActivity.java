/*
 * Shows the mic profile info pages for one profile category of the active device, one pager page
 * for each filled slot. It opens on the profile index passed in the intent. onCreate reads the
 * intent, fills mPageFragments from the category record and positions the pager, and the left and
 * right buttons wrap around the ends. onResume registers for device callbacks, requests control
 * and adds the event listener, and onPause undoes this after saving the device address. A changed
 * active device, no active device, or a disconnect or control event sends the user back to the
 * devices page.
 */
package com.fennolor.central.x7.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.BottomBarTab;
import com.fennolor.central.x7.ControlRevokedDialog;
import com.fennolor.central.x7.FragmentMicProfileInfoPage;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.ProfileCategory;
import com.fennolor.central.x7.device.ProfileSettings;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityToast;
import com.fennolor.logic.device.DeviceEvent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class MicProfileInfoActivity extends FragmentActivity implements ViewPager.OnPageChangeListener{
	private static final String TAG = "MicProfileInfoActivity";
	private ViewPager mPager; 
    private CirclePageIndicator mIndicator;
    /**
     * Maps a pager position to a device profile index; initProfiles fills it, and the adapter, the
     * title and setProfileInfoFragment read it.
     */
    private ArrayList<Integer> mPageFragments = new ArrayList<Integer>();
	
	private static final String PARAM_PROFILE_INFO_INDEX = "profileInfoIndex"; 
	/**
	 * A device profile index, not a pager position.
	 */
	private int mProfileInfoIndex;
	private int mCurrentProfileCategory;
    private TextView mProfileInfoTitle;
    private ImageButton mLeftButton;
    private ImageButton mRightButton;
    /**
     * Set in onPause; onResume compares it with the current active device.
     */
    private String mLastUsedDeviceAddress = null;
    private BottomBarController mBottomBarController;
	private DeviceServices mDeviceServices;	
	/**
	 * Number of category slots that initProfiles scans.
	 */
	private static final int MaxMicProfilesPerCategory = 4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CtUtilityLogger.i(TAG, "onCreate");
        setContentView(R.layout.mic_profiles_info_mobile);

        mBottomBarController = new BottomBarController(this);
        mBottomBarController.initView(BottomBarTab.devices);
        //Get Intent value
        Bundle extras = getIntent().getExtras();
		mProfileInfoIndex = extras.getInt(PARAM_PROFILE_INFO_INDEX);
		// getInt returns 0 when the key is absent, so a missing category selects record 0.
		mCurrentProfileCategory = extras.getInt("PARAM_PROFILE_INFO_CURRENT_CATEGORY");
		//Get objects	
        mProfileInfoTitle = (TextView) findViewById(R.id.profileInfoTitle);		
        mLeftButton = (ImageButton) findViewById(R.id.leftButton);
        mRightButton = (ImageButton) findViewById(R.id.rightButton);        
        // The adapter sees an empty list until initProfiles runs; the notifyDataSetChanged call in
        // setProfileInfoFragment then makes the pager pick up the pages.
        mAdapter = new MyAdapter(getSupportFragmentManager());
        mPager = (ViewPager)findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
        mIndicator.setOnPageChangeListener(this);
    	mIndicator.setVisibility(View.VISIBLE);        

        // A NullPointerException from any of these calls sends the user to the devices page
        // instead of ending onCreate with an exception.
        try {
	        AppServices.instance().init(getApplicationContext());
	        mDeviceServices = AppServices.instance().deviceServices();
	        CtUtilityLogger.i(TAG, "showCategory() ");
	        initProfiles();
	        setProfileInfoFragment(mProfileInfoIndex);
        } catch (NullPointerException e) {
        	BottomBarController.showDevicesPage(this);
        }
        
        mLeftButton.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// On the first page the count is used so that subtracting one lands on the last
				// page; with 3 pages, position 0 becomes 2 and position 2 becomes 1.
				int cPos = mPager.getCurrentItem() > 0 ? mPager.getCurrentItem(): mPager.getAdapter().getCount();
				cPos = cPos -1;
				mPager.setCurrentItem(cPos, false);
				// Because getItemPosition returns POSITION_NONE, this recreates every page
				// fragment.
				mAdapter.notifyDataSetChanged();
			}
		});
        
        mRightButton.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Wraps from the last page to the first; with 3 pages, position 2 goes to 0 and
				// position 0 goes to 1.
				int cPos = mPager.getCurrentItem()<mPager.getAdapter().getCount()-1 ? mPager.getCurrentItem()+1 : 0;
				mPager.setCurrentItem(cPos, false);
				mAdapter.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// super is not called, so the base class does not restore the saved view state.
		savedInstanceState.setClassLoader(getClass().getClassLoader());
	}
	
	@Override
	protected void onResume() {
		
		CtUtilityLogger.i(TAG, "onResume()");
		super.onResume();

		 try {
			
			if(mDeviceServices.getActiveDevice() != null) {
				
				// The check is skipped on the first resume, because the address is still null
				// until onPause sets it.
				if((mLastUsedDeviceAddress != null) && !mLastUsedDeviceAddress.equals(mDeviceServices.getActiveDevice().deviceAddress())) {
					BasicMobileActivity.showDevicesPage(this);
					finish();
				}
				mDeviceServices.registerClientForDeviceCallback(this);
				mDeviceServices.requestControl();
		        // onCreate never sets the title directly, so it is set here on each resume.
		        this.setProfileInfoFragment(mProfileInfoIndex);
		        this.setProfileInfoTitle(mProfileInfoIndex);
				
			} else {
				BasicMobileActivity.showDevicesPage(this);
			}
		} catch (NullPointerException e) {
			BasicMobileActivity.showDevicesPage(this);
		}

		// The listener is added even when there is no active device; onPause removes it under the
		// same null check.
		if (mDeviceServices != null) {
			mDeviceServices.addListener(mDeviceServicesListener);
		}
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		// mDeviceServices is null when the setup in onCreate threw before it was assigned.
		if (mDeviceServices == null) {
			return;
		}
		if(mDeviceServices.getActiveDevice() != null) {
			mLastUsedDeviceAddress = mDeviceServices.getActiveDevice().deviceAddress();
			mDeviceServices.releaseControl();
			mDeviceServices.unRegisterClientForDeviceCallback(this);
		}
		mDeviceServices.removeListener(mDeviceServicesListener);
	}
	
	private void setProfileInfoFragment(int index) {
		CtUtilityLogger.d(TAG, "setProfileInfoFragment : profileIndex " + index);
        // Maps the profile index back to a pager position; an index not in the list gives -1,
        // which ViewPager clamps to the first page.
        mPager.setCurrentItem(mPageFragments.indexOf(index), false);
        mAdapter.notifyDataSetChanged();
	}
	
	private void initProfiles() {
		CtUtilityLogger.d(TAG, "initProfiles");
		final ProfileCategory profileCategory = mDeviceServices.profileSettings()
														.getMicProfileCategoryRecord(mCurrentProfileCategory);
		// A null category leaves mPageFragments empty, so the pager has zero pages.
		if (profileCategory != null) {
			// Only slots with a profile become pages. Each page holds that slot's device profile
			// index, which the intent, the page fragment and the title use.
			for (int i = 0; i < MaxMicProfilesPerCategory; ++i ) {
				if (profileCategory.getItem(i) != null) {
					mPageFragments.add(profileCategory.getItem(i).m_index);
				}
			}
		}
	}
	
    private MyAdapter mAdapter;
    public class MyAdapter extends FragmentStatePagerAdapter{ 
         
        public MyAdapter(FragmentManager fm) {
            super(fm); 
        }
 
        @Override 
        public int getCount() { 
            return mPageFragments.size(); 
        } 

        @Override
        public Fragment getItem(int position) { 
			CtUtilityLogger.d(TAG, "Fragment getItem: position " + position + " mProfileInfoIndex : " + mProfileInfoIndex);
			// A pager position is not a profile index: mPageFragments maps it to the device
			// profile index shown on that page.
			return FragmentMicProfileInfoPage.newInstance(mPageFragments.get(position));
        }
        
        @Override
        public int getItemPosition(Object object) {
        	CtUtilityLogger.d(TAG, "getItemPosition");
            // Returning POSITION_NONE makes every notifyDataSetChanged drop and rebuild all page
            // fragments instead of reusing them.
            return POSITION_NONE;
        }                 
    }
	
	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int index) {
		// The pager position is mapped to its profile index before the title lookup; the two
		// differ once a profile is skipped.
		setProfileInfoTitle(mPageFragments.get(index));
	}
	
	private void setProfileInfoTitle(int profileIndex) {
        // Looks up the profile's name resource by device profile index, not by pager position.
        mProfileInfoTitle.setText(mDeviceServices.profileSettings().getMicProfileResource(profileIndex, ProfileSettings.ProfileResource.NAME));
	}
	
	private void handleControlPermissionRevoke() {
		ControlRevokedDialog.show(this);
	}

	private void handleDeviceDisconnected() {

		CtUtilityToast.MessageBox(getApplicationContext(), getResources().getString(R.string.msg_device_disconnected));
		BasicMobileActivity.showDevicesPage(this);
	}
	
	private void handleRFCommConnectFailure() {
		// Both flags are set on the shared services before the devices page is shown.
		mDeviceServices.setRfcommFailed(true);
		mDeviceServices.setRFcommFailFromDeviceMainPage(false);
		BasicMobileActivity.showDevicesPage(this);
	}
	
	final DeviceServices.Listener mDeviceServicesListener = new DeviceServices.Listener() {
		@Override
		public void eventCallback(DeviceEvent event) {
			CtUtilityLogger.i(TAG, "eventCallback - " + event);
			switch (event) {
			case eDeviceEvent_ControlRevoke:
				handleControlPermissionRevoke();
				break;
			
			case eDeviceEvent_Disconnected:
				handleDeviceDisconnected();
				break;
				
			case eDeviceEvent_RFCommConnectFailure:
				handleRFCommConnectFailure();
				break;
				
			// A control-state error is handled in the same way as an RFCOMM connect failure.
			case eDeviceEvent_ControlStateError:
				handleRFCommConnectFailure();
				break;
				
			// All other device events are ignored.
			default:
				break;
			}
		}
	};
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		CtUtilityLogger.i(TAG, "OnUserLeaveHint()");
	}

}
