/*
 * Hosts a speaker calibration screen as a pager of calibration fragments, with a circle indicator
 * and two selectable headers for the speaker and room pages. onCreate restores the last selected
 * page from saved state and builds the layout only when device services exist. It then fills the
 * page list through initPageFragments and hides the button row and indicator when there is only
 * one page. onStart moves the pager to the remembered page, and onPageSelected records the
 * position and switches the header highlight. onResume and onPause take and release device control
 * and the event listener, and failures redirect to the devices page and finish this activity.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.BaseSizeDetectionFragment;
import com.fennolor.central.x7.BottomBarTab;
import com.fennolor.central.x7.ControlRevokedDialog;
import com.fennolor.central.x7.FragmentSpkCalibrationPage;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityToast;
import com.fennolor.lib.utility.CtUtilityView;
import com.fennolor.logic.device.DeviceEvent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class SpkCalibrationActivity extends FragmentActivity implements ViewPager.OnPageChangeListener 
{
	private BottomBarController  mBottomBarController;
	private static final String TAG = "SpkSetupActivity";

	private DeviceServices mDeviceServices = null;	
	private CirclePageIndicator mIndicator = null;

	/**
	 * Fragment instances are kept here directly, and the adapter hands out these same objects.
	 */
	private ArrayList<BaseSizeDetectionFragment> mPageFragments = new ArrayList<BaseSizeDetectionFragment>();
	private FragmentStatePagerAdapter mAdapter;
	private ViewPager mPager;
	private TextView mSpkSetupSpeaker;
	private TextView mSpkSetupRoom;
	private LinearLayout mSpeakersButtonLayout;
	
	private String mLastUsedDeviceAddress = null;
	
	/**
	 * Current page index: restored from BUNDLE_SELECTION in onCreate, updated in onPageSelected,
	 * and applied in onStart.
	 */
	private int mPageSelection = 0;

	
	private static final String BUNDLE_SELECTION = "bundleSelection";
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		try 
		{
			if (savedInstanceState != null)
			{
				// The class loader is set before reading so that parcelled values in the bundle
				// can be rebuilt.
				savedInstanceState.setClassLoader(getClass().getClassLoader());

				mPageSelection = savedInstanceState.getInt(BUNDLE_SELECTION);		
			}

			
			AppServices.instance().init(getApplicationContext());
			mDeviceServices = AppServices.instance().deviceServices();
			// With no device services the layout is never set and the devices page is shown.
			if (mDeviceServices != null) {
				setContentView(R.layout.speaker_calibration_view_mobile);

				mSpeakersButtonLayout = (LinearLayout) findViewById(R.id.speakersButtons);
				//set Bottom bar		
				mBottomBarController = new  BottomBarController(this);
				mBottomBarController.initView(BottomBarTab.devices);
				
				mAdapter = new MyAdapter(getSupportFragmentManager());
				mPager = (ViewPager) findViewById(R.id.pager);
				CtUtilityLogger.d(TAG, "mAdapter.getCount(): "+ mAdapter.getCount());
				
				mPager.setOffscreenPageLimit(mAdapter.getCount() - 1);
				
				mPager.setAdapter(mAdapter);
				mIndicator = (CirclePageIndicator) findViewById(R.id.indicator); 
				mIndicator.setViewPager(mPager);
				mIndicator.setOnPageChangeListener(this);
				
				mSpkSetupSpeaker = (TextView)findViewById(R.id.spkSetupSpeaker);
				
				mSpkSetupRoom = (TextView)findViewById(R.id.spkSetupRoom);
				// Pages are added after the adapter is attached. The size check that follows hides
				// the speaker buttons and indicator when there is one page or none.
				initPageFragments();
				if (mPageFragments.size() > 1) 
				{
					mSpeakersButtonLayout.setVisibility(View.VISIBLE);					
					mIndicator.setVisibility(View.VISIBLE);
				} 
				else 
				{
					mSpeakersButtonLayout.setVisibility(View.GONE);
					mIndicator.setVisibility(View.GONE);
				}

				if (mDeviceServices.supportRoomCalibration()) 
				{
					mSpkSetupRoom.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) 
						{
						}
					});
				}
			} 
			else 
			{
				showDevicesPage();
			}
		} 
		catch (NullPointerException ex) 
		{
			showDevicesPage();
		}
	}

	@Override
	protected void onStart() 
	{
		CtUtilityLogger.v(TAG, "onStart()");
		super.onStart();

		mSpkSetupSpeaker.setSelected(true);
		
		// Jumps without animation to the page remembered from saved state or from the last
		// selection.
		mPager.setCurrentItem(mPageSelection, false);	
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() 
	{
		CtUtilityLogger.v(TAG, "onResume()");		
		super.onResume();
		
		try 
		{
			if (mDeviceServices.getActiveDevice() != null) 
			{				
				if (mLastUsedDeviceAddress != null)
				{
					if (!mLastUsedDeviceAddress.equals(mDeviceServices.getActiveDevice().deviceAddress()))
					{
						// Here the devices page is shown and this activity finished, yet the
						// registration and control request below still run.
						showDevicesPage();
						finish();
					}
				}
				
				mDeviceServices.registerClientForDeviceCallback(this);
				mDeviceServices.requestControl();

			} 
			else 
			{
				showDevicesPage();
			}
		} 
		catch (NullPointerException ex) 
		{
			showDevicesPage();
		}
		// Outside the try, so the listener is added even after a redirect.
		mDeviceServices.addListener(mDeviceServicesListener);
	}

	@Override
	protected void onPause() 
	{
		CtUtilityLogger.v(TAG, "onPause()");
		super.onPause();		
	
		// The listener is removed before control is released, so events raised during release are
		// not handled here.
		mDeviceServices.removeListener(mDeviceServicesListener);
		try
		{
			if (mDeviceServices.getActiveDevice() != null) 
			{
				
				// Saved before releasing control, for the device-change check in onResume.
				mLastUsedDeviceAddress = mDeviceServices.getActiveDevice().deviceAddress();
				
				mDeviceServices.releaseControl();
				mDeviceServices.unRegisterClientForDeviceCallback(this);
			} 
		} 
		catch (NullPointerException e) 
		{
			showDevicesPage();
		}				
	}

	@Override
	protected void onStop() 
	{
		CtUtilityLogger.i(TAG, "onStop()");
		super.onStop();
	}

	@Override
	protected void onDestroy() 
	{
		CtUtilityLogger.i(TAG, "onDestroy()");
		// Views are unbound before super.onDestroy runs.
		CtUtilityView.unbindReferences(findViewById(R.id.layout_root));
		super.onDestroy();
	}

	private void handleControlPermissionRevoke() {
		ControlRevokedDialog.show(this);
	}

	private void handleDeviceDisconnected()
	{
		CtUtilityToast.MessageBox(getApplicationContext(), getResources().getString(R.string.msg_device_disconnected));
		showDevicesPage();
	}

	/**
	 * Marks the RFCOMM failure as not coming from the device main page, then redirects and
	 * finishes. The control-state-error event also comes here.
	 */
	private void handleRFCommConnectFailure() {
		mDeviceServices.setRfcommFailed(true);
		mDeviceServices.setRFcommFailFromDeviceMainPage(false);
		showDevicesPage();
	}

	/**
	 * Active only between onResume and onPause, and it maps each device event to one handler.
	 */
	final DeviceServices.Listener mDeviceServicesListener = new DeviceServices.Listener() {
		public void eventCallback(DeviceEvent event) {
			CtUtilityLogger.i(TAG, "eventCallback - " + event);
			switch (event) 
			{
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

	@Override
	public void onPageScrollStateChanged(int state) 
	{
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) 
	{
	}

	@Override
	public void onPageSelected(int position) 
	{
		CtUtilityLogger.i(TAG, "onPageSelected: " + position);
		
		mPageSelection = position;
		
		switch(position)
		{
		case 0:
			mSpkSetupSpeaker.setSelected(true);
			mSpkSetupRoom.setSelected(false);
			break;
		case 1:
			mSpkSetupSpeaker.setSelected(false);
			mSpkSetupRoom.setSelected(true);
			break;
		}
	}
		
	class MyAdapter extends FragmentStatePagerAdapter 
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
			CtUtilityLogger.i(TAG, "Fragment getItem:" + position);
			// Returns the stored instance rather than building a new fragment.
			return mPageFragments.get(position);
		}
	}

	/**
	 * Every failure path uses this, so the devices page opens and this activity closes.
	 */
	private void showDevicesPage()
	{
		BasicMobileActivity.showDevicesPage(this);
		finish();
	}	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		return super.onKeyDown(keyCode, event);
	}
	
	private void initPageFragments()
	{
		// A single page at index 0, so onCreate hides the button row and the indicator.
		mPageFragments.add(FragmentSpkCalibrationPage.newInstance(0));
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) 
	{
		// Use this class's loader when unparcelling the saved state
		savedInstanceState.setClassLoader(this.getClass().getClassLoader());
	}

	@Override
	protected void onUserLeaveHint()
	{
		super.onUserLeaveHint();
		CtUtilityLogger.i(TAG, "OnUserLeaveHint()");
	}


}
