/*
 * Hosts the headphone settings pages in a pager with a circle indicator, and ties itself to the
 * active device while in the foreground. onCreate builds the bottom bar, the adapter, the pager
 * and a device event listener, then sets the page count to 1. onResume checks the active device
 * and, if it is the one seen at the last pause, registers for callbacks and requests control.
 * onPause records the device address, releases control and unregisters. The listener is added in
 * onResume and removed in onPause, so device events only reach this activity while it is resumed.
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
import com.fennolor.central.x7.FragmentHpSettingsPage;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityView;
import com.fennolor.logic.device.DeviceEvent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class HpConfigurationActivity extends FragmentActivity implements ViewPager.OnPageChangeListener
{
	private final static String TAG = "HpConfigurationActivity";
	private DeviceServices.Listener mDeviceServicesListener = null;
	private DeviceServices mDeviceServices;
	private ViewPager mPager;
	private FragmentPagerAdapter mAdapter;
	private CirclePageIndicator mIndicator = null;
	/**
	 * Page fragments indexed by page position, filled on demand by getItem and reused after that.
	 */
	private ArrayList<FragmentHpSettingsPage> mPageFragments = new ArrayList<FragmentHpSettingsPage>();
	/**
	 * Page count reported by the adapter; getCount hides the indicator when it is 1.
	 */
	private int mFragmentsCount = 0;
    private BottomBarController mBottomBarController;
    /**
     * Address of the active device at the last pause; it is null until the first pause, so the
     * first onResume never treats the device as changed.
     */
    private String mLastUsedDeviceAddress = null;

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.headphone_configuration_view_mobile);

        mBottomBarController = new BottomBarController(this);
        mBottomBarController.initView(BottomBarTab.devices);
		mAdapter = new MyAdapter(getSupportFragmentManager());
		mPager = (ViewPager) findViewById(R.id.pager);
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

		mPager.setAdapter(mAdapter);
		mIndicator.setViewPager(mPager);
		mIndicator.setOnPageChangeListener(this);

		AppServices.instance().init(getApplicationContext());
		mDeviceServices = AppServices.instance().deviceServices();
		// Maps device events to handlers; a control state error takes the same path as an RFComm
		// connect failure.
		mDeviceServicesListener = new DeviceServices.Listener()
		{
			@Override
			public void eventCallback(DeviceEvent event)
			{
				CtUtilityLogger.i(TAG, "eventCallback - " + event);
				switch (event)
				{
				case eDeviceEvent_ControlRevoke:		handleControlPermissionRevoke();		break;
				case eDeviceEvent_Disconnected: 		handleDeviceDisconnected();				break;
				case eDeviceEvent_RFCommConnectFailure: handleRFCommConnectFailure();			break;
				case eDeviceEvent_ControlStateError:    handleRFCommConnectFailure();			break;
				default:
					break;
				}
			}
		};

		final TextView mTextTitle = (TextView) findViewById(R.id.title);
		mTextTitle.setText(R.string.title_headphone_configuration);

		// Set after the adapter is attached, so notifyDataSetChanged makes the pager ask getCount
		// again and pick up the single page.
		mFragmentsCount = 1;
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (mDeviceServices.getActiveDevice() != null)
		{
			// A different device became active while paused, for example address A stored on pause
			// and B active on resume: the user is sent to the devices page and this activity
			// finishes.
			if (mLastUsedDeviceAddress != null && !mLastUsedDeviceAddress.equals(mDeviceServices.getActiveDevice().deviceAddress()))
			{
				handleDeviceDisconnected();
				finish();
			}
			mDeviceServices.registerClientForDeviceCallback(this);
			mDeviceServices.requestControl();
		}
		else
		{
			// With no active device the user is sent to the devices page, and control is neither
			// registered nor requested.
			handleDeviceDisconnected();
		}
		// The listener is added on every resume, with or without an active device, matching the
		// removal in onPause.
		mDeviceServices.addListener(mDeviceServicesListener);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if (mDeviceServices.getActiveDevice() != null)
		{
			// Stored before control is released, so the next onResume can compare it with the
			// device that is active then.
			mLastUsedDeviceAddress = mDeviceServices.getActiveDevice().deviceAddress();

			mDeviceServices.releaseControl();
			mDeviceServices.unRegisterClientForDeviceCallback(this);
		}

		mDeviceServices.removeListener(mDeviceServicesListener);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		CtUtilityView.unbindReferences(this.findViewById(R.id.layout_root));
	}

	private void handleControlPermissionRevoke()
	{
		ControlRevokedDialog.show(this);
	}

	private void handleDeviceDisconnected()
	{
		CtUtilityLogger.d(TAG, "handle_DeviceDisconnected()");
		BottomBarController.showDevicesPage(this);
	}

	private void handleRFCommConnectFailure()
	{
		// Sets the failure flags on the shared services object, marking that the failure was not
		// raised from the device main page, before the devices page is shown.
		mDeviceServices.setRfcommFailed(true);
		mDeviceServices.setRFcommFailFromDeviceMainPage(false);
		BottomBarController.showDevicesPage(this);
	}

	@Override
	public void onPageScrollStateChanged(int arg0)
	{
		CtUtilityLogger.v(TAG, "onPageScrollStateChanged:" + arg0);
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2)
	{
		CtUtilityLogger.v(TAG, "onPageScrolled:" + arg0);
	}

	@Override
	public void onPageSelected(int arg0)
	{
		CtUtilityLogger.v(TAG, "onPageSelected:" + arg0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// Only sets the class loader on the saved state; nothing is restored here.
		savedInstanceState.setClassLoader(getClass().getClassLoader());
	}

    @Override
    protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();
        CtUtilityLogger.i(TAG, "OnUserLeaveHint()");
    }

	class MyAdapter extends FragmentPagerAdapter
	{
		public MyAdapter(FragmentManager fm)
		{
			super(fm);

		}

		@Override
		public int getCount()
		{
			CtUtilityLogger.v(TAG, "getCount:" + mFragmentsCount);

			// getCount also sets the indicator's visibility: it is hidden for one page and shown
			// otherwise.
			if (mFragmentsCount == 1)
			{
				mIndicator.setVisibility(View.INVISIBLE);
			}
			else
			{
				mIndicator.setVisibility(View.VISIBLE);
			}
			return mFragmentsCount;
		}

		@Override
		public Fragment getItem(int position)
		{
			// Creates fragments for every missing position up to the one requested, each built
			// with its own index, so a list index always equals its page position.
			while (mPageFragments.size() <= position)
			{
				final FragmentHpSettingsPage fragment = FragmentHpSettingsPage.newInstance(mPageFragments.size());
				mPageFragments.add(fragment);
			}
			final Fragment f = mPageFragments.get(position);
			return f;
		}

	}
}
