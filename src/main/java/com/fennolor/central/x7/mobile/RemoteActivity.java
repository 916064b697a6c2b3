/*
 * Shows the remote control for the active device in a pager with a front panel page and, when the
 * device supports back panel control, a back panel page. Each resume checks for a device change,
 * attaches the device services listener and the Bluetooth observer, then tries to connect; only a
 * successful connection requests control and sets mRFCommOpen, which onPause uses to decide
 * whether to release control. Without an active device, a centered spinner is shown. Disconnects,
 * Bluetooth turning off, RFCOMM failures and lost device connections lead back to the devices
 * page, while connect and ready events rerun onResume.
 */
package com.fennolor.central.x7.mobile;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.BaseSizeDetectionFragment;
import com.fennolor.central.x7.BottomBarTab;
import com.fennolor.central.x7.ControlRevokedDialog;
import com.fennolor.central.x7.FragmentRemoteBackPanelPage;
import com.fennolor.central.x7.FragmentRemoteFrontPanelPage;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.DeviceServices.Listener;
import com.fennolor.lib.soundcoreMgr.CtSoundCoreManager;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityView;
import com.fennolor.logic.device.DeviceEvent;
import com.fennolor.ossrv.bluetooth.CtBluetoothDevice;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManagerCallbackWrapper;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManagerEvents;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class RemoteActivity extends FragmentActivity implements
		OnPageChangeListener, Observer {
	private static final String TAG = "RemoteActivity";

	/**
	 * Records which page was last shown: Remote is page 0, and Player stands for any other page.
	 */
	public enum RemoteFragments {
		Remote, Player
	};

	/**
	 * Set by getItem and onPageScrolled, saved by name in onSaveInstanceState and used to restore
	 * the pager position.
	 */
	private RemoteFragments mCurrentFragment;
	private Listener mDeviceServicesListener = null;
	private CtSoundCoreManager mServices;
	private DeviceServices mDeviceServices;
	private CirclePageIndicator mIndicator = null;
	private ViewPager mPager;
	private FragmentPagerAdapter mAdapter;
	private ArrayList<BaseSizeDetectionFragment> mPageFragments = new ArrayList<BaseSizeDetectionFragment>();
	private BottomBarController mBottomBarController;
	private int mFragmentsCount = 0;
	/**
	 * True only between a successful connectDevice in onResume and the next onPause, so control is
	 * released and the client unregistered only when they were taken.
	 */
	private boolean mRFCommOpen = false;
	private String mLastUsedDeviceAddress = null;
	/**
	 * Spinner built in code and added to centerLayout the first time onResume finds no active
	 * device.
	 */
	ProgressBar pb;
	RelativeLayout centerLayout; 

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.fragment_remote_mobile);
		
		centerLayout = (RelativeLayout)findViewById(R.id.centerLayout);
		mBottomBarController = new BottomBarController(this);
		mBottomBarController.initView(BottomBarTab.devices);

		
		AppServices.instance().init(getApplicationContext());
		mServices = CtSoundCoreManager.instance();

		mDeviceServices = AppServices.instance().deviceServices();
		// Initialize listener for device services
		mDeviceServicesListener = new Listener() {

			@Override
			public void eventCallback(DeviceEvent event) {
				CtUtilityLogger.i(TAG, "eventCallback - " + event);

				switch (event) {
				case eDeviceEvent_Disconnected:
					handleDeviceDisconnected();
					break;

				case eDeviceEvent_RFCommConnectFailure:
					handleRFCommConnectFailure();
					break;

				case eDeviceEvent_ControlRevoke:
					handleControlPermissionRevoke();
					break;
					
				// Connected and ready events call onResume directly, so the whole resume path of
				// device check, registration, connect and control request runs again.
				case eDeviceEvent_Connected:
					onResume();
					break;

				case eDeviceEvent_DeviceReady:
					onResume();
					break;
				default:
					break;
					
					
				}
			}

		};

		// Fixed at creation as 2 pages when back panel control is supported, otherwise 1; it must
		// be set before MyAdapter is built because the adapter constructor creates the fragments
		// from it.
		mFragmentsCount = mDeviceServices.supportRemoteBackPanelControl() ? 2
				: 1;

		mAdapter = new MyAdapter(getSupportFragmentManager());

		mPager = (ViewPager) findViewById(R.id.pager);
		mIndicator = (CirclePageIndicator) this.findViewById(R.id.indicator);
		mPager.setAdapter(mAdapter);
		mIndicator.setViewPager(mPager);

		mIndicator.setOnPageChangeListener(this);

		TextView title = (TextView) findViewById(R.id.titleText);
		title.setText(R.string.title_remote);
		
		// Uses the application context and is only attached to the layout later; the layout params
		// center it in the RelativeLayout.
		pb = new ProgressBar(getApplicationContext());
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		pb.setLayoutParams(lp);
	}

	class MyAdapter extends FragmentPagerAdapter {
		RemoteFragments updatedFragment = null;

		/**
		 * Builds every page up front: with one page only the front panel, otherwise the front
		 * panel then the back panel. Both get index 0 because the list is still empty when each
		 * newInstance call runs.
		 */
		public MyAdapter(FragmentManager fm) {
			super(fm);

			if (mFragmentsCount == 1) {
				FragmentRemoteFrontPanelPage fragment = FragmentRemoteFrontPanelPage
						.newInstance(mPageFragments.size());
				mPageFragments.add(fragment);
			} else {
				FragmentRemoteFrontPanelPage remote = FragmentRemoteFrontPanelPage
						.newInstance(mPageFragments.size());
				FragmentRemoteBackPanelPage backPlane = FragmentRemoteBackPanelPage
						.newInstance(mPageFragments.size());
				mPageFragments.add(remote);
				mPageFragments.add(backPlane);
			}

		}

		@Override
		public int getCount() {

			if (mFragmentsCount == 1) {
				mIndicator.setVisibility(View.INVISIBLE);
			} else {
				mIndicator.setVisibility(View.VISIBLE);
			}

			return mFragmentsCount;
		}

		@Override
		public Fragment getItem(int position) {
			// Requesting page 0 marks Remote as current; other positions leave the field unchanged
			// here.
			if (position == 0) {
				mCurrentFragment = RemoteFragments.Remote;
			}

			return (Fragment) mPageFragments.get(position);
		}

		@Override
		public void finishUpdate(ViewGroup container) {

			super.finishUpdate(container);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Sanity check if any other device is connected
		if (mDeviceServices.getActiveDevice() != null) {
			if (mLastUsedDeviceAddress != null) {
				// A remembered address that differs from the active device means the device
				// changed while paused, so the user is sent to the devices page and the activity
				// finishes.
				if (!mLastUsedDeviceAddress.equals(mDeviceServices
						.getActiveDevice().deviceAddress())) {
					handleDeviceDisconnected();
					finish();
				}
			}

			// Listener and observer are added only when a device is active, while onPause removes
			// them either way.
			mDeviceServices.addListener(mDeviceServicesListener);
			// Register observer for SDK events
			mServices.addObserver(this);
			// Register client to device service
			mDeviceServices.registerClientForDeviceCallback(this);
			// Connect to the device
			if (mDeviceServices.connectDevice()) {
				// A successful connection hides the spinner if an earlier resume showed it, then
				// requests control.
				mRFCommOpen = true;
				
				if (pb.getVisibility() == View.VISIBLE) {
					pb.setVisibility(View.GONE);
					
				}
				
				mDeviceServices.requestControl();
			} else {
				// Release client from device service, since onPause only does so once connected
				mDeviceServices.unRegisterClientForDeviceCallback(this);
			}
		}

		else {

			// Without an active device, the user is sent to the devices page and the spinner is
			// shown. The parent check keeps it from being added twice, since addView rejects a
			// child that already has a parent.
			if (mDeviceServices.getActiveDevice() == null) {
				handleDeviceDisconnected();
			}

			if(pb.getParent() == null)
			{
				centerLayout.addView(pb);
			}
			
			pb.setVisibility(View.VISIBLE);

		}

	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Clears the pager's child views before the root layout is passed to unbindReferences.
		if (mPager != null) {
			mPager.removeAllViews();
		}

		CtUtilityView.unbindReferences(findViewById(R.id.layout_root));
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mRFCommOpen && mDeviceServices.getActiveDevice() != null) {
			mLastUsedDeviceAddress = mDeviceServices.getActiveDevice()
					.deviceAddress();
			// Release any control after pausing this mobile activity
			mDeviceServices.releaseControl();
			// Release client from device service
			mDeviceServices.unRegisterClientForDeviceCallback(this);

			mRFCommOpen = false;
		}

		mDeviceServices.removeListener(mDeviceServicesListener);
		mServices.deleteObserver(this);
	}

	private void handleControlPermissionRevoke() {
		ControlRevokedDialog.show(this);
	}

	private void handleDeviceDisconnected() {
		CtUtilityLogger.d(TAG, "handle_DeviceDisconnected()");
		// Back to device screen
		BottomBarController.showDevicesPage(this);
	}

	/**
	 * RFCOMM failures are handled as a plain disconnect here, with no failure flags set on the
	 * device services.
	 */
	private void handleRFCommConnectFailure() {
		handleDeviceDisconnected();
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
		CtUtilityLogger.v(TAG, "onPageScrollStateChanged:" + arg0);
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		CtUtilityLogger.v(TAG, "onPageScrolled:" + arg0);

		// arg0 is the first visible page, so any position other than 0 records Player; e.g. once
		// the pager rests on page 1, Player is stored.
		if (arg0 == 0) {
			mCurrentFragment = RemoteFragments.Remote;

		} else {
			mCurrentFragment = RemoteFragments.Player;

		}
	}

	@Override
	public void onPageSelected(int arg0) {
		CtUtilityLogger.v(TAG, "onPageSelected:" + arg0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Only the enum name is saved, under currentFragment; nothing is saved before any page has
		// been requested or scrolled.
		if (mCurrentFragment != null) {
			savedInstanceState.putString("currentFragment",
					mCurrentFragment.name());
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// IMPORTANT: set class loader for de-serialize object
		savedInstanceState.setClassLoader(this.getClass().getClassLoader());
		String lastFragmentPage = savedInstanceState.getString("currentFragment");
		if(lastFragmentPage != null )
		{
			// Rebuilds the enum from the saved name; Remote scrolls to page 0 and anything else to
			// page 1, which the pager clamps to 0 when only one page exists.
			mCurrentFragment = RemoteFragments.valueOf(lastFragmentPage);
			
			if(mCurrentFragment == RemoteFragments.Remote)
			{
				mPager.setCurrentItem(0 , true);
				mAdapter.notifyDataSetChanged();
			}
			else
			{
				mPager.setCurrentItem(1 , true);
				mAdapter.notifyDataSetChanged();
			}
			
		}
		
		
	}

	/**
	 * Handles only notifications from CtSoundCoreManager that carry a callback wrapper and ignores
	 * all others.
	 */
	@Override
	public void update(Observable observable, Object obj) {
		// Handle Bluetooth and Bluetooth device disconnected
		if (observable.equals(mServices)
				&& obj instanceof CtBluetoothDeviceManagerCallbackWrapper) {
			CtBluetoothDeviceManagerCallbackWrapper wrapper = (CtBluetoothDeviceManagerCallbackWrapper) obj;
			handleEvent(wrapper);
		}

	}

	private void handleEvent(CtBluetoothDeviceManagerCallbackWrapper event) {
		// For a Bluetooth state change, the first parameter is itself a wrapper whose first
		// parameter holds the adapter state. Its string form is parsed as an int, which throws
		// NumberFormatException if it is not numeric, and STATE_OFF leads back to the devices
		// page.
		if (event.getEvent() == CtBluetoothDeviceManagerEvents.BT_STATE_CHANGED) {
			CtBluetoothDeviceManagerCallbackWrapper wrapper = (CtBluetoothDeviceManagerCallbackWrapper) event
					.getParam(0);
			Object state = wrapper.getParam(0);
			if (Integer.parseInt(state.toString()) == BluetoothAdapter.STATE_OFF) {
				handleDeviceDisconnected();
			}
		} else if (event.getEvent() == CtBluetoothDeviceManagerEvents.DEVICE_STATE_CHANGED) {
			// For a device state change, the first parameter is the device, and any state other
			// than connected counts as a disconnect.
			CtBluetoothDevice bluetoothDevice = (CtBluetoothDevice) event
					.getParam(0);
			// Device state 6 means connected
			if (bluetoothDevice.getDeviceState() != CtBluetoothDevice.STATE_CONNECTED) {
				CtUtilityLogger.v(TAG,
						"handleEvent() - Device State Changed: Disconnected");
				handleDeviceDisconnected();
			}
		}
	}
	
	@Override
	protected void onUserLeaveHint (){
	    super.onUserLeaveHint();
	    CtUtilityLogger.i(TAG, "OnUserLeaveHint()");
	}
}
