/*
 * Shows the speaker profile selection screen as a single-page pager under a title and bottom bar,
 * and drives it with a SpkProfileSelectionController bound to the active device from AppServices.
 * onCreate builds the pager and controller. onResume registers for device callbacks, requests
 * control and shows the controller; onPause reverses this and stores the device address. A changed
 * device, a missing device or a NullPointerException sends the user to the devices page. Device
 * events reach handlers for control revocation, disconnection and connection failure.
 */
package com.fennolor.central.x7.mobile;

import android.content.Intent;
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
import com.fennolor.central.x7.BaseSizeDetectionFragment;
import com.fennolor.central.x7.BottomBarTab;
import com.fennolor.central.x7.ControlRevokedDialog;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityToast;
import com.fennolor.lib.utility.CtUtilityView;
import com.fennolor.logic.device.DeviceEvent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class SpkProfileSelection3Activity extends FragmentActivity implements
        ViewPager.OnPageChangeListener {
	private static final String TAG = "SpkProfileSelection3Activity";
	private DeviceServices mDeviceServices = null;
	/**
	 * Set in onCreate; it stays null if service initialisation threw, in which case the lifecycle
	 * methods hit their NullPointerException fallbacks.
	 */
	SpkProfileSelectionController mSpkProfilesController = null;

	private FragmentPagerAdapter mAdapter;
	private CirclePageIndicator mIndicator = null;
	private BottomBarController mBottomBarController;

	/**
	 * Page cache that getItem grows on demand, so each index is created only once.
	 */
	private ArrayList<BaseSizeDetectionFragment> mPageFragments = new ArrayList<BaseSizeDetectionFragment>();
	/**
	 * Page count reported by the adapter; the value 1 also hides the page indicator.
	 */
	private int mFragmentsCount = 0;
	/**
	 * Written in onPause and compared in onResume to detect that another device became active
	 * while this screen was away.
	 */
	private String mLastUsedDeviceAddress = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CtUtilityLogger.d(TAG, "onCreate");

		setContentView(R.layout.activity_single_fragment_top_bottom_bar_mobile);

		mBottomBarController = new BottomBarController(this);
		mBottomBarController.initView(BottomBarTab.devices);
		mAdapter = new MyAdapter(getSupportFragmentManager());

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

		pager.setAdapter(mAdapter);
		mIndicator.setViewPager(pager);
		mIndicator.setOnPageChangeListener(this);
		TextView titleBarText = (TextView) findViewById(R.id.titleText);
		titleBarText.setText(R.string.spk_profile_title);
		// One page; notifyDataSetChanged makes the pager call getCount again, which hides the
		// indicator for this count.
		mFragmentsCount = 1;
		mAdapter.notifyDataSetChanged();

		try {
			 AppServices.instance().init(getApplicationContext()); 
			mDeviceServices = AppServices.instance().deviceServices();
			
			mSpkProfilesController = new SpkProfileSelectionController(this);
			// Only editProfile acts: it opens the speaker settings screen. Category selection is
			// ignored here.
			mSpkProfilesController.setListener(new SpkProfileSelectionController.Listener() {

				@Override
				public void showCategory(int position) {

				}

				@Override
				public void editProfile(int profileID) {
					CtUtilityLogger.i(TAG, "editProfile()"+ profileID);
					showSpeakerXfiSettings();
				}
			});
			
		} catch (NullPointerException e) {
			// Leaves mDeviceServices or the controller null, so onResume then falls back to the
			// devices page as well.
			BottomBarController.showDevicesPage(this);
		}
		
	}

	@Override
	protected void onStart() {
		CtUtilityLogger.i(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		CtUtilityLogger.i(TAG, "onResume()");
		super.onResume();

		try {
			if (mDeviceServices.getActiveDevice() != null) {
				// Applies only after a previous pause. The first resume has no stored address, so
				// the check is skipped.
				if (mLastUsedDeviceAddress != null && !mLastUsedDeviceAddress.equals(mDeviceServices.getActiveDevice().deviceAddress())) {
					BasicMobileActivity.showDevicesPage(this);
					finish();
				}
				// Callbacks are registered and control requested before the controller is shown,
				// so the device is ready when the profiles appear.
				mDeviceServices.registerClientForDeviceCallback(this);
				mDeviceServices.requestControl();
				mSpkProfilesController.show();
			} else {
				BasicMobileActivity.showDevicesPage(this);
			}
		} catch (NullPointerException e) {
			BasicMobileActivity.showDevicesPage(this);
		}

		// This runs even when the try block fell back to the devices page; it is skipped if
		// onCreate failed before mDeviceServices was set.
		if (mDeviceServices != null) {
			mDeviceServices.addListener(mDeviceServicesListener);
		}
	}

	@Override
	protected void onPause() {
		CtUtilityLogger.i(TAG, "onPause()");
		super.onPause();

		// The listener is removed before control is released, so events raised during teardown are
		// not handled here.
		if (mDeviceServices != null) {
			mDeviceServices.removeListener(mDeviceServicesListener);
		}
		try {
			mSpkProfilesController.hide();
			if (mDeviceServices.getActiveDevice() != null) {
				// The address is captured before releaseControl so the next onResume can compare
				// it.
				mLastUsedDeviceAddress = mDeviceServices.getActiveDevice().deviceAddress();
				mDeviceServices.releaseControl();
				mDeviceServices.unRegisterClientForDeviceCallback(this);
			}
		} catch (NullPointerException e) {
			BasicMobileActivity.showDevicesPage(this);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		CtUtilityView.unbindReferences(findViewById(R.id.layout_root));
	}

	class MyAdapter extends FragmentPagerAdapter {
		public MyAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			CtUtilityLogger.v(TAG, "getCount:" + mFragmentsCount);
			// getCount also toggles indicator visibility: a count of 1 gives GONE, and any other
			// count gives VISIBLE.
			if (mFragmentsCount == 1) {
				mIndicator.setVisibility(View.GONE);
			} else {
				mIndicator.setVisibility(View.VISIBLE);
			}
			return mFragmentsCount;
		}

		@Override
		public Fragment getItem(int position) {
			// Fills every missing slot up to position. For example, position 2 with an empty cache
			// creates pages 0, 1 and 2, each given its own index.
			if (mPageFragments.size() <= position) {
				// if page does not exist create it
				while (mPageFragments.size() <= position) {
					FragmentSpkProfileSelection3Page page = null;
					page = FragmentSpkProfileSelection3Page.newInstance(mPageFragments.size());
					mPageFragments.add(page);
				}
			}

			return mPageFragments.get(position);
		}
	}

	private void showSpeakerXfiSettings() {
		CtUtilityLogger.i(TAG, "AAAA");
		final Intent intent = new Intent(this, SpkSettingsPageActivity.class);
		// This flag stops this activity from getting onUserLeaveHint when the settings screen
		// opens.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		startActivity(intent);
	}

	private void handleControlPermissionRevoke() {
		ControlRevokedDialog.show(this);
	}

	private void handleDeviceDisconnected() {
		CtUtilityToast.MessageBox(getApplicationContext(), getResources().getString(R.string.msg_device_disconnected));
		BasicMobileActivity.showDevicesPage(this);
	}

	private void handleRFCommConnectFailure() {
		// Marks the RFCOMM failure as not coming from the device main page before leaving for the
		// devices page.
		mDeviceServices.setRfcommFailed(true);
		mDeviceServices.setRFcommFailFromDeviceMainPage(false);
		BasicMobileActivity.showDevicesPage(this);
	}

	/**
	 * Added in onResume and removed in onPause, so events are handled only while the screen is in
	 * the foreground.
	 */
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
			// A control state error is handled the same way as an RFCOMM connect failure.
			case eDeviceEvent_ControlStateError:
				handleRFCommConnectFailure();
				break;
			default:
				break;

			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Only sets the bundle's class loader to this class's loader. super is not called, so the
		// default restore step does not run here.
		savedInstanceState.setClassLoader(this.getClass().getClassLoader());
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		CtUtilityLogger.i(TAG, "OnUserLeaveHint()");
	}
}
