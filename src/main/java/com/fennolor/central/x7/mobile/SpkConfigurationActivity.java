/*
 * Shows one or two swipeable speaker pages, configuration settings and polarity setup, depending
 * on what the device services report as supported, plus a speakers/headphones switch with a
 * blocking overlay. onCreate builds the pager and its fragment list once. onResume registers this
 * activity for speaker-configuration updates and device events and requests control; onPause
 * removes those registrations and releases control. Speaker configuration callbacks are passed
 * through a static handler that holds a weak reference and refreshes the switch and overlay on the
 * handler's thread. Disconnection, connection failures and NullPointerExceptions during setup send
 * the user back to the devices page and finish this activity.
 */
package com.fennolor.central.x7.mobile;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import org.jraf.android.backport.switchwidget.Switch;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.BaseSizeDetectionFragment;
import com.fennolor.central.x7.BottomBarTab;
import com.fennolor.central.x7.ControlRevokedDialog;
import com.fennolor.central.x7.FragmentSpkPolarityPage;
import com.fennolor.central.x7.FragmentSpkSettingsPage;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.SpkConfigurationSettings;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityToast;
import com.fennolor.lib.utility.CtUtilityView;
import com.fennolor.logic.device.DeviceEvent;
import com.viewpagerindicator.CirclePageIndicator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SpkConfigurationActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, SpkConfigurationSettings.Listener
{
	private static final String TAG = "SpkConfigurationActivity";

	/**
	 * Shared by all instances and replaced on each onCreate, so configuration messages always
	 * reach the most recently created activity.
	 */
	private static StaticCallbackHandler sStaticCallbackHandler;
	/**
	 * Message code that StaticCallbackHandler reacts to; it ignores messages with any other code.
	 */
	private static final int SPEAKER_CONFIGURATION_CALLBACK = 1;
	/**
	 * Bundle key under which mPageSelection survives activity recreation.
	 */
	private static final String BUNDLE_SELECTION = "bundleSelection";
	private DeviceServices mDeviceServices = null;
	private ViewPager mPager;
	private CirclePageIndicator mIndicator = null;
	private RelativeLayout mBlockScreenLayout;

	private FragmentStatePagerAdapter mAdapter;

	private BottomBarController mBottomBarController;
	/**
	 * Filled once in onCreate and read by MyAdapter. Its size decides whether the tab row and page
	 * indicator are shown.
	 */
	private ArrayList<BaseSizeDetectionFragment> mPageFragments = new ArrayList<BaseSizeDetectionFragment>();

	private Button mCancelButton;
	private TextView mSpkSettings;
	private TextView mSpkPolarity;

	private LinearLayout mSpeakersButtonLayout;
	private Switch mSpkHpSwitch = null;
	private ImageView mSpkHpSwitchSpk = null;
	private ImageView mSpkHpSwitchHp = null;

	/**
	 * Address of the active device at the last onPause. onResume compares it to detect that a
	 * different device became active while this screen was hidden.
	 */
	private String mLastUsedDeviceAddress = null;
	/**
	 * Index of the current page, saved in onSaveInstanceState, read back in onCreate and applied
	 * in onStart.
	 */
	private int mPageSelection = 0;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try {
			if (savedInstanceState != null) {
				// The class loader is set before reading so the bundle can unparcel its contents
				// with this app's classes.
				savedInstanceState.setClassLoader(getClass().getClassLoader());
				mPageSelection = savedInstanceState.getInt(BUNDLE_SELECTION);
			}

			// Initialize the singletons so their instances can bind to the application context
			AppServices.instance().init(getApplicationContext());
			mDeviceServices = AppServices.instance().deviceServices();

			if(mDeviceServices != null)
			{
				setContentView(R.layout.speaker_configuration_view_mobile);
				// Must exist before updateSpeakerConfigurationUI or any settings callback can post
				// to it.
				sStaticCallbackHandler = new StaticCallbackHandler(this);

			    mBlockScreenLayout = (RelativeLayout)findViewById(R.id.layout_BlockScreen);
				// While visible, the clickable overlay consumes taps meant for the views beneath
				// it. It starts hidden and updateSpeakerConfigurationUI decides its state.
				mBlockScreenLayout.setClickable(true);
				mBlockScreenLayout.setVisibility(View.GONE);

				mSpeakersButtonLayout = (LinearLayout) findViewById(R.id.speakersButtons);

				mBottomBarController = new BottomBarController(this);
				mBottomBarController.initView(BottomBarTab.devices);
				mAdapter = new SpkConfigurationActivity.MyAdapter(getSupportFragmentManager());

				mPager = (ViewPager) findViewById(R.id.pager);
				mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);

				// There are at most two pages, so a limit of 1 keeps both pages alive while
				// swiping.
				mPager.setOffscreenPageLimit(1);
				mPager.setAdapter(mAdapter);
				mIndicator.setViewPager(mPager);
				// The listener is attached to the indicator rather than the pager because the
				// indicator takes over as the pager's page listener and forwards the events.
				mIndicator.setOnPageChangeListener(this);

				mSpkSettings = (TextView) findViewById(R.id.speakersSettings);
				mSpkPolarity = (TextView) findViewById(R.id.speakersPolarity);

				mCancelButton = (Button) findViewById(R.id.cancelButton);
				mCancelButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Visibility is driven by the polarity page through showCancelButton and
						// hideCancelButton below.
						mDeviceServices.spkSetupSettings().cancelSpeakerPolarityCalibration();
					}
				});

				mSpkHpSwitch = (org.jraf.android.backport.switchwidget.Switch) findViewById(R.id.spk_hp_switch);
				mSpkHpSwitchSpk = (ImageView) findViewById(R.id.spk_hp_switch_spk);
				mSpkHpSwitchHp = (ImageView) findViewById(R.id.spk_hp_switch_hp);
				mSpkHpSwitch.setOnCheckedChangeListener(mSpkHpSwitchOnCheckChangedListener);

				// The settings page is added only when the device supports it, so it takes index 0
				// whenever present.
				if(mDeviceServices.spkConfigurationSettings().supportSpeakerConfiguration())	{
					mPageFragments.add(FragmentSpkSettingsPage.newInstance(0));
					mSpkSettings.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mPager.setCurrentItem(0, false);
							// Forces the adapter to refresh after jumping straight to the page
							// without animation.
							mAdapter.notifyDataSetChanged();
						}
					});
				}

				if(mDeviceServices.spkSetupSettings().supportSpeakerSetup()) {
					FragmentSpkPolarityPage spkPolarityPage = FragmentSpkPolarityPage.newInstance(0);

					// The polarity page reports when a calibration can be cancelled, and the
					// activity-level cancel button follows it.
					spkPolarityPage.setListener(new FragmentSpkPolarityPage.Listener() {

						@Override
						public void showCancelButton()
						{
							CtUtilityLogger.i(TAG, "showCancelButton()");
							mCancelButton.setVisibility(View.VISIBLE);
						}

						@Override
						public void hideCancelButton()
						{
							CtUtilityLogger.i(TAG, "hideCancelButton()");
							mCancelButton.setVisibility(View.GONE);
						}

					});

					mPageFragments.add(spkPolarityPage);
					mSpkPolarity.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mPager.setCurrentItem(1, false);
							mAdapter.notifyDataSetChanged();
						}
					});
				}
				// With a single page there is nothing to switch between, so the tab row and
				// indicator are hidden.
				if(mPageFragments.size() > 1)
				{
					mSpeakersButtonLayout.setVisibility(View.VISIBLE);
					mIndicator.setVisibility(View.VISIBLE);
				}
				else
				{
					mSpeakersButtonLayout.setVisibility(View.GONE);
					mIndicator.setVisibility(View.GONE);
				}

				// Sets the switch and overlay state before any configuration callback arrives.
				updateSpeakerConfigurationUI();
			}
			else
			{
				// App services is already stopped somehow
				showDevicesPage();
			}
		}
		catch (NullPointerException e)
		{
			// Any null reference during setup, such as a missing service or view, is logged, and
			// the user leaves this screen.
			CtUtilityLogger.e(TAG, e.getMessage());

			// Leave this activity and return to the devices page
			showDevicesPage();
		}
	}

	@Override
	protected void onStart()
	{
		CtUtilityLogger.v(TAG, "onStart()");
		super.onStart();

		// The settings tab is highlighted by default. onPageSelected moves the highlight when the
		// page changes.
		mSpkSettings.setSelected(true);

		// Restores the page saved before recreation, or 0 on a fresh start, without animation.
		mPager.setCurrentItem(mPageSelection, false);
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onResume()
	{
		CtUtilityLogger.v(TAG, "onResume()");
		super.onResume();

		try{
			// There should now be an active device
			if (mDeviceServices.getActiveDevice() != null) {
				// If another device is now active, this screen's state belongs to the old device,
				// so the user is sent back to the devices page.
				if (mLastUsedDeviceAddress != null &&
						!mLastUsedDeviceAddress.equals(mDeviceServices.getActiveDevice().deviceAddress())) {
					showDevicesPage();
					finish();
				}

				// Paired with removeListener in onPause, so updates are received only while the
				// activity is in the foreground.
				mDeviceServices.spkConfigurationSettings().addListener(this);

				//register client for device callbacks
				mDeviceServices.registerClientForDeviceCallback(this);
				// Control is requested on every resume and released in onPause. A later revoke
				// arrives as eDeviceEvent_ControlRevoke.
				mDeviceServices.requestControl();
			} else {
				// App services is already stopped somehow
				showDevicesPage();
			}
		}catch(NullPointerException e){
			showDevicesPage();
		}

		// Added outside the try block, so device events are received even when the fallback path
		// ran. It is removed first thing in onPause.
		mDeviceServices.addListener(mDeviceServicesListener);
	}

	@Override
	protected void onPause()
	{
		CtUtilityLogger.v(TAG, "onPause()");
		super.onPause();
		mDeviceServices.removeListener(mDeviceServicesListener);

		try{
			if (mDeviceServices.getActiveDevice() != null) {
				// Remembered so onResume can tell whether the active device changed in the
				// meantime.
				mLastUsedDeviceAddress = mDeviceServices.getActiveDevice().deviceAddress();

				// Releases the control that onResume requested.
				mDeviceServices.releaseControl();


				//Unregister client for device callbacks
				mDeviceServices.unRegisterClientForDeviceCallback(this);


				mDeviceServices.spkConfigurationSettings().removeListener(this);
			}
		}catch(NullPointerException e){
			showDevicesPage();
		}
	}

	@Override
	protected void onStop()
	{
		CtUtilityLogger.i(TAG, "onStop()");
		super.onStop();
	}

	@Override
	protected void onDestroy()
	{
		CtUtilityLogger.i(TAG, "onDestroy()");
		CtUtilityView.unbindReferences(findViewById(R.id.layout_root));
		super.onDestroy();
	}

	@Override
    public void onSaveInstanceState(Bundle outState) {
        CtUtilityLogger.v(TAG, "onSaveInstanceState()");

        // Stores the current page before the superclass saves fragment state.
        outState.putInt(BUNDLE_SELECTION, mPageSelection);

        super.onSaveInstanceState(outState);
    }

	/**
	 * Checked selects headphones mode and unchecked selects speakers mode. It is detached
	 * temporarily during programmatic updates.
	 */
	private CompoundButton.OnCheckedChangeListener mSpkHpSwitchOnCheckChangedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked) {
				mDeviceServices.spkConfigurationSettings().setHeadphonesMode();
			} else {
				mDeviceServices.spkConfigurationSettings().setSpeakersMode();
			}
		}
	};

	private void updateSpeakerConfigurationUI()
	{
		// The overlay stays hidden when speaker model selection is supported or the device is
		// already in speakers mode. Otherwise the switch is synced from the device and the overlay
		// covers the pages.
		if (mDeviceServices.spkConfigurationSettings().supportSpeakerModelSelectionControl() ||
				mDeviceServices.spkConfigurationSettings().isSpeakersMode()) {
			mBlockScreenLayout.setVisibility(View.GONE);
		} else {
			final boolean checked = mDeviceServices.spkConfigurationSettings().isHeadphonesMode();
			final boolean enabled = mDeviceServices.spkConfigurationSettings().isSpeakersHeadphoneModeEnabled();

			CtUtilityLogger.d(TAG, "spkHpSwitchUpdate() - " + "checked: " + checked + ", enabled: " + enabled);

			// Detaching the listener keeps setChecked from sending the mode that was just read
			// back to the device.
			mSpkHpSwitch.setOnCheckedChangeListener(null);
			mSpkHpSwitch.setChecked(checked);
			mSpkHpSwitch.setEnabled(enabled);
			mSpkHpSwitch.setOnCheckedChangeListener(mSpkHpSwitchOnCheckChangedListener);

			mSpkHpSwitchSpk.setEnabled(enabled);
			mSpkHpSwitchHp.setEnabled(enabled);

			// The icon selection is updated only when the switch is enabled; when it is disabled,
			// the icons keep their previous selection and are only dimmed.
			if (enabled) {
				mSpkHpSwitchSpk.setSelected(!checked);
				mSpkHpSwitchHp.setSelected(checked);
			}

			mBlockScreenLayout.setVisibility(View.VISIBLE);
		}
	}

	private void handleControlPermissionRevoke(){
		ControlRevokedDialog.show(this);
	}

	private void handleDeviceDisconnected(){
		CtUtilityToast.MessageBox(getApplicationContext(), getResources().getString(R.string.msg_device_disconnected));

		showDevicesPage();
	}

	private void handleRFCommConnectFailure(){
		// These flags tell other screens that the RFCOMM connection failed, and that the failure
		// did not come from the device main page.
		mDeviceServices.setRfcommFailed(true);
		mDeviceServices.setRFcommFailFromDeviceMainPage(false);

		showDevicesPage();
	}

	// Handles device events reported by the device services
	final DeviceServices.Listener mDeviceServicesListener = new DeviceServices.Listener() {
		@Override
		public void eventCallback(DeviceEvent event)
		{
			CtUtilityLogger.i(TAG, "eventCallback - " + event );

			switch(event)
			{
			case eDeviceEvent_ControlRevoke:
				handleControlPermissionRevoke();
				break;
			case eDeviceEvent_Disconnected:
				handleDeviceDisconnected();
				break;
			case eDeviceEvent_RFCommConnectFailure:
			// A control state error is handled the same way as an RFCOMM connect failure.
			case eDeviceEvent_ControlStateError:
				handleRFCommConnectFailure();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void updateSpeakerConfiguration( SpkConfigurationSettings.SPEAKER_CONFIGURATION Configuration ){
		// The callback may arrive on another thread. Posting to the handler, which was created in
		// onCreate, moves the UI update onto the main thread.
		Message message = Message.obtain(sStaticCallbackHandler, SPEAKER_CONFIGURATION_CALLBACK, Configuration);
		sStaticCallbackHandler.sendMessage(message);
	}

	/**
	 * This and the following listener methods are ignored. Only a configuration change refreshes
	 * this screen.
	 */
	@Override
	public void updateSpeakerModel(short model) {
		// Do nothing
	}

	@Override
	public void updateSpeakerPreset(short preset) {
		// Do nothing
	}

	@Override
	public void updateHeadphoneHighGainEnable(boolean enabled) {
		// Do nothing
	}

	@Override
	public void updateSpeakerConfigurationChanged() {
		// Do nothing
	}

	@Override
	public void updateSpeakerPresetSupportChanged() {
		// Do nothing
	}

	@Override
	public void updatePowerAdapterHighWattageAvailable(boolean enabled) {
		// Do nothing
	}

	@Override
	public void updatePowerAdapterHighWattageEnable(boolean enabled) {
		// Do nothing
	}

	@Override
	public void updateSPDIFInDirectEnable(boolean enabled) {
		// Do nothing
	}

	@Override
	public void updateBassManagementEnable(boolean enabled) {
		// Do nothing
	}

	@Override
	public void updateBassManagementCrossoverFreq(int freq) {
		// Do nothing
	}

	@Override
	public void updateFullRangeFrontLeftRightEnable(boolean enabled) {
		// Do nothing
	}

	@Override
	public void updateBassManagementSubwooferBoostEnable(boolean enabled) {
		// Do nothing
	}

	@Override
	public void updateFullRangeRearLeftRightEnable(boolean enabled) {
		// Do nothing
	}

	@Override
	public void updateDirectModeEnable(boolean enabled) {
		// Do nothing
	}

	static class StaticCallbackHandler extends Handler
	{
		/**
		 * A weak reference keeps pending messages from holding a destroyed activity; messages that
		 * arrive after it is collected do nothing.
		 */
		private WeakReference<SpkConfigurationActivity> mTarget = null;
		StaticCallbackHandler(SpkConfigurationActivity target)
		{
			mTarget = new WeakReference<SpkConfigurationActivity>(target);
		}

		@Override
		public void handleMessage(Message msg)
		{
			SpkConfigurationActivity target = mTarget.get();
			if((target != null) && (msg.what == SPEAKER_CONFIGURATION_CALLBACK))
			{
				CtUtilityLogger.i(TAG, "handleMessage, SPEAKER_CONFIGURATION_CALLBACK");
				target.updateSpeakerConfigurationUI();
			}
		}
	};

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		CtUtilityLogger.i(TAG, "onPageSelected: " + position);
		// Recorded so the page survives recreation through onSaveInstanceState.
		mPageSelection = position;
		switch(position) {
			case 0:
				mSpkSettings.setSelected(true);
				mSpkPolarity.setSelected(false);

				// Returning to the settings page cancels any polarity calibration that was still
				// running.
				mDeviceServices.spkSetupSettings().cancelSpeakerPolarityCalibration();
				break;
			case 1:
				mSpkSettings.setSelected(false);
				mSpkPolarity.setSelected(true);
				break;
		}
	}

	/**
	 * Serves fragments from the pre-built mPageFragments list instead of creating them on demand,
	 * so getCount always matches that list.
	 */
	class MyAdapter extends FragmentStatePagerAdapter
	{
		public MyAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public int getCount()
		{
			return mPageFragments.size();
		}

		@Override
		public Fragment getItem(int i)
		{
			CtUtilityLogger.i(TAG, "Fragment getItem:" + i);
			return mPageFragments.get(i);
		}
	}

	private void showDevicesPage()
	{
		// Opens the devices page and finishes this activity, so pressing Back does not return
		// here.
		BasicMobileActivity.showDevicesPage(this);
        finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		// Only sets the class loader. The saved page index was already read in onCreate.
		savedInstanceState.setClassLoader(getClass().getClassLoader());
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		CtUtilityLogger.i(TAG, "OnUserLeaveHint()");
	}

}
