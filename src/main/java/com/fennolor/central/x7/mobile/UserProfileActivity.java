/*
 * Shows the user profile in a ViewPager with a circle indicator, under a title bar and above a
 * bottom bar. The adapter creates FragmentUserProfilePage instances lazily and caches them in
 * mPageFragments. mFragmentsCount, set to 1 in onCreate, sets the number of pages and also decides
 * whether the indicator is visible. While the screen is resumed it registers for device callbacks,
 * requests control and listens for device events. onPause releases these and records the active
 * device address, so the next onResume can detect a different device.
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
import com.fennolor.central.x7.FragmentUserProfilePage;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityView;
import com.fennolor.logic.device.DeviceEvent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class UserProfileActivity extends FragmentActivity implements ViewPager.OnPageChangeListener{
    private final static String TAG = "UserProfileActivity";

    private DeviceServices mDeviceServices;
    /**
     * Created in onCreate, added in onResume and removed in onPause.
     */
    private DeviceServices.Listener mDeviceServicesListener = null;
    private ViewPager mPager;

    private CirclePageIndicator mIndicator = null;
    private FragmentPagerAdapter mAdapter;
    private BottomBarController mBottomBarController;

    /**
     * Cache of created pages, where the list index is the pager position. Only getItem grows it.
     */
    private ArrayList<FragmentUserProfilePage> mPageFragments = new ArrayList<FragmentUserProfilePage>();
    /**
     * Page count reported by the adapter. It is 0 until onCreate sets it.
     */
    private int mFragmentsCount = 0;
    private String mLastUsedDeviceAddress=null;

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_fragment_top_bottom_bar_mobile);
        mBottomBarController = new BottomBarController(this);
        mBottomBarController.initView(BottomBarTab.devices);
        mAdapter = new MyAdapter(getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.pager);
        mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        mPager.setAdapter(mAdapter);
        mIndicator.setViewPager(mPager);
        mIndicator.setOnPageChangeListener(this);
        AppServices.instance().init(getApplicationContext());
        mDeviceServices = AppServices.instance().deviceServices();

        // Control revoke shows a dialog, and a disconnect opens the devices page. An RFComm
        // connect failure or a control state error both set the failure flags first. Other events
        // are ignored.
        mDeviceServicesListener = new DeviceServices.Listener() {
            @Override
            public void eventCallback(DeviceEvent eventType)
            {
                CtUtilityLogger.i(TAG, "eventCallback - " + eventType);
                switch (eventType) {
                    case eDeviceEvent_ControlRevoke:
                        handleControlPermissionRevoke();
                        break;
                    case  eDeviceEvent_Disconnected:
                        handleDeviceDisconnected();
                        break;
                    case eDeviceEvent_RFCommConnectFailure:
                        handleRFCommConnectFailure();
                        break;
                    case eDeviceEvent_ControlStateError:
                        handleRFCommConnectFailure();
                        break;
                }
            }
        };
        TextView titleText = (TextView)findViewById(R.id.titleText);
        titleText.setText(R.string.title_user_profile);
        // Raising the count to 1 and notifying the adapter makes the pager re-read getCount. With
        // one page, the indicator is hidden.
        mFragmentsCount = 1;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume(){
        super.onResume();
        if (mDeviceServices.getActiveDevice() != null){
            // The active device differs from the one seen at the last pause, so the user is sent
            // back to the devices page.
            if(mLastUsedDeviceAddress!=null && mLastUsedDeviceAddress.equals(mDeviceServices.getActiveDevice().deviceAddress()) == false){
                handleDeviceDisconnected();
                finish();
            }
            // Registration and control are held only while the screen is resumed and are released
            // in onPause.
            mDeviceServices.registerClientForDeviceCallback(this);
            mDeviceServices.requestControl();
        }else{
            // With no active device there is nothing to control, so the user goes to the devices
            // page.
            handleDeviceDisconnected();
        }
        mDeviceServices.addListener(mDeviceServicesListener);
    }

    @Override
    protected void onPause(){
        super.onPause();
        if (mDeviceServices.getActiveDevice() != null){
            // Recorded before releasing control, for the device-switch check in onResume.
            mLastUsedDeviceAddress = mDeviceServices.getActiveDevice().deviceAddress();
            mDeviceServices.releaseControl();
            mDeviceServices.unRegisterClientForDeviceCallback(this);
        }
        mDeviceServices.removeListener(mDeviceServicesListener);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        CtUtilityView.unbindReferences(findViewById(R.id.layout_root));
    }

    private void handleControlPermissionRevoke(){
        ControlRevokedDialog.show(this);
    }

    /**
     * Only navigates to the devices page; unlike the RFComm path, it sets no failure flags on
     * DeviceServices.
     */
    private void handleDeviceDisconnected(){
        CtUtilityLogger.d(TAG, "handle_DeviceDisconnected()");
        BottomBarController.showDevicesPage(this);
    }

    private void handleRFCommConnectFailure(){
        // Marks the RFComm failure on DeviceServices, noting that it did not come from the device
        // main page, before navigating away.
        mDeviceServices.setRfcommFailed(true);
        mDeviceServices.setRFcommFailFromDeviceMainPage(false);
        BottomBarController.showDevicesPage(this);
    }

    @Override
    public void onPageScrollStateChanged(int position){
        CtUtilityLogger.v(TAG, "onPageScrollStateChanged:" + position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){
        CtUtilityLogger.v(TAG, "onPageScrolled:" + position);
    }

    @Override
    public void onPageSelected(int position){
        CtUtilityLogger.v(TAG, "onPageSelected:" + position);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        return super.onKeyDown(keyCode, event);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Points the bundle at this app's class loader so Parcelable values in it can be
        // unmarshalled.
        savedInstanceState.setClassLoader(getClass().getClassLoader());
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        CtUtilityLogger.i(TAG, "OnUserLeaveHint()");
    }

    class MyAdapter extends FragmentPagerAdapter {
        public MyAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getCount()
        {
            CtUtilityLogger.v(TAG, "getCount:" + mFragmentsCount);
            // Indicator visibility is updated here each time the pager asks for the count. Exactly
            // one page hides it, and any other count, including 0, shows it.
            if (mFragmentsCount == 1) {
                UserProfileActivity.this.mIndicator.setVisibility(View.INVISIBLE);
            } else {
                UserProfileActivity.this.mIndicator.setVisibility(View.VISIBLE);
            }
            return mFragmentsCount;
        }

        @Override
        public Fragment getItem(int position) {
            // Creates missing pages in order, each one built with its own index. For example,
            // position 2 with an empty cache creates pages 0, 1 and 2 and returns the third.
            while (UserProfileActivity.this.mPageFragments.size() <= position){
                FragmentUserProfilePage fragment = FragmentUserProfilePage.newInstance(mPageFragments.size());
                fragment.setMobileMode();
                UserProfileActivity.this.mPageFragments.add(fragment);
            }
            return UserProfileActivity.this.mPageFragments.get(position);
        }
    }

}
