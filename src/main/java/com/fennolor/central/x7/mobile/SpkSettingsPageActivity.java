/*
 * Hosts the speaker-profile settings screen: a two-page ViewPager with pages 0 and 1, matched to
 * the SBX and Equalizer tab labels, plus a circle indicator and optional Save and Restore buttons.
 * onCreate builds the pager and decides which buttons to show from the cached active speaker
 * profile. onStart then jumps to the first page and highlights its tab. Between onResume and
 * onPause the activity registers for device callbacks, holds control of the device and shows the
 * SpkSettingsController, and it releases all of these on pause. A missing active device, a
 * disconnect or a connection failure sends the user back to the devices page and closes this
 * activity.
 */
package com.fennolor.central.x7.mobile;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.BottomBarTab;
import com.fennolor.central.x7.ControlRevokedDialog;
import com.fennolor.central.x7.PageFragment;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityToast;
import com.fennolor.lib.utility.CtUtilityView;
import com.fennolor.logic.device.DeviceEvent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

// HOST page
public class SpkSettingsPageActivity extends FragmentActivity
    implements
    ViewPager.OnPageChangeListener, PageFragment.FragmentListener
{
    private static final String TAG = "SpkSettingsPageActivity";
    private DeviceServices mDeviceServices = null;
    private CirclePageIndicator mIndicator = null;
    private FragmentStatePagerAdapter mAdapter;
    private ViewPager mPager;
    private SpkSettingsController mSpeakerSettingsController = null;
    /**
     * Set to this activity in onCreate and handed to each PageFragment the adapter creates.
     */
    private PageFragment.FragmentListener mFragmentListener;
    private Button mSaveButton;
    private Button mRestoreButton;
    private TextView mSettingTabSBX;
    private TextView mSettingTabEqualizer;
    private BottomBarController mBottomBarController;
    /**
     * Page ids, indexed by pager position. The adapter count, the fragments it builds and the tab
     * highlight all read this list, so it must be filled by initPageFragments before onStart runs.
     */
    private ArrayList<Integer> mPageFragments = new ArrayList<Integer>();
    /**
     * Address of the device that was active at the last onPause. onResume compares it with the
     * current active device to detect that the user switched devices.
     */
    private String mLastUsedDeviceAddress=null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any NullPointerException from a missing service or view during setup ends in the devices
        // page instead of a half-built screen.
        try {
            mFragmentListener = this;
            AppServices.instance().init(getApplicationContext());
            mDeviceServices = AppServices.instance().deviceServices();
            // Without device services none of the pager or button setup runs; the activity goes
            // straight to the devices page and finishes.
            if (mDeviceServices != null) {
                setContentView(R.layout.profile_settings_view_mobile);
                mBottomBarController = new BottomBarController(this);
                mBottomBarController.initView(BottomBarTab.devices);
                mAdapter = new MyAdapter(getSupportFragmentManager());
                mPager = (ViewPager) findViewById(R.id.pager);
                mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
                mPager.setAdapter(mAdapter);
                mIndicator.setViewPager(mPager);
                // Page changes reach onPageSelected through the indicator, which is bound to the
                // pager on the line above.
                mIndicator.setOnPageChangeListener(this);
                mSpeakerSettingsController = new SpkSettingsController(this);
                mSaveButton = (Button) findViewById(R.id.saveButton);
                mRestoreButton = (Button) findViewById(R.id.restoreButton);
                // Both buttons start hidden. They become visible only when at least one speaker
                // profile exists and the cached active profile is updatable.
                mSaveButton.setVisibility(View.GONE);
                mRestoreButton.setVisibility(View.GONE);
                if (mDeviceServices.profileSettings().getNumSpkProfiles() > 0) {
                    byte index = mDeviceServices.profileSettings().getCachedActiveSpkProfile();
                    if(mDeviceServices.profileSettings().isSpkProfileUpdatable(index) ){
                        // An auto-save profile gets no Save button, and Restore is moved to the
                        // right edge: the left-alignment rule is cleared, the left margin is
                        // zeroed and the right margin is set to 5. A manual-save profile instead
                        // shows Save, which saves and then closes the screen.
                        if(mDeviceServices.profileSettings().isSpkProfileAutoSave(index)){
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mRestoreButton.getLayoutParams ();
                            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                            params.leftMargin = 0;
                            params.rightMargin = 5;
                            mRestoreButton.setLayoutParams(params);
                        } else {
                            mSaveButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mSpeakerSettingsController.saveProfile();
                                    finish();
                                }
                            });
                            mSaveButton.setVisibility(View.VISIBLE);
                        }
                        // Restore is offered for every updatable profile, auto-save or not. It
                        // reverts the profile and then closes the screen.
                        mRestoreButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mSpeakerSettingsController.restoreProfile();
                                finish();
                            }
                        });
                        mRestoreButton.setVisibility(View.VISIBLE);
                    }
                }
                mSettingTabSBX = (TextView)findViewById(R.id.settingsTabSBX);
                mSettingTabSBX.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View v )
                    {
                        // Jumps without animation. The tab highlight follows through
                        // onPageSelected when the page actually changes.
                        mPager.setCurrentItem(0, false);
                        mAdapter.notifyDataSetChanged();
                    }
                } );
                mSettingTabEqualizer = (TextView)findViewById(R.id.settingsTabEqualizer);
                mSettingTabEqualizer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mPager.setCurrentItem(1, false);
                        mAdapter.notifyDataSetChanged();
                    }
                });
                // Must run before onStart reads the list. It adds two ids, so the size check below
                // makes the indicator visible.
                initPageFragments();
                if (mPageFragments.size()>1){
                    mIndicator.setVisibility(View.VISIBLE);
                }else{
                    mIndicator.setVisibility(View.INVISIBLE);
                }
            } else {
                showDevicesPage();
            }
        } catch (NullPointerException e) {
            showDevicesPage();
        }
    }

    @Override
    protected void onStart(){
        super.onStart();
        // The first list entry is id 0, so the pager opens on page 0 and the SBX tab is bolded. An
        // empty list means onCreate never reached initPageFragments, and the activity falls back
        // to the devices page.
        if (mPageFragments.size()>0){
            mPager.setCurrentItem(mPageFragments.get(0));
            mAdapter.notifyDataSetChanged();
            setTab(mPageFragments.get(0));
        }else{
            showDevicesPage();
        }
    }

    @Override
    protected void onResume() {
        CtUtilityLogger.v(TAG, "onResume()");
        super.onResume();
        try {
            if (mDeviceServices.getActiveDevice() != null) {
                // A stored address that differs from the active device means a different device is
                // now active, so the user is sent back to the devices page.
                if (mLastUsedDeviceAddress != null && mLastUsedDeviceAddress.equals(mDeviceServices.getActiveDevice().deviceAddress()) == false) {
                    showDevicesPage();
                    finish();
                }
                // The callback registration, the control request and the controller display are
                // undone in onPause, so they last only while the screen is in the foreground.
                mDeviceServices.registerClientForDeviceCallback(this);
                mDeviceServices.requestControl();
                mSpeakerSettingsController.show();
            } else {
                showDevicesPage();
            }
        } catch (NullPointerException e) {
            showDevicesPage();
        }
        // The event listener is added on each resume and removed on each pause, so device events
        // are handled only while this screen is visible.
        mDeviceServices.addListener(mDeviceServicesListener);
    }

    @Override
    protected void onPause() {
        CtUtilityLogger.v(TAG, "onPause()");
        super.onPause();
        mDeviceServices.removeListener(mDeviceServicesListener);
        try {
            mSpeakerSettingsController.hide();
            if (mDeviceServices.getActiveDevice() != null) {
                // The address is recorded before control is released, so the next onResume can
                // compare against it.
                mLastUsedDeviceAddress = mDeviceServices.getActiveDevice().deviceAddress();
                mDeviceServices.releaseControl();
                mDeviceServices.unRegisterClientForDeviceCallback(this);
            }
        } catch (NullPointerException e) {
            showDevicesPage();
        }
    }

    @Override
    protected void onStop(){
        CtUtilityLogger.i(TAG, "onStop()");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        CtUtilityLogger.i(TAG, "onDestroy()");
        // Releases the view tree under layout_root before the activity is torn down.
        CtUtilityView.unbindReferences(findViewById(R.id.layout_root));
        super.onDestroy();
    }

    /**
     * Maps device events to handlers. Control revoke shows a dialog, a disconnect shows a toast
     * and leaves, and an RFComm connect failure or a control state error both take the RFComm
     * failure path. All other events are ignored.
     */
    final DeviceServices.Listener mDeviceServicesListener = new DeviceServices.Listener() {
        @Override
        public void eventCallback(DeviceEvent eventType) {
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

    private void handleControlPermissionRevoke(){
        ControlRevokedDialog.show(this);
    }

    private void handleDeviceDisconnected(){
        CtUtilityToast.MessageBox(getApplicationContext(), getResources().getString(R.string.msg_device_disconnected));
        showDevicesPage();
    }

    private void handleRFCommConnectFailure() {
        // Marks the RFComm failure on DeviceServices, noting that it did not come from the device
        // main page, before leaving for the devices page.
        mDeviceServices.setRfcommFailed(true);
        mDeviceServices.setRFcommFailFromDeviceMainPage(false);
        showDevicesPage();
    }

    // ViewPager.OnPageChangeListener()
    @Override
    public void onPageScrollStateChanged(int arg0) {
    }
    @Override
    public void onPageScrolled(int arg0, float arg1, int arg2) {
    }
    @Override
    public void onPageSelected(int arg0) {
        CtUtilityLogger.i(TAG, "onPageSelected" + arg0);
        // Converts the pager position into a page id through mPageFragments. For example, position
        // 1 gives id 1, which bolds the Equalizer tab.
        setTab(mPageFragments.get(arg0));
    }

    /**
     * FragmentStatePagerAdapter may destroy and rebuild pages as the user swipes, so getItem can
     * run many times for the same position.
     */
    public class MyAdapter extends FragmentStatePagerAdapter{
        public MyAdapter(FragmentManager fm){
            super(fm);
        }

        @Override
        public int getCount(){
            return mPageFragments.size();
        }

        @Override
        public Fragment getItem(int position){
            CtUtilityLogger.i(TAG, "Fragment getItem:" + position);
            // Every fragment built here, including a rebuilt one, gets the page id for its
            // position and this activity as its listener.
            PageFragment f = PageFragment.newInstance(1, mPageFragments.get(position));
            f.setListener(mFragmentListener);
            return f;
        }

    }


    /**
     * Keeps exactly one tab selected and bold: id 0 selects the SBX tab and id 1 the Equalizer
     * tab. Any other id leaves both tabs unchanged.
     */
    private void setTab(int position){
        switch (position){
        case 0: // XFI Setting
            mSettingTabSBX.setSelected( true );
            mSettingTabSBX.setTypeface(null, Typeface.BOLD);
            mSettingTabEqualizer.setSelected(false);
            mSettingTabEqualizer.setTypeface(null, Typeface.NORMAL);
            break;
        case 1:// Equalizer
            mSettingTabSBX.setSelected( false );
            mSettingTabSBX.setTypeface(null, Typeface.NORMAL);
            mSettingTabEqualizer.setSelected(true);
            mSettingTabEqualizer.setTypeface(null, Typeface.BOLD);
            break;
        }
    }

    /**
     * Finishing after opening the devices page removes this screen from the back stack.
     */
    private void showDevicesPage(){
        BasicMobileActivity.showDevicesPage(SpkSettingsPageActivity.this);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A fixed list of two pages. Ids 0 and 1 match the cases handled in setTab and the tab click
     * handlers.
     */
    private void initPageFragments(){
        mPageFragments.add(0);
        mPageFragments.add(1);
    }

    /**
     * Lets outside code close this screen.
     */
    public void closeActivity(){
        finish();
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

}
