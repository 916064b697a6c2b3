/*
 * Drives a panel of audio effect settings (surround, crystalizer, XBass, smart volume, dialog
 * plus) and an optional master on/off checkbox, keeping its views in step with the device
 * services. The constructor looks up every view in the given panel, hides the rows of features the
 * services report as unsupported, and wires listeners so user changes go straight out through
 * xfiSettings or hardwareControl setters. Device reports arrive through the implemented listener
 * interfaces. Each report is packed into a Message with a code and a boxed value and replayed
 * through a static handler, which calls the matching private UI method. show() registers this
 * object with the services and asks for current values, and hide() unregisters it. The five enable
 * flags hold the last device-reported states, so a checkbox ticked by a device report does not
 * send the same command back.
 */
package com.fennolor.central.x7.tablet;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fennolor.central.widget.OnThumbSeekBarChangeListener;
import com.fennolor.central.widget.ThumbSeekBar;
import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.HardwareControl;
import com.fennolor.central.x7.device.ProfileSettings;
import com.fennolor.central.x7.device.SpkConfigurationSettings;
import com.fennolor.central.x7.device.SpkConfigurationSettings.SPEAKER_CONFIGURATION;
import com.fennolor.central.x7.device.XfiSettings;
import com.fennolor.central.x7.device.XfiSettings.Setting;
import com.fennolor.central.x7.device.XfiSettings.SmartVolType;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.logic.device.DeviceControl;

import java.lang.ref.WeakReference;

public
class FragmentSBXSettingsController
implements XfiSettings.Listener, SpkConfigurationSettings.Listener,
	ProfileSettings.SpkListener, HardwareControl.Listener {
	final private static String TAG = "FragmentSBXSettingsController";

	//=========================================================================
	// =====================
	// Static Variables
	// =====================
	//=========================================================================

	private static final int SURROUND_ENABLE_CALLBACK 						= 1;
	/**
	 * Together with the codes around it, these are Message.what values. Each must be distinct and
	 * have its own branch in handleMessage, or the queued report is dropped without effect.
	 */
	private static final int SURROUND_LEVEL_CALLBACK 							= 2;
	private static final int CRYSTALIZER_ENABLE_CALLBACK 					= 3;
	private static final int CRYSTALIZER_LEVEL_CALLBACK 					= 4;
	private static final int XBASS_ENABLE_CALLBACK 								= 5;
	private static final int XBASS_LEVEL_CALLBACK 								= 6;
	private static final int XBASS_CROSSOVER_FREQ_CALLBACK 				= 7;
	private static final int SMART_VOLUME_ENABLE_CALLBACK 				= 10;
	private static final int SMART_VOLUME_TYPE_CALLBACK 					= 11;
	private static final int SMART_VOLUME_LEVEL_CALLBACK 					= 12;
	private static final int DIALOG_PLUS_ENABLE_CALLBACK 					= 13;
	private static final int DIALOG_PLUS_LEVEL_CALLBACK 					= 14;
	private static final int SPEAKER_CONFIGURATION_CALLBACK 			= 15;
	private static final int SPK_PROFILE_CALLBACK 								= 17;
	private static final int BUTTON_STATE_CALLBACK 								= 18;

	/**
	 * Static, so all instances share it. Each constructor replaces it, so every instance's
	 * callback methods post to the handler of the most recently constructed controller.
	 */
	private static StaticCallbackHandler sStaticCallbackHandler 	= null;
	/**
	 * Holds its controller only weakly, so a message still in the queue does not keep the
	 * controller alive. If the controller has been collected, handleMessage returns and the
	 * message is discarded.
	 */
	static class StaticCallbackHandler extends Handler {
		private WeakReference<FragmentSBXSettingsController> mTarget = null;
		StaticCallbackHandler(FragmentSBXSettingsController target) {
			mTarget = new WeakReference<FragmentSBXSettingsController>(target);
		}

		/**
		 * Chooses the UI update by msg.what and unboxes msg.obj to the type its posting method
		 * used: Boolean for enables, Integer for levels and profiles, the enum for type and
		 * configuration, and Long for button state. A code with no branch does nothing.
		 */
		public void handleMessage(Message msg) {
			FragmentSBXSettingsController fragmentSBXSettingsController = mTarget.get();
			if (fragmentSBXSettingsController == null) return ;

			if (msg.what == SURROUND_ENABLE_CALLBACK) {
				CtUtilityLogger.i(TAG, "handleMessage, SURROUND_ENABLE_CALLBACK");
				// Unboxes the Boolean made by Boolean.valueOf in updateSurroundEnable. A different
				// boxed type here would throw ClassCastException.
				boolean value = (Boolean)msg.obj;
				fragmentSBXSettingsController.updateSurroundEnableUI(value);
			}else if (msg.what == SURROUND_LEVEL_CALLBACK) {
				CtUtilityLogger.i(TAG, "handleMessage, SURROUND_LEVEL_CALLBACK");
				int value = (Integer)msg.obj;
				fragmentSBXSettingsController.updateSurroundLevelUI(value);
			}else if (msg.what == CRYSTALIZER_ENABLE_CALLBACK) {
				CtUtilityLogger.i(TAG, "handleMessage, CRYSTALIZER_ENABLE_CALLBACK");
				boolean value = (Boolean)msg.obj;
				fragmentSBXSettingsController.updateCrystalizerEnableUI(value);
			}else if (msg.what == CRYSTALIZER_LEVEL_CALLBACK) {
				CtUtilityLogger.i(TAG, "handleMessage, CRYSTALIZER_LEVEL_CALLBACK");
				int value = (Integer)msg.obj;
				fragmentSBXSettingsController.updateCrystalizerLevelUI(value);
			}else if (msg.what == XBASS_ENABLE_CALLBACK) {
				CtUtilityLogger.i(TAG, "handleMessage, XBASS_ENABLE_CALLBACK");
				boolean value = (Boolean)msg.obj;
				fragmentSBXSettingsController.updateXBassEnableUI(value);
			}else if (msg.what == XBASS_LEVEL_CALLBACK) {
				CtUtilityLogger.i(TAG, "handleMessage, XBASS_LEVEL_CALLBACK");
				int value = (Integer)msg.obj;
				fragmentSBXSettingsController.updateXBassLevelUI(value);
			}else if (msg.what == XBASS_CROSSOVER_FREQ_CALLBACK) {
				CtUtilityLogger.i(TAG, "handleMessage, XBASS_CROSSOVER_FREQ_CALLBACK");
				int value = (Integer)msg.obj;
				fragmentSBXSettingsController.updateXBassCrossoverFreqUI(value);
			}else if (msg.what == SMART_VOLUME_ENABLE_CALLBACK) {
				CtUtilityLogger.i(TAG, "handleMessage, SMART_VOLUME_ENABLE_CALLBACK");
				boolean value = (Boolean)msg.obj;
				fragmentSBXSettingsController.updateSmartVolEnableUI(value);
			}else if (msg.what == SMART_VOLUME_TYPE_CALLBACK) {
				CtUtilityLogger.i(TAG, "handleMessage, SMART_VOLUME_TYPE_CALLBACK");
				SmartVolType value = (SmartVolType)msg.obj;
				fragmentSBXSettingsController.updateSmartVolTypeUI(value);
			}else if (msg.what == SMART_VOLUME_LEVEL_CALLBACK) {
				CtUtilityLogger.i(TAG, "handleMessage, SMART_VOLUME_LEVEL_CALLBACK");
				int value = (Integer)msg.obj;
				fragmentSBXSettingsController.updateSmartVolLevelUI(value);
			}else if (msg.what == DIALOG_PLUS_ENABLE_CALLBACK) {
				CtUtilityLogger.i(TAG, "handleMessage, DIALOG_PLUS_ENABLE_CALLBACK");
				boolean value = (Boolean)msg.obj;
				fragmentSBXSettingsController.updateDialogPlusEnableUI(value);
			}else if (msg.what == DIALOG_PLUS_LEVEL_CALLBACK) {
				CtUtilityLogger.i(TAG, "handleMessage, DIALOG_PLUS_LEVEL_CALLBACK");
				int value = (Integer)msg.obj;
				fragmentSBXSettingsController.updateDialogPlusLevelUI(value);
			}else if (msg.what == SPEAKER_CONFIGURATION_CALLBACK) {
				CtUtilityLogger.i(TAG, "handleMessage, SPEAKER_CONFIGURATION_CALLBACK");
				SPEAKER_CONFIGURATION config = (SPEAKER_CONFIGURATION)msg.obj;
				fragmentSBXSettingsController.updateSpeakerConfigurationUI(config);
			}else
			if (msg.what == SPK_PROFILE_CALLBACK) {
				CtUtilityLogger.i(TAG, "handleMessage, SPK_PROFILE_CALLBACK");
				int profile = (Integer)msg.obj;
				fragmentSBXSettingsController.updateSpkProfileUI(profile);
			}else
			if (msg.what == BUTTON_STATE_CALLBACK) {
				CtUtilityLogger.i(TAG, "handleMessage, BUTTON_STATE_CALLBACK");
				// The long from updateButtonState was autoboxed to Long when the message was
				// obtained, so this cast matches it.
				fragmentSBXSettingsController.updateButtonStateUI((Long)msg.obj);
			}
		}
	};

	//=========================================================================
	// =====================
	// Interface
	// =====================
	//=========================================================================
	interface Listener {
		/**
		 * Receives the key that Setting.lookupKey returned for the tapped info button. It is
		 * called only for one of the five known info buttons.
		 */
		void showSBXSettingInfo(int id);
	}

	//=========================================================================
	// =====================
	// Variables
	// =====================
	//=========================================================================
	private View mPanel;
	/**
	 * Stays null until setListener is called. While it is null, info button taps are ignored.
	 */
	private Listener mListener = null;

	/**
	 * These flags hold the last enable states reported by the device, not the checkbox states.
	 * Each update...EnableUI assigns its flag before calling setChecked. Then the checkbox
	 * listener sees the new value equal to the flag and sends no command. Example: the device
	 * reports surround on, so SurroundEnabled becomes true, setChecked(true) fires
	 * mCheckBoxListener with checked true, and only the slider is enabled.
	 */
	private boolean SurroundEnabled 		= false;
	private boolean CrystalizerEnabled 	= false;
	private boolean XBassEnabled 				= false;
	private boolean SmartVolEnabled 		= false;
	private boolean DialogPlusEnabled 	= false;

	// *****************************
	// Object References
	// *****************************
	private DeviceServices mServices = AppServices.instance().deviceServices();

	// *****************************
	// UI Elements
	// *****************************
	private CheckBox mSBXOnOffCheckbox;
	private CheckBox mSurroundEnable;
	private ThumbSeekBar mSurroundLevel;
	private TextView mSurroundLevelValue;
	private ImageButton mSurroundLevelInfo;

	private CheckBox mCrystalizerEnable;
	private ThumbSeekBar mCrystalizerLevel;
	private TextView mCrystalizerLevelValue;
	private ImageButton mCrystalizerLevelInfo;

	private CheckBox mXBassEnable;
	private ThumbSeekBar mXBassLevel;
	private TextView mXBassLevelValue;
	private TextView mXBassFreqLabel;
	private ThumbSeekBar mXBassFreq;
	private TextView mXBassFreqValue;
	private ImageButton mXBassLevelInfo;

	private CheckBox mSmartVolEnable;
	private RadioGroup mSmartVolType;
	private RadioButton mSmartVolNormal;
	private RadioButton mSmartVolLoud;
	private RadioButton mSmartVolNight;
	private ThumbSeekBar mSmartVolLevel;
	private TextView mSmartVolLevelValue;
	private ImageButton mSmartVolLevelInfo;

	private CheckBox mDialogPlusEnable;
	private ThumbSeekBar mDialogPlusLevel;
	private TextView mDialogPlusLevelValue;
	private ImageButton mDialogPlusLevelInfo;

	/**
	 * Sends the new master state, then at once asks for the button state. The reply arrives
	 * through updateButtonState and sets the checkbox to what the hardware actually reports.
	 */
	private CompoundButton.OnCheckedChangeListener mSBXOnOffCheckboxOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			mServices.hardwareControl().setButton(DeviceControl.BUTTON_SBX, isChecked);
			mServices.hardwareControl().getButtonState();
		}

	};

	/**
	 * Shared by all five effect checkboxes and chosen by view id. Each branch sends a command only
	 * when the new state differs from the last device-reported flag. The dependent controls are
	 * enabled or disabled whether or not a command was sent.
	 */
	private CompoundButton.OnCheckedChangeListener mCheckBoxListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton view, boolean checked) {
			int id = view.getId();
			CtUtilityLogger.i(TAG, "mCheckBoxListener, onCheckedChanged(), checked: " + checked);
			switch (id) {
			case R.id.surroundEnable:
				// A user toggle differs from the flag and sends setSurroundEnable. A toggle caused
				// by updateSurroundEnableUI equals the flag, so nothing is echoed back.
				if( checked != SurroundEnabled ) {
					CtUtilityLogger.i(TAG, "UPDATE SUDRROUND ENABLED COMMAND SENT: " + checked);
					mServices.xfiSettings().setSurroundEnable(checked);
				}
				// The level slider can be dragged only while the effect's checkbox is ticked.
				mSurroundLevel.setEnabled(checked);
				break;
			case R.id.crystalizerEnable:
				if( checked != CrystalizerEnabled ) {
					CtUtilityLogger.i(TAG, "UPDATE CRYSTALIZER ENABLED COMMAND SENT: " + checked);
					mServices.xfiSettings().setCrystalizerEnable(checked);
				}
				mCrystalizerLevel.setEnabled(checked);
				break;
			case R.id.xbassEnable:
				if( checked != XBassEnabled ) {
					CtUtilityLogger.i(TAG, "UPDATE XBASS ENABLED COMMAND SENT: " + checked);
					mServices.xfiSettings().setXBassEnable(checked);
				}

				// The XBass sliders follow the checkbox only when the speaker setup allows XBass:
				// no speaker configuration support, headphones mode, or the 2.0, 3.0, 4.0 and 5.0
				// layouts. Otherwise their enabled state is left as updateSpeakerConfigurationUI
				// set it.
				if ( ! mServices.spkConfigurationSettings().supportSpeakerConfiguration() ||
					  mServices.spkConfigurationSettings().isHeadphonesMode() ||
					  mServices.spkConfigurationSettings().currentSpeakerConfiguration().equals(SPEAKER_CONFIGURATION.STEREO_2_0) ||
					  mServices.spkConfigurationSettings().currentSpeakerConfiguration().equals(SPEAKER_CONFIGURATION.MULTI_CHANNEL_3_0) ||
					  mServices.spkConfigurationSettings().currentSpeakerConfiguration().equals(SPEAKER_CONFIGURATION.MULTI_CHANNEL_4_0) ||
					  mServices.spkConfigurationSettings().currentSpeakerConfiguration().equals(SPEAKER_CONFIGURATION.MULTI_CHANNEL_5_0)) {
					mXBassLevel.setEnabled(checked);

					// The crossover controls are toggled only when the crossover is neither
					// branding-only nor read-only. In those two cases the constructor hid the
					// crossover slider, and these controls are not touched here.
					if (!mServices.xfiSettings().isXBassCrossoverFreqBrandingOnly() && !mServices.xfiSettings().isXBassCrossoverFreqReadOnly()) {
						mXBassFreqLabel.setEnabled(checked);
						mXBassFreq.setEnabled(checked);
						mXBassFreqValue.setEnabled(checked);
					}
				}
				break;
			case R.id.smartVolEnable:
				if( checked != SmartVolEnabled ) {
					CtUtilityLogger.i(TAG, "UPDATE SMART VOLUME ENABLED COMMAND SENT: " + checked);
					mServices.xfiSettings().setSmartVolumeEnable(checked);
				}
				// The three mode radio buttons follow the checkbox. The level slider is usable
				// only when smart volume is on and Normal is the selected mode. Loud and Night
				// leave it disabled.
				setSVMModeRadioGroupEnable(checked);

				if ( checked && mSmartVolNormal.isChecked() ) {
					mSmartVolLevel.setEnabled(true);
				} else {
					mSmartVolLevel.setEnabled(false);
				}

				break;
			case R.id.dialogPlusEnable:
				if ( checked != DialogPlusEnabled )
				{
					CtUtilityLogger.i(TAG, "UPDATE DIALOG PLUS ENABLED COMMAND SENT: " + checked);
					mServices.xfiSettings().setDialogPlusEnable(checked);
				}
				mDialogPlusLevel.setEnabled(checked);
				break;

			default:
				break;
			}
		}

	};

	/**
	 * Shared by all six sliders. It sends a value only for user drags while process is true. A
	 * user drag while process is false is snapped back to the last accepted position. A progress
	 * change made in code is just remembered as the current position.
	 */
	private OnThumbSeekBarChangeListener mSliderListener = new OnThumbSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			ThumbSeekBar slider = (ThumbSeekBar) seekBar;
			if ( fromUser && process )
			{
				switch(seekBar.getId())
				{
				case R.id.surroundLevel:
					// The percentage sliders have max 100, so the progress value is sent unchanged
					// as the level, 0 to 100.
					mServices.xfiSettings().setSurroundLevel(progress + 0);
					break;
				case R.id.crystalizerLevel:
					mServices.xfiSettings().setCrystalizerLevel(progress + 0);
					break;
				case R.id.xbassLevel:
					mServices.xfiSettings().setXBassLevel(progress + 0);
					break;
				case R.id.xbassCrossover:
					// The crossover slider starts at 0, so the minimum frequency is added back.
					// For example, with a minimum of 50 and a maximum of 250, the slider max is
					// 200, and progress 30 sends 80.
					mServices.xfiSettings().setXBassCrossoverFreq(progress + mServices.xfiSettings().getXBassFreqMinValue());
					break;
				case R.id.smartVolLevel:
					mServices.xfiSettings().setSmartVolumeLevel(progress + 0);
					break;

				case R.id.dialogPlusLevel:
					mServices.xfiSettings().setDialogPlusLevel(progress + 0);
					break;
				default:
					break;
				}
				// Records the accepted position, so a later rejected drag can snap back to it.
				slider.currentProgress = seekBar.getProgress();
			}
			else if ( fromUser && !process )
			{
				// Rejects the drag by moving the thumb back. This setProgress call re-enters
				// onProgressChanged with fromUser false, which only records the position again.
				seekBar.setProgress(slider.currentProgress);
			}
			else
			{
				// Reached for setProgress calls from the ...LevelUI methods and from the revert
				// above. Keeping currentProgress in step with device values makes a rejected drag
				// return to the device value.
				slider.currentProgress = seekBar.getProgress();
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			super.onStartTrackingTouch(seekBar);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Only redraws the slider when the touch ends. Values were already sent during the
			// drag in onProgressChanged, so nothing is sent here.
			seekBar.refreshDrawableState();
		}
	};

	/**
	 * Maps the checked radio id to a smart volume type; any id other than Night or Loud counts as
	 * Normal. It then sets the level slider's enabled state and sends the type.
	 * updateSmartVolTypeUI detaches this listener while it checks a button, so device reports do
	 * not reach this send.
	 */
	private RadioGroup.OnCheckedChangeListener mSmartVolOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			SmartVolType type;
			switch(checkedId) {
			case R.id.smartVolNight:
				type = SmartVolType.Night;
				break;
			case R.id.smartVolLoud:
				type = SmartVolType.Loud;
				break;
			default:
				type = SmartVolType.Normal;
				break;
			}

			if ( mSmartVolEnable.isChecked() && type == SmartVolType.Normal ) {
				mSmartVolLevel.setEnabled(true);
			} else {
				mSmartVolLevel.setEnabled(false);
			}

			mServices.xfiSettings().setSmartVolumeType(type);
		}
	};

	/**
	 * Maps each info button to a Setting key, and any other view leaves the key at -1. The
	 * listener is called only when a key was found and a listener is set.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();
			int key = -1;
			switch(id) {
			case R.id.surroundLevelInfo:
				key = Setting.lookupKey(Setting.MALCOLM_SUBFEATURE_SURROUND);
				break;
			case R.id.crystalizerLevelInfo:
				key = Setting.lookupKey(Setting.MALCOLM_SUBFEATURE_CRYSTALIZER);
				break;
			case R.id.xbassLevelInfo:
				key = Setting.lookupKey(Setting.MALCOLM_SUBFEATURE_XBASS);
				break;
			case R.id.smartVolLevelInfo:
				key = Setting.lookupKey(Setting.MALCOLM_SUBFEATURE_SVM);
				break;

			case R.id.dialogPlusLevelInfo:
				key = Setting.lookupKey(Setting.MALCOLM_SUBFEATURE_DIALOG_PLUS);
				break;
			default:
				break;
			}

			if (mListener != null && key != -1) {
				mListener.showSBXSettingInfo(key);
			}
		}
	};

	//=========================================================================
	// =====================
	// Methods
	// =====================
	//=========================================================================

	// *****************************
	// Constructor
	// *****************************

	public FragmentSBXSettingsController(View view) {
		// The handler is created before anything else, so it exists before show() registers this
		// object as a listener and callbacks begin posting to it.
		sStaticCallbackHandler = new StaticCallbackHandler(this);
		mPanel = view;

		mSBXOnOffCheckbox 			= (CheckBox) mPanel.findViewById(R.id.sbx_master_on_off);

		mSurroundEnable 			= (CheckBox) mPanel.findViewById(R.id.surroundEnable);
		mSurroundLevel 				= (ThumbSeekBar) mPanel.findViewById(R.id.surroundLevel);
		mSurroundLevelValue 		= (TextView) mPanel.findViewById(R.id.surroundLevelValue);
		mSurroundLevelInfo 			= (ImageButton) mPanel.findViewById(R.id.surroundLevelInfo);

		mCrystalizerEnable 			= (CheckBox) mPanel.findViewById(R.id.crystalizerEnable);
		mCrystalizerLevel 			= (ThumbSeekBar) mPanel.findViewById(R.id.crystalizerLevel);
		mCrystalizerLevelValue 		= (TextView) mPanel.findViewById(R.id.crystalizerLevelValue);
		mCrystalizerLevelInfo 		= (ImageButton) mPanel.findViewById(R.id.crystalizerLevelInfo);

		mXBassEnable 				= (CheckBox) mPanel.findViewById(R.id.xbassEnable);
		mXBassLevel 				= (ThumbSeekBar) mPanel.findViewById(R.id.xbassLevel);
		mXBassLevelValue 			= (TextView) mPanel.findViewById(R.id.xbassLevelValue);
		mXBassFreqLabel 			= (TextView) mPanel.findViewById(R.id.xbassCrossoverLabel);
		mXBassFreq 					= (ThumbSeekBar) mPanel.findViewById(R.id.xbassCrossover);
		mXBassFreqValue 			= (TextView) mPanel.findViewById(R.id.xbassCrossoverValue);
		mXBassLevelInfo 			= (ImageButton) mPanel.findViewById(R.id.xbassLevelInfo);

		mSmartVolEnable 			= (CheckBox) mPanel.findViewById(R.id.smartVolEnable);
		mSmartVolType 				= (RadioGroup) mPanel.findViewById(R.id.smartVolType);
		mSmartVolNormal 			= (RadioButton) mPanel.findViewById(R.id.smartVolNormal);
		mSmartVolLoud 				= (RadioButton) mPanel.findViewById(R.id.smartVolLoud);
		mSmartVolNight 				= (RadioButton) mPanel.findViewById(R.id.smartVolNight);
		mSmartVolLevel 				= (ThumbSeekBar) mPanel.findViewById(R.id.smartVolLevel);
		mSmartVolLevelValue 		= (TextView) mPanel.findViewById(R.id.smartVolLevelValue);
		mSmartVolLevelInfo 			= (ImageButton) mPanel.findViewById(R.id.smartVolLevelInfo);

		mDialogPlusEnable 			= (CheckBox) mPanel.findViewById(R.id.dialogPlusEnable);
		mDialogPlusLevel 			= (ThumbSeekBar) mPanel.findViewById(R.id.dialogPlusLevel);
		mDialogPlusLevelValue 		= (TextView) mPanel.findViewById(R.id.dialogPlusLevelValue);
		mDialogPlusLevelInfo 		= (ImageButton) mPanel.findViewById(R.id.dialogPlusLevelInfo);

		// The master checkbox is shown and wired only when there is at most one speaker profile
		// and the hardware supports a master enable. show() uses the same test to decide whether
		// to listen to hardwareControl, so the two conditions must stay matched.
		if ( mServices.profileSettings().getNumSpkProfiles() <= 1 && mServices.hardwareControl().supportSBXMasterEnable()) {
			mSBXOnOffCheckbox.setOnCheckedChangeListener(mSBXOnOffCheckboxOnCheckedChangeListener);
			mSBXOnOffCheckbox.setVisibility(View.VISIBLE);
		} else {
			mSBXOnOffCheckbox.setVisibility(View.GONE);
		}

		// The pattern for each feature: if supported, all of its views are shown, its listeners
		// are attached, and its slider gets max 100 and starts disabled until the checkbox is
		// ticked. If not supported, its views are set to GONE and no listeners are attached, so
		// its callbacks change only invisible views.
		if ( mServices.xfiSettings().supportSurround() ) {
			mSurroundEnable.setVisibility(View.VISIBLE);
			mSurroundLevel.setVisibility(View.VISIBLE);
			mSurroundLevelValue.setVisibility(View.VISIBLE);
			mSurroundLevelInfo.setVisibility(View.VISIBLE);
			mSurroundEnable.setOnCheckedChangeListener(mCheckBoxListener);
			mSurroundLevel.setMax(100);
			mSurroundLevel.setEnabled(false);
			mSurroundLevel.setOnSeekBarChangeListener(mSliderListener);
			mSurroundLevelInfo.setOnClickListener(mOnClickListener);

		} else {
			mSurroundEnable.setVisibility(View.GONE);
			mSurroundLevel.setVisibility(View.GONE);
			mSurroundLevelValue.setVisibility(View.GONE);
			mSurroundLevelInfo.setVisibility(View.GONE);
		}

		if ( mServices.xfiSettings().supportCrystalizer() ) {
			mCrystalizerEnable.setVisibility(View.VISIBLE);
			mCrystalizerLevel.setVisibility(View.VISIBLE);
			mCrystalizerLevelValue.setVisibility(View.VISIBLE);
			mCrystalizerLevelInfo.setVisibility(View.VISIBLE);
			mCrystalizerEnable.setOnCheckedChangeListener(mCheckBoxListener);
			mCrystalizerLevel.setMax(100);
			mCrystalizerLevel.setEnabled(false);
			mCrystalizerLevel.setOnSeekBarChangeListener(mSliderListener);
			mCrystalizerLevelInfo.setOnClickListener(mOnClickListener);

		} else {
			mCrystalizerEnable.setVisibility(View.GONE);
			mCrystalizerLevel.setVisibility(View.GONE);
			mCrystalizerLevelValue.setVisibility(View.GONE);
			mCrystalizerLevelInfo.setVisibility(View.GONE);
		}

		if ( mServices.xfiSettings().supportXBass() ) {
			mXBassEnable.setVisibility(View.VISIBLE);
			mXBassLevel.setVisibility(View.VISIBLE);
			mXBassLevelValue.setVisibility(View.VISIBLE);
			mXBassLevelInfo.setVisibility(View.VISIBLE);
			mXBassEnable.setOnCheckedChangeListener(mCheckBoxListener);
			mXBassLevel.setMax(100);
			mXBassLevel.setEnabled(false);
			mXBassLevel.setOnSeekBarChangeListener(mSliderListener);
			mXBassLevelInfo.setOnClickListener(mOnClickListener);

			// The crossover slider runs from 0 to max minus min. Its positions are offset by the
			// minimum when sent in the slider listener and when shown in
			// updateXBassCrossoverFreqUI.
			mXBassFreq.setMax(mServices.xfiSettings().getXBassFreqMaxValue() - mServices.xfiSettings().getXBassFreqMinValue());
			mXBassFreq.setEnabled(false);
			mXBassFreq.setOnSeekBarChangeListener(mSliderListener);

			CtUtilityLogger.i(TAG, "isXBassCrossoverFreqBrandingOnly=" + mServices.xfiSettings().isXBassCrossoverFreqBrandingOnly());
			CtUtilityLogger.i(TAG, "isXBassCrossoverFreqReadOnly()=" + mServices.xfiSettings().isXBassCrossoverFreqReadOnly());
			// Only the crossover slider is hidden here. Its label and value views keep their
			// layout visibility.
			if (mServices.xfiSettings().isXBassCrossoverFreqBrandingOnly() || mServices.xfiSettings().isXBassCrossoverFreqReadOnly()) {
				mXBassFreq.setVisibility(View.GONE);
			} else {
				mXBassFreq.setVisibility(View.VISIBLE);
			}

			// Sets the XBass controls' enabled state from the current speaker configuration right
			// away, without waiting for the configuration report that show() requests.
			if (mServices.spkConfigurationSettings().supportSpeakerConfiguration()) {
				SPEAKER_CONFIGURATION speakerConfiguration = mServices.spkConfigurationSettings().currentSpeakerConfiguration();
				updateSpeakerConfigurationUI(speakerConfiguration);
			}
		} else {
			mXBassEnable.setVisibility(View.GONE);
			mXBassLevel.setVisibility(View.GONE);
			mXBassLevelValue.setVisibility(View.GONE);
			mXBassLevelInfo.setVisibility(View.GONE);
			mXBassFreqLabel.setVisibility(View.GONE);
			mXBassFreq.setVisibility(View.GONE);
			mXBassFreqValue.setVisibility(View.GONE);
		}

		if ( mServices.xfiSettings().supportSmartVolume() ) {
			mSmartVolEnable.setVisibility(View.VISIBLE);
			mSmartVolType.setVisibility(View.VISIBLE);
			mSmartVolNormal.setVisibility(View.VISIBLE);
			mSmartVolLoud.setVisibility(View.VISIBLE);
			mSmartVolNight.setVisibility(View.VISIBLE);
			mSmartVolLevel.setVisibility(View.VISIBLE);
			mSmartVolLevelValue.setVisibility(View.VISIBLE);
			mSmartVolLevelInfo.setVisibility(View.VISIBLE);
			mSmartVolEnable.setOnCheckedChangeListener(mCheckBoxListener);
			mSmartVolLevel.setMax(100);
			mSmartVolLevel.setEnabled(false);
			mSmartVolLevel.setOnSeekBarChangeListener(mSliderListener);
			// The mode buttons start disabled, like the slider, until smart volume is reported or
			// ticked on.
			setSVMModeRadioGroupEnable(false);
			// Attached after the initial enable state is set, so that setup sends no type command.
			mSmartVolType.setOnCheckedChangeListener(mSmartVolOnCheckedChangeListener);
			mSmartVolLevelInfo.setOnClickListener(mOnClickListener);

		} else {
			mSmartVolEnable.setVisibility(View.GONE);
			mSmartVolType.setVisibility(View.GONE);
			mSmartVolNormal.setVisibility(View.GONE);
			mSmartVolLoud.setVisibility(View.GONE);
			mSmartVolNight.setVisibility(View.GONE);
			mSmartVolLevel.setVisibility(View.GONE);
			mSmartVolLevelValue.setVisibility(View.GONE);
			mSmartVolLevelInfo.setVisibility(View.GONE);
		}

		if ( mServices.xfiSettings().supportDialogPlus() ) {
			mDialogPlusEnable.setVisibility(View.VISIBLE);
			mDialogPlusLevel.setVisibility(View.VISIBLE);
			mDialogPlusLevelValue.setVisibility(View.VISIBLE);
			mDialogPlusLevelInfo.setVisibility(View.VISIBLE);
			mDialogPlusEnable.setOnCheckedChangeListener(mCheckBoxListener);
			mDialogPlusLevel.setMax(100);
			mDialogPlusLevel.setEnabled(false);
			mDialogPlusLevel.setOnSeekBarChangeListener(mSliderListener);
			mDialogPlusLevelInfo.setOnClickListener(mOnClickListener);

		} else {
			mDialogPlusEnable.setVisibility(View.GONE);
			mDialogPlusLevel.setVisibility(View.GONE);
			mDialogPlusLevelValue.setVisibility(View.GONE);
			mDialogPlusLevelInfo.setVisibility(View.GONE);
		}
	}

	public void setListener(Listener listener) {
		mListener = listener;
	}

	/**
	 * After this, info button taps do nothing until a new listener is set.
	 */
	public void removeListener() {
		if (mListener != null)
			mListener = null;
	}

	private void setSVMModeRadioGroupEnable(boolean enable)
	{
		mSmartVolNormal.setEnabled(enable);
		mSmartVolLoud.setEnabled(enable);
		mSmartVolNight.setEnabled(enable);
	}

	/**
	 * Each service gets this object as a listener before the request for current values. Replies
	 * come back through the update... callbacks and the handler. hardwareControl and
	 * spkConfigurationSettings are used only under the same support tests as in the constructor.
	 */
	public void show() {
		mPanel.setVisibility(View.VISIBLE);

		mServices.xfiSettings().addListener(this);
		mServices.xfiSettings().getXfiSettings();

		if ( mServices.profileSettings().getNumSpkProfiles() <= 1 && mServices.hardwareControl().supportSBXMasterEnable()) {
			mServices.hardwareControl().addListener(this);
			mServices.hardwareControl().getButtonState();
		}

		if (mServices.spkConfigurationSettings().supportSpeakerConfiguration()) {
			mServices.spkConfigurationSettings().addListener(this);
			mServices.spkConfigurationSettings().getSpeakerConfiguration();
		}

		mServices.profileSettings().addSpkListener(this);
	}

	/**
	 * Removes this object from all four services, including ones that show() may have skipped. The
	 * panel's visibility is left unchanged.
	 */
	public void hide() {
		mServices.xfiSettings().removeListener(this);
		mServices.hardwareControl().removeListener(this);
		mServices.spkConfigurationSettings().removeListener(this);
		mServices.profileSettings().removeSpkListener(this);
	}

	//=========================================================================
	// =====================
	// Callback
	// =====================
	//=========================================================================
	public void updateMasterEnable(boolean enable) {		
		// Makes no UI change here. It asks xfiSettings for the effect enable states, and the
		// replies come back through the update...Enable callbacks.
		mServices.xfiSettings().getXfiSettingsEnable();		
	}

	/**
	 * Each device callback only boxes its value into a Message with its code and queues it on the
	 * shared handler. The view changes happen later in handleMessage, on the handler's Looper
	 * thread, through the matching ...UI method.
	 */
	public void updateSurroundEnable(boolean enable) {
		Message msg = Message.obtain(sStaticCallbackHandler, SURROUND_ENABLE_CALLBACK, Boolean.valueOf(enable));
		sStaticCallbackHandler.sendMessage(msg);
	}

	public void updateSurroundLevel(int level) {
		// The int level is autoboxed to Integer here, which is what handleMessage casts it back
		// to.
		Message msg = Message.obtain(sStaticCallbackHandler, SURROUND_LEVEL_CALLBACK, level);
		sStaticCallbackHandler.sendMessage(msg);
	}
	
	public void updateCrystalizerEnable(boolean enable) {
		Message msg = Message.obtain(sStaticCallbackHandler, CRYSTALIZER_ENABLE_CALLBACK, Boolean.valueOf(enable));
		sStaticCallbackHandler.sendMessage(msg);
	}

	public void updateCrystalizerLevel(int level) {
		Message msg = Message.obtain(sStaticCallbackHandler, CRYSTALIZER_LEVEL_CALLBACK, level);
		sStaticCallbackHandler.sendMessage(msg);
	}

	public void updateXBassEnable(boolean enable) {
		Message msg = Message.obtain(sStaticCallbackHandler, XBASS_ENABLE_CALLBACK, Boolean.valueOf(enable));
		sStaticCallbackHandler.sendMessage(msg);
	}

	public void updateXBassLevel(int level) {
		Message msg = Message.obtain(sStaticCallbackHandler, XBASS_LEVEL_CALLBACK, level);
		sStaticCallbackHandler.sendMessage(msg);
	}

	public void updateXBassCrossoverFreq(int freq) {
		Message msg = Message.obtain(sStaticCallbackHandler, XBASS_CROSSOVER_FREQ_CALLBACK, freq);
		sStaticCallbackHandler.sendMessage(msg);
	}

	public void updateSmartVolEnable(boolean enable) {
		Message msg = Message.obtain(sStaticCallbackHandler, SMART_VOLUME_ENABLE_CALLBACK, Boolean.valueOf(enable));
		sStaticCallbackHandler.sendMessage(msg);
	}

	public void updateSmartVolType(SmartVolType type) {
		Message msg = Message.obtain(sStaticCallbackHandler, SMART_VOLUME_TYPE_CALLBACK, type);
		sStaticCallbackHandler.sendMessage(msg);
	}

	public void updateSmartVolLevel(int level) {
		Message msg = Message.obtain(sStaticCallbackHandler, SMART_VOLUME_LEVEL_CALLBACK, level);
		sStaticCallbackHandler.sendMessage(msg);
	}

	public void updateDialogPlusEnable(boolean enable) {
		Message msg = Message.obtain(sStaticCallbackHandler, DIALOG_PLUS_ENABLE_CALLBACK, Boolean.valueOf(enable));
		sStaticCallbackHandler.sendMessage(msg);
	}

	public void updateDialogPlusLevel(int level) {
		Message msg = Message.obtain(sStaticCallbackHandler, DIALOG_PLUS_LEVEL_CALLBACK, level);
		sStaticCallbackHandler.sendMessage(msg);
	}


	//=========================================================================
	// =====================
	// Callback Handler
	// =====================
	//=========================================================================
	private void updateSurroundEnableUI(boolean enable) {
		// Acts only on a real change. The flag is updated before setChecked, so the checkbox
		// listener that setChecked fires sees no difference and does not send the state back to
		// the device.
		if( SurroundEnabled != enable ) {
			CtUtilityLogger.i(TAG, "UPDATE SUDRROOUND ENABLED RESPONSE: " + enable);
			SurroundEnabled = enable;
			mSurroundEnable.setChecked(enable);
		}
	}

	private void updateSurroundLevelUI(int level) {
		// setProgress here fires the slider listener with fromUser false, which stores the value
		// as currentProgress. The label is formatted with the percent_mask string resource.
		mSurroundLevel.setProgress(level + 0);
		mSurroundLevelValue.setText(String.format(mSurroundLevelValue.getResources().getString(R.string.percent_mask), level));
	}

	private void updateCrystalizerEnableUI(boolean enable) {
		if( CrystalizerEnabled != enable ) {
			CtUtilityLogger.i(TAG, "UPDATE CRYSTALIZER ENABLED RESPONSE: " + enable);
			CrystalizerEnabled = enable;
			mCrystalizerEnable.setChecked(enable);
		}
	}

	private void updateCrystalizerLevelUI(int level) {
		mCrystalizerLevel.setProgress(level + 0);
		mCrystalizerLevelValue.setText(String.format(mCrystalizerLevelValue.getResources().getString(R.string.percent_mask), level));
	}

	private void updateXBassEnableUI(boolean enable) {
		if( XBassEnabled != enable ) {
			CtUtilityLogger.i(TAG, "UPDATE XBASS ENABLED RESPONSE: " + enable);
			XBassEnabled = enable;
			mXBassEnable.setChecked(enable);
		}
	}

	private void updateXBassLevelUI(int level) {
		mXBassLevel.setProgress(level + 0);
		mXBassLevelValue.setText(String.format(mXBassLevelValue.getResources().getString(R.string.percent_mask), level));
	}

	private void updateXBassCrossoverFreqUI(int freq) {
		// Turns a frequency back into a slider position by subtracting the minimum. For example,
		// with a minimum of 50, a reported 80 puts the thumb at 30 while the label shows 80
		// through hertz_mask.
		mXBassFreq.setProgress(freq-mServices.xfiSettings().getXBassFreqMinValue());
		mXBassFreqValue.setText(String.format(mXBassFreqValue.getResources().getString(R.string.hertz_mask), freq));
	}

	private void updateSmartVolEnableUI(boolean enable) {
		if( SmartVolEnabled != enable ) {
			CtUtilityLogger.i(TAG, "UPDATE SMART VOLUME ENABLED RESPONSE: " + enable);
			SmartVolEnabled = enable;
			mSmartVolEnable.setChecked(enable);
		}
	}

	private void updateSmartVolTypeUI(SmartVolType type) {
		// The radio listener is detached while a button is checked in code, so the device's own
		// type is not sent back. Because that listener does not run, the level slider's enabled
		// state is set in each case below instead.
		mSmartVolType.setOnCheckedChangeListener(null);
		switch(type) {
		case Night:
			mSmartVolType.check(R.id.smartVolNight);
			mSmartVolLevel.setEnabled(false);
			break;
		case Loud:
			mSmartVolType.check(R.id.smartVolLoud);
			mSmartVolLevel.setEnabled(false);
			break;
		case Normal:
			mSmartVolType.check(R.id.smartVolNormal);
			// In Normal mode the level slider follows the smart volume checkbox. The other two
			// modes always disable it.
			mSmartVolLevel.setEnabled(mSmartVolEnable.isChecked());
			break;
		}
		mSmartVolType.setOnCheckedChangeListener(mSmartVolOnCheckedChangeListener);
	}

	private void updateSmartVolLevelUI(int level) {
		mSmartVolLevel.setProgress(level + 0);
		mSmartVolLevelValue.setText(String.format(mSmartVolLevelValue.getResources().getString(R.string.percent_mask), level));
	}


	private void updateDialogPlusEnableUI(boolean enable) {
		if( DialogPlusEnabled != enable ) {
			CtUtilityLogger.i(TAG, "UPDATE DIALOG PLUS ENABLED RESPONSE: " + enable);
			DialogPlusEnabled = enable;
			mDialogPlusEnable.setChecked(enable);
		}
	}

	private void updateDialogPlusLevelUI(int level) {
		mDialogPlusLevel.setProgress(level + 0);
		mDialogPlusLevelValue.setText(String.format(mDialogPlusLevelValue.getResources().getString(R.string.percent_mask), level));
	}

	/**
	 * These listener methods are empty. This panel reacts only to the speaker configuration,
	 * profile and button state reports.
	 */
	public void updateSpeakerPreset(short model) {}
	public void updateSpeakerPresetSupportChanged() {}
	public void updateSpeakerConfigurationChanged() {}
	/**
	 * Queues the new configuration so updateSpeakerConfigurationUI changes the XBass controls
	 * through the handler.
	 */
	public void updateSpeakerConfiguration(SPEAKER_CONFIGURATION config) {
		Message msg = Message.obtain(sStaticCallbackHandler, SPEAKER_CONFIGURATION_CALLBACK, config);
		sStaticCallbackHandler.sendMessage(msg);
	}
	public void updateSpeakerModel(short model) {}
	public void updateAudioMute(byte channel, boolean enable) {}
	public void updateAudioLevel(byte channel, short level, byte category) {}
	public void updateBassManagementEnable(boolean enable) {}
	public void updateBassManagementCrossoverFreq(int freq) {}
	public void updateBassManagementSubwooferBoostEnable(boolean enable) {}
	public void updateDirectModeEnable(boolean enable) {}
	public void updateFullRangeFrontLeftRightEnable(boolean enable) {}
	public void updateFullRangeRearLeftRightEnable(boolean enable) {}
	public void updateSPDIFInDirectEnable(boolean enable) {}
	public void updateHeadphoneHighGainEnable(boolean enable) {}
	public void updatePowerAdapterHighWattageEnable(boolean enable) {}
	public void updatePowerAdapterHighWattageAvailable(boolean available) {}

	/**
	 * Does nothing when XBass is unsupported. Otherwise all six XBass views, the checkbox
	 * included, get the same enabled state. They are enabled in headphones mode or for the 2.0,
	 * 3.0, 4.0 and 5.0 layouts, and disabled for any other configuration, whatever the checkbox
	 * shows.
	 */
	private void updateSpeakerConfigurationUI(SPEAKER_CONFIGURATION config) {
		if( mServices.xfiSettings().supportXBass()) {
			if (mServices.spkConfigurationSettings().isHeadphonesMode() ||
				config.equals(SPEAKER_CONFIGURATION.STEREO_2_0) ||
				config.equals(SPEAKER_CONFIGURATION.MULTI_CHANNEL_3_0) ||
				config.equals(SPEAKER_CONFIGURATION.MULTI_CHANNEL_4_0) ||
				config.equals(SPEAKER_CONFIGURATION.MULTI_CHANNEL_5_0)) {
				mXBassEnable.setEnabled(true);
				mXBassLevel.setEnabled(true);
				mXBassLevelValue.setEnabled(true);
				mXBassFreqLabel.setEnabled(true);
				mXBassFreq.setEnabled(true);
				mXBassFreqValue.setEnabled(true);
			} else {
				mXBassEnable.setEnabled(false);
				mXBassLevel.setEnabled(false);
				mXBassLevelValue.setEnabled(false);
				mXBassFreqLabel.setEnabled(false);
				mXBassFreq.setEnabled(false);
				mXBassFreqValue.setEnabled(false);
			}
		}
	}

	/**
	 * A profile change refreshes the panel by asking again for all effect settings, and the
	 * replies arrive through the usual update callbacks.
	 */
	private void updateSpkProfileUI(int id) {
		mServices.xfiSettings().getXfiSettings();
	}

	public void spkProfileCategoryCountChange() {}
	public void spkProfileReady() {}
	public void updateSpkProfileImage() {}
	public void updateSpkProfile(int id) {
		Message msg = Message.obtain(sStaticCallbackHandler, SPK_PROFILE_CALLBACK, id);
		sStaticCallbackHandler.sendMessage(msg);
	}
	
	/**
	 * The long is autoboxed to Long so handleMessage can cast it back.
	 */
	public void updateButtonState(long buttonState) {
		Message msg = Message.obtain(sStaticCallbackHandler, BUTTON_STATE_CALLBACK, buttonState);
		sStaticCallbackHandler.sendMessage(msg);
	}


	/**
	 * Only bit 0 of the button state is read, as the SBX master state. For example, 5 (binary 101)
	 * ticks the checkbox and 4 (binary 100) clears it. The listener is detached around setChecked,
	 * so showing the device state does not call setButton again.
	 */
	public void updateButtonStateUI(long buttonState) {
		// SBX Master Enable
		CtUtilityLogger.v(TAG, "updateButtonState() - " + buttonState);
		mSBXOnOffCheckbox.setOnCheckedChangeListener(null);
		boolean isThisEnabled = ( (buttonState & 1L) != 0 );
		mSBXOnOffCheckbox.setChecked( isThisEnabled );
		mSBXOnOffCheckbox.setOnCheckedChangeListener(mSBXOnOffCheckboxOnCheckedChangeListener);

	}
	
	/**
	 * Empty; this panel takes no action when hardware sub-feature support is reported.
	 */
	public void hardwareSubFeatureSupportReady() {
	}
}
