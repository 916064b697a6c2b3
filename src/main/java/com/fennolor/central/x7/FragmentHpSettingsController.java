/*
 * Drives the headphone settings panel by binding views from the given layout, sending user changes
 * to the speaker configuration settings service and reflecting that service's replies back into
 * the checkboxes, gain radio group and speaker/headphone switch. Replies arrive through the
 * SpkConfigurationSettings.Listener methods, are wrapped as Messages and handled on a Handler, so
 * the view updates run on that handler's looper thread rather than the caller's. show() registers
 * the controller and requests feature-control settings under a three-second busy indicator, and
 * hide() unregisters it and drops every pending message, so the two are meant to be called in
 * pairs. Info-button taps are forwarded to an optional Listener.
 */
package com.fennolor.central.x7;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import org.jraf.android.backport.switchwidget.Switch;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.SpkConfigurationSettings;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.ref.WeakReference;

public class FragmentHpSettingsController implements SpkConfigurationSettings.Listener {
	private static final String TAG = "FragmentHpSettingsController";
	/**
	 * Message codes for StaticAppHandler; they only need to be distinct from each other, since the
	 * callback codes below go to a different handler.
	 */
	private final static int MSG_SHOW_BUSY_PROGRESS_BAR = 0;
	private final static int MSG_HIDE_BUSY_PROGRESS_BAR = 1;

	/**
	 * Message codes for StaticCallbackHandler, each matching one of the listener callbacks that
	 * posts a message.
	 */
	private static final int SPEAKER_CONFIGURATION_CALLBACK = 1;
	private static final int DIRECT_MODE_CALLBACK = 3;
	private static final int SPDIF_IN_DIRECT_CALLBACK = 4;
	private static final int HEADPHONE_HIGH_GAIN_CALLBACK = 5;

	/**
	 * Static, and replaced each time a controller is constructed; each handler holds its
	 * controller only weakly, so a queued message does not keep the controller alive.
	 */
	private static StaticAppHandler sStaticAppHandler;
	private static StaticCallbackHandler sStaticCallbackHandler;
	protected FragmentActivity mFragmentActivity;

	private Context mContext;
	private ProgressBar mProgressBar;
	private RelativeLayout mBlockScreenLayout;

	private LinearLayout mDirectModeLayout;
	private CheckBox mDirectModeEnable;
	private ImageButton mDirectModeInfo;

	private LinearLayout mSPDIFInDirectLayout;
	private CheckBox mSPDIFInDirectEnable;
	private ImageButton mSPDIFInDirectInfo;

	private LinearLayout mHeadphoneHighGainLayout;
	private RadioGroup mHeadphoneHighGainEnableGroup;
	private Switch mSpkHpSwitch = null;
	private ImageView mSpkHpSwitchSpk = null;
	private ImageView mSpkHpSwitchHp = null;

	/**
	 * Last states reported by the device; mCheckBoxListener compares against them so that
	 * setChecked calls made by the update methods do not send the same command back.
	 */
	private boolean mDirectModeEnabled = false;
	private boolean mSPDIFInDirectEnabled = false;

	private TextView mSpkConfigurationName;

	private DialogFragmentConfirmation mDialogSetHighGainConfirmation = null;
	private DialogFragmentConfirmation.Listener mDialogSetHighGainConfirmationListener = null;

	private Listener mListener = null;

	interface Listener {
		void showInfo(int key);
	};

	/**
	 * Checked means headphones and unchecked means speakers; updateSpeakerConfigurationUI detaches
	 * this listener while it sets the switch so that device-driven changes do not echo a mode
	 * command.
	 */
	private CompoundButton.OnCheckedChangeListener mSpkHpSwitchOnCheckChangedListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				mDeviceServices.spkConfigurationSettings().setHeadphonesMode();
			} else {
				mDeviceServices.spkConfigurationSettings().setSpeakersMode();
			}
		}
	};

	private CompoundButton.OnCheckedChangeListener mCheckBoxListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			CtUtilityLogger.i(TAG, "mCheckBoxListener, onCheckedChanged(), checked: " + isChecked);

			// One listener serves both checkboxes, so the view id selects which setting to send.
			switch (buttonView.getId()) {
			case R.id.directModeEnable:
				// Sends only when the state differs from the last reported one, e.g. after
				// updateDirectModeEnableUI(true) stores true and then calls setChecked(true), this
				// callback sees true == true and sends nothing.
				if (isChecked != mDirectModeEnabled) {
					CtUtilityLogger.i(TAG, "UPDATE DIRECT MODE ENABLED COMMAND SENT: " + isChecked);
					mDeviceServices.spkConfigurationSettings().setDirectMode(isChecked);
				}
				break;

			case R.id.spdifInDirectEnable:
				if (isChecked != mSPDIFInDirectEnabled) {
					CtUtilityLogger.i(TAG, "UPDATE SPDIF-IN DIRECT ENABLED COMMAND SENT: " + isChecked);
					mDeviceServices.spkConfigurationSettings().setSPDIFInDirect(isChecked);
				}
				break;
			}
		}
	};

	private RadioGroup.OnCheckedChangeListener mRadioGroupListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// High gain is not sent directly but goes through a confirmation dialog, while normal
			// gain is sent at once.
			switch (checkedId) {
			case R.id.radio_HeadphoneHighGain:
				showConfirmSetHighGainDialog();
				break;

			case R.id.radio_HeadphoneNormalGain:
				mDeviceServices.spkConfigurationSettings().setHeadphoneHighGain(false);
				break;

			}
		}
	};

	private View.OnClickListener mOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Stays -1 when the view id matches neither info button, and
			// showHpConfigurationSettingsInfo ignores negative keys.
			int settingName = -1;

			switch (v.getId()) {
			case R.id.directModeInfo:
				settingName = SpkConfigurationSettings.Setting.lookupKey(SpkConfigurationSettings.Setting.MALCOLM_SUBFEATURE_DIRECT_MODE);
				break;

			case R.id.spdifInDirectInfo:
				settingName = SpkConfigurationSettings.Setting.lookupKey(SpkConfigurationSettings.Setting.MALCOLM_SUBFEATURE_SPDIF_IN_DIRECT);
				break;
			}

			showHpConfigurationSettingsInfo(settingName);
		}
	};

	/**
	 * Field initializers run before the constructor body, so the support checks in the constructor
	 * can already use this.
	 */
	private DeviceServices mDeviceServices = AppServices.instance().deviceServices();

	public FragmentHpSettingsController(View view, FragmentActivity fragmentActivity) {
		sStaticAppHandler = new StaticAppHandler(this);
		sStaticCallbackHandler = new StaticCallbackHandler(this);

		mContext = view.getContext();
		mFragmentActivity = fragmentActivity;

		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);

		mBlockScreenLayout = (RelativeLayout) view.findViewById(R.id.layout_BlockScreen);
		// Clickable so touches on the overlay are consumed instead of reaching the controls
		// beneath it; updateSpeakerConfigurationUI decides whether it is shown.
		mBlockScreenLayout.setClickable(true);
		mBlockScreenLayout.setVisibility(View.GONE);

		mDirectModeLayout = (LinearLayout) view.findViewById(R.id.linearLayout_DirectMode);
		mDirectModeEnable = (CheckBox) view.findViewById(R.id.directModeEnable);
		mDirectModeInfo = (ImageButton) view.findViewById(R.id.directModeInfo);

		mSPDIFInDirectLayout = (LinearLayout) view.findViewById(R.id.linearLayout_SPDIFInDirect);
		mSPDIFInDirectEnable = (CheckBox) view.findViewById(R.id.spdifInDirectEnable);
		mSPDIFInDirectInfo = (ImageButton) view.findViewById(R.id.spdifInDirectInfo);

		mHeadphoneHighGainLayout = (LinearLayout) view.findViewById(R.id.linearLayout_HeadphoneHighGain);
		mHeadphoneHighGainEnableGroup = (RadioGroup) view.findViewById(R.id.radioGroup_Headphone_High_Gain);

		mSpkHpSwitch = (Switch) view.findViewById(R.id.spk_hp_switch);
		mSpkHpSwitchSpk = (ImageView)view.findViewById(R.id.spk_hp_switch_spk);
		mSpkHpSwitchHp = (ImageView)view.findViewById(R.id.spk_hp_switch_hp);

		// Listeners are attached only for features the device reports as supported, so controls
		// for unsupported features send nothing.
		if (mDeviceServices.spkConfigurationSettings().supportDirectMode()) {
			mDirectModeEnable.setOnCheckedChangeListener(mCheckBoxListener);
			mDirectModeInfo.setOnClickListener(mOnClickListener);
		}

		if (mDeviceServices.spkConfigurationSettings().supportSPDIFInDirect()) {
			mSPDIFInDirectEnable.setOnCheckedChangeListener(mCheckBoxListener);
			mSPDIFInDirectInfo.setOnClickListener(mOnClickListener);
		}

		if (mDeviceServices.spkConfigurationSettings().supportHeadphoneHighGain()) {
			mHeadphoneHighGainEnableGroup.setOnCheckedChangeListener(mRadioGroupListener);
		}

		mProgressBar.setVisibility(View.GONE);
		// Syncs the switch and overlay with the current device state before any reply has arrived.
		updateSpeakerConfigurationUI();
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	public void removeListener() {
		if (mListener != null) {
			mListener = null;
		}
	}

	private void showConfirmSetHighGainDialog() {
		// The dialog listener is created once and reused, while a new dialog instance is created
		// for every high-gain selection.
		if (mDialogSetHighGainConfirmationListener == null) {
			mDialogSetHighGainConfirmationListener = new DialogFragmentConfirmation.Listener() {

				@Override
				public void onConfirmed() {
					CtUtilityLogger.i(TAG, "Set High Gain");
					mDeviceServices.spkConfigurationSettings().setHeadphoneHighGain(true);
				}

				@Override
				public void onDialogDismissed() {
					// Reverts the radio selection to normal gain through
					// updateHeadphoneHighGainEnableUI, which detaches mRadioGroupListener, so the
					// revert neither reopens the dialog nor sends a command.
					if (mDialogSetHighGainConfirmation != null) {
						mDialogSetHighGainConfirmation.setListener(null);
					}
					mDialogSetHighGainConfirmation = null;
					updateHeadphoneHighGainEnableUI(false);
				}
			};
		}

		mDialogSetHighGainConfirmation = DialogFragmentConfirmation.newInstance(R.string.warning,
				R.string.speaker_configuration_headphone_high_gain_warning);
		mDialogSetHighGainConfirmation.setListener(mDialogSetHighGainConfirmationListener);
		mDialogSetHighGainConfirmation.show(mFragmentActivity.getSupportFragmentManager(), "DialogFragmentConfirmation");
	}

	private void showHpConfigurationSettingsInfo(int key) {
		// A negative key means no matching info button was tapped.
		if (key < 0)
			return;

		if (mListener != null) {
			mListener.showInfo(key);
		}
	}

	public void show() {
		mDeviceServices.spkConfigurationSettings().addListener(this);

		// Requests settings only when speaker configuration is supported and at least one of the
		// three sub-features is, so unsupported devices get neither a request nor a busy
		// indicator.
		if (mDeviceServices.spkConfigurationSettings().supportSpeakerConfiguration()
				&& (mDeviceServices.spkConfigurationSettings().supportDirectMode()
						|| mDeviceServices.spkConfigurationSettings().supportSPDIFInDirect()
						|| mDeviceServices.spkConfigurationSettings().supportPowerAdapterHighWattage())) {
			// If no reply ends the busy state first, the queued hide message removes the progress
			// bar after 3000 ms.
			showBusyProgressBar(3000);
			mDeviceServices.spkConfigurationSettings().getFeatureControlSettings();
		}
	}

	public void hide() {
		mDeviceServices.spkConfigurationSettings().removeListener(this);

		// Clearing both handlers drops the pending hide and any replies still queued, so a reply
		// posted before hide() is never applied to the views.
		sStaticAppHandler.removeCallbacksAndMessages(null);
		sStaticCallbackHandler.removeCallbacksAndMessages(null);
	}

	private void showBusyProgressBar(long duration) {
		// Removing the earlier hide first restarts the timeout, e.g. calls at t=0 and t=2000 with
		// 3000 ms hide the bar at t=5000, not t=3000.
		sStaticAppHandler.removeMessages(MSG_HIDE_BUSY_PROGRESS_BAR);
		mProgressBar.setVisibility(View.VISIBLE);

		// Hide the progress bar automatically once the timeout elapses
		sStaticAppHandler.sendEmptyMessageDelayed(MSG_HIDE_BUSY_PROGRESS_BAR, duration);
	}

	private void hideBusyProgressBar() {
		// Cancels the timeout too, so a reply that arrives early leaves no hide message queued.
		sStaticAppHandler.removeMessages(MSG_HIDE_BUSY_PROGRESS_BAR);
		mProgressBar.setVisibility(View.GONE);
	}

	private void updateSpeakerConfigurationUI() {
		CtUtilityLogger.d(TAG, "[updateSpeakerConfigurationUI] isHeadphonesMode: "
				+ mDeviceServices.spkConfigurationSettings().isHeadphonesMode());
		// The blocking overlay is shown only when the device lacks speaker model selection control
		// and is not in headphones mode; in every other case it is hidden.
		if (!mDeviceServices.spkConfigurationSettings().supportSpeakerModelSelectionControl() && 
		    !mDeviceServices.spkConfigurationSettings().isHeadphonesMode()) {
			final boolean checked = mDeviceServices.spkConfigurationSettings().isHeadphonesMode();
			final boolean enabled = mDeviceServices.spkConfigurationSettings().isSpeakersHeadphoneModeEnabled();
			CtUtilityLogger.d(TAG, "spkHpSwitchUpdate() - checked: " + checked + ", enabled: " + enabled);
			// The switch listener is detached around setChecked so that reflecting device state
			// does not send a mode command.
			mSpkHpSwitch.setOnCheckedChangeListener(null);
			mSpkHpSwitch.setChecked(checked);
			mSpkHpSwitch.setEnabled(enabled);
			mSpkHpSwitch.setOnCheckedChangeListener(mSpkHpSwitchOnCheckChangedListener);
			mSpkHpSwitchSpk.setEnabled(enabled);
			mSpkHpSwitchHp.setEnabled(enabled);
				
			// Highlighting is set only while the switch is enabled, e.g. checked=false selects the
			// speaker icon and deselects the headphone icon.
			if (enabled) {
				mSpkHpSwitchSpk.setSelected(!checked);
				mSpkHpSwitchHp.setSelected(checked);
			}
			mBlockScreenLayout.setVisibility(View.VISIBLE);
		} else {
			mBlockScreenLayout.setVisibility(View.GONE);
		}

		// Any speaker configuration reply ends the busy state started by show().
		hideBusyProgressBar();
	}

	private void updateDirectModeEnableUI(final boolean enabled) {
		CtUtilityLogger.i(TAG, "UPDATE DIRECT MODE ENABLE RESPONSE: " + enabled);

		// The field is stored before setChecked so that mCheckBoxListener, fired by setChecked,
		// sees no difference and sends nothing.
		if (mDirectModeEnabled != enabled) {
			mDirectModeEnabled = enabled;

			mDirectModeEnable.setChecked(enabled);
		}
	}

	private void updateSPDIFInDirectEnableUI(final boolean enabled) {
		CtUtilityLogger.i(TAG, "UPDATE SPDIF-IN DIRECT ENABLE RESPONSE: " + enabled);

		if (mSPDIFInDirectEnabled != enabled) {
			mSPDIFInDirectEnabled = enabled;

			mSPDIFInDirectEnable.setChecked(enabled);
		}
	}

	private void updateHeadphoneHighGainEnableUI(final boolean enabled) {
		CtUtilityLogger.i(TAG, "UPDATE HEADPHONE HIGH GAIN ENABLE RESPONSE: " + enabled);

		// Detached so that check() neither opens the confirmation dialog nor sends a gain command.
		mHeadphoneHighGainEnableGroup.setOnCheckedChangeListener(null);

		if (enabled) {
			mHeadphoneHighGainEnableGroup.check(R.id.radio_HeadphoneHighGain);
		} else {
			mHeadphoneHighGainEnableGroup.check(R.id.radio_HeadphoneNormalGain);
		}

		mHeadphoneHighGainEnableGroup.setOnCheckedChangeListener(mRadioGroupListener);

		hideBusyProgressBar();
	}

	/**
	 * Created without a Looper, so it posts to the looper of the thread that constructs the
	 * controller; it handles only busy-indicator timing.
	 */
	static class StaticAppHandler extends Handler {
		WeakReference<FragmentHpSettingsController> mTarget = null;

		StaticAppHandler(FragmentHpSettingsController target) {
			mTarget = new WeakReference<FragmentHpSettingsController>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			// Messages are dropped once the controller has been collected.
			FragmentHpSettingsController executor = mTarget.get();

			if (executor != null) {
				switch (msg.what) {
				case MSG_HIDE_BUSY_PROGRESS_BAR: {
					// Skips the hide when another hide message is still queued, leaving it to the
					// later one.
					if (!hasMessages(MSG_HIDE_BUSY_PROGRESS_BAR)) {
						executor.hideBusyProgressBar();
					}
					break;
				}

				case MSG_SHOW_BUSY_PROGRESS_BAR: {
					executor.showBusyProgressBar(3000);
					break;
				}
				}
			}
		}
	}

	/**
	 * Replays listener callbacks on the looper thread; for the three enable callbacks msg.obj
	 * carries the Boolean state, while the configuration reply is handled by re-reading the
	 * service.
	 */
	static class StaticCallbackHandler extends Handler {
		private WeakReference<FragmentHpSettingsController> mTarget = null;

		StaticCallbackHandler(FragmentHpSettingsController target) {
			mTarget = new WeakReference<FragmentHpSettingsController>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			FragmentHpSettingsController executor = mTarget.get();

			if (executor != null) {
				if (msg.what == SPEAKER_CONFIGURATION_CALLBACK) {
					CtUtilityLogger.i(TAG, "handleMessage, SPEAKER_CONFIGURATION_CALLBACK");
					executor.updateSpeakerConfigurationUI();

				} else if (msg.what == DIRECT_MODE_CALLBACK) {
					CtUtilityLogger.i(TAG, "handleMessage, DIRECT_MODE_CALLBACK");
					// The cast holds because updateDirectModeEnable always posts a Boolean with
					// this code.
					executor.updateDirectModeEnableUI((Boolean) msg.obj);

				} else if (msg.what == SPDIF_IN_DIRECT_CALLBACK) {
					CtUtilityLogger.i(TAG, "handleMessage, SPDIF_IN_DIRECT_CALLBACK");
					executor.updateSPDIFInDirectEnableUI((Boolean) msg.obj);

				} else if (msg.what == HEADPHONE_HIGH_GAIN_CALLBACK) {
					CtUtilityLogger.i(TAG, "handleMessage, HEADPHONE_HIGH_GAIN_CALLBACK");
					executor.updateHeadphoneHighGainEnableUI((Boolean) msg.obj);
				}
			}
		}
	}

	@Override
	public void updateSpeakerConfiguration(final SpkConfigurationSettings.SPEAKER_CONFIGURATION configuration) {
		// The configuration travels as msg.obj, but the handler ignores it and
		// updateSpeakerConfigurationUI reads the current state from the service.
		final Message msg = Message.obtain(sStaticCallbackHandler, SPEAKER_CONFIGURATION_CALLBACK, configuration);
		sStaticCallbackHandler.sendMessage(msg);
	}

	/**
	 * The callbacks with empty bodies report settings this panel does not display, so nothing is
	 * queued for them.
	 */
	@Override
	public void updateSpeakerModel(final short model) {
		
	}

	@Override
	public void updateSpeakerPreset(final short preset) {
		
	}

	@Override
	public void updateSpeakerConfigurationChanged() {
		
	}

	@Override
	public void updateBassManagementEnable(boolean enabled) {

	}

	@Override
	public void updateBassManagementSubwooferBoostEnable(boolean enabled) {

	}

	@Override
	public void updateBassManagementCrossoverFreq(int freq) {

	}

	@Override
	public void updateFullRangeFrontLeftRightEnable(boolean enabled) {

	}

	@Override
	public void updateFullRangeRearLeftRightEnable(boolean enabled) {

	}

	@Override
	public void updateSpeakerPresetSupportChanged() {

	}

	@Override
	public void updatePowerAdapterHighWattageAvailable(boolean available) {

	}

	@Override
	public void updatePowerAdapterHighWattageEnable(boolean enabled) {

	}

	@Override
	public void updateDirectModeEnable(final boolean enabled) {
		// Boxed so the state can ride in msg.obj to the handler thread.
		final Message msg = Message.obtain(sStaticCallbackHandler, DIRECT_MODE_CALLBACK, Boolean.valueOf(enabled));
		sStaticCallbackHandler.sendMessage(msg);
	}

	@Override
	public void updateSPDIFInDirectEnable(final boolean enabled) {
		final Message msg = Message.obtain(sStaticCallbackHandler, SPDIF_IN_DIRECT_CALLBACK, Boolean.valueOf(enabled));
		sStaticCallbackHandler.sendMessage(msg);
	}

	@Override
	public void updateHeadphoneHighGainEnable(final boolean enabled) {
		final Message msg = Message.obtain(sStaticCallbackHandler, HEADPHONE_HIGH_GAIN_CALLBACK, Boolean.valueOf(enabled));
		sStaticCallbackHandler.sendMessage(msg);
	}
}
