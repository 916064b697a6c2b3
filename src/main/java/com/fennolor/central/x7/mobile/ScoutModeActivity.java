/*
 * Scout-mode screen: a one-page fragment pager under a title bar with a bottom bar, tied to the
 * shared device services. On resume it sends the user to the devices page if there is no active
 * device or if the device differs from the one recorded at the last pause. Otherwise it registers
 * as a device-callback client and requests control. On pause it records the device address and
 * releases control. While the activity is between resume and pause, its listener routes device
 * events: a control revoke shows a dialog, and a disconnect or connection failure leads back to
 * the devices page.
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
import com.fennolor.central.x7.FragmentScoutModePage;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityView;
import com.fennolor.logic.device.DeviceEvent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class ScoutModeActivity extends FragmentActivity implements OnPageChangeListener{

	private static final String TAG = "ScoutModeActivity";
	
	private ViewPager mPager;

	private FragmentPagerAdapter mAdapter;
	private DeviceServices mDeviceServices ;
	private BottomBarController mBottomBarController;
	
	private DeviceServices.Listener 	mDeviceServicesListener		= null;
	private CirclePageIndicator 		mIndicator 					= null;

	/**
	 * Page fragments are created on demand by getItem, so the list index always equals the pager
	 * position.
	 */
	private ArrayList<FragmentScoutModePage> mPageFragments = new ArrayList<FragmentScoutModePage>();
	/**
	 * Page count reported to the pager; it stays 0 until the end of onCreate sets it to 1.
	 */
	private int mFragmentsCount	= 0;
	
	/**
	 * Set only in onPause while a device is active, so it is null on the first resume and the
	 * changed-device check is skipped then.
	 */
	private String	mLastUsedDeviceAddress	= null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
					
		setContentView(R.layout.activity_single_fragment_top_bottom_bar_mobile);

		// Setup Bottom View
		mBottomBarController	= new BottomBarController(this);
		mBottomBarController.initView(BottomBarTab.devices);
		
        mAdapter 		= new MyAdapter(getSupportFragmentManager());
        mPager 			= (ViewPager)findViewById(R.id.pager);
        mIndicator 		= (CirclePageIndicator)findViewById(R.id.indicator);
        
        mPager.setAdapter(mAdapter);
        mIndicator.setViewPager(mPager);
        // The listener is set on the indicator, which is bound to the pager, so page changes reach
        // this activity through the indicator.
        mIndicator.setOnPageChangeListener(this);
        
		// The application-wide services are initialised with the application context before the
		// device services are read from them.
		AppServices.instance().init(getApplicationContext());
		mDeviceServices = AppServices.instance().deviceServices();
		
		mDeviceServicesListener = new DeviceServices.Listener() {
			
			@Override
			public void eventCallback(DeviceEvent event) {

				CtUtilityLogger.i(TAG, "eventCallback - " + event);
				// A control-state error is treated the same as an RFCOMM connect failure.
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
		
		// Set page title
		TextView titleTextView = (TextView)findViewById(R.id.titleText);
		titleTextView.setText(R.string.title_scoutmode);
		
		// One page is set and the adapter notified, so the pager builds page 0 and getCount hides
		// the indicator.
		mFragmentsCount  = 1;
        mAdapter.notifyDataSetChanged();

	}

	@Override
	protected void onResume() {
				
		super.onResume();
		
		// Example: paused with device A, resumed with device B, so the addresses differ and the
		// user is sent to the devices page and this activity finishes.
		if (mDeviceServices.getActiveDevice() != null){
			if (mLastUsedDeviceAddress != null) {
				if (!mLastUsedDeviceAddress.equals(mDeviceServices.getActiveDevice().deviceAddress())){
					handleDeviceDisconnected();
					finish();
				}
			}
			
			mDeviceServices.registerClientForDeviceCallback(this);
			mDeviceServices.requestControl();
		} else {
			// With no active device, neither registration nor a control request happens, and the
			// devices page is shown.
			handleDeviceDisconnected();
		}
		
		// Added on every resume and removed in onPause, so the same listener is never added twice
		// in a row by this activity.
		mDeviceServices.addListener(mDeviceServicesListener);
	}
	
	@Override
	protected void onPause() {
		
		super.onPause();
		
		// Without an active device nothing is released, and the last recorded address keeps its
		// earlier value.
		if (mDeviceServices.getActiveDevice() != null){
	    	mLastUsedDeviceAddress	= mDeviceServices.getActiveDevice().deviceAddress();
			mDeviceServices.releaseControl();
	        mDeviceServices.unRegisterClientForDeviceCallback(this);
		}
		
	    mDeviceServices.removeListener(mDeviceServicesListener);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        View root = findViewById(R.id.layout_root);
        // Releases the references held by the view tree under the layout root once the activity is
        // destroyed.
        CtUtilityView.unbindReferences(root);
    }

    
	private void handleControlPermissionRevoke(){
		ControlRevokedDialog.show(this);
	}

	private void handleDeviceDisconnected(){
		CtUtilityLogger.d(TAG, "handle_DeviceDisconnected()");
		// Shared by the disconnect path and the resume path, and also used after RFCOMM failures.
		BottomBarController.showDevicesPage(this);
	}
	
	private void handleRFCommConnectFailure (){
		// RFCOMM connect fail handler
		mDeviceServices.setRfcommFailed(true);
		mDeviceServices.setRFcommFailFromDeviceMainPage(false);
		BottomBarController.showDevicesPage(this);
	}
	
	
	public void onPageScrollStateChanged(int arg0) {
		CtUtilityLogger.v(TAG, "onPageScrollStateChanged:" + arg0);
	}

	public void onPageScrolled(int arg0, float arg1, int arg2) {
		CtUtilityLogger.v(TAG, "onPageScrolled:" + arg0);
	}

	public void onPageSelected(int arg0) {
        CtUtilityLogger.v(TAG, "onPageSelected:" + arg0);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		return super.onKeyDown(keyCode,event);
	}

	class MyAdapter extends FragmentPagerAdapter {
		
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }
		
        @Override
        public int getCount() {
            CtUtilityLogger.v(TAG, "getCount:" + mFragmentsCount);
            
            // Exactly one page hides the indicator and frees its space; any other count, zero
            // included, shows it.
            if(mFragmentsCount == 1) {
            	mIndicator.setVisibility(View.GONE);            	
            }else {
            	mIndicator.setVisibility(View.VISIBLE);
            }
            return mFragmentsCount;
        }

        @Override
        public Fragment getItem(final int position) {
        	 
        		// Adding a new element directly
        		while(mPageFragments.size() <= position) {
        			FragmentScoutModePage page = FragmentScoutModePage.newInstance(mPageFragments.size());
        			mPageFragments.add(page);
                   
        		}
        	
        	return mPageFragments.get(position);
            
        }
}
	
	
	@Override
	public void onRestoreInstanceState(Bundle bundle){
		// Only sets the bundle's class loader to this class's loader so its parcelables can be
		// unmarshalled; super is not called here.
		bundle.setClassLoader(getClass().getClassLoader());
	}

	
	@Override
	protected void onUserLeaveHint() {
	    //This hook was called when the Home key was pressed or an other activity was launched.
	    super.onUserLeaveHint();
	    
	    CtUtilityLogger.i(TAG, "OnUserLeaveHint()");
	}
	
}
