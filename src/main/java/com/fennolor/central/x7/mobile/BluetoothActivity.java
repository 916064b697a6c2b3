/*
 * Shows a single-page Bluetooth control pager plus a connect button that opens a quick pair
 * dialog. When started with the CENTRAL_BLUETOOTH action it runs in a control-only mode: the
 * bottom bar is hidden, no BottomBarController is created, and the mode flag is handed to every
 * page fragment. A DeviceServices listener is attached in onResume and detached in onPause. Unlike
 * BatteryActivity, it neither requests control nor leaves the screen on disconnect, and only a
 * control revoke gives visible feedback, as a toast.
 */
package com.fennolor.central.x7.mobile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.BottomBarTab;
import com.fennolor.central.x7.DialogFragmentQuickPair;
import com.fennolor.central.x7.FragmentBluetoothPage;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityToast;
import com.fennolor.lib.utility.CtUtilityView;
import com.fennolor.logic.device.DeviceEvent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class BluetoothActivity extends FragmentActivity implements
        ViewPager.OnPageChangeListener {
    private static final String TAG = "BluetoothActivity";

    private FragmentPagerAdapter mAdapter;
    private ViewPager mPager;
    private DeviceServices.Listener mDeviceServicesListener = null;
    private BottomBarController mBottomBarController;
    private CirclePageIndicator mIndicator = null;
    /**
     * Page fragments in position order, filled lazily by MyAdapter.getItem.
     */
    private ArrayList<FragmentBluetoothPage> mPageFragments = new ArrayList<FragmentBluetoothPage>();
    private int mFragmentsCount = 0;
    private DeviceServices mDeviceServices;
    private Button mSBXConnectButton;
    /**
     * True when started with the control-only action; it is set once in onCreate before the
     * adapter builds any page, then passed to each page fragment.
     */
    private boolean mIsLoadedForBTControlOnly = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.bluetooth_control_mobile);

        // check whether is load for Bluetooth control only
        Intent pushIntent = getIntent();
        String pushAction = pushIntent.getAction();
        CtUtilityLogger.i(TAG, "Action:" + pushAction);

        // The action is compared case-insensitively; a null action leaves the normal mode with the
        // bottom bar shown.
        if ((pushAction != null)
                && (pushAction
                        .equalsIgnoreCase("android.intent.action.CENTRAL_BLUETOOTH"))) {
            CtUtilityLogger.i(TAG, "Hide the bottom bar");
            LinearLayout line = (LinearLayout) findViewById(R.id.bottomButtons);
            // INVISIBLE hides the buttons but keeps their space in the layout.
            line.setVisibility(View.INVISIBLE);

            mIsLoadedForBTControlOnly = true;
        }

        // In control-only mode mBottomBarController stays null and the bar's buttons never get
        // click listeners.
        if (!mIsLoadedForBTControlOnly) {
            mBottomBarController = new BottomBarController(this);
            mBottomBarController.initView(BottomBarTab.devices);
        }

        mAdapter = new MyAdapter(getSupportFragmentManager());

        mPager = (ViewPager) findViewById(R.id.pager);
        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mPager.setAdapter(mAdapter);
        mIndicator.setViewPager(mPager);
        mIndicator.setOnPageChangeListener(this);

        mSBXConnectButton = (Button) findViewById(R.id.btn_sbx_connect);
        // Shown in both modes; each tap creates a new quick pair dialog.
        mSBXConnectButton.setVisibility(View.VISIBLE);
        mSBXConnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQuickPairDialog();
            }
        });

        // init runs before deviceServices() is read and receives the application context.
        AppServices.instance().init(this.getApplicationContext());
        mDeviceServices = AppServices.instance().deviceServices();

        mDeviceServicesListener = new DeviceServices.Listener() {
            @Override
            public void eventCallback(DeviceEvent event) {
                CtUtilityLogger.i(TAG, "eventCallback - " + event);
                // ControlStateError shares the RFComm failure handler, which is empty here, so
                // both events have no effect apart from the log line.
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

        // Moving the count from 0 to 1 after the adapter is attached makes the pager query
        // getCount again, which collapses the indicator, and then build page 0.
        mFragmentsCount = 1;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the event listener is tied to the foreground period; this screen neither registers
        // for device callbacks nor requests control.
        mDeviceServices.addListener(mDeviceServicesListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        mDeviceServices.removeListener(mDeviceServicesListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        CtUtilityView.unbindReferences(findViewById(R.id.layout_root));
    }

    private void showQuickPairDialog() {
        DialogFragment dlg = new DialogFragmentQuickPair();
        // The dialog is added to this activity's fragment manager under a fixed tag.
        dlg.show(getSupportFragmentManager(), "DialogFragmentQuickPair");
    }

    private void handleControlPermissionRevoke() {
        // A revoke is reported with a toast from the application context, and the user stays on
        // this screen.
        CtUtilityToast.MessageBox(getApplicationContext(),
                getResources().getString(R.string.msg_control_permission_revoke));
    }

    private void handleDeviceDisconnected() {
        // A disconnect is only logged; the activity stays open.
        CtUtilityLogger.d(TAG, "handle_DeviceDisconnected()");
    }

    private void handleRFCommConnectFailure() {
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

            // Unlike BatteryActivity this uses GONE, so a single page leaves no space for the
            // indicator.
            if (mFragmentsCount == 1) {
                // for one page, always hide the indicator
                mIndicator.setVisibility(View.GONE);
            } else {
                mIndicator.setVisibility(View.VISIBLE);
            }

            return mFragmentsCount;
        }

        @Override
        public Fragment getItem(int position) {

            // Creates the missing pages up to the index, each with its own index and the
            // control-only flag; for example getItem(1) on an empty list creates pages 0 and 1 and
            // returns the second.
            while (mPageFragments.size() <= position) {
                FragmentBluetoothPage newPageFragment = FragmentBluetoothPage
                        .newInstance(mPageFragments.size(),
                                mIsLoadedForBTControlOnly);
                mPageFragments.add(newPageFragment);
            }

            return mPageFragments.get(position);
        }
    }

}
