/*
 * Hosts the mic profile settings screen: a pager with a single page fragment, a title controller,
 * and save and restore buttons for the active mic profile. onCreate builds the views and decides
 * which buttons appear. Each onResume checks that the active device is the one used before,
 * registers for device callbacks, requests control and shows the controller. onPause undoes this
 * and records the device address. Revoked control, disconnection or connection errors lead to a
 * dialog or back to the devices page, which also finishes this activity.
 */
package com.fennolor.central.x7.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.BottomBarTab;
import com.fennolor.central.x7.ControlRevokedDialog;
import com.fennolor.central.x7.PageFragment;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityToast;
import com.fennolor.lib.utility.CtUtilityView;
import com.fennolor.logic.device.DeviceEvent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class MicSettingsPageActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, PageFragment.FragmentListener {

	private static final String TAG = "MicSettingsPageActivity";
	
	private BottomBarController mBottomBarController;

	private FragmentStatePagerAdapter mAdapter;
	private ViewPager mPager;
	private DeviceServices mDeviceServices = null;

	private CirclePageIndicator mIndicator = null;
	private PageFragment.FragmentListener mFragmentListener;
	private Button mSaveButton;
	private Button mRestoreButton;
	
	//Tab
	private TextView mSettingTabSBX;
	private TextView mSettingTabEqualizer;
	
	private MicSettingsController mMicSettingsController;

	/**
	 * Page modes shown by the pager, one fragment per entry; initPageFragments adds only mode 0.
	 */
	private ArrayList<Integer> mPageFragments = new ArrayList<Integer>();
	/**
	 * Address of the device that was active at the last onPause; null until then, which marks the
	 * first resume.
	 */
	private String mLastUsedDeviceAddress = null;
	
	public class MyAdapter extends FragmentStatePagerAdapter {

		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return mPageFragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			CtUtilityLogger.i(TAG, "Fragment getItem:" + position);
			// Each page is a new PageFragment for this position's mode, wired to this activity
			// through mFragmentListener so it can call closeActivity.
			PageFragment pageFragment = PageFragment.newInstance(2, mPageFragments.get(position));
			pageFragment.setListener(mFragmentListener);
			return pageFragment;
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		try
		{
			mFragmentListener = this;
			AppServices.instance().init(getApplicationContext());
			mDeviceServices = AppServices.instance().deviceServices();
			
			// Without device services nothing is inflated: the devices page opens and this
			// activity finishes before any view lookup.
			if(mDeviceServices == null) 
			{
				showDevicesPage();
				return;
			}
	        
	        setContentView(R.layout.profile_settings_view_mobile);

			// Initial Bottom Tabbar Controller
			mBottomBarController = new BottomBarController(this);
			mBottomBarController.initView(BottomBarTab.devices);

			mAdapter = new MyAdapter(getSupportFragmentManager());
			mPager = (ViewPager)findViewById(R.id.pager);
	        mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
	        mPager.setAdapter(mAdapter);
	        
	        mIndicator.setViewPager(mPager);
	        mIndicator.setOnPageChangeListener(this);
	        mMicSettingsController = new MicSettingsController(this);
	        
	        mSaveButton = (Button)findViewById(R.id.saveButton);
	        mRestoreButton = (Button)findViewById(R.id.restoreButton);
	        mSaveButton.setVisibility(View.GONE);
	        mRestoreButton.setVisibility(View.GONE);
	        
	        //Tab
	        mSettingTabSBX = (TextView)findViewById(R.id.settingsTabSBX);
	        mSettingTabEqualizer = (TextView)findViewById(R.id.settingsTabEqualizer);
	        mSettingTabSBX.setVisibility(View.GONE);
	        mSettingTabEqualizer.setVisibility(View.GONE);
	        
	        /** Setup save and restore buttons */
	        if(mDeviceServices.profileSettings().getNumMicProfiles() > 0)
	        {
	        	// Which buttons appear depends on the cached active profile: if it is not
	        	// updatable, both stay hidden; if it is updatable and auto-saved, only restore
	        	// appears; if it is updatable otherwise, both appear.
	        	byte index = mDeviceServices.profileSettings().getCachedActiveMicProfile();
	        	if(mDeviceServices.profileSettings().isMicProfileUpdatable(index))
	        	{
	        		if(mDeviceServices.profileSettings().isMicProfileAutoSave(index))
	        		{
	        			// With save hidden, restore moves to the right edge: -1 is
	        			// RelativeLayout.TRUE, which sets ALIGN_PARENT_RIGHT, and 0 removes
	        			// ALIGN_PARENT_LEFT.
	        			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mRestoreButton.getLayoutParams();
	        			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, -1);
	        			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
	        			params.leftMargin = 0;
	        			params.rightMargin = 5;
	        			mRestoreButton.setLayoutParams(params);
	        		}
	        		else
	        		{
		        		mSaveButton.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v) 
							{
								// Save and restore both close the screen right after sending the
								// request.
								mMicSettingsController.saveProfile();
								MicSettingsPageActivity.this.finish();
							}
						});
		        		mSaveButton.setVisibility(View.VISIBLE);
	        		}
	        		
	        		mRestoreButton.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v) 
						{
							mMicSettingsController.restoreProfile();
							MicSettingsPageActivity.this.finish();
						}
					});
	
	        		mRestoreButton.setVisibility(View.VISIBLE);
	        	}
	        }

			initPageFragments();
			// The indicator appears only with more than one page, so with the single mode it stays
			// hidden.
			if (mPageFragments.size() > 1)
				mIndicator.setVisibility(View.VISIBLE);
			else {
				mIndicator.setVisibility(View.GONE);
			}
		}
		catch(NullPointerException npe)
		{
			throw npe;
		}
    }
	
    @Override
    protected void onStart() 
    {
    	super.onStart();

        if (mPageFragments.size() > 0) {
		
			// The stored mode is passed as the pager position; with the single mode 0 this is the
			// first page.
			mPager.setCurrentItem(mPageFragments.get(0));
			mAdapter.notifyDataSetChanged();
			setSubTitle(mPageFragments.get(0));

		}
		else {
			// With no pages there is nothing to show, so the screen falls back to the devices
			// page.
			showDevicesPage();
		}
    }
	
	@Override
	protected void onResume() 
	{
		CtUtilityLogger.i(TAG, "onResume()");
		super.onResume();
		
		try 
		{
			// check device
			if(mDeviceServices.getActiveDevice() != null)
			{
				if( mLastUsedDeviceAddress != null)
				{//mLastUsedDeviceAddress != null means not first time launch the setting page. the address has got from before
					//if selected device changed
					if(!mLastUsedDeviceAddress.equals(mDeviceServices.getActiveDevice().deviceAddress())) 
					{
						showDevicesPage();
						finish();
					}
				}
				
		    	// Callback registration, the control request and the controller listener are all
		    	// undone in onPause, so each resume and pause stay paired.
		    	mDeviceServices.registerClientForDeviceCallback(this);
			    
			    // Acquire device control (rfCOMM connection)
			    mDeviceServices.requestControl();
			    
			    mMicSettingsController.show();
			    
			}else{
				showDevicesPage();
			}
		} catch (NullPointerException e) {
			// A NullPointerException anywhere in this device check also leads back to the devices
			// page.
			showDevicesPage();
		}
		
		mDeviceServices.addListener(mDeviceServicesListener);
	    // When the hardware supports VIP enable, the button state is requested on each resume.
	    if(mDeviceServices.hardwareControl().supportVIPEnable()){
	    	mDeviceServices.hardwareControl().getButtonState();
	    }
	}
	
	@Override
	protected void onPause() 
	{
		CtUtilityLogger.i(TAG, "onPause()");
		super.onPause();
		
		// Remove Device callback listener
		mDeviceServices.removeListener(mDeviceServicesListener);
		
		mMicSettingsController.hide();
		mDeviceServices.releaseControl();
		//Remember the address of the last used device
		if(mDeviceServices.getActiveDevice() != null)
		{
			// Recorded here and compared with the active device in the next onResume.
			mLastUsedDeviceAddress = mDeviceServices.getActiveDevice().deviceAddress();
			mDeviceServices.releaseControl();
			mDeviceServices.unRegisterClientForDeviceCallback(this);
		}
	}
	
	@Override
	protected void onStop() 
	{		
		super.onStop();
	}
	
	protected void onDestroy() 
	{
		super.onDestroy();
		CtUtilityView.unbindReferences(findViewById(R.id.layout_root));
	}
    
	private void handleControlPermissionRevoke()
	{
		ControlRevokedDialog.show(this);
	}
	
	final DeviceServices.Listener mDeviceServicesListener = new DeviceServices.Listener() 
	{
		@Override
		public void eventCallback(DeviceEvent event) 
		{
			CtUtilityLogger.i(TAG, "eventCallback - "+event);
			
			switch (event) 
			{
				case eDeviceEvent_ControlRevoke:
				{
			    	handleControlPermissionRevoke();
				}
				break;
				
				case eDeviceEvent_Disconnected:
				{
					handleDeviceDisconnected();
				}
				break;
				
				case eDeviceEvent_RFCommConnectFailure:
				{
					handleRFCommConnectFailure();
				}
				break;
				
				// A control state error is handled the same way as an RFCOMM connect failure.
				case eDeviceEvent_ControlStateError:
				{
					handleRFCommConnectFailure();
				}
				break;
				
				default:
				break;
			}
		}
	};
	
	private void handleDeviceDisconnected()
	{
		// The toast is shown before leaving so the user sees why the screen closed.
		CtUtilityToast.MessageBox(getApplicationContext(), getResources().getString(R.string.msg_device_disconnected));
		showDevicesPage();
	}
	
	//Always goes back to devices page if encounter any rfcomm connection problems
    private void handleRFCommConnectFailure()
    {
		// Records the failure in device services, with the device-main-page flag set false, before
		// returning to the devices page.
		mDeviceServices.setRfcommFailed(true);
		mDeviceServices.setRFcommFailFromDeviceMainPage(false);
		showDevicesPage();
    }

	@Override
	public void onPageScrollStateChanged(int arg0) {


	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		CtUtilityLogger.i(TAG, "onPageSelected" + position);
		// Converts the page position back to its mode before updating the subtitle.
		setSubTitle(mPageFragments.get(position));
	}
	
	private void showDevicesPage()
	{
		// Every exit to the devices page also finishes this activity, so it does not stay on the
		// back stack.
		BasicMobileActivity.showDevicesPage(this);
		finish();
	}
	
	private void setSubTitle(int mode)
	{

	}

	private void initPageFragments() {
		mPageFragments.add(0);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void closeActivity()
	{
		finish();
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Gives the bundle this app's class loader so app-defined Parcelable values in it can be
		// read.
		savedInstanceState.setClassLoader(getClass().getClassLoader());
	}
	
    @Override
    protected void onUserLeaveHint() 
    {
    	super.onUserLeaveHint();  
		CtUtilityLogger.i(TAG, "OnUserLeaveHint()");

    }

}
