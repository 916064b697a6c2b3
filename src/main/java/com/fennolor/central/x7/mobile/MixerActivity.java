/*
 * Shows mixer settings for the active device in a swipeable pager that currently holds one page,
 * with the page indicator hidden while only one page exists. Control of the device follows the
 * foreground: onResume registers this activity as a callback client and requests control, while
 * onPause records the device address, releases control and unregisters. One device services
 * listener is attached in onResume and detached in onPause, and it turns device events into a
 * revoke dialog or a return to the devices page. If a different device is active on return, the
 * activity goes back to the devices page and finishes.
 */
package com.fennolor.central.x7.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.BottomBarTab;
import com.fennolor.central.x7.ControlRevokedDialog;
import com.fennolor.central.x7.FragmentMixerPage;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.DeviceServices.Listener;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityView;
import com.fennolor.logic.device.DeviceEvent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

/**
 * Acts as its own page change listener through the indicator; the three page callbacks only log.
 */
public class MixerActivity extends FragmentActivity implements OnPageChangeListener {

    private static final String TAG = "MixerActivity";

    private DeviceServices.Listener mDeviceServicesListener = null;
    private DeviceServices mDeviceServices;
    private CirclePageIndicator mIndicator = null;
    private ViewPager mPager;
    private FragmentPagerAdapter mAdapter;
    private BottomBarController mBottomBarController;
    /**
     * Cache filled lazily by the adapter, so a page index keeps returning the same fragment
     * instance for the life of the activity.
     */
    private ArrayList<FragmentMixerPage> mPageFragments = new ArrayList<FragmentMixerPage>();
    /**
     * Page count reported by the adapter; it stays 0 until the end of onCreate sets it to 1, and a
     * value of 1 also hides the indicator.
     */
    private int mFragmentsCount = 0;
    /**
     * Address of the device in use at the last pause; it is null until the first pause with an
     * active device, so the first onResume skips the device-change check.
     */
    private String mLastUsedDeviceAddress = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_single_fragment_top_bottom_bar_mobile);

        mBottomBarController = new BottomBarController(this);
        mBottomBarController.initView(BottomBarTab.devices);

        mAdapter = new MyAdapter(getSupportFragmentManager());

        mPager = (ViewPager) findViewById(R.id.pager);
        // getCount dereferences mIndicator, so the indicator must be found before the pager is
        // given the adapter and can query it.
        mIndicator = (CirclePageIndicator) this.findViewById(R.id.indicator);
        mPager.setAdapter(mAdapter);
        mIndicator.setViewPager(mPager);

        mIndicator.setOnPageChangeListener(this);

        // Services are initialized with the application context before the device services are
        // fetched from them.
        AppServices.instance().init(getApplicationContext());
        mDeviceServices = AppServices.instance().deviceServices();
        // Initialize listener for device services
        mDeviceServicesListener = new Listener() {
            @Override
            public void eventCallback(DeviceEvent event) {
                CtUtilityLogger.v(TAG, "eventCallback - " + event);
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
                    // Treat this event same as RFCommConnectFailure
                    handleRFCommConnectFailure();
                    break;
                default:
                    break;
                }
            }
        };

        TextView title = (TextView) findViewById(R.id.titleText);
        title.setText(R.string.title_mixer_settings);
        mFragmentsCount = 1;
        // With the count raised from 0 to 1, the adapter is told its data changed so the pager
        // builds page 0 and getCount hides the indicator.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Flags the RFCOMM failure on the shared device services, marks it as not coming from the
     * device main page, then returns to the devices page; control state errors take this path too.
     */
    protected void handleRFCommConnectFailure() {
        // Set connect failure flag
        mDeviceServices.setRfcommFailed(true);
        mDeviceServices.setRFcommFailFromDeviceMainPage(false);
        // Back to device screen
        BottomBarController.showDevicesPage(this);
    }

    protected void handleDeviceDisconnected() {
        CtUtilityLogger.d(TAG, "handle_DeviceDisconnected()");
        // Back to device screen
        BottomBarController.showDevicesPage(this);
    }

    protected void handleControlPermissionRevoke() {
        ControlRevokedDialog.show(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sanity check if any other device is connected
        if (mDeviceServices.getActiveDevice() != null) {
            if (mLastUsedDeviceAddress != null) {
                // A remembered address that differs from the current active device means another
                // device was connected while paused, so the user is sent back to the devices page
                // and this activity finishes.
                if (!mLastUsedDeviceAddress.equals(mDeviceServices.getActiveDevice().deviceAddress())) {
                    handleDeviceDisconnected();
                    finish();
                }
            }
            // Keep track of the client caller
            mDeviceServices.registerClientForDeviceCallback(this);
            // Request control of the device
            mDeviceServices.requestControl();
        } else {
            // With no active device, the user goes straight back to the devices page and control
            // is not requested.
            handleDeviceDisconnected();
        }

        // Add listener
        mDeviceServices.addListener(mDeviceServicesListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Control is released only while a device is still active, and the address is saved first
        // so the next onResume can detect a device change; the listener is removed in every case,
        // matching the unconditional add in onResume.
        if (mDeviceServices.getActiveDevice() != null) {
            mLastUsedDeviceAddress = mDeviceServices.getActiveDevice().deviceAddress();
            // Release control
            mDeviceServices.releaseControl();
            mDeviceServices.unRegisterClientForDeviceCallback(this);
        }

        // Remove listener
        mDeviceServices.removeListener(mDeviceServicesListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        CtUtilityView.unbindReferences(findViewById(R.id.layout_root));
    }

    /**
     * Reads the activity's page count and fragment cache and holds no state of its own.
     */
    class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Creates any missing pages up to the requested position, each numbered by its list
            // index; e.g. a request for position 1 with an empty list creates pages 0 and 1 and
            // returns page 1.
            while (mPageFragments.size() <= position) {
                FragmentMixerPage fragment = FragmentMixerPage.newInstance(mPageFragments.size());
                mPageFragments.add(fragment);

            }
            return mPageFragments.get(position);
        }

        @Override
        public int getCount() {
            // Show indicator only if more than 1 fragment
            if (mFragmentsCount == 1) {
                mIndicator.setVisibility(View.INVISIBLE);
            }
            else {
                mIndicator.setVisibility(View.VISIBLE);
            }

            return mFragmentsCount;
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

    /**
     * Only the class loader is set here; nothing is read back from the bundle.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // IMPORTANT: set class loader for de-serialize object
        savedInstanceState.setClassLoader(this.getClass().getClassLoader());
    }
    @Override
    protected void onUserLeaveHint (){
        super.onUserLeaveHint();
        CtUtilityLogger.i(TAG, "OnUserLeaveHint()");
    }

}
