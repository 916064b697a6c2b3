/*
 * Drives the tablet's left-hand menu: a feature list whose entries follow the connected device's
 * exposed features, a device-name panel, a speaker/headphone switch, a master volume slider with
 * mute button, and a retry button for the RFComm link. Device and settings callbacks become
 * Messages on three static Handlers that hold weak references to the fragment, so view changes run
 * on the handler's thread and are skipped once the fragment is gone. updateUI picks the connected
 * layout or the default menu from the active device and the flag set by setRFCommOpen. The chosen
 * feature is reported to the host through Listener as a bit mask. Listeners are registered in
 * onResume and removed in onPause, and views exist only after createLayout has set mViewCreated.
 */
package com.fennolor.central.x7.tablet;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import org.jraf.android.backport.switchwidget.Switch;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.fennolor.central.widget.OnThumbSeekBarChangeListener;
import com.fennolor.central.widget.ThumbSeekBar;
import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.BaseSizeDetectionFragment;
import com.fennolor.central.x7.BluetoothDevice;
import com.fennolor.central.x7.BluetoothDeviceManager;
import com.fennolor.central.x7.MainFeatureItem;
import com.fennolor.central.x7.MainFeatureItemAdapter;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.SCDevice;
import com.fennolor.central.x7.device.BatteryMonitor;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.MasterVolumeMute;
import com.fennolor.central.x7.device.SpkConfigurationSettings;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilityMath;

import java.lang.ref.WeakReference;

/**
 * Left menu fragment; the connected layout appears only after the host has called
 * setRFCommOpen(true) and then updateUI, and a Listener must be set for selections and retry taps
 * to reach the host.
 */
public class FragmentLeftMenu extends BaseSizeDetectionFragment
{
	/**
	 * Callbacks to the host. onItemSelected gets one feature mask, or NO_SELECTION (0) when the
	 * remembered mask is not in the current list. onShowRetryButton follows a show or hide of the
	 * retry button by about 500 ms. onRetryRFCommConnection follows a tap on that button.
	 */
	interface Listener
	{
		void onItemSelected(int itemMask);
		void onShowRetryButton(boolean isShow);
		void onRetryRFCommConnection();
	}

	// CONSTANTS
	private static final String TAG = "FragmentLeftMenu";
	/**
	 * Selection forced when a device first becomes connected (see showDeviceConnectedUI); the
	 * Bluetooth mask below is the fallback when no device, or a different one, is active.
	 */
	private static final int DEFAULT_SELECTION_X7_CONNECTED = MainFeatureItem.ITEM_MASK_SPEAKER_PROFILE;	
	private static final int DEFAULT_SELECTION_X7_NOT_CONNECTED = MainFeatureItem.ITEM_MASK_BLUETOOTH;
	/**
	 * Zero mask matches no item, so it also means "nothing selected" in mask tests such as the one
	 * in showDefaultFeatureMenu.
	 */
	private static final int NO_SELECTION = 0;
	/**
	 * Delay in ms before the host hears of a retry button show or hide; a newer request queued
	 * within it suppresses the older one's notice.
	 */
	private static final int RETRY_UI_MSG_DELAY = 500;
	/**
	 * What codes for StaticHandler; the other two handlers do not use these.
	 */
	private static final int MSG_UPDATE_FEATURE_EXPOSED 		= 1;
	private static final int MSG_NOTIFY_RETRY_SHOWN 		= 2;
	private static final int MSG_NOTIFY_RETRY_HIDEN 		= 3;
	private static final String BUNDLE_SUPPORTED_DEVICE_CONNECTED = "bundleSupportedDeviceConnected";

	// Reference
	private static FragmentLeftMenu.StaticHandler 		sFragmentHandler = null;
	/**
	 * The handlers are static and shared by all instances; each onCreate replaces them, so they
	 * point at the most recently created fragment, while their weak references let a destroyed
	 * fragment be collected with messages still pending.
	 */
	private static FragmentLeftMenu.StaticMainFeatureHandler sStaticMainFeatureHandler = null;
	/**
	 * Created in newInstance and again in onCreate; masterMuteUpdate sends it 1 for muted and 0
	 * for unmuted.
	 */
	private static FragmentLeftMenu.StaticMasterMuteInitHandler sStaticMasterMuteInitHandler = null;
	private DeviceServices mDeviceServices = null;
	private MainFeatureItemAdapter mMainFeatureItemAdapter = null;
	private MainFeatureItemAdapter.Listener  mMainFeatureItemAdapterListener = null;
	private BatteryMonitor.Listener mBatteryControlListener = null;
	private AdapterView.OnItemClickListener mOnItemClickListener;

	private BluetoothDeviceManager.Listener mDeviceManagerListener;
	private BluetoothDeviceManager mDeviceManager = null;

	/**
	 * Host callback, may be null; every call through it checks first.
	 */
	private Listener mListener = null;

	private View mDevicePanel = null;
	private TextView mDeviceName = null;
	private ListView mListMainFeature = null;
	private MainFeatureListAdapter mListMainFeatureAdapter = null;
	/**
	 * True while the connected layout is shown; saved across recreation so a restored fragment
	 * does not force the default connected selection again.
	 */
	private boolean mSupportedDeviceConnected = false;
	private boolean mViewCreated = false;
	/**
	 * Bit mask of the selected item rather than a list position, so it stays valid when the list
	 * is rebuilt with other entries.
	 */
	private int mLastSelection = NO_SELECTION;

	// Volume Control
	private View mDeviceControlsView = null;

	// SpkHpSwitch
	private Switch mSpkHpSwitch = null;
	private ImageView mSpkHpSwitchSpk = null;
	private ImageView mSpkHpSwitchHp = null;

	private ViewGroup mVolumeWidget = null;
	private ToggleButton mSpkButton = null;
	private ThumbSeekBar mSBXSeekbarSpeakerVolume = null;

	private MasterVolumeMute mMasterVolumeMute = null;
	private MasterVolumeMute.Listener mMasterVolumeMuteListener = null;

	// Data
	private int mProgressLevel = 0;
	/**
	 * Last volume progress sent to the device; with mLockUpdate it decides whether device reports
	 * move the slider (see updateVolumeUI).
	 */
	private int mFinalProgress = 0;
	private boolean mLockUpdate = false;

	// retry rfcomm connection
	private boolean mIsRFCommOpen = false;
	private Button mRetryButton = null;
	private ImageView mDeviceDim = null;

	// Last used device address
	private String mLastUsedDeviceAddress = null;	



	/**
	 * Empty marker posted as Message.obj so StaticMainFeatureHandler knows to refresh the
	 * speaker/headphone switch.
	 */
	static private class SpkHpInfo
	{

	}

	/**
	 * Dispatches by the type of msg.obj: BatteryInfo updates the battery icon, SpkHpInfo refreshes
	 * the switch, and Integer payloads do nothing.
	 */
	static class StaticMainFeatureHandler extends Handler
	{
		private WeakReference<FragmentLeftMenu> mTarget = null;

		StaticMainFeatureHandler(FragmentLeftMenu target)
		{
			mTarget = new WeakReference<FragmentLeftMenu>(target);
		}

		@Override
		public void handleMessage(Message msg)
		{
			// Drops the message once the fragment has been collected.
			FragmentLeftMenu target = mTarget.get();
			if (target == null)
				return;

			if (msg.obj instanceof Integer)
			{}
			else if (msg.obj instanceof  BatteryInfo)
			{
				FragmentLeftMenu.BatteryInfo tempBatteryInfo = (FragmentLeftMenu.BatteryInfo) msg.obj;

				target.updateBatteryInfo(tempBatteryInfo.getBatteryLevel(), tempBatteryInfo.isBatteryIsLowBattery(), tempBatteryInfo.isBatteryIsCharging());
			}
			else if (msg.obj instanceof SpkHpInfo)
			{
				target.spkHpSwitchUpdate();
			}
		}
	}

	/**
	 * Replacing a non-null listener with another non-null one only logs a warning; passing null
	 * detaches the host.
	 */
	public void setListener(FragmentLeftMenu.Listener listener)
	{
		if (mListener != null && listener != null)
		{
			CtUtilityLogger.w(TAG, "setListener() - changing listener without first setting to null");
		}

		mListener = listener;
	}

	/**
	 * num and the tablet layout go to initNewInstance in the base class; createLayout later
	 * receives the inflated view.
	 */
	static FragmentLeftMenu newInstance(int num)
	{
		FragmentLeftMenu instance = new FragmentLeftMenu();
		sStaticMasterMuteInitHandler = new FragmentLeftMenu.StaticMasterMuteInitHandler(instance);

		initNewInstance(instance, num, R.layout.fragment_main_items_tablet);

		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Services are initialised with the application context before any of them is fetched
		// below.
		AppServices.instance().init(getActivity().getApplicationContext());

		sFragmentHandler = new FragmentLeftMenu.StaticHandler(this);
		sStaticMasterMuteInitHandler = new FragmentLeftMenu.StaticMasterMuteInitHandler(this);
		mDeviceServices = AppServices.instance().deviceServices();
		mMainFeatureItemAdapter = MainFeatureItemAdapter.instance();
		mMainFeatureItemAdapter.init();

		mMainFeatureItemAdapterListener = new MainFeatureItemAdapter.Listener()
		{
			@Override
			public void itemMaskUpdate(int itemMask)
			{
				// Each mask change posts MSG_UPDATE_FEATURE_EXPOSED a second ahead, and the
				// handler rebuilds only for the last of a burst, so five updates within one second
				// give a single updateItemView.
				sFragmentHandler.sendEmptyMessageDelayed(FragmentLeftMenu.MSG_UPDATE_FEATURE_EXPOSED, 1000);
				// The battery listener is attached as soon as the mask reports the battery
				// feature, not only in onResume.
				if ((itemMask & MainFeatureItem.ITEM_MASK_BATTERY) == MainFeatureItem.ITEM_MASK_BATTERY)
				{
					mDeviceServices.batteryMonitor().addListener(mBatteryControlListener);
				}
			}
		};

		mMainFeatureItemAdapter.addListener(mMainFeatureItemAdapterListener);

		mDeviceManager = AppServices.instance().deviceManager();

		mDeviceManagerListener = new BluetoothDeviceManager.Listener()
		{

			@Override
			public void onEnableChanged()
			{
			}

			@Override
			public void onScanningStatusChanged(boolean isScanning)
			{
			}

			@Override
			public void onDeviceFound(BluetoothDevice device, boolean isNewDevice)
			{
			}

			@Override
			public void onDeviceListChanged()
			{
			}

			@Override
			public void onSelectionChanged()
			{
			}

			@Override
			public void onDeviceNameChanged(BluetoothDevice device)
			{
				// Renames only when the changed device is the connected one; mDeviceName is set
				// only once createLayout has run.
				BluetoothDevice selectedDevice = mDeviceManager.getConnectedDevice();
				if (selectedDevice != null && selectedDevice.equals(device))
				{
					String name = selectedDevice.displayName();
					mDeviceName.setText(name);
				}
			}
		};

		mBatteryControlListener = new BatteryMonitor.Listener()
		{
			@Override
			public void updateBatteryInfo(int batteryLevel, boolean isLowBattery, boolean isCharging)
			{
				// The values are wrapped in BatteryInfo and posted so updateBatteryInfo runs on
				// the handler's thread rather than the caller's.
				Message msg = sStaticMainFeatureHandler.obtainMessage();

				FragmentLeftMenu.BatteryInfo batteryInfo = new FragmentLeftMenu.BatteryInfo(batteryLevel, isLowBattery, isCharging);
				msg.obj = batteryInfo;

				sStaticMainFeatureHandler.sendMessage(msg);
			}
		};

		mOnItemClickListener = new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The tapped position is turned into a mask through the shared item adapter, and
				// the mask is what gets stored and reported.
				int itemMask = mMainFeatureItemAdapter.getItemMask(position);
				CtUtilityLogger.v(TAG, "Mask of item clicked:" + itemMask);

				CtUtilityLogger.i(TAG, "Last Selection Position: " + position);

				mLastSelection = itemMask; // remember selection by mask, not by position
				mListMainFeatureAdapter.updateSelectedItem(itemMask);

				if (mListener != null)
				{
					mListener.onItemSelected(itemMask);
				}
			}
		};

		// Built after the listeners that post to it but before onResume registers them.
		sStaticMainFeatureHandler = new FragmentLeftMenu.StaticMainFeatureHandler(this);

		mListMainFeatureAdapter = new MainFeatureListAdapter();

		// Only the connected flag is restored; the selection mask starts again at NO_SELECTION.
		if (savedInstanceState != null)
		{
			mSupportedDeviceConnected = savedInstanceState.getBoolean(BUNDLE_SUPPORTED_DEVICE_CONNECTED);
		}

		mMasterVolumeMute = new MasterVolumeMute(mDeviceServices);
		mMasterVolumeMuteListener = new MasterVolumeMute.Listener()
		{
			@Override
			public void progressBarLevelUpdate(int i)
			{
				updateVolumeUI(i);
				CtUtilityLogger.i(TAG, "m " + mProgressLevel + " a " + i);
			}

			@Override
			public void masterMuteUpdate(boolean mute)
			{
				// Sent as the message's what code rather than as an object, for
				// StaticMasterMuteInitHandler to turn back into a boolean.
				int status = mute ? 1 : 0; // 1 : mute , 0: unmute
				sStaticMasterMuteInitHandler.sendEmptyMessage(status);
			}
		};
	}

	/**
	 * Scales the level from the monitor's min..max onto icon indices 0..9 and passes that index
	 * with the charging flag to the list adapter.
	 */
	public void updateBatteryInfo(int batteryLevel, boolean isLowBattery, boolean isCharging)
	{
		// Map the battery level onto the battery icon index range 0..9
		int valueInRange = CtUtilityMath.getValueInRange(batteryLevel,
				mDeviceServices.batteryMonitor().batteryMinLevel(), mDeviceServices.batteryMonitor()
						.batteryMaxLevel(), 0, 9);

		mListMainFeatureAdapter.updateBatteryIcon(valueInRange, isCharging);
	}

	/**
	 * Finds the views, wires the list and retry button, and hides the device controls until a
	 * device connects; mViewCreated gates updateUI until this has run.
	 */
	@Override
	protected void createLayout(View view)
	{
		mDevicePanel = view.findViewById(R.id.device_panel);
		mDeviceName = (TextView) mDevicePanel.findViewById(R.id.deviceName);
		mListMainFeature = (ListView) view.findViewById(R.id.list_main_feature);
		mDeviceControlsView = view.findViewById(R.id.device_controls);

		mListMainFeature.setAdapter(mListMainFeatureAdapter);
		// A zero cache colour hint keeps the list background transparent while scrolling.
		mListMainFeature.setCacheColorHint(0);
		mListMainFeature.setOnItemClickListener(mOnItemClickListener);

		// Spk/Hp Switch
		spkHpSwitchInit(view);

		initVolumeViews(view);
		// Controls stay hidden until showDeviceConnectedUI makes them visible.
		deviceControlsSetVisible(false);

		// Retry Button
		mRetryButton = (Button) view.findViewById(R.id.connect_to_rfcomm);
		mRetryButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				retryRFCommConnection();
			}
		});

		mDeviceDim = (ImageView) view.findViewById(R.id.deviceScreenDim);

		mViewCreated = true;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		CtUtilityLogger.v(TAG, "onResume() - mMainFeatureItemAdapter:" + mMainFeatureItemAdapter);

		// Avoid displaying the retry button at device selection page, at first time
		// display the retry button
		hideRetryButton();
		// Asks the device services to query the device's features again each time the fragment
		// resumes.
		mDeviceServices.retryQueryDeviceFeatures();

		if (mDeviceServices.getActiveDevice() != null)
		{
			CtUtilityLogger.d(TAG, "active device present");
			// Reset MasterVolumeMute only if a different device is connected.
			// We do not need to re-initialize it when the same device is connected
			if (mLastUsedDeviceAddress != null &&
					!mLastUsedDeviceAddress.equals(mDeviceServices.getActiveDevice().deviceAddress())) {
				resetMasterVolumeMute();
			}

			if (mDeviceServices.batteryMonitor().supportBatteryControl())
			{
				mDeviceServices.batteryMonitor().addListener(mBatteryControlListener);
			}
		}
		else
		{
			CtUtilityLogger.d(TAG, "active device absent");
			// Without an active device the menu falls back to the default layout straight away.
			updateUI();
		}

		// Undone in onPause; the item adapter listener is also added once in onCreate.
		mMainFeatureItemAdapter.addListener(mMainFeatureItemAdapterListener);
		mDeviceManager.addListener(mDeviceManagerListener);
		mMasterVolumeMute.addListener(mMasterVolumeMuteListener);
	}

	/**
	 * Change the visibility of retry button, Delay Async to avoid displaying when activity has not launched yet.
	 */
	public void showRetryButton()
	{
		CtUtilityLogger.v(TAG, "showRetryButton()");
		mRetryButton.setEnabled(true);
		mRetryButton.setVisibility(View.VISIBLE);
		mDeviceDim.setVisibility(View.VISIBLE);
		// The host is told only after the delay, and only if no other show or hide is queued by
		// then.
		sFragmentHandler.sendEmptyMessageDelayed(MSG_NOTIFY_RETRY_SHOWN, RETRY_UI_MSG_DELAY);
	}

	/**
	 * Change the visibility of retry button, Delay Async to avoid hiding retry button while the activity is still alive.
	 */
	public void hideRetryButton()
	{
		CtUtilityLogger.v(TAG, "hideRetryButton()");

		mRetryButton.setVisibility(View.GONE);
		mDeviceDim.setVisibility(View.INVISIBLE);
		// Same delayed notice as showRetryButton, reporting false to the host.
		sFragmentHandler.sendEmptyMessageDelayed(MSG_NOTIFY_RETRY_HIDEN, RETRY_UI_MSG_DELAY);
	}


	@Override
	public void onPause()
	{
		super.onPause();
		CtUtilityLogger.v(TAG, "onPause()");
		mMainFeatureItemAdapter.removeListener(mMainFeatureItemAdapterListener);
		mMasterVolumeMute.removeListener(mMasterVolumeMuteListener);

		// Reset the last used device if there are no devices connected.
		// Otherwise, keep track of it, so that we do not mistake it for
		// a new connection when it is resumed.
		SCDevice activeDevice = mDeviceServices.getActiveDevice();
		// The address kept here lets onResume tell the same device from a new one.
		if (activeDevice == null) {
			mLastUsedDeviceAddress = null;
		} else {
			mLastUsedDeviceAddress = activeDevice.deviceAddress();
		}
		// Removes what onResume registered, with the battery listener only when battery control is
		// supported.
		mDeviceManager.removeListener(mDeviceManagerListener);
		if (mDeviceServices.batteryMonitor().supportBatteryControl())
		{
			mDeviceServices.batteryMonitor().removeListener(mBatteryControlListener);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		CtUtilityLogger.v(TAG, "onDestroy()");
		// Removes the settings listener that spkHpSwitchInit added in createLayout.
		spkHpSwitchUninit();
		mMasterVolumeMute.removeListener(mMasterVolumeMuteListener);
		mMainFeatureItemAdapter.uninit();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		bundle.putBoolean(BUNDLE_SUPPORTED_DEVICE_CONNECTED, mSupportedDeviceConnected);
	}

	/**
	 * Does nothing before createLayout. The name panel follows the connected device, while the
	 * connected menu needs both an active device and an open RFComm link.
	 */
	public void updateUI()
	{
		CtUtilityLogger.v(TAG, "updateUI() - view created:" + mViewCreated);

		if (mViewCreated)
		{
			SCDevice deviceInfo = mDeviceServices.getConnectedDevice();

			if (deviceInfo != null)
			{
				String name = deviceInfo.displayName();
				mDeviceName.setText(name);
			}
			else
			{
				showNoDevicePanel();
			}

			if (mDeviceServices.getActiveDevice() != null && mIsRFCommOpen)
			{
				showDeviceConnectedUI();
			}
			else
			{
				showDefaultFeatureMenu();
			}
		}
	}

	/**
	 * On the move into the connected state the selection jumps to the speaker-profile item; later
	 * calls while already connected keep the user's choice, and if that item is not listed the
	 * host gets NO_SELECTION.
	 */
	private void showDeviceConnectedUI()
	{
		mMainFeatureItemAdapter.initFeatureListCheck();
		updateItemView();	// Update Item in the list

		if (mSupportedDeviceConnected == false)
		{
			mLastSelection = DEFAULT_SELECTION_X7_CONNECTED;
			mListMainFeatureAdapter.updateSelectedItem(mLastSelection);
			if (mListener != null)
			{
				if(mListMainFeatureAdapter.getSelectedItemPosition(mLastSelection) != -1)
				{
					mListener.onItemSelected(mLastSelection);
				}
				else
				{
					CtUtilityLogger.wtf(TAG, "showDeviceConnectedUI() - Cannot find default selection");
					mListener.onItemSelected(NO_SELECTION);
				}
			}
		}

		// Set last so the next call sees the connected state and skips the forced default
		// selection.
		deviceControlsSetVisible(true);
		mSupportedDeviceConnected = true;
	}

	private void deviceControlsSetVisible(boolean visible)
	{
		mDeviceControlsView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	public void showNoDevicePanel()
	{
		CtUtilityLogger.v(TAG, "showNoDevicePanel()");
		mDeviceName.setText(getResources().getString(R.string.mobile_device));
	}

	/**
	 * Resets the feature list, keeps or replaces the selection, then clears the connected flag,
	 * controls and volume state. Example: the last selection is the speaker-profile mask and the
	 * device disconnects; the active device is null and the mask shares no bits with Bluetooth or
	 * Setting, so the selection becomes Bluetooth. Had it been Setting, or had the same device
	 * still been active, it would be kept.
	 */
	public void showDefaultFeatureMenu()
	{
		CtUtilityLogger.v(TAG, "showDefaultFeatureMenu()");
		mMainFeatureItemAdapter.resetFeatureList();
		updateItemView();

		SCDevice activeDevice = mDeviceServices.getActiveDevice();
		if ((activeDevice == null || !activeDevice.deviceAddress().equals(mLastUsedDeviceAddress)) &&
				(mLastSelection & (MainFeatureItem.ITEM_MASK_BLUETOOTH | MainFeatureItem.ITEM_MASK_SETTING)) == NO_SELECTION) {
			mLastSelection = DEFAULT_SELECTION_X7_NOT_CONNECTED;
		}
		mListMainFeatureAdapter.updateSelectedItem(mLastSelection);

		if (mListener != null)
		{
			if(mListMainFeatureAdapter.getSelectedItemPosition(mLastSelection) != -1)
			{
				mListener.onItemSelected(mLastSelection);
			}
			else
			{
				mListener.onItemSelected(NO_SELECTION);
			}
		}

		mSupportedDeviceConnected = false;
		deviceControlsSetVisible(false);
		// Volume state is reset before the widget is updated, which hides it while RFComm is
		// closed.
		resetMasterVolumeMute();
		updateVolumeWidgetUI();
	}

	@Override
	protected void redrawMainItemLayout()
	{
		CtUtilityLogger.v(TAG, "redrawMainItemLayout()");
		// Only finds and logs the shorter side of the fragment, e.g. 800 by 600 gives 600; nothing
		// is redrawn here.
		final int shorterSizeLen = mFragmentWidth > mFragmentHeight ? mFragmentHeight
				: mFragmentWidth;
		CtUtilityLogger.i(TAG, "shorterSizeLen:" + shorterSizeLen);
	}

	/**
	 * Synchronized on the fragment; logs the full mask as eight hex digits and invalidates the
	 * list only when the list adapter reports that its entries changed.
	 */
	private synchronized void updateItemView()
	{
		CtUtilityLogger.i(TAG, "updateItemView() - "
				+ String.format("%08x",
						mMainFeatureItemAdapter.getAllItemMask()));
		if (mListMainFeatureAdapter.updateFeatureList(mMainFeatureItemAdapter))
		{
			CtUtilityLogger.i(TAG, "updateItemView() - invalidate list");
			mListMainFeature.invalidate();
		}
	}

	/**
	 * Registers for speaker configuration changes, requests the current configuration, and shows
	 * whatever state is already known.
	 */
	private void spkHpSwitchInit(View fragmentLeftMenuLayoutView)
	{
		mSpkHpSwitch = (Switch)fragmentLeftMenuLayoutView.findViewById(R.id.spk_hp_switch);
		mSpkHpSwitchSpk = (ImageView) fragmentLeftMenuLayoutView.findViewById(R.id.spk_hp_switch_spk);
		mSpkHpSwitchHp = (ImageView) fragmentLeftMenuLayoutView.findViewById(R.id.spk_hp_switch_hp);

		mSpkHpSwitch.setOnCheckedChangeListener(mSpkHpSwitchOnCheckChangedListener);

		mDeviceServices.spkConfigurationSettings().addListener(mSpkHpSwitchSettingsListener);

		mDeviceServices.spkConfigurationSettings().getSpeakerConfiguration();

		spkHpSwitchUpdate();
	}

	private void spkHpSwitchUninit()
	{
		mDeviceServices.spkConfigurationSettings().removeListener(mSpkHpSwitchSettingsListener);
	}

	private void spkHpSwitchUpdate()
	{
		if (mSpkHpSwitch != null)
		{
			boolean checked = mDeviceServices.spkConfigurationSettings().isHeadphonesMode();
			boolean enabled = mDeviceServices.spkConfigurationSettings().isSpeakersHeadphoneModeEnabled();
			CtUtilityLogger.d(TAG, "spkHpSwitchUpdate() - checked: " + checked + ", enabled: " + enabled);
			// The listener is detached while the device's state is applied so that this update is
			// not sent back as a setHeadphonesMode or setSpeakersMode call.
			mSpkHpSwitch.setOnCheckedChangeListener(null);
			mSpkHpSwitch.setChecked(checked);
			mSpkHpSwitch.setEnabled(enabled);
			mSpkHpSwitch.setOnCheckedChangeListener(mSpkHpSwitchOnCheckChangedListener);

			mSpkHpSwitchSpk.setEnabled(enabled);
			mSpkHpSwitchHp.setEnabled(enabled);
			// Icon highlighting changes only while enabled; disabled icons keep their last
			// selected state.
			if (enabled)
			{
				mSpkHpSwitchSpk.setSelected(!checked);
				mSpkHpSwitchHp.setSelected(checked);
			}
		}
	}

	/**
	 * Only the two speaker configuration callbacks act; both post a SpkHpInfo so the switch
	 * refresh runs on the handler's thread.
	 */
	private SpkConfigurationSettings.Listener mSpkHpSwitchSettingsListener = new SpkConfigurationSettings.Listener()
	{
		private void notifySwitchUpdate()
		{
			Message msg = sStaticMainFeatureHandler.obtainMessage();
			FragmentLeftMenu.SpkHpInfo tempSpkHpInfo = new FragmentLeftMenu.SpkHpInfo();
			msg.obj = tempSpkHpInfo;
			sStaticMainFeatureHandler.sendMessage(msg);
		}
		@Override
		public void updateSpeakerPresetSupportChanged()
		{

		}

		@Override
		public void updateBassManagementCrossoverFreq(int _nFreq)
		{

		}

		@Override
		public void updatePowerAdapterHighWattageAvailable(boolean isAvail)
		{

		}

		@Override
		public void updatePowerAdapterHighWattageEnable(boolean isEnable)
		{

		}
		@Override
		public void updateFullRangeRearLeftRightEnable(boolean bFullRangeRearLeftRight)
		{

		}

		@Override
		public void updateHeadphoneHighGainEnable(boolean bEnable)
		{

		}

		@Override
		public void updateBassManagementSubwooferBoostEnable(boolean bEnable)
		{

		}

		@Override
		public void updateBassManagementEnable(boolean bEnable)
		{

		}
		@Override
		public void updateDirectModeEnable(boolean bEnable)
		{

		}

		@Override
		public void updateSpeakerModel(short nSpeakerModel)
		{

		}

		@Override
		public void updateFullRangeFrontLeftRightEnable(boolean _bFullRangeFrontLeftRight)
		{

		}

		@Override
		public void updateSPDIFInDirectEnable(boolean isEnabled)
		{

		}

		@Override
		public void updateSpeakerConfiguration(SpkConfigurationSettings.SPEAKER_CONFIGURATION config)
		{
			CtUtilityLogger.d(TAG, "updateSpeakerConfiguration() - "
					+ "config: " + config);
			notifySwitchUpdate();
		}

		@Override
		public void updateSpeakerConfigurationChanged()
		{
			CtUtilityLogger.d(TAG, "updateSpeakerConfigurationChanged()");
			notifySwitchUpdate();
		}


		@Override
		public void updateSpeakerPreset(short shortPresetIndex)
		{

		}
	};

	/**
	 * Checked means headphones and unchecked speakers; spkHpSwitchUpdate detaches it, so only user
	 * toggles reach the device.
	 */
	CompoundButton.OnCheckedChangeListener mSpkHpSwitchOnCheckChangedListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			if (isChecked)
			{
				mDeviceServices.spkConfigurationSettings().setHeadphonesMode();
			}
			else
			{
				mDeviceServices.spkConfigurationSettings().setSpeakersMode();
			}
		};
	};

	/**
	 * The widget starts hidden and is shown by updateVolumeWidgetUI once master volume and RFComm
	 * are available.
	 */
	private void initVolumeViews(View fragmentLeftMenuLayoutView)
	{
		mVolumeWidget = (ViewGroup) fragmentLeftMenuLayoutView.findViewById(R.id.volume_widget);
		mSpkButton = (ToggleButton) fragmentLeftMenuLayoutView.findViewById(R.id.buttonSpk_mp);
		mSpkButton.setButtonDrawable(R.drawable.t_vol_normal);
		mSBXSeekbarSpeakerVolume = (ThumbSeekBar) fragmentLeftMenuLayoutView.findViewById(R.id.seekBarSpkVolume_mp);
		mSBXSeekbarSpeakerVolume.setVolumeThumb(true);
		mVolumeWidget.setVisibility(View.GONE);
		reinitVolumeViews();
	}

	/**
	 * Fills the caller's array, which needs at least two slots, with the retry button's x and y on
	 * screen.
	 */
	public void getRetryButtonPosition(int[] retryPosition)
	{
		mRetryButton.getLocationOnScreen(retryPosition);
	}

	/**
	 * Sets the listeners again on each call, replacing earlier ones on the same views.
	 */
	private void reinitVolumeViews()
	{
		mSpkButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (v.getId() == R.id.buttonSpk_mp)
				{
					// Taps toggle mute only on devices with master mute that are not Evo; the
					// button's selected state is the mute state sent.
					if (mMasterVolumeMute.hasMasterMute() && !mMasterVolumeMute.isEvo())
					{
						boolean isSelected = mSpkButton.isSelected();
						mSpkButton.setSelected(!isSelected);
						mMasterVolumeMute.setMute(!isSelected);
						setButtonImage();
					}
				}
			}
		});

		mSpkButton.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Refreshes the drawable on every touch event and returns false so the click is
				// still delivered.
				setButtonImage();
				return false;
			}
		});

		mSBXSeekbarSpeakerVolume.setOnThumbSeekBarChangeListener(mSpkVolThumbSeekBarChangeListener);
	}

	/**
	 * Device reports pass through a lock set by the slider listener. Example: once the slider is
	 * released and mFinalProgress becomes 40 with the lock on, a report of 40 keeps the lock and
	 * shows 40, while a later report of 35 differs, clears the lock and shows 35.
	 */
	private void updateVolumeUI(int _progressLevel)
	{
		mProgressLevel = _progressLevel;
		if (mFinalProgress != mProgressLevel)
		{
			mLockUpdate = false;
		}

		if (!mLockUpdate)
		{
			mSBXSeekbarSpeakerVolume.setProgress(_progressLevel);
		}
		else
		{
			mSBXSeekbarSpeakerVolume.setProgress(mFinalProgress);
		}
	}

	/**
	 * Mute drawable when master mute is supported and the button is selected, normal drawable
	 * otherwise; the pressed state leads to the same choice either way.
	 */
	private void setButtonImage()
	{
		if (mMasterVolumeMute.hasMasterMute())
		{
			if (mSpkButton.isPressed())
			{
				if (mSpkButton.isSelected())
				{
					mSpkButton.setButtonDrawable(R.drawable.t_vol_mute);
				}
				else
				{
					mSpkButton.setButtonDrawable(R.drawable.t_vol_normal);
				}
			}
			else
			{
				if (mSpkButton.isSelected())
				{
					mSpkButton.setButtonDrawable(R.drawable.t_vol_mute);
				}
				else
				{
					mSpkButton.setButtonDrawable(R.drawable.t_vol_normal);
				}
			}
		}
		else
		{
			mSpkButton.setButtonDrawable(R.drawable.t_vol_normal);
		}
	}

	/**
	 * Invisible rather than gone, so the slider keeps its space in the layout.
	 */
	private void updateMasterSpeakerSupported()
	{
		if (mMasterVolumeMute.hasMasterVolume())
		{
			mSBXSeekbarSpeakerVolume.setProgress(mMasterVolumeMute.getVolumeProgress());
			mSBXSeekbarSpeakerVolume.setVisibility(View.VISIBLE);
		}
		else
		{
			// report no functionalities for speaker volume
			mSBXSeekbarSpeakerVolume.setVisibility(View.INVISIBLE);
		}
	}

	private void updateMasterMuteState(boolean mute)
	{
		CtUtilityLogger.v(TAG, "updateMasterMuteState() - "
				+ mute + " mSpkButton is visible= "
				+ (mSpkButton.getVisibility() == View.VISIBLE));

		mSpkButton.setSelected(mute);
		setButtonImage();
	}

	private void updateMasterMuteSupported()
	{
		// Evo devices show the button with their mute state even though taps do not toggle it (see
		// reinitVolumeViews).
		if (mMasterVolumeMute.hasMasterMute() || mMasterVolumeMute.isEvo())
		{
			// set initial mute state
			updateMasterMuteState(mMasterVolumeMute.getMute());
			mSpkButton.setVisibility(View.VISIBLE);
		}
		else
		{
			CtUtilityLogger.d(TAG, "Hiding mute button");
			mSpkButton.setVisibility(View.GONE);
		}
	}

    /**
     * Initialises MasterVolumeMute once and only when a device is active, then refreshes slider
     * and mute button visibility and requests the active speaker profile.
     */
    public void initDeviceStatus()
    {
        CtUtilityLogger.v(TAG, "initDeviceStatus()");
        if (!mMasterVolumeMute.isInited()) {
			SCDevice dev = mDeviceServices.getActiveDevice();
			if (dev != null) {
				mMasterVolumeMute.init();
			}
		}
        updateMasterSpeakerSupported();
        updateMasterMuteSupported();
		mDeviceServices.profileSettings().getActiveSpkProfile();
    }

	/**
	 * process is inherited from OnThumbSeekBarChangeListener; user moves made while it is false
	 * are undone by snapping back to currentProgress.
	 */
	final OnThumbSeekBarChangeListener mSpkVolThumbSeekBarChangeListener = new OnThumbSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			ThumbSeekBar thumbSeekBar = ((ThumbSeekBar) seekBar);

			CtUtilityLogger.d(TAG, "onProgressChanged" + " progress:" + progress + " fromUser:" + fromUser
					+ " process:" + process);

			// A user move sends a new volume only when it differs from the last one sent, and
			// locks out device reports until one differs.
			if (fromUser && process)
			{
				// update the volume of master speaker
				if (mMasterVolumeMute.hasMasterVolume() && seekBar.getProgress() != mFinalProgress)
				{
					mFinalProgress = seekBar.getProgress();
					mLockUpdate = true;

					mMasterVolumeMute.setVolumeProgress(seekBar.getProgress());
					thumbSeekBar.currentProgress = seekBar.getProgress();
				}
				else if (mMasterVolumeMute.hasMasterVolume() && seekBar.getProgress() == mFinalProgress)
				{
					thumbSeekBar.currentProgress = seekBar.getProgress();
				}
			}
			else
			{
				if (fromUser && !process)
				{
					seekBar.setProgress(thumbSeekBar.currentProgress);
				}
				else
				{
					// Changes made from code just become the new snap-back position.
					thumbSeekBar.currentProgress = seekBar.getProgress();
				}
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
			super.onStartTrackingTouch(seekBar);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
			// On release the value is sent again and the progress returned by setVolumeProgress
			// becomes the locked value.
			mLockUpdate = true;
			mFinalProgress = mMasterVolumeMute.setVolumeProgress(seekBar.getProgress());
			seekBar.refreshDrawableState();
		}
	};

	public void updateVolumeWidgetUI()
	{
		CtUtilityLogger.v(TAG, "updateVolumeWidgetUI() - "
				+ "hasMasterVolume:" + mMasterVolumeMute.hasMasterVolume()
				+ " mIsRFCommOpen:" + mIsRFCommOpen);

		// Shown only with master volume support and an open RFComm link; controls are disabled
		// while range and listeners are set, then enabled, and refresh is called once the widget
		// is visible.
		if (mMasterVolumeMute.hasMasterVolume() && mIsRFCommOpen)
		{
			// disable views
			mSBXSeekbarSpeakerVolume.setEnabled(false);
			mSpkButton.setEnabled(false);
			mSBXSeekbarSpeakerVolume.setMax(mMasterVolumeMute.getSeekBarRange());

			reinitVolumeViews();
			setButtonImage();
			mSBXSeekbarSpeakerVolume.setEnabled(true);
			mSpkButton.setEnabled(true);

			mVolumeWidget.setVisibility(View.VISIBLE);
			mMasterVolumeMute.refresh();
		}
		else
		{
			mVolumeWidget.setVisibility(View.GONE);
		}
	}

	private void resetMasterVolumeMute()
	{
		mMasterVolumeMute.reset();
	}

	/**
	 * Only stores the flag; updateUI and updateVolumeWidgetUI read it on their next call.
	 */
	public void setRFCommOpen(boolean IsRFCommOpen)
	{
		mIsRFCommOpen = IsRFCommOpen;
	}

	/**
	 * Clicks the first item whose mask matches, which runs mOnItemClickListener just as a tap
	 * would; an unknown mask does nothing.
	 */
	public void selectFeature(int itemMask)
	{
		int itemCount = mMainFeatureItemAdapter.getNumItems();
		for (int i = 0; i < itemCount; i++)
		{
			if (itemMask == mMainFeatureItemAdapter.getItemMask(i))
			{
				mListMainFeature.performItemClick(mListMainFeature, i, i);
				break;
			}
		}
	}

	private void retryRFCommConnection()
	{
		if (mListener != null)
		{
			mListener.onRetryRFCommConnection();
		}
	}

	/**
	 * Delayed UI messages; all are dropped when the fragment is gone or not visible.
	 */
	static class StaticHandler extends Handler
	{
		WeakReference<FragmentLeftMenu> mTarget = null;

		StaticHandler(FragmentLeftMenu target)
		{
			mTarget = new WeakReference<FragmentLeftMenu>(target);
		}

		@Override
		public void handleMessage(Message msg)
		{
			final FragmentLeftMenu target = mTarget.get();
			if (target == null || !target.isVisible())
			{
				return;
			}

			switch (msg.what)
			{
				case MSG_UPDATE_FEATURE_EXPOSED: {
					// Acts only for the last queued copy, so a burst of feature updates leads to
					// one list rebuild.
					if (!hasMessages(MSG_UPDATE_FEATURE_EXPOSED))
					{
						target.updateItemView();
					}
				}
				break;

				case MSG_NOTIFY_RETRY_SHOWN:
				{
					// Only the last of the queued show and hide requests notifies: a show at 0 ms
					// and a hide at 100 ms give checks at 500 and 600 ms, and the first finds the
					// hide pending, so the host hears only onShowRetryButton(false).
					if (!hasMessages(MSG_NOTIFY_RETRY_SHOWN) && !hasMessages(MSG_NOTIFY_RETRY_HIDEN))
					{
						if (target.mListener != null)
						{
							target.mListener.onShowRetryButton(true);
						}
					}
				}
				break;

				case MSG_NOTIFY_RETRY_HIDEN:
				{
					if (!hasMessages(MSG_NOTIFY_RETRY_SHOWN) && !hasMessages(MSG_NOTIFY_RETRY_HIDEN))
					{
						if (target.mListener != null)
						{
							target.mListener.onShowRetryButton(false);
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Runs updateMasterMuteState from msg.what: nonzero means muted and zero unmuted.
	 */
	static class StaticMasterMuteInitHandler extends Handler
	{
		// Reference
		private WeakReference<FragmentLeftMenu> mTarget = null;

		StaticMasterMuteInitHandler(FragmentLeftMenu target)
		{
			mTarget = new WeakReference<>(target);
		}

		@Override
		public void handleMessage(Message msg)
		{
			FragmentLeftMenu target = mTarget.get();
			if (target == null)
				return;

			target.updateMasterMuteState(msg.what != 0 ? true : false);
		}
	}

	/**
	 * Carries battery values from the monitor callback to StaticMainFeatureHandler; being an inner
	 * class, each instance also refers to the fragment.
	 */
	public class BatteryInfo
	{
		int		m_batteryLevel;
		boolean m_batteryIsLowBattery;
		boolean m_batteryIsCharging;

		public int getBatteryLevel()
		{
			return m_batteryLevel;
		}

		public boolean isBatteryIsLowBattery()
		{
			return m_batteryIsLowBattery;
		}

		public boolean isBatteryIsCharging()
		{
			return m_batteryIsCharging;
		}

		public BatteryInfo(int batteryLevel, boolean isLowBattery, boolean isCharging)
		{
			m_batteryLevel = batteryLevel;
			m_batteryIsLowBattery = isLowBattery;
			m_batteryIsCharging = isCharging;
		}
	}

}
