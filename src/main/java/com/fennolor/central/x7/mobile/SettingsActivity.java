/*
 * Settings screen: a fragment pager of settings pages that opens and tracks a device connection
 * while in the foreground. On resume it connects only if there is an active device whose control
 * is not revoked, and requests control once the connection is open. mRFCommIsOpen records whether
 * that connect succeeded, and it decides whether onPause releases control. Disconnect and
 * device-ready events refresh the page the user is on through a static handler that holds the
 * activity weakly. RFCOMM failures and control-state errors only set failure flags on the device
 * services. The index of the current page comes from onPageSelected.
 */
package com.fennolor.central.x7.mobile;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.fennolor.central.x7.FragmentSettingsPage;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityView;
import com.fennolor.logic.device.DeviceEvent;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SettingsActivity extends FragmentActivity implements OnPageChangeListener {

	private static final String TAG = "SettingsActivity";
		
	private DeviceServices mDeviceServices;
	private ViewPager mPager;
	private BottomBarController mBottomBarController;
	private FragmentPagerAdapter mAdapter;
	private DeviceServices.Listener mDeviceServicesListener  = null;
	/**
	 * Static, and replaced in each onCreate; it holds the activity only through a weak reference,
	 * so a queued message does not keep the activity alive.
	 */
	private static StaticHandleDeviceEventHandler sStaticHandleDeviceEventHandler = null;
	
	private CirclePageIndicator mIndicator = null;
	
	private ArrayList<FragmentSettingsPage> mPageFragments = new ArrayList<FragmentSettingsPage>();
	private int mFragmentsCount			=  0;
	/**
	 * Updated by onPageSelected and starts at 0, the first page; the handler and onResume use it
	 * to pick the page to refresh.
	 */
	private int mCurrentFragmentIdx		=  0;

	/**
	 * True only after connectDevice returned true in onResume or handleDeviceReady; onPause and a
	 * disconnect clear it.
	 */
	private boolean	mRFCommIsOpen 		= false;
	private String	mLastUsedDeviceAddress	= null;
	
	// Refreshes the device specific features of the current page on device status changes.
	static class StaticHandleDeviceEventHandler extends Handler {
		private WeakReference<SettingsActivity> mTarget = null;
		
		StaticHandleDeviceEventHandler(SettingsActivity theActivity){
			mTarget = new WeakReference<SettingsActivity>(theActivity);
		}
		
		@Override
		public void handleMessage(Message theMsg){
			
			// If the activity has already been collected, the message is dropped without effect.
			SettingsActivity thisActivity = mTarget.get();
			if (thisActivity !=null) {
				thisActivity.mPageFragments
					.get(thisActivity.mCurrentFragmentIdx)
						.checkDeviceSpecificFeatures();	
				
			}
			
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		CtUtilityLogger.d(TAG, "onCreate()");
		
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
        mIndicator.setOnPageChangeListener(this);
	       
		// Created before the listener, so any event callback can post to it.
		sStaticHandleDeviceEventHandler = new StaticHandleDeviceEventHandler(this);
        
		AppServices.instance().init(getApplicationContext());
		mDeviceServices = AppServices.instance().deviceServices();
		
		mDeviceServicesListener = new DeviceServices.Listener() {

			/**
			 * UI Implementation for DeviceServices.Listener events
			 */
			@Override
			public void eventCallback(DeviceEvent event) {

				CtUtilityLogger.i(TAG, "eventCallback - " + event);
				switch (event) {
				
					case eDeviceEvent_ControlRevoke:
						handleControlPermissionRevoke();
						break;

					case eDeviceEvent_Disconnected:
						handleDeviceDisconnected();
						break;
						
					case eDeviceEvent_DeviceReady: 
						handleDeviceReady();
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
		titleTextView.setText(R.string.title_settings);
		
		mFragmentsCount  = 1;
        mAdapter.notifyDataSetChanged();
        
	}
	
	@Override
	protected void onResume() {
		
		CtUtilityLogger.d(TAG, "onResume()");
		
		super.onResume();
		
		// If control was revoked, no connection is attempted on resume, and the flag keeps its
		// current value.
		if ((mDeviceServices.getActiveDevice() != null) && (!mDeviceServices.isControlRevoked())){
			mDeviceServices.registerClientForDeviceCallback(this);
			mRFCommIsOpen = mDeviceServices.connectDevice();
			
			// Control is requested only over an open connection. A failed connect leaves
			// mRFCommIsOpen false, so onPause skips release and the client is released here.
			if (mRFCommIsOpen){
				mDeviceServices.requestControl();
				// Reload only if the active device differs from the last used one
				if (mLastUsedDeviceAddress != null) {
					if (!mLastUsedDeviceAddress.equals(mDeviceServices.getActiveDevice().deviceAddress())){
						// The bounds check is needed because pages exist only after getItem ran;
						// before that the list is empty and index 0 would be out of range.
						if ((mCurrentFragmentIdx >=0) && (mCurrentFragmentIdx < mPageFragments.size())){
							mPageFragments
							.get(mCurrentFragmentIdx)
								.checkDeviceSpecificFeatures();
						}
					}
				}
			} else {
				// Release client from device service, since onPause only does so once connected
				mDeviceServices.unRegisterClientForDeviceCallback(this);
			}
		}
		
		mDeviceServices.addListener(mDeviceServicesListener);
	}
	
	@Override
	protected void onPause() {
		
		CtUtilityLogger.v(TAG, "onPause()");
		
		super.onPause();
		
		// The flag is cleared first, so a second pause without a new connection releases nothing.
		if (mRFCommIsOpen){
			mRFCommIsOpen = false;
			if (mDeviceServices.getActiveDevice() != null){
				mLastUsedDeviceAddress	= mDeviceServices.getActiveDevice().deviceAddress();
				mDeviceServices.releaseControl();
	            mDeviceServices.unRegisterClientForDeviceCallback(this);
			}
		}
		
	    mDeviceServices.removeListener(mDeviceServicesListener);
	}
	
    @Override
    protected void onDestroy() {
        super.onDestroy();
        View root = findViewById(R.id.layout_root);
        CtUtilityView.unbindReferences(root);
    }

    
	private void handleControlPermissionRevoke(){
		ControlRevokedDialog.show(this);
		return;
	}

	/**
	 * Handle device disconnection event
	 */
	private void handleDeviceDisconnected(){
		CtUtilityLogger.d(TAG, "handle_DeviceDisconnected()");
		// Clearing the flag makes the next onPause skip releasing control and unregistering.
		mRFCommIsOpen	= false;
		
		if ((mCurrentFragmentIdx >=0) && (mCurrentFragmentIdx < mPageFragments.size())){
			// The refresh is posted to the handler rather than called directly; the handler does
			// not read the message value.
			sStaticHandleDeviceEventHandler.sendEmptyMessage(1);
		}
		
		return;
	}
	
	/**
	 * Handle Device Ready event
	 */
	private void handleDeviceReady(){
		
		// Registers and connects again on device ready; control is requested only if the connect
		// succeeded, but the current page is refreshed either way.
		mDeviceServices.registerClientForDeviceCallback(this);
		mRFCommIsOpen = mDeviceServices.connectDevice();
		
		if (mRFCommIsOpen){
			mDeviceServices.requestControl();
		}

		if ((mCurrentFragmentIdx >=0) && (mCurrentFragmentIdx < mPageFragments.size())){
			sStaticHandleDeviceEventHandler.sendEmptyMessage(1);
		}
		
		return;
	}
	
	
	/**
	 * Handle RFCOMM Connect Failure event
	 */
	private void handleRFCommConnectFailure (){
		// RFCOMM connect fail handler
		mDeviceServices.setRfcommFailed(true);
		mDeviceServices.setRFcommFailFromDeviceMainPage(false);
	}
	
	public void onPageScrollStateChanged(int arg0) {
		CtUtilityLogger.v(TAG, "onPageScrollStateChanged:" + arg0);
	}

	public void onPageScrolled(int arg0, float arg1, int arg2) {
		CtUtilityLogger.v(TAG, "onPageScrolled:" + arg0);
	}

	public void onPageSelected(int arg0) {
        CtUtilityLogger.v(TAG, "onPageSelected:" + arg0);
        // Stores the newly selected page so later device events refresh the page the user is on.
        mCurrentFragmentIdx		= arg0;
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
            if(mFragmentsCount == 1) {
            	// INVISIBLE hides the indicator but keeps its layout space.
            	mIndicator.setVisibility(View.INVISIBLE);            	
            }else {
            	mIndicator.setVisibility(View.VISIBLE);
            }
            return mFragmentsCount;
             
        }

        @Override
        public Fragment getItem(final int position) {
        	 
	   		// Adding a new element directly
	   		while(mPageFragments.size() <= position) {
	   			FragmentSettingsPage page = FragmentSettingsPage.newInstance(mPageFragments.size());
	   			mPageFragments.add(page);
	              
	   		}
   	
        	return mPageFragments.get(position);
           
        }
    }
	
	@Override
	public void onRestoreInstanceState(Bundle bundle){
		// Sets the bundle's class loader to this class's loader so its parcelables can be read;
		// super is not called.
		bundle.setClassLoader(getClass().getClassLoader());
	}
	
	@Override
	protected void onUserLeaveHint() {
	    //This hook was called when the Home key was pressed or an other activity was launched.
	    super.onUserLeaveHint();
	    
	    CtUtilityLogger.i(TAG, "OnUserLeaveHint()");
	}

}
