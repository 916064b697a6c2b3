/*
 * Shows a pager of info pages, one for each Xfi sub-feature the active device supports. A title
 * follows the selected page, and left/right buttons step through the pages, wrapping at either
 * end. onCreate builds the views and fills mPageFragments from the xfiSettings support checks.
 * onResume takes device control, subscribes to device events and jumps to the setting named in the
 * intent; onPause releases control and stores the device address, so a later resume on another
 * device returns to the devices page. mPageFragments is shared by the adapter, the page-change
 * callback and the title logic, so page position i always shows the setting key at index i.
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
import com.fennolor.central.x7.device.XfiSettings;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityToast;
import com.fennolor.logic.device.DeviceEvent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class XfiSettingsInfoActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {
    private static final String TAG = "XfiSettingsInfoActivity";

    /**
     * Intent extra key for the setting key of the page to open first; it is read as an int.
     */
    private static final String PARAM_SETTINGS_INFO = "SETTINGNAME";

    private BottomBarController mBottomBarController;
    private ImageButton mLeftButton;
    private ImageButton mRightButton;
    private TextView mSettingInfoTitle;
    /**
     * Setting key requested by the intent. It stays -1 when the intent has no extras, and onResume
     * treats any negative value as nothing to show, sending the user to the devices page.
     */
    private int mSettingsInfo = -1;
    private MyAdapter mAdapter;
    private ViewPager mPager;
    private CirclePageIndicator mIndicator;
    /**
     * Setting keys of the supported pages, in pager order; the adapter takes both its count and
     * each page's content from this list.
     */
    private ArrayList<Integer> mPageFragments = new ArrayList<Integer>();
    /**
     * Address of the device that was active at the last onPause. It is null until the first pause,
     * so the device-changed check in onResume is skipped on the first resume.
     */
    private String mLastUsedDeviceAddress = null;

    private DeviceServices mServices;

    /**
     * Sends device events to handlers; ControlStateError is treated the same as an RFComm connect
     * failure, and every other event is ignored.
     */
    final DeviceServices.Listener mDeviceServicesListener = new DeviceServices.Listener() {
        @Override
        public void eventCallback(DeviceEvent eventCode) {
            CtUtilityLogger.i(TAG, "eventCallback - " + eventCode);
            switch (eventCode) {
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
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CtUtilityLogger.d(TAG, "onCreate()");

        this.setContentView(R.layout.mic_profiles_info_mobile);

        mBottomBarController = new BottomBarController(this);
        mBottomBarController.initView(BottomBarTab.devices);

        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            // When extras exist but lack the key, getInt yields 0 rather than -1.
            mSettingsInfo = extra.getInt(PARAM_SETTINGS_INFO);
        }

        mSettingInfoTitle = (TextView) findViewById(R.id.profileInfoTitle);
        mLeftButton = (ImageButton) findViewById(R.id.leftButton);
        mRightButton = (ImageButton) findViewById(R.id.rightButton);
        mAdapter = new MyAdapter(getSupportFragmentManager());
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(mAdapter);
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mPager);
        mIndicator.setOnPageChangeListener(this);

        // If the app services are unavailable, the NullPointerException is caught and the user
        // goes to the devices page; mServices may then stay null, which onPause checks for.
        try {
            AppServices.instance().init(this.getApplicationContext());
            mServices = AppServices.instance().deviceServices();
            CtUtilityLogger.i(TAG, "showCategory() ");
            // The adapter was attached while this list was still empty; the pages appear through
            // the notifyDataSetChanged calls made later.
            initSettingsInfo();
        } catch (NullPointerException e) {
            BottomBarController.showDevicesPage(this);
        }

        mLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back one page with wrap-around: with 5 pages, page 0 gives 5 - 1 = 4, the
                // last page, and page 3 gives 2.
                int position;
                if (mPager.getCurrentItem() > 0) {
                    position = mPager.getCurrentItem();
                } else {
                    position = mPager.getAdapter().getCount();
                }
                position -= 1;
                // Passing false jumps straight to the page without a smooth scroll.
                mPager.setCurrentItem(position, false);
                mAdapter.notifyDataSetChanged();
            }
        });

        mRightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position;
                // Steps forward one page, and the last page wraps to 0: with 5 pages, page 4 goes
                // to 0 and page 2 goes to 3.
                if (mPager.getCurrentItem() < mPager.getAdapter().getCount() - 1) {
                    position = mPager.getCurrentItem() + 1;
                } else {
                    position = 0;
                }
                mPager.setCurrentItem(position, false);
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Needs both a requested setting key and an active device; otherwise the user is sent
            // to the devices page.
            if ((mSettingsInfo >= 0) && (mServices.getActiveDevice() != null)) {
                if ((mLastUsedDeviceAddress != null) && (!mLastUsedDeviceAddress.equals(mServices.getActiveDevice().deviceAddress()))) {
                    BasicMobileActivity.showDevicesPage(this);
                    finish();
                }
                // onPause undoes the callback registration, the control request and the listener.
                mServices.registerClientForDeviceCallback(this);
                mServices.requestControl();
                mServices.addListener(mDeviceServicesListener);
                // The title is set directly as well, because onPageSelected does not fire when the
                // requested page is already the current one.
                setSettingInfoFragment(mSettingsInfo);
                setProfileInfoTitle(mSettingsInfo);
            } else {
                BasicMobileActivity.showDevicesPage(this);
            }
        } catch (NullPointerException e) {
            BasicMobileActivity.showDevicesPage(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // mServices is null when service setup in onCreate threw.
        if (mServices == null) {
            return;
        }
        // Control is released only while a device is active, but the event listener is removed in
        // either case.
        if (mServices.getActiveDevice() != null) {
            mLastUsedDeviceAddress = mServices.getActiveDevice().deviceAddress();
            mServices.releaseControl();
            mServices.unRegisterClientForDeviceCallback(this);
        }
        mServices.removeListener(mDeviceServicesListener);
    }

    /**
     * FragmentStatePagerAdapter drops off-screen fragments and rebuilds them through getItem when
     * they are needed again.
     */
    private class MyAdapter extends FragmentStatePagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mPageFragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Each page fragment is built from the setting key stored at that pager position.
            return FragmentXfiSettingsInfoPage.newInstance(mPageFragments.get(position));
        }
    }

    /**
     * Appends keys in a fixed order (surround, crystalizer, xbass, smart volume, dialog plus) and
     * skips unsupported features; a device that supports only surround and xbass gets two pages,
     * with surround at position 0 and xbass at position 1.
     */
    private void initSettingsInfo() {
        if (mServices.xfiSettings().supportSurround()) {
            mPageFragments.add(XfiSettings.Setting.lookupKey(XfiSettings.Setting.MALCOLM_SUBFEATURE_SURROUND));
        }
        if (mServices.xfiSettings().supportCrystalizer()) {
            mPageFragments.add(XfiSettings.Setting.lookupKey(XfiSettings.Setting.MALCOLM_SUBFEATURE_CRYSTALIZER));
        }
        if (mServices.xfiSettings().supportXBass()) {
            mPageFragments.add(XfiSettings.Setting.lookupKey(XfiSettings.Setting.MALCOLM_SUBFEATURE_XBASS));
        }
        if (mServices.xfiSettings().supportSmartVolume()) {
            mPageFragments.add(XfiSettings.Setting.lookupKey(XfiSettings.Setting.MALCOLM_SUBFEATURE_SVM));
        }
        if (mServices.xfiSettings().supportDialogPlus()) {
            mPageFragments.add(XfiSettings.Setting.lookupKey(XfiSettings.Setting.MALCOLM_SUBFEATURE_DIALOG_PLUS));
        }
    }

    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }

    @Override
    public void onPageScrollStateChanged(int arg0) {
    }

    @Override
    public void onPageSelected(int index) {
        // Converts the pager position into its setting key before the title lookup.
        setProfileInfoTitle(mPageFragments.get(index));
    }

    private void setSettingInfoFragment(int SettingIndex) {
        CtUtilityLogger.d(TAG, "setSettingInfoFragment : SettingIndex " + SettingIndex);
        // indexOf converts the setting key back into its pager position.
        mPager.setCurrentItem(mPageFragments.indexOf(SettingIndex));
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Despite its name, the parameter is a setting key, resolved through
     * XfiSettings.Setting.lookup; settings without a case leave the title unchanged.
     */
    private void setProfileInfoTitle(int pageIndex) {
        XfiSettings.Setting settingInfo;

        settingInfo = XfiSettings.Setting.lookup(pageIndex);
        switch (settingInfo) {
            case MALCOLM_SUBFEATURE_SURROUND:
                mSettingInfoTitle.setText(getResources().getString(R.string.surround));
                break;
            case MALCOLM_SUBFEATURE_CRYSTALIZER:
                mSettingInfoTitle.setText(getResources().getString(R.string.crystalizer));
                break;
            case MALCOLM_SUBFEATURE_XBASS:
                mSettingInfoTitle.setText(getResources().getString(R.string.bass));
                break;
            case MALCOLM_SUBFEATURE_SVM:
                mSettingInfoTitle.setText(getResources().getString(R.string.smart_volume));
                break;
            case MALCOLM_SUBFEATURE_DIALOG_PLUS:
                mSettingInfoTitle.setText(getResources().getString(R.string.dialog_plus));
                break;
            default:
                break;
        }
    }

    private void handleControlPermissionRevoke() {
        ControlRevokedDialog.show(this);
    }

    private void handleDeviceDisconnected() {
        CtUtilityToast.MessageBox(getApplicationContext(), getResources().getString(R.string.msg_device_disconnected));
        BasicMobileActivity.showDevicesPage(this);
    }

    private void handleRFCommConnectFailure() {
        // Sets the rfcomm-failed flag and clears the from-device-main-page flag before showing the
        // devices page.
        mServices.setRfcommFailed(true);
        mServices.setRFcommFailFromDeviceMainPage(false);
        BasicMobileActivity.showDevicesPage(this);
    }

    /**
     * Only logs that the user is leaving; no other state changes here.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        CtUtilityLogger.i(TAG, "OnUserLeaveHint()");
    }
}
