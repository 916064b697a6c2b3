/*
 * Shows a paged cinematic screen for the active device. The screen is a view pager fed by an inner
 * adapter that builds page fragments on demand, with a dot indicator and a bottom bar. Device
 * control follows the visible lifetime: onResume checks the active device, registers for
 * callbacks, requests control and adds an event listener. onPause records the device address,
 * releases control and removes the listener. Revoked control, disconnection and link failures send
 * the user to a dialog or to the devices page.
 */
package com.fennolor.central.x7.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.BottomBarTab;
import com.fennolor.central.x7.ControlRevokedDialog;
import com.fennolor.central.x7.FragmentCinematicPage;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityView;
import com.fennolor.logic.device.DeviceEvent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

/**
 * Cinematic page. Contains the sliding fragments
 *
 */
public class CinematicActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {

    private static final String TAG = "CinematicActivity";

	private ViewPager mPager;
	private FragmentPagerAdapter mAdapter;
	/**
	 * Built in onCreate, then attached in onResume and detached in onPause, so it is attached only
	 * while the screen is resumed.
	 */
	private DeviceServices.Listener mDeviceServicesListener = null;
	private DeviceServices	mDeviceServices;
	private BottomBarController mBottomBarController;
	private CirclePageIndicator mIndicator = null;

	/**
	 * Page fragments cached by position; getItem grows this list as the pager asks for pages.
	 */
	private ArrayList<FragmentCinematicPage> mPageFragments = new ArrayList<FragmentCinematicPage>();
	/**
	 * Page count reported to the pager. It stays 0 until onCreate sets it to 1.
	 */
	private int mFragmentsCount = 0;
	/**
	 * Address of the device that was active at the last onPause, used in onResume to notice that a
	 * different device is now active; null until the first pause.
	 */
	private String mLastUsedDeviceAddress = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_single_fragment_top_bottom_bar_mobile);
		mBottomBarController = new BottomBarController(this);
		mBottomBarController.initView(BottomBarTab.devices);
		
	    mAdapter = new MyAdapter(getSupportFragmentManager());

	    mPager = (ViewPager)findViewById(R.id.pager);
	    mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
	    mPager.setAdapter(mAdapter);

	    mIndicator.setViewPager(mPager);
	    mIndicator.setOnPageChangeListener(this);

		AppServices.instance().init(getApplicationContext());
		mDeviceServices = AppServices.instance().deviceServices();

		mDeviceServicesListener = new DeviceServices.Listener() {
			public void eventCallback(DeviceEvent deviceEvent) {
				CtUtilityLogger.i(TAG, "eventCallback - " + deviceEvent);

				switch (deviceEvent) {
					case eDeviceEvent_ControlRevoke:
						handleControlPermissionRevoke();
						break;

					case eDeviceEvent_Disconnected:
						handleDeviceDisconnected();
						break;
					case eDeviceEvent_RFCommConnectFailure:
						handleRFCommConnectFailure();
						break;
					// A control state error takes the same path as an RFCOMM connect failure.
					case eDeviceEvent_ControlStateError:
						handleRFCommConnectFailure();
						break;	
				}
			}
		};

		((TextView)findViewById(R.id.titleText)).setText(R.string.title_cinematic);
		// Only one page is shown; notifying the adapter makes the pager read getCount again, which
		// also hides the indicator.
		mFragmentsCount = 1;
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mDeviceServices.getActiveDevice() != null) {
			// If a different device has become active since the last pause, this sends the user to
			// the devices page and closes this screen.
			if (mLastUsedDeviceAddress != null && !mLastUsedDeviceAddress.equals(mDeviceServices.getActiveDevice().deviceAddress())) {
				handleDeviceDisconnected();
				finish();
			}
			mDeviceServices.registerClientForDeviceCallback(this);
			mDeviceServices.requestControl();
		} else {
			// With no active device, the user goes straight to the devices page.
			handleDeviceDisconnected();
		}
		mDeviceServices.addListener(mDeviceServicesListener);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Control is released only when a device is still active, matching the request made in
		// onResume.
		if (mDeviceServices.getActiveDevice() != null) {
			mLastUsedDeviceAddress = mDeviceServices.getActiveDevice().deviceAddress();
			mDeviceServices.releaseControl();
			mDeviceServices.unRegisterClientForDeviceCallback(this);
		}
		mDeviceServices.removeListener(mDeviceServicesListener);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears view references under the root layout as the activity is torn down.
		CtUtilityView.unbindReferences(findViewById(R.id.layout_root));
	}

	private void handleControlPermissionRevoke() {
		ControlRevokedDialog.show(this);
	}

	private void handleDeviceDisconnected() {
		CtUtilityLogger.d(TAG, "handle_DeviceDisconnected()");
		BottomBarController.showDevicesPage(this);
	}
	
	private void handleRFCommConnectFailure () {
		// Sets the RFCOMM failure flag and clears the device-main-page flag on the services before
		// switching to the devices page.
		mDeviceServices.setRfcommFailed(true);
		mDeviceServices.setRFcommFailFromDeviceMainPage(false);
		BottomBarController.showDevicesPage(this);
	}

	class MyAdapter extends FragmentPagerAdapter {
	    public MyAdapter(FragmentManager fm) {
	        super(fm);
	    }

	    @Override
	    public int getCount() {
	    	CtUtilityLogger.v(TAG, "getCount:" + mFragmentsCount);

	    	// The indicator is hidden while there is exactly one page, so every getCount call also
	    	// sets its visibility.
	    	if (mFragmentsCount == 1)
	    		mIndicator.setVisibility(View.INVISIBLE);	    	
	    	else
	    		mIndicator.setVisibility(View.VISIBLE);
	    	return mFragmentsCount;
	    }

	    @Override
	    public Fragment getItem(int position) {
	    	// Creates any missing pages in index order up to position. For example, asking for
	    	// position 2 with an empty list builds pages 0, 1 and 2, then returns page 2.
	    	while(mPageFragments.size() <= position) {
	    		FragmentCinematicPage page = FragmentCinematicPage.newInstance(mPageFragments.size());
	    		mPageFragments.add(page);
	    	}
	        return mPageFragments.get(position);
	    }
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		CtUtilityLogger.v(TAG, "onPageScrollStateChanged:" + arg0);
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		CtUtilityLogger.v(TAG, "onPageScrolled:" + arg0);
	}

	@Override
	public void onPageSelected(int arg0) {
		CtUtilityLogger.v(TAG, "onPageSelected:" + arg0);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		return super.onKeyDown(keyCode, event);
	}
	
    // Use this class's loader so restored state can resolve the app's classes
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
      savedInstanceState.setClassLoader(getClass().getClassLoader());
    }
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		CtUtilityLogger.i(TAG, "OnUserLeaveHint()");
	}
}
