/*
 * Hosts a one-page speaker profile selection screen in a ViewPager whose dot indicator stays
 * hidden while there is exactly one page. Profile logic lives in SpkProfileSelectionController,
 * whose editProfile callback opens SpkSettingsPageActivity. onResume registers for device
 * callbacks, requests control and shows the controller. onPause undoes this by hiding the
 * controller, releasing control and unregistering. A device event listener is added and removed
 * alongside, and disconnect, revoked control and connection failures send the user back through
 * showDevicesPage.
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
import com.fennolor.central.x7.device.DeviceServices.Listener;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityToast;
import com.fennolor.lib.utility.CtUtilityView;
import com.fennolor.logic.device.DeviceEvent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class SpkProfileSelection2Activity extends FragmentActivity implements ViewPager.OnPageChangeListener {
    private final static String TAG = "SpkProfileSelection2Activity";
    
    private BottomBarController mBottomBarController;
    
    private FragmentPagerAdapter mAdapter;
    private ViewPager mPager;
        
    /**
     * Stays null if service setup in onCreate throws; the lifecycle methods either check for that
     * or catch the resulting NullPointerException.
     */
    private DeviceServices mDeviceServices = null;
    SpkProfileSelectionController mSpkProfilesController = null;
        
    private CirclePageIndicator mIndicator = null;
    
    /**
     * Cache of created pages indexed by position, filled lazily by MyAdapter.getItem so each
     * position keeps one fragment instance.
     */
    private ArrayList<BaseSizeDetectionFragment>  mPageFragments = new ArrayList<BaseSizeDetectionFragment>();
    /**
     * Page count reported to the pager; onCreate sets it to 1, and getCount hides the indicator at
     * exactly 1.
     */
    private int mFragmentsCount = 0; 
    /**
     * Captured in onPause; a different active device on the next onResume sends the user to the
     * devices page.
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
        mPager = (ViewPager)findViewById(R.id.pager);
        mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        mPager.setAdapter(mAdapter);
        mIndicator.setViewPager(mPager);
        mIndicator.setOnPageChangeListener(this);             
        
        TextView headerText = (TextView)findViewById(R.id.titleText);
        headerText.setText(R.string.spk_profile_title);
        
        // notifyDataSetChanged makes the pager query getCount again after the count changes from 0
        // to 1.
        mFragmentsCount = 1;        
        mAdapter.notifyDataSetChanged();
        
		// If this throws before the controller is assigned, mSpkProfilesController stays null and
		// later calls on it end in caught NullPointerExceptions.
		try {
			AppServices.instance().init(getApplicationContext());
			mDeviceServices = AppServices.instance().deviceServices();
			
			mSpkProfilesController = new SpkProfileSelectionController(SpkProfileSelection2Activity.this);
			mSpkProfilesController.setListener(new SpkProfileSelectionController.Listener() {

				@Override
				public void editProfile(int settingsIndex) {
					CtUtilityLogger.i(TAG, "editProfile()" + settingsIndex);
					showSpeakerXfiSettings();
				}

				// Category requests are ignored on this screen.
				@Override
				public void showCategory(int settingsIndex) {	
					
				}
			});
		} catch (NullPointerException e) {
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
		try{
			if (mDeviceServices.getActiveDevice() != null) {
				if (mLastUsedDeviceAddress != null
						&& !mLastUsedDeviceAddress.equals(mDeviceServices.getActiveDevice().deviceAddress())) {
					BasicMobileActivity.showDevicesPage(this);
					finish();
				}
				// Registration, the control request and show run in this order, and onPause undoes
				// them.
				mDeviceServices.registerClientForDeviceCallback(this);
				mDeviceServices.requestControl();
				mSpkProfilesController.show();
			} else {
				BasicMobileActivity.showDevicesPage(this);
			}
		} catch (NullPointerException e) {
			BasicMobileActivity.showDevicesPage(this);
		}
		// This sits outside the try and is skipped when mDeviceServices is still null after a
		// failed onCreate.
		if (mDeviceServices != null) {
			mDeviceServices.addListener(mDeviceServicesListener);
		}
	}

	@Override
	protected void onPause() {
		CtUtilityLogger.i(TAG, "onPause()");
		super.onPause();
		if (mDeviceServices != null) {
			mDeviceServices.removeListener(mDeviceServicesListener);
		}
		try {
			// hide runs first; if the controller is null, the NullPointerException skips releasing
			// control and unregistering.
			mSpkProfilesController.hide();
			if (mDeviceServices.getActiveDevice() != null) {
				// Control is released and the callback client unregistered only while a device is
				// active.
				mLastUsedDeviceAddress = mDeviceServices.getActiveDevice()
						.deviceAddress();
				mDeviceServices.releaseControl();
				mDeviceServices.unRegisterClientForDeviceCallback(this);
			}
		} catch (NullPointerException e) {
			BasicMobileActivity.showDevicesPage(this);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}	
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	final View rootView = findViewById(R.id.layout_root);
    	CtUtilityView.unbindReferences(rootView);
    }
    
    @Override    
    public boolean onKeyDown(int keyCode, KeyEvent event)     
    {
       return super.onKeyDown(keyCode, event);       
    }
    
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Sets the bundle's class loader to this app's so parcelable values in it can be read
        // back.
        savedInstanceState.setClassLoader(getClass().getClassLoader());
    }
    
    private void showSpeakerXfiSettings() {
		Intent intent = new Intent(
				SpkProfileSelection2Activity.this,
				SpkSettingsPageActivity.class);
		// FLAG_ACTIVITY_NO_USER_ACTION keeps onUserLeaveHint from firing on this activity when the
		// settings screen starts.
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);
		startActivity(intent);
    }
    
	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}
	
	@Override
	public void onPageSelected(int arg0) {
	}
	
	class MyAdapter extends FragmentPagerAdapter {
		public MyAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public int getCount() {
			// Each time the pager asks for the count, this also sets indicator visibility: GONE at
			// exactly one page, VISIBLE otherwise, including zero.
			CtUtilityLogger.v(TAG, "getCount:" + mFragmentsCount);
			/*
			 * Show indicator if we have more than 1
			 */
			if(mFragmentsCount == 1) 
				mIndicator.setVisibility(View.GONE);
			else
				mIndicator.setVisibility(View.VISIBLE);
			
			return mFragmentsCount;
		}
		@Override
		public Fragment getItem(int position) {
			// Creates any missing pages up to position, each built with its own index; e.g.
			// getItem(2) on an empty cache creates pages 0, 1 and 2 and returns the last.
			while (mPageFragments.size() <= position) {
				BaseSizeDetectionFragment defaultPage = null;
				defaultPage = FragmentSpkProfileSelection2Page.newInstance((mPageFragments.size())); 
				mPageFragments.add(defaultPage);
			}
			return mPageFragments.get(position);
		}
	}
	
	private void handleControlPermissionRevoke() {
		ControlRevokedDialog.show(this);
	}

	private void handleDeviceDisconnected() {
		CtUtilityToast.MessageBox(getApplicationContext(),
				getResources().getString(R.string.msg_device_disconnected));
		BasicMobileActivity.showDevicesPage(this);
	}

	private void handleRFCommConnectFailure() {
		// mDeviceServices is non-null here because the listener is only added after a null check.
		mDeviceServices.setRfcommFailed(true);
		mDeviceServices.setRFcommFailFromDeviceMainPage(false);
		BasicMobileActivity.showDevicesPage(this);
	}
	
	final Listener mDeviceServicesListener = new Listener() {
		public void eventCallback(DeviceEvent devEvent) {
			CtUtilityLogger.i(TAG, "eventCallback - " + devEvent);
			// ControlStateError is treated the same as an RFCOMM connect failure; other events are
			// ignored.
			switch (devEvent) {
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
    protected void onUserLeaveHint() {
	    super.onUserLeaveHint();
	    CtUtilityLogger.i(TAG, "OnUserLeaveHint()" );
	}
}
