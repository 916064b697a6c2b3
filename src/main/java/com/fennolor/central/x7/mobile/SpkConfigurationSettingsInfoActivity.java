/*
 * Shows a swipeable set of info pages, one per speaker configuration setting the active device
 * supports, and opens on the setting whose key arrives in the launch intent. onCreate fills
 * mPageFragments with setting keys from the device services. The pager adapter turns each key into
 * a page fragment, and the page-change callback and onResume map positions or keys back to a title
 * string. onResume registers the device event listener and jumps to the requested setting, while
 * onPause records the active device address and unregisters it. The listener's disconnect, revoked
 * control and connection failure events leave through showDevicesPage.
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
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.DeviceServices.Listener;
import com.fennolor.central.x7.device.SpkConfigurationSettings.Setting;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityToast;
import com.fennolor.logic.device.DeviceEvent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class SpkConfigurationSettingsInfoActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Intent extra key holding the setting key to open; read with getInt in onCreate.
	 */
	private static final String PARAM_SETTINGS_INFO = "SETTINGNAME";	
	private static final String PARAM_SHOW_SUBWOOFER = "SHOWSUBWOOFER";
	
	private static final String TAG = "SpkConfigurationSettingsInfoActivity";
	
	private BottomBarController mBottomBarController;
	/**
	 * Stays -1 when the intent has no extras, which onResume treats as nothing to show;
	 * Bundle.getInt returns 0 when the extras exist but lack the key.
	 */
	private int mSettingsInfo = -1; 
	/**
	 * Assigned only here, so initSettingsInfo always appends the subwoofer page.
	 */
	private boolean mShowSubwoofer = true;
	
	private ViewPager mPager;
	private MyAdapter mAdapter;
	private CirclePageIndicator mIndicator;
	/**
	 * Setting keys in page order; the adapter, the title lookup and setSettingInfoFragment all
	 * index into this list, so a position here is a pager position.
	 */
	private ArrayList<Integer> mPageFragments = new ArrayList<Integer>();
	
	private ImageButton	mLeftButton;
	private ImageButton	mRightButton;
	private TextView	mSettingInfoTitle;
	
	private DeviceServices mServices;	
	/**
	 * Set in onPause and compared in onResume to notice a change of active device while this
	 * screen was in the background; null until the first pause.
	 */
	private String mLastUsedDeviceAddress = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CtUtilityLogger.d(TAG, "onCreate()");
		
		setContentView(R.layout.mic_profiles_info_mobile);		
		
		mBottomBarController = new BottomBarController(this);
		mBottomBarController.initView(BottomBarTab.devices);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mSettingsInfo = extras.getInt(PARAM_SETTINGS_INFO);
		}
		
		mSettingInfoTitle = (TextView)findViewById(R.id.profileInfoTitle);
		
		mLeftButton = (ImageButton)findViewById(R.id.leftButton);
		mRightButton = (ImageButton)findViewById(R.id.rightButton);
		
		mAdapter = new MyAdapter(getSupportFragmentManager());
	    
	    // Set up the ViewPager
	    mPager = (ViewPager)findViewById(R.id.pager);
	    mPager.setAdapter(mAdapter);
	    
	    // Set up CirclePageIndicator
  		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
  		mIndicator.setViewPager(mPager);
  		mIndicator.setOnPageChangeListener(this);
  		
  	    // A NullPointerException anywhere in service setup or initSettingsInfo falls back to
  	    // showDevicesPage, leaving mPageFragments empty or partly filled.
  	    try {
  	    	AppServices.instance().init(getApplicationContext());
  			mServices = AppServices.instance().deviceServices();

			CtUtilityLogger.i(TAG, "showCategory() ");
			
    		initSettingsInfo();
  		}
  		catch (NullPointerException e) {
  			BottomBarController.showDevicesPage(this);
  		}		

  		// Must come after initSettingsInfo because it tests the list that call fills; with one
  		// page or none, the arrows and dots are hidden instead of wired.
  		if (mPageFragments.size() > 1) {
	  		// Set mLeftButton/mRightButton's onclick listener
	  		mLeftButton.setOnClickListener(new View.OnClickListener() {
				@Override
                public void onClick(View view) {
					int idx;
	                // From page 0, idx starts at getCount, so with 3 pages the decrement lands on
	                // 2 and the arrow wraps to the last page; from page 2 it lands on 1.
	                if( mPager.getCurrentItem() > 0 ){
	                	idx = mPager.getCurrentItem();
	                }
	                else {
	                	idx = mPager.getAdapter().getCount();
	                }
	                // Change to previous page, wrapping around to the last one
	                idx = idx - 1;
	                // Passing false jumps to the page without the scroll animation.
	                mPager.setCurrentItem(idx, false);	                
	                mAdapter.notifyDataSetChanged();
                }
			});
	  		
	  		mRightButton.setOnClickListener(new View.OnClickListener() {
				@Override
                public void onClick(View view) {
					int idx;
					// From the last page, e.g. index 2 of 3, this wraps to 0; otherwise it
					// advances by one.
					if( mPager.getCurrentItem() < mPager.getAdapter().getCount()-1 ) {
						idx = mPager.getCurrentItem() + 1;
					}
					else {
						idx= 0 ;
					}					
					// Change to next page, currentItem-->0..1..2..3..					
					mPager.setCurrentItem(idx, false);
					mAdapter.notifyDataSetChanged();
                }
			});	
  		}
  		else {
  			mLeftButton.setVisibility(View.GONE);
  			mRightButton.setVisibility(View.GONE);
  			mIndicator.setVisibility(View.GONE);
  		
  		}
	}
		
    //  Adapter Class Definition
	private class MyAdapter extends FragmentStatePagerAdapter {
		public MyAdapter(FragmentManager fm) {
			super(fm);
		}
		
		@Override
		public int getCount() {
			// Reads the list live, so the pager sees whatever initSettingsInfo added.
			return mPageFragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			// Builds a fresh info page from the setting key stored at this position.
			return FragmentSpkConfigurationSettingsInfoPage.newInstance(mPageFragments.get(position));
		}
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		try {
			// Needs both a requested setting and an active device; a NullPointerException, such as
			// from mServices being null after a failed onCreate, also ends in showDevicesPage.
			if ( mSettingsInfo >= 0 && mServices.getActiveDevice() != null) {
				// Skipped on the first resume, since the address is only recorded in onPause.
				if (mLastUsedDeviceAddress != null && !mLastUsedDeviceAddress.equals(mServices.getActiveDevice().deviceAddress())) {
					BasicMobileActivity.showDevicesPage(this);
					finish();
				}
				// Paired with removeListener in onPause, so device events reach this screen while
				// it is resumed.
				mServices.addListener(mDeviceServicesListener);
				setSettingInfoFragment(mSettingsInfo);
				// Sets the title from the requested key directly rather than relying on
				// onPageSelected.
				setProfileInfoTitle(mSettingsInfo);
			}
			else {
				BasicMobileActivity.showDevicesPage(this);
			}
		}
		catch (NullPointerException e) {
			BasicMobileActivity.showDevicesPage(this);
		}
    }
	
	@Override
    protected void onPause() {
		super.onPause();
		// mServices stays null when services were unavailable in onCreate.
		if (mServices == null) {
			return;
		}
		if (mServices.getActiveDevice() != null) {
			// Recorded before unregistering so the next onResume can compare it with the active
			// device at that time.
			mLastUsedDeviceAddress = mServices.getActiveDevice().deviceAddress();
		}
		mServices.removeListener(mDeviceServicesListener);
    }
			
	
	private void initSettingsInfo() {
		
		// Pages are appended in a fixed order: direct mode, SPDIF in direct, high wattage power
		// adapter, then subwoofer. For example, a device supporting only direct mode gets two
		// pages, direct mode and subwoofer.
		if(mServices.spkConfigurationSettings().supportDirectMode()){
			mPageFragments.add(Setting.lookupKey(Setting.MALCOLM_SUBFEATURE_DIRECT_MODE));
		}
		
		if(mServices.spkConfigurationSettings().supportSPDIFInDirect()){
			mPageFragments.add(Setting.lookupKey(Setting.MALCOLM_SUBFEATURE_SPDIF_IN_DIRECT));
		}
		
		if(mServices.spkConfigurationSettings().supportPowerAdapterHighWattage()){
			mPageFragments.add(Setting.lookupKey(Setting.MALCOLM_SUBFEATURE_POWER_ADAPTER_HIGH_WATTAGE));
		}
		
		if(mShowSubwoofer){
			mPageFragments.add(Setting.lookupKey(Setting.SPEAKER_CONFIGURATION_SUBWOOFER));
		}	
	}
	
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
			
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
			
	}

	@Override
	public void onPageSelected(int position) {
		// Unboxes the key at the selected position to retitle the screen.
		setProfileInfoTitle(mPageFragments.get(position));
	}

	
	private void setSettingInfoFragment(int settingInfo) {
		CtUtilityLogger.d(TAG, "setSettingInfoFragment : SettingIndex " + settingInfo);
				
		// indexOf boxes the int and matches it by value; a key not in the list gives -1.
		mPager.setCurrentItem(mPageFragments.indexOf(settingInfo));		
		mAdapter.notifyDataSetChanged();
	}

	private void setProfileInfoTitle(int settingInfo) {		
		
		Setting setting = Setting.lookup(settingInfo);
		switch (setting) {  
		   case MALCOLM_SUBFEATURE_DIRECT_MODE:
			   mSettingInfoTitle.setText(getResources().getString(R.string.speaker_configuration_direct_mode));
		        break;  
		   case MALCOLM_SUBFEATURE_SPDIF_IN_DIRECT:
			   mSettingInfoTitle.setText(getResources().getString(R.string.speaker_configuration_spdif_in_direct));
			   break;  
		   case MALCOLM_SUBFEATURE_POWER_ADAPTER_HIGH_WATTAGE:
			   mSettingInfoTitle.setText(getResources().getString(R.string.speaker_configuration_power_adapter_high_wattage));
		        break;
		   case SPEAKER_CONFIGURATION_SUBWOOFER:
			   mSettingInfoTitle.setText(getResources().getString(R.string.speaker_configuration_subwoofer));
			   break;  
		   // Keys whose Setting matches none of the four cases leave the current title unchanged.
		   default:  
		        break;  
		}
	}
	
	final Listener mDeviceServicesListener = new Listener() {
		public void eventCallback(DeviceEvent devEvent) {
			CtUtilityLogger.i(TAG, "eventCallback - " + devEvent);
			// ControlStateError is handled like an RFCOMM connect failure; other events are
			// ignored.
			switch (devEvent) {
			case eDeviceEvent_ControlRevoke:
				handleControlPermissionRevoke();
				break;
			case eDeviceEvent_Disconnected:
				handleDeviceDisconnected();
				break;
			case eDeviceEvent_RFCommConnectFailure:
				handleRFCommConnectFailure();
				break;
			case eDeviceEvent_ControlStateError:
				handleRFCommConnectFailure();
				break;
			default:
				break;
			}
		}
	};
		
	
	private void handleControlPermissionRevoke() {
		ControlRevokedDialog.show(this);
	}
	private void handleDeviceDisconnected() {	
		CtUtilityToast.MessageBox(getApplicationContext(),	getResources().getString(R.string.msg_device_disconnected));
		BasicMobileActivity.showDevicesPage(this);
	}
	private void handleRFCommConnectFailure() {
		// Sets both failure flags on the shared services before going to the devices page;
		// mServices is non-null here because the listener is only registered through it.
		mServices.setRfcommFailed(true);
		mServices.setRFcommFailFromDeviceMainPage(false);	
		BasicMobileActivity.showDevicesPage(this);
	}	

	@Override
    protected void onUserLeaveHint() {
	    super.onUserLeaveHint();
	    CtUtilityLogger.i(TAG, "OnUserLeaveHint()" );
	}

}
