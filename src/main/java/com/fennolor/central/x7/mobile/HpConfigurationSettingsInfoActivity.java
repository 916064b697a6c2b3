/*
 * Shows info pages for the speaker configuration settings that the active device supports, one
 * page per setting, in a pager with left and right arrow buttons and a circle indicator. The
 * setting to open on comes from the intent extras. onCreate builds the list of setting keys from
 * the device's support flags and wires the arrows only when there is more than one page. onResume
 * jumps to the page for the requested key and sets the title. onPageSelected updates the title as
 * the user swipes. mPageFragments is shared by the adapter, the arrows and the title lookups.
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
import com.fennolor.central.x7.device.SpkConfigurationSettings;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityToast;
import com.fennolor.logic.device.DeviceEvent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class HpConfigurationSettingsInfoActivity extends FragmentActivity implements ViewPager.OnPageChangeListener
{
	private final static String TAG = "HpConfigurationSettingsInfoActivity";
	/**
	 * Intent extra key that carries the setting key to open on.
	 */
	private static final String PARAM_SETTINGS_INFO = "SETTINGNAME";
	private BottomBarController mBottomBarController;
	/**
	 * Stays -1 when no extras were passed, and onResume then goes straight to the devices page.
	 */
	private int mSettingsInfo = -1;
	
	private MyAdapter mAdapter;
	private ViewPager mPager;
	private CirclePageIndicator mIndicator;
	
	private DeviceServices mServices;
	private TextView mSettingInfoTitle;
	private ImageButton mLeftButton;
	private ImageButton mRightButton;
	/**
	 * Setting keys, one per page in page order; the adapter, the title and setSettingInfoFragment
	 * all index into this list.
	 */
	private ArrayList<Integer> mPageFragments = new ArrayList<Integer>();
    private String mLastUsedDeviceAddress = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		CtUtilityLogger.d(TAG, "onCreate()");
		setContentView(R.layout.mic_profiles_info_mobile);

        mBottomBarController = new BottomBarController(this);
        mBottomBarController.initView(BottomBarTab.devices);
		
		Bundle b = getIntent().getExtras();
		if(b != null)
		{
			mSettingsInfo  = b.getInt(PARAM_SETTINGS_INFO);
		}

		mSettingInfoTitle = (TextView) findViewById(R.id.profileInfoTitle);
		mLeftButton = (ImageButton)findViewById(R.id.leftButton);
		mRightButton = (ImageButton)findViewById(R.id.rightButton);
		
		mAdapter = new MyAdapter(getSupportFragmentManager());
		mPager = (ViewPager) findViewById(R.id.pager);
		mPager.setAdapter(mAdapter);
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mPager);
		mIndicator.setOnPageChangeListener(this);		

		// A NullPointerException while getting services or reading the device's settings sends the
		// user to the devices page; the key list may then be short or empty, which hides the
		// arrows and indicator below.
		try
		{
			AppServices.instance().init(getApplicationContext());
			mServices = AppServices.instance().deviceServices();
			CtUtilityLogger.i(TAG, "showCategory() ");
			initSettingsInfo();
		}
		catch (NullPointerException e)
		{	
	        BottomBarController.showDevicesPage(this);
		}
		
		if(mPageFragments.size()>1)
		{
			mLeftButton.setOnClickListener(new View.OnClickListener()
			{	
				@Override
				public void onClick(View v)
				{
					int index;
					// Steps back one page and wraps from the first page to the last: with 2 pages
					// at position 0, index becomes getCount() = 2, and the pre-decrement moves to
					// position 1.
					if(mPager.getCurrentItem() > 0)
					{
						index = mPager.getCurrentItem();
					}				
					else
					{
						index = mPager.getAdapter().getCount();
					}
					
					// Moves without animation, and the adapter is notified after every move.
					mPager.setCurrentItem(--index,false);
					mAdapter.notifyDataSetChanged();
				}
			});

			mRightButton.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					int index;
					// Steps forward and wraps from the last page to the first: with 2 pages at
					// position 1, 1 < 1 fails, so index becomes 0.
					if(mPager.getCurrentItem() < mPager.getAdapter().getCount()-1)
					{
						index = mPager.getCurrentItem()+1;
					}
					else
					{
						index = 0;
					}
					
					mPager.setCurrentItem(index,false);
					mAdapter.notifyDataSetChanged();
				}
			});
		}
		else
		{
			mLeftButton.setVisibility(View.GONE); 
			mRightButton.setVisibility(View.GONE);
			mIndicator.setVisibility(View.GONE);
		}
	}


	@Override
	protected void onResume()
	{
		super.onResume();

		try
		{
			// The page is only positioned when a key was given and a device is active; the catch
			// also covers mServices being null when setup in onCreate failed.
			if (mSettingsInfo >= 0 && mServices.getActiveDevice() != null)
			{
				// If the device address stored at the last pause differs from the active one, the
				// user is sent to the devices page and the activity finishes.
				if (mLastUsedDeviceAddress != null && !mLastUsedDeviceAddress.equals(mServices.getActiveDevice().deviceAddress()))
				{
					BasicMobileActivity.showDevicesPage(this);
					finish();
				}
				
				// The listener is added here and removed in onPause, so events only arrive while
				// the activity is resumed.
				mServices.addListener(mDeviceServicesListener);
				setSettingInfoFragment(mSettingsInfo);
				setProfileInfoTitle(mSettingsInfo);
			}
			else
			{
				BasicMobileActivity.showDevicesPage(this);
			}
		}
		catch (NullPointerException e)
		{
			BasicMobileActivity.showDevicesPage(this);
		}
		
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// mServices is null when onCreate failed before assigning it; then there is no address to
		// record and no listener to remove.
		if(mServices == null)
			return;
		
		if(mServices.getActiveDevice()!=null)
			mLastUsedDeviceAddress = mServices.getActiveDevice().deviceAddress();
		
		mServices.removeListener(mDeviceServicesListener);
	}
	
	private void initSettingsInfo()
	{
		// The order of these checks fixes the page order, direct mode first and then SPDIF in
		// direct; lookupKey turns each enum value into the int key kept in the list.
		if (mServices.spkConfigurationSettings().supportDirectMode())
		{
			mPageFragments.add(SpkConfigurationSettings.Setting.lookupKey(SpkConfigurationSettings.Setting.MALCOLM_SUBFEATURE_DIRECT_MODE));
		}
		if (mServices.spkConfigurationSettings().supportSPDIFInDirect())
		{
			mPageFragments.add(SpkConfigurationSettings.Setting.lookupKey(SpkConfigurationSettings.Setting.MALCOLM_SUBFEATURE_SPDIF_IN_DIRECT));
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {}
	
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {}

	@Override
	public void onPageSelected(int arg0)
	{
		// The key at the newly selected position picks the title.
		setProfileInfoTitle(mPageFragments.get(arg0));
	}

	private class MyAdapter extends FragmentStatePagerAdapter
	{
		public MyAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public int getCount()
		{
			return mPageFragments.size();
		}

		@Override
		public Fragment getItem(int position) 
		{
			// Builds a fresh info page from the key at that position on each request; the state
			// adapter keeps only the saved state of pages that scroll out of view.
			return FragmentSpkConfigurationSettingsInfoPage.newInstance(mPageFragments.get(position));
		}
	}
	
	private void setSettingInfoFragment(int SettingIndex)
	{
		CtUtilityLogger.d(TAG, "setSettingInfoFragment : SettingIndex " + SettingIndex);
		
		// indexOf finds the page whose key matches the requested one, and gives -1 for a key that
		// is not in the list.
		mPager.setCurrentItem(mPageFragments.indexOf(SettingIndex));
		mAdapter.notifyDataSetChanged();				
	}
	
	private void setProfileInfoTitle(int SettingIndex)
	{
		switch (SpkConfigurationSettings.Setting.lookup(SettingIndex))
		{
		case MALCOLM_SUBFEATURE_DIRECT_MODE:
			mSettingInfoTitle.setText(getResources().getString(R.string.speaker_configuration_direct_mode));
			break;
		case MALCOLM_SUBFEATURE_SPDIF_IN_DIRECT:
			mSettingInfoTitle.setText(getResources().getString(R.string.speaker_configuration_spdif_in_direct));
			break;
		// Any other key leaves the title unchanged.
		default:
			break;
		}
	}
	
	final DeviceServices.Listener mDeviceServicesListener = new DeviceServices.Listener()
	{
		@Override
		public void eventCallback(DeviceEvent event)
		{
			CtUtilityLogger.i(TAG, "eventCallback - " + event);
			
			switch (event)
			{
				case eDeviceEvent_Disconnected:				handleDeviceDisconnected();				break;
				case eDeviceEvent_ControlRevoke:			handleControlPermissionRevoke();		break;
				case eDeviceEvent_RFCommConnectFailure:		handleRFCommConnectFailure();			break;
				// A control state error is handled the same way as an RFComm connect failure.
				case eDeviceEvent_ControlStateError:		handleRFCommConnectFailure();			break;
				default:
				break;
			}
		}
	};
	
	private void handleControlPermissionRevoke()
	{
		ControlRevokedDialog.show(this);
	}
	
	private void handleDeviceDisconnected()
	{
		// Shows a disconnected message before sending the user to the devices page.
		CtUtilityToast.MessageBox(getApplicationContext(), getResources().getString(R.string.msg_device_disconnected));
		BasicMobileActivity.showDevicesPage(this);
	}

	private void handleRFCommConnectFailure()
	{
		mServices.setRfcommFailed(true);
		mServices.setRFcommFailFromDeviceMainPage(false);
		BasicMobileActivity.showDevicesPage(this);
	}

    @Override
    protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();
        CtUtilityLogger.i(TAG, "OnUserLeaveHint()");
        
    }
}
