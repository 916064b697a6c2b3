/*
 * Shows a single-page battery pager for the active device and keeps the user on it only while that
 * device stays active. onCreate wires up the pager, indicator and bottom bar, then builds one
 * DeviceServices listener that onResume attaches and onPause detaches. onResume requests control
 * and registers for device callbacks; onPause releases both and remembers the device address, so a
 * resume with a different device active sends the user back to the devices page. Revoke,
 * disconnect and connection-failure events each end in a dialog or a jump to the devices page
 * through BottomBarController.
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
import com.fennolor.central.x7.FragmentBatteryPage;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityView;
import com.fennolor.logic.device.DeviceEvent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

/**
 * The pager callbacks below only log; the activity is registered as the indicator's page change
 * listener, not the pager's.
 */
public class BatteryActivity extends FragmentActivity implements
        ViewPager.OnPageChangeListener {
    private static final String TAG = "BatteryActivity";

    private FragmentPagerAdapter mAdapter;
    private ViewPager mPager;
    private DeviceServices.Listener mDeviceServicesListener = null;
    private BottomBarController mBottomBarController;
    private CirclePageIndicator mIndicator = null;
    /**
     * Page fragments in position order, created lazily by MyAdapter.getItem and kept for the
     * activity's lifetime.
     */
    private ArrayList<FragmentBatteryPage> mPageFragments = new ArrayList<FragmentBatteryPage>();
    /**
     * Number of pages the adapter reports; it starts at 0 and becomes 1 at the end of onCreate.
     */
    private int mFragmentsCount = 0;
    private DeviceServices mDeviceServices;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_single_fragment_top_bottom_bar_mobile);

        // The devices tab is marked active, so its button gets no click listener while the
        // resources and alarm buttons do.
        mBottomBarController = new BottomBarController(this);
        mBottomBarController.initView(BottomBarTab.devices);

        mAdapter = new MyAdapter(getSupportFragmentManager());

        mPager = (ViewPager) findViewById(R.id.pager);
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mPager.setAdapter(mAdapter);
        mIndicator.setViewPager(mPager);
        // The indicator is bound to the pager and takes the page change listener, so page events
        // reach this activity through the indicator.
        mIndicator.setOnPageChangeListener(this);

        // init must run before deviceServices() is read; it receives the application context
        // rather than this activity.
        AppServices.instance().init(this.getApplicationContext());
        mDeviceServices = AppServices.instance().deviceServices();

        mDeviceServicesListener = new DeviceServices.Listener() {
            @Override
            public void eventCallback(DeviceEvent event) {
                CtUtilityLogger.i(TAG, "eventCallback - " + event);
                // ControlStateError takes the same path as RFCommConnectFailure; any other event
                // is only logged.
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
                case eDeviceEvent_ControlStateError:
                    handleRFCommConnectFailure();
                    break;
                default:
                    break;
                }
            }
        };

        ((TextView) findViewById(R.id.titleText))
                .setText(R.string.title_battery);

        // Raising the count from 0 to 1 and notifying makes the pager call getCount again, which
        // hides the indicator, and then getItem(0) to build the only page.
        mFragmentsCount = 1;
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Address of the device that was active at the last onPause; null until the first pause that
     * happens with an active device.
     */
    private String mLastUsedDeviceAddress = null;

    @Override
    protected void onResume() {
        super.onResume();

        // Example: paused while device A was active and resumed with device B active, the
        // addresses differ, so the devices page opens and this activity finishes. With no active
        // device at all, the devices page opens but this activity is not finished.
        if (mDeviceServices.getActiveDevice() != null) {
            if (mLastUsedDeviceAddress != null) {
                if (!mLastUsedDeviceAddress.equals(mDeviceServices
                        .getActiveDevice().deviceAddress())) {
                    handleDeviceDisconnected();
                    finish();
                }
            }

            // Callback registration and control are taken only while an active device exists,
            // matching onPause, which releases them under the same check.
            mDeviceServices.registerClientForDeviceCallback(this);
            mDeviceServices.requestControl();
        } else {
            handleDeviceDisconnected();
        }

        // The listener is added on every resume whatever the device state and removed on every
        // pause, so events arrive only while this screen is in the foreground.
        mDeviceServices.addListener(mDeviceServicesListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mDeviceServices.getActiveDevice() != null) {
            // Recorded before control is released so that onResume can detect a change of active
            // device while paused.
            mLastUsedDeviceAddress = mDeviceServices.getActiveDevice()
                    .deviceAddress();
            mDeviceServices.releaseControl();
            mDeviceServices.unRegisterClientForDeviceCallback(this);
        }

        mDeviceServices.removeListener(mDeviceServicesListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        CtUtilityView.unbindReferences(findViewById(R.id.layout_root));
    }

    private void handleControlPermissionRevoke() {
        ControlRevokedDialog.show(this);
    }

    /**
     * Only navigates; finishing this screen, where needed, is left to the caller as in onResume.
     */
    private void handleDeviceDisconnected() {
        CtUtilityLogger.d(TAG, "handle_DeviceDisconnected()");
        BottomBarController.showDevicesPage(this);
    }

    private void handleRFCommConnectFailure() {
        // Both flags are set on the shared DeviceServices before navigating, so the page opened
        // next can read them; the from-device-main-page flag is set false here.
        mDeviceServices.setRfcommFailed(true);
        mDeviceServices.setRFcommFailFromDeviceMainPage(false);
        BottomBarController.showDevicesPage(this);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        CtUtilityLogger.v(TAG, "onPageScrollStateChanged:" + state);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset,
            int positionOffsetPixels) {
        CtUtilityLogger.v(TAG, "onPageScrolled:" + position);
    }

    @Override
    public void onPageSelected(int position) {
        CtUtilityLogger.v(TAG, "onPageSelected:" + position);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    } // end onKeyDown

    @Override
    public void onRestoreInstanceState(Bundle state) {
        // restored state is read with this class's class loader
        state.setClassLoader(getClass().getClassLoader());
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        CtUtilityLogger.i(TAG, "OnUserLeaveHint()");
    }

    class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            CtUtilityLogger.v(TAG, "getCount:" + mFragmentsCount);

            // getCount runs whenever the pager refreshes, so this is where the indicator's
            // visibility follows the page count; INVISIBLE keeps the indicator's space in the
            // layout.
            if (mFragmentsCount == 1) {
                // for one page, always hide the indicator
                mIndicator.setVisibility(View.INVISIBLE);
            } else {
                mIndicator.setVisibility(View.VISIBLE);
            }

            return mFragmentsCount;
        }

        @Override
        public Fragment getItem(int position) {

            // Fills the list up to the requested index, giving each new page its own index; for
            // example getItem(2) on an empty list creates pages 0, 1 and 2 and returns the third.
            while (mPageFragments.size() <= position) {
                FragmentBatteryPage newPageFragment = FragmentBatteryPage
                        .newInstance(mPageFragments.size());
                mPageFragments.add(newPageFragment);
            }

            return mPageFragments.get(position);
        }
    }

}
