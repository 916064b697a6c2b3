/*
 * Presents an info pager with one page for each crystal voice setting the active device supports,
 * opened at the setting named in an intent extra. onCreate builds the list of setting keys from
 * the device's capabilities, and the adapter turns each key into an info page fragment. onResume
 * requests control, then moves the pager and the title to the requested setting. Left and right
 * buttons step through the pages and wrap around at either end. A missing setting extra or no
 * active device sends the user to the devices page.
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
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.CrystalVoice;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;

public class CrystalVoiceSettingsInfoActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {

	private static final String TAG = "CrystalVoiceSettingsInfoActivity";
	/**
	 * Intent extra key that holds the setting key to open first.
	 */
	private static final String PARAM_SETTINGS_INFO = "SETTINGNAME";
	private ViewPager mPager;
	private MyAdapter mAdapter;
	private CirclePageIndicator mIndicator;
	private DeviceServices mServices;
	private BottomBarController mBottomBarController;

	private TextView mSettingInfoTitle;
	private ImageButton mLeftButton;
	private ImageButton mRightButton;

	/**
	 * Setting keys in page order; page i shows the setting stored at index i.
	 */
	private ArrayList<Integer> mPageFragments = new ArrayList<Integer>();
	/**
	 * -1 means no setting was passed, in which case onResume leaves for the devices page.
	 */
	private int mSettingsInfo = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CtUtilityLogger.d(TAG, "onCreate()");
		setContentView(R.layout.mic_profiles_info_mobile);
	    
		mBottomBarController = new BottomBarController(this);
		mBottomBarController.initView(BottomBarTab.devices);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null){
			mSettingsInfo = extras.getInt(PARAM_SETTINGS_INFO);
		}
		
		mSettingInfoTitle = (TextView)findViewById(R.id.profileInfoTitle);
		mLeftButton = (ImageButton)findViewById(R.id.leftButton);
		mRightButton = (ImageButton)findViewById(R.id.rightButton);
	    mAdapter = new MyAdapter(getSupportFragmentManager());
	    mPager = (ViewPager)findViewById(R.id.pager);
	    mPager.setAdapter(mAdapter);
	    mIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
	    mIndicator.setViewPager(mPager);
	    mIndicator.setOnPageChangeListener(this);
	    // A NullPointerException raised while getting the services or building the list sends the
	    // user to the devices page instead.
	    try {
			AppServices.instance().init(getApplicationContext());
			mServices = AppServices.instance().deviceServices();
			
			CtUtilityLogger.i(TAG, "showCategory() ");
			initSettingsInfo();
		} catch (NullPointerException ex) {
			// Device services not available, go back to the devices page
			BottomBarController.showDevicesPage(this);
		}
	    
	    mLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps back and wraps around: from page 0 the index becomes the page count, and
				// the predecrement lands on the last page. With 3 pages, 0 goes to 2 and 2 goes to
				// 1.
				int pageIndexToSwitchTo = (mPager.getCurrentItem() > 0)? mPager.getCurrentItem() : mPager.getAdapter().getCount();
				mPager.setCurrentItem(--pageIndexToSwitchTo, false);
				mAdapter.notifyDataSetChanged();
			}
		});
	    
	    mRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps forward and wraps around: with 3 pages, 0 goes to 1 and 2 goes back to 0.
				int pageIndexToSwitchTo = (mPager.getCurrentItem() < (mPager.getAdapter().getCount()-1))? mPager.getCurrentItem()+1 : 0;
				mPager.setCurrentItem(pageIndexToSwitchTo, false);
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		CtUtilityLogger.d(TAG, "onResume()");
		try {
			// Needs both a setting from the intent and an active device; otherwise, or on a null
			// services reference, the devices page is shown.
			if (mSettingsInfo >= 0 && mServices.getActiveDevice() != null) {
				mServices.requestControl();
				setSettingInfoFragment(mSettingsInfo);
				setProfileInfoTitle(mSettingsInfo);
			} else {
				BasicMobileActivity.showDevicesPage(this);
			}
		} catch (NullPointerException e) {
			BasicMobileActivity.showDevicesPage(this);
		}
	}
	
	private class MyAdapter extends FragmentStatePagerAdapter {
		public MyAdapter(FragmentManager fm) {
	        super(fm);
	    }

		@Override
		public Fragment getItem(int position) {
			// Each page is a new fragment built from the setting key at that index.
			return FragmentCrystalVoiceSettingsInfoPage.newInstance(mPageFragments.get(position));
		}

		@Override
		public int getCount() {
			return mPageFragments.size();
		}
	}

	private void initSettingsInfo() {
		CtUtilityLogger.d(TAG, "initSettings()");
		// Each supported feature appends its key, so the order of these checks is the page order.
		if(mServices.crystalVoice().supportVoiceFX()){
			mPageFragments.add(CrystalVoice.Setting.lookupKey(CrystalVoice.Setting.MALCOLM_SUBFEATURE_VOICE_FX));
		}

		if(mServices.crystalVoice().supportMicSVM()){
			mPageFragments.add(CrystalVoice.Setting.lookupKey(CrystalVoice.Setting.MALCOLM_SUBFEATURE_MIC_SVM));
		}

		if(mServices.crystalVoice().supportNoiseReduction()){
			mPageFragments.add(CrystalVoice.Setting.lookupKey(CrystalVoice.Setting.MALCOLM_SUBFEATURE_NOISE_CANCELLATION));	
		}

		if(mServices.crystalVoice().supportAEC()){
			mPageFragments.add(CrystalVoice.Setting.lookupKey(CrystalVoice.Setting.MALCOLM_SUBFEATURE_AEC));	
		}

		if(mServices.crystalVoice().supportVoiceFocus()){
			mPageFragments.add(CrystalVoice.Setting.lookupKey(CrystalVoice.Setting.MALCOLM_SUBFEATURE_VOICE_FOCUS));	
		}

		if(mServices.crystalVoice().supportBTFarEndNoiseReduction()){
			mPageFragments.add(CrystalVoice.Setting.lookupKey(CrystalVoice.Setting.MALCOLM_SUBFEATURE_BT_FAREND_NOISE_REDUCTION));	
		}
		
	    // Dual-mic end firing gets a page only when voice focus is not supported.
	    if (mServices.crystalVoice().supportVoiceFocus() == false && mServices.crystalVoice().supportDualMicEndFiring()){
			mPageFragments.add(CrystalVoice.Setting.lookupKey(CrystalVoice.Setting.MALCOLM_SUBFEATURE_DUALMIC_END_FIRING));
	    }
	     if(mServices.crystalVoice().supportANC()){
	    	 mPageFragments.add(CrystalVoice.Setting.lookupKey(CrystalVoice.Setting.FEATURE_CONTROL_MASK_ANC));	
	     }
	}
	
	private void setSettingInfoFragment(int settingInfo) {
		CtUtilityLogger.d(TAG, "setSettingInfoFragment() : settingInfo " + settingInfo);
		// indexOf finds the page that holds this setting key; it gives -1 when the device did not
		// add that setting.
		mPager.setCurrentItem(mPageFragments.indexOf(settingInfo));
		mAdapter.notifyDataSetChanged();
	}
	
	private void setProfileInfoTitle(int settingsInfo){
		CtUtilityLogger.d(TAG, "setProfileInfoTitle() : settingsInfo " + settingsInfo);
		// Maps the key back to a setting; settings not listed here leave the title unchanged.
		switch(CrystalVoice.Setting.lookup(settingsInfo)){
		case MALCOLM_SUBFEATURE_VOICE_FX:
			mSettingInfoTitle.setText(getResources().getString(R.string.fx));
			break;
		case MALCOLM_SUBFEATURE_MIC_SVM:
			mSettingInfoTitle.setText(getResources().getString(R.string.smart_volume));
			break;
		case MALCOLM_SUBFEATURE_NOISE_CANCELLATION:
			mSettingInfoTitle.setText(getResources().getString(R.string.noise_reduction));
			break;
		case MALCOLM_SUBFEATURE_AEC:
			mSettingInfoTitle.setText(getResources().getString(R.string.aec));
			break;
		case MALCOLM_SUBFEATURE_VOICE_FOCUS:
			mSettingInfoTitle.setText(getResources().getString(R.string.voice_focus));
			break;
		case MALCOLM_SUBFEATURE_BT_FAREND_NOISE_REDUCTION:
			mSettingInfoTitle.setText(getResources().getString(R.string.bt_farend_noise_reduction));
			break;
		case MALCOLM_SUBFEATURE_DUALMIC_END_FIRING:
		    mSettingInfoTitle.setText(getResources().getString(R.string.dual_mic_end_firing));			
			break;
		case FEATURE_CONTROL_MASK_ANC:
		    mSettingInfoTitle.setText(getResources().getString(R.string.anc_title));			
			break;
		default:
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {
		// Keeps the title matched to whichever page the user swipes to.
		setProfileInfoTitle(mPageFragments.get(arg0));
	}
	
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		CtUtilityLogger.i(TAG, "OnUserLeaveHint()");
	}
}
