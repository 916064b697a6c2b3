/*
 * Binds the audio-enhancement settings screen to the device services. It shows or hides the
 * surround, crystalizer, XBass, smart volume, dialog plus and SBX master controls according to
 * what the device reports it supports, and turns user changes into commands on the Xfi settings
 * and hardware control services. show() registers this controller as a listener and requests
 * current values. The services answer through the update* listener methods, which only wrap each
 * value in a Message for StaticCallbackHandler, and that handler then calls the matching private
 * *UI method. The per-feature enabled flags hold the last state the device reported and are shared
 * by the checkbox listener and the *UI methods, so a checkbox set from a device reply does not
 * send the same value back as a command.
 */
package com.fennolor.central.x7.mobile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.fennolor.central.x7.device.XfiSettings;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.logic.device.DeviceControl;

import java.lang.ref.WeakReference;

public class XfiSettingsFragmentController
	implements
		XfiSettings.Listener,
		SpkConfigurationSettings.Listener,
		ProfileSettings.SpkListener,
		HardwareControl.Listener {

	private Context mContext;

	/**
	 * Opens XfiSettingsInfoActivity with the chosen setting key in the "SETTINGNAME" int extra.
	 * The activity is started from the context of the view passed to the constructor.
	 */
	private void showXiSettingsInfoActivity(int setting) {

		Intent intent = new Intent(mContext, XfiSettingsInfoActivity.class);

		Bundle bundle = new Bundle();
		bundle.putInt("SETTINGNAME", setting);

		intent.putExtras(bundle);
		mContext.startActivity(intent);
	}

	/**
	 * Enables or disables the three smart volume mode radio buttons together. Callers handle the
	 * level slider separately, because it also depends on which mode is checked.
	 */
	private void setSVMModeRadioGroupEnable(boolean value){
		mSmartVolNormal.setEnabled(value);
		mSmartVolLoud.setEnabled(value);
		mSmartVolNight.setEnabled(value);
	}

	private static final String TAG = "XfiSettingsFragmentController";

	/**
	 * Message what codes for StaticCallbackHandler. Each listener callback posts one of these and
	 * handleMessage dispatches on it, so every value must stay distinct.
	 */
	private static final int SURROUND_ENABLE_CALLBACK = 1;
	private static final int SURROUND_LEVEL_CALLBACK = 2;
	private static final int CRYSTALIZER_ENABLE_CALLBACK = 3;
	private static final int CRYSTALIZER_LEVEL_CALLBACK = 4;
	private static final int XBASS_ENABLE_CALLBACK = 5;
	private static final int XBASS_LEVEL_CALLBACK = 6;
	private static final int XBASS_CROSSOVER_FREQ_CALLBACK = 7;
	
	/**
	 * The smart volume, dialog plus, speaker and button codes are chained from 10, giving 10, 11,
	 * 12, 13, 14, 15, 17 and 18.
	 */
	private static final int SMART_VOLUME_ENABLE_CALLBACK = 10;
	private static final int SMART_VOLUME_TYPE_CALLBACK = SMART_VOLUME_ENABLE_CALLBACK + 1;
	private static final int SMART_VOLUME_LEVEL_CALLBACK = SMART_VOLUME_TYPE_CALLBACK + 1;

	private static final int DIALOG_PLUS_ENABLE_CALLBACK = SMART_VOLUME_LEVEL_CALLBACK + 1;
	private static final int DIALOG_PLUS_LEVEL_CALLBACK = DIALOG_PLUS_ENABLE_CALLBACK + 1;

	private static final int SPEAKER_CONFIGURATION_CALLBACK = DIALOG_PLUS_LEVEL_CALLBACK + 1;
	private static final int SPK_PROFILE_CALLBACK = SPEAKER_CONFIGURATION_CALLBACK + 2;
	private static final int BUTTON_STATE_CALLBACK = SPK_PROFILE_CALLBACK + 1;

	/**
	 * Last enable state reported by the device for each feature. The *UI methods write these
	 * before calling setChecked, and the checkbox listener sends a command only when the checkbox
	 * differs from them, which keeps device replies from being echoed back as commands.
	 */
	private boolean SurroundEnabled = false;
	private boolean CrystalizerEnabled = false;
	private boolean XBassEnabled = false;
	private boolean SmartVolEnabled = false;
	private boolean DialogPlusEnabled = false;

	/**
	 * Sends the SBX master state to the hardware and immediately requests the button state, so
	 * updateButtonStateUI can correct the checkbox from what the device reports back.
	 */
	private CompoundButton.OnCheckedChangeListener mSBXOnOffCheckboxOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener()
	{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			mServices.hardwareControl().setButton(DeviceControl.BUTTON_SBX, isChecked);
			mServices.hardwareControl().getButtonState();
		}
	};

	/**
	 * Shared by all five feature checkboxes. It picks the feature by view id, sends an enable
	 * command only when the checkbox differs from the cached device state, and then updates the
	 * dependent controls.
	 */
	private CompoundButton.OnCheckedChangeListener mCheckBoxListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			CtUtilityLogger.i(TAG, "mCheckBoxListener, onCheckedChanged(), checked: "+isChecked);
			switch (buttonView.getId()) {
			case R.id.surroundEnable:
				// When the checkbox equals the cached flag, the change came from
				// updateSurroundEnableUI, so no command is sent. The level slider still follows
				// the checkbox either way.
				if (isChecked != SurroundEnabled) {
					CtUtilityLogger.i(TAG, "UPDATE SUDRROUND ENABLED COMMAND SENT: "+isChecked);
					mServices.xfiSettings().setSurroundEnable(isChecked);
				}

				mSurroundLevel.setEnabled(isChecked);
				break;
			case R.id.crystalizerEnable:
				if (isChecked != CrystalizerEnabled) {
					CtUtilityLogger.i(TAG, "UPDATE CRYSTALIZER ENABLED COMMAND SENT: "+isChecked);
					mServices.xfiSettings().setCrystalizerEnable(isChecked);
				}

				mCrystalizerLevel.setEnabled(isChecked);
				break;
			case R.id.xbassEnable:
				if (isChecked != XBassEnabled) {
					CtUtilityLogger.i(TAG, "UPDATE XBASS ENABLED COMMAND SENT: "+isChecked);
					mServices.xfiSettings().setXBassEnable(isChecked);
				}

				// With speaker configuration support, XBass level and crossover are unlocked here
				// only in headphones mode or 2.0, 3.0, 4.0 and 5.0 layouts. In other layouts they
				// are left as updateSpeakerConfigurationUI set them.
				if(mServices.spkConfigurationSettings().supportSpeakerConfiguration()){
					// Reads the current configuration from the service rather than a passed value.
					// The same five cases that updateSpeakerConfigurationUI unlocks are accepted
					// here.
					if(mServices.spkConfigurationSettings().isHeadphonesMode() ||
						mServices.spkConfigurationSettings().currentSpeakerConfiguration().equals(SpkConfigurationSettings.SPEAKER_CONFIGURATION.MULTI_CHANNEL_3_0) ||
						mServices.spkConfigurationSettings().currentSpeakerConfiguration().equals(SpkConfigurationSettings.SPEAKER_CONFIGURATION.MULTI_CHANNEL_4_0) ||
						mServices.spkConfigurationSettings().currentSpeakerConfiguration().equals(SpkConfigurationSettings.SPEAKER_CONFIGURATION.MULTI_CHANNEL_5_0) ||
						mServices.spkConfigurationSettings().currentSpeakerConfiguration().equals(SpkConfigurationSettings.SPEAKER_CONFIGURATION.STEREO_2_0)){								
							mXBassLevel.setEnabled(isChecked);

							// The crossover label, slider and value follow the checkbox only when
							// the crossover frequency is neither branding-only nor read-only.
							// Otherwise they keep their current state.
							if(!(mServices.xfiSettings().isXBassCrossoverFreqBrandingOnly() || mServices.xfiSettings().isXBassCrossoverFreqReadOnly())) {
								mXBassFreqLabel.setEnabled(isChecked);
								mXBassFreq.setEnabled(isChecked);
								mXBassFreqValue.setEnabled(isChecked);
							}								
					}
				}
				else{
					// Without speaker configuration support, the XBass level follows the checkbox
					// directly, and the crossover follows it under the same branding-only and
					// read-only check.
					mXBassLevel.setEnabled(isChecked);
			
					if(!(mServices.xfiSettings().isXBassCrossoverFreqBrandingOnly() || mServices.xfiSettings().isXBassCrossoverFreqReadOnly())) {
						mXBassFreqLabel.setEnabled(isChecked);
						mXBassFreq.setEnabled(isChecked);
						mXBassFreqValue.setEnabled(isChecked);
					}
				}

				break;
			case R.id.smartVolEnable:
				if (isChecked != SmartVolEnabled) {
					CtUtilityLogger.i(TAG, "UPDATE SMART VOLUME ENABLED COMMAND SENT: "+isChecked);
					mServices.xfiSettings().setSmartVolumeEnable(isChecked);
				}

				// The mode buttons follow the enable checkbox, but the level slider is usable only
				// when smart volume is on and Normal mode is selected. Loud and Night leave it
				// disabled.
				setSVMModeRadioGroupEnable(isChecked);
				if (isChecked && mSmartVolNormal.isChecked()) {
					mSmartVolLevel.setEnabled(true);
				}
				else {
					mSmartVolLevel.setEnabled(false);
				}
				
				break;
			case R.id.dialogPlusEnable:
				if (isChecked != DialogPlusEnabled) {
					CtUtilityLogger.i(TAG, "UPDATE DIALOG PLUS ENABLED COMMAND SENT: "+isChecked);
					mServices.xfiSettings().setDialogPlusEnable(isChecked);
				}

				mDialogPlusLevel.setEnabled(isChecked);
				break;	
			default:
				break;
			}
		}
	};

	/**
	 * One slider listener serves all six ThumbSeekBars, and each bar's currentProgress holds its
	 * last accepted position. User moves are sent to the device only while process is true and are
	 * undone while it is false. Programmatic setProgress calls just record the position and
	 * refresh the value text.
	 */
	private OnThumbSeekBarChangeListener mSliderListener = new OnThumbSeekBarChangeListener()
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// The cast holds because only ThumbSeekBar fields are registered with this listener in
			// the constructor.
			ThumbSeekBar ts = (ThumbSeekBar)seekBar;

			if(fromUser && process) {
				switch(seekBar.getId()) {
				case R.id.surroundLevel:
					mServices.xfiSettings().setSurroundLevel(progress);
					break;
				case R.id.crystalizerLevel:
					mServices.xfiSettings().setCrystalizerLevel(progress);
					break;
				case R.id.xbassLevel:
					mServices.xfiSettings().setXBassLevel(progress);
					break;
				case R.id.xbassCrossover:
					// The crossover slider counts from zero, so the minimum frequency is added
					// back. For example, with a minimum of 40 and progress 60, the command carries
					// 100.
					mServices.xfiSettings().setXBassCrossoverFreq(mServices.xfiSettings().getXBassFreqMinValue() + progress);
					break;
				case R.id.smartVolLevel:
					mServices.xfiSettings().setSmartVolumeLevel(progress);
					break;
				case R.id.dialogPlusLevel:
					mServices.xfiSettings().setDialogPlusLevel(progress);
					break;
				default:
					break;
				}

				// Records the accepted position so a later blocked drag can snap back to it.
				ts.currentProgress = seekBar.getProgress();
				updateTextOnChange(seekBar, progress);
			}

			// user input while processing is blocked: snap back to the last accepted position
			else if(fromUser && !process) {					
				// Restoring currentProgress fires this listener again with fromUser false, which
				// rewrites the same saved position and text.
				seekBar.setProgress(ts.currentProgress);
			}

			else {
				// Programmatic changes, such as setProgress from the *UI methods, are never sent
				// back to the device. They only update the saved position and the text.
				ts.currentProgress = seekBar.getProgress();
				updateTextOnChange(seekBar, progress);
			}
		}
		// Writes the percent or hertz text for the given slider. The crossover text shows progress
		// plus the minimum frequency, matching the value the command sent.
		private void updateTextOnChange(SeekBar seekBar, int progress) {
			switch (seekBar.getId()) {
			case R.id.surroundLevel:
				mSurroundLevelValue.setText(String.format(mSurroundLevelValue.getResources().getString(R.string.percent_mask), Integer.valueOf(progress)));
				break;
			case R.id.crystalizerLevel:
				mCrystalizerLevelValue.setText(String.format(mCrystalizerLevelValue.getResources().getString(R.string.percent_mask), Integer.valueOf(progress)));
				break;
			case R.id.xbassLevel:
				mXBassLevelValue.setText(String.format(mXBassLevelValue.getResources().getString(R.string.percent_mask), Integer.valueOf(progress)));
				break;
			case R.id.xbassCrossover:
				mXBassFreqValue.setText(String.format(mXBassFreqValue.getResources().getString(R.string.hertz_mask), Integer.valueOf(progress + mServices.xfiSettings().getXBassFreqMinValue())));
				break;
			case R.id.smartVolLevel:
				mSmartVolLevelValue.setText(String.format(mSmartVolLevelValue.getResources().getString(R.string.percent_mask), Integer.valueOf(progress)));
				break;
			case R.id.dialogPlusLevel:
				mDialogPlusLevelValue.setText(String.format(mDialogPlusLevelValue.getResources().getString(R.string.percent_mask), Integer.valueOf(progress)));
				break;
			default:
				break;
			}
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			super.onStartTrackingTouch(seekBar);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Redraws the slider's state when the user lets go of it.
			seekBar.refreshDrawableState();
		}
	};

	/**
	 * Turns a mode radio selection into a SmartVolType, sets the level slider's enabled state, and
	 * sends the type to the device.
	 */
	private RadioGroup.OnCheckedChangeListener mSmartVolOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Any id other than the three mode buttons, such as -1 when the group has no
			// selection, falls through as Normal.
			XfiSettings.SmartVolType type = XfiSettings.SmartVolType.Normal;
			switch (checkedId) {
			case R.id.smartVolNormal:
				type = XfiSettings.SmartVolType.Normal;
				break;
			case R.id.smartVolLoud:
				type = XfiSettings.SmartVolType.Loud;
				break;
			case R.id.smartVolNight:
				type = XfiSettings.SmartVolType.Night;
				break;

			default:
				break;
			}

			// The level is adjustable only in Normal mode with smart volume turned on.
			if (mSmartVolEnable.isChecked() && (type == XfiSettings.SmartVolType.Normal)) {
				mSmartVolLevel.setEnabled(true);
			}
			else {
				mSmartVolLevel.setEnabled(false);
			}

			// Device-driven mode changes never reach this line, because updateSmartVolTypeUI
			// detaches this listener before checking a button.
			mServices.xfiSettings().setSmartVolumeType(type);
		}

	};


	/**
	 * Registered only on the five info buttons. It maps each button to its Setting key through
	 * lookupKey and opens the info screen.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view) {
			int setting;
			switch (view.getId()) {

				case R.id.surroundLevelInfo:
					setting = XfiSettings.Setting.lookupKey(XfiSettings.Setting.MALCOLM_SUBFEATURE_SURROUND);
					break;
				case R.id.crystalizerLevelInfo:
					setting = XfiSettings.Setting.lookupKey(XfiSettings.Setting.MALCOLM_SUBFEATURE_CRYSTALIZER);
					break;
				case R.id.xbassLevelInfo:
					setting = XfiSettings.Setting.lookupKey(XfiSettings.Setting.MALCOLM_SUBFEATURE_XBASS);
					break;
				case R.id.smartVolLevelInfo:
					setting = XfiSettings.Setting.lookupKey(XfiSettings.Setting.MALCOLM_SUBFEATURE_SVM);
					break;
				case R.id.dialogPlusLevelInfo:
					setting = XfiSettings.Setting.lookupKey(XfiSettings.Setting.MALCOLM_SUBFEATURE_DIALOG_PLUS);
					break;		
				default:
					// -1 is used for any view without a mapping. None of the registered info
					// buttons reach this branch.
					setting = -1;
					break;
			}

			showXiSettingsInfoActivity(setting);
		}
	};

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
	private ImageButton mXBassLevelInfo;
	private TextView mXBassFreqLabel;
	private ThumbSeekBar mXBassFreq;
	private TextView mXBassFreqValue;

	private CheckBox mSmartVolEnable;
	private RadioGroup mSmartVolType;
	private RadioButton mSmartVolNormal;
	private RadioButton mSmartVolLoud;
	private RadioButton mSmartVolNight;
	private ThumbSeekBar mSmartVolLevel;
	private ImageButton mSmartVolLevelInfo;
	private TextView mSmartVolLevelValue;

	private CheckBox mDialogPlusEnable;
	private ThumbSeekBar mDialogPlusLevel;
	private TextView mDialogPlusLevelValue;
	private ImageButton mDialogPlusLevelInfo;
	
	private DeviceServices mServices;
	
	/**
	 * The view must contain every id looked up below, because each result is cast and then used
	 * directly.
	 */
	public XfiSettingsFragmentController(View v) {

		// Services come from the application singleton, and every command and query in this class
		// goes through them.
		mServices = AppServices.instance().deviceServices();

		mContext = v.getContext();

		// The handler is built on the constructing thread's Looper and stored in a static field.
		// As a result, the most recently constructed controller is the one that posted callbacks
		// reach.
		sStaticCallbackHandler = new StaticCallbackHandler(this);

		mSBXOnOffCheckbox = (CheckBox)v.findViewById(R.id.sbx_master_on_off);
		mSurroundEnable = (CheckBox)v.findViewById(R.id.surroundEnable);
		mSurroundLevel = (ThumbSeekBar)v.findViewById(R.id.surroundLevel);
		mSurroundLevelValue = (TextView)v.findViewById(R.id.surroundLevelValue);
		mSurroundLevelInfo = (ImageButton)v.findViewById(R.id.surroundLevelInfo);

		mCrystalizerEnable = (CheckBox)v.findViewById(R.id.crystalizerEnable);
		mCrystalizerLevel = (ThumbSeekBar)v.findViewById(R.id.crystalizerLevel);
		mCrystalizerLevelValue = (TextView)v.findViewById(R.id.crystalizerLevelValue);
		mCrystalizerLevelInfo = (ImageButton)v.findViewById(R.id.crystalizerLevelInfo);

		mXBassEnable = (CheckBox)v.findViewById(R.id.xbassEnable);
		mXBassLevel = (ThumbSeekBar)v.findViewById(R.id.xbassLevel);
		mXBassLevelValue = (TextView)v.findViewById(R.id.xbassLevelValue);
		mXBassLevelInfo = (ImageButton)v.findViewById(R.id.xbassLevelInfo);
		mXBassFreqLabel = (TextView)v.findViewById(R.id.xbassCrossoverLabel);
		mXBassFreq = (ThumbSeekBar)v.findViewById(R.id.xbassCrossover);
		mXBassFreqValue = (TextView)v.findViewById(R.id.xbassCrossoverValue);

		mSmartVolEnable = (CheckBox)v.findViewById(R.id.smartVolEnable);
		mSmartVolType = (RadioGroup)v.findViewById(R.id.smartVolType);
		mSmartVolNormal = (RadioButton)v.findViewById(R.id.smartVolNormal);
		mSmartVolLoud = (RadioButton)v.findViewById(R.id.smartVolLoud);
		mSmartVolNight = (RadioButton)v.findViewById(R.id.smartVolNight);
		mSmartVolLevel = (ThumbSeekBar)v.findViewById(R.id.smartVolLevel);
		mSmartVolLevelInfo = (ImageButton)v.findViewById(R.id.smartVolLevelInfo);
		mSmartVolLevelValue = (TextView)v.findViewById(R.id.smartVolLevelValue);

		mDialogPlusEnable = (CheckBox)v.findViewById(R.id.dialogPlusEnable);
		mDialogPlusLevel = (ThumbSeekBar)v.findViewById(R.id.dialogPlusLevel);
		mDialogPlusLevelValue = (TextView)v.findViewById(R.id.dialogPlusLevelValue);
		mDialogPlusLevelInfo = (ImageButton)v.findViewById(R.id.dialogPlusLevelInfo);

		// The SBX checkbox is hidden by default and shown only with at most one speaker profile
		// and hardware support for the SBX master switch. show() uses the same test before
		// listening for button state.
		mSBXOnOffCheckbox.setVisibility(View.GONE);
		if ((mServices.profileSettings().getNumSpkProfiles() <= 1) && mServices.hardwareControl().supportSBXMasterEnable()) {
			mSBXOnOffCheckbox.setOnCheckedChangeListener(mSBXOnOffCheckboxOnCheckedChangeListener);
			mSBXOnOffCheckbox.setVisibility(View.VISIBLE);
		}

		if (mServices.xfiSettings().supportSurround()) {
			mSurroundEnable.setVisibility(View.VISIBLE);
			mSurroundLevel.setVisibility(View.VISIBLE);
			mSurroundLevelValue.setVisibility(View.VISIBLE);
			mSurroundLevelInfo.setVisibility(View.VISIBLE);
			mSurroundEnable.setOnCheckedChangeListener(mCheckBoxListener);
			// Level sliders run from 0 to 100 and start disabled until the enable checkbox reports
			// checked.
			mSurroundLevel.setMax(100);
			mSurroundLevel.setEnabled(false);
			mSurroundLevel.setOnSeekBarChangeListener(mSliderListener);
			mSurroundLevelInfo.setOnClickListener(mOnClickListener);
		}
		else {
			mSurroundEnable.setVisibility(View.GONE);
			mSurroundLevel.setVisibility(View.GONE);
			mSurroundLevelValue.setVisibility(View.GONE);
			mSurroundLevelInfo.setVisibility(View.GONE);
		}

		if (mServices.xfiSettings().supportCrystalizer()) {
			mCrystalizerEnable.setVisibility(View.VISIBLE);
			mCrystalizerLevel.setVisibility(View.VISIBLE);
			mCrystalizerLevelValue.setVisibility(View.VISIBLE);
			mCrystalizerLevelInfo.setVisibility(View.VISIBLE);
			mCrystalizerEnable.setOnCheckedChangeListener(mCheckBoxListener);
			mCrystalizerLevel.setMax(100);
			mCrystalizerLevel.setEnabled(false);
			mCrystalizerLevel.setOnSeekBarChangeListener(mSliderListener);
			mCrystalizerLevelInfo.setOnClickListener(mOnClickListener);
		}
		else {				
			mCrystalizerEnable.setVisibility(View.GONE);
			mCrystalizerLevel.setVisibility(View.GONE);
			mCrystalizerLevelValue.setVisibility(View.GONE);
			mCrystalizerLevelInfo.setVisibility(View.GONE);
		}

		if (mServices.xfiSettings().supportXBass()) {
			mXBassEnable.setVisibility(View.VISIBLE);
			mXBassLevel.setVisibility(View.VISIBLE);
			mXBassLevelValue.setVisibility(View.VISIBLE);
			mXBassLevelInfo.setVisibility(View.VISIBLE);
			mXBassEnable.setOnCheckedChangeListener(mCheckBoxListener);
			mXBassLevel.setMax(100);
			mXBassLevel.setEnabled(false);
			mXBassLevel.setOnSeekBarChangeListener(mSliderListener);
			mXBassLevelInfo.setOnClickListener(mOnClickListener);

			// The crossover slider stores an offset from the minimum frequency. For example, a
			// range of 40 to 200 gives a maximum progress of 160.
			mXBassFreq.setMax(mServices.xfiSettings().getXBassFreqMaxValue() - mServices.xfiSettings().getXBassFreqMinValue());
			mXBassFreq.setEnabled(false);
			mXBassFreq.setOnSeekBarChangeListener(mSliderListener);

			CtUtilityLogger.i(TAG,"isXBassCrossoverFreqBrandingOnly="+mServices.xfiSettings().isXBassCrossoverFreqBrandingOnly());
			CtUtilityLogger.i(TAG,"isXBassCrossoverFreqReadOnly()="+mServices.xfiSettings().isXBassCrossoverFreqReadOnly());

			// Only the slider is hidden here; the crossover label and value text keep their layout
			// visibility.
			if(mServices.xfiSettings().isXBassCrossoverFreqBrandingOnly() || mServices.xfiSettings().isXBassCrossoverFreqReadOnly()) {
				mXBassFreq.setVisibility(View.GONE);
			}
			else {
				mXBassFreq.setVisibility(View.VISIBLE);
			}

			// Applies the current speaker layout now, so the XBass controls start locked or
			// unlocked correctly before any configuration callback arrives.
			if(mServices.spkConfigurationSettings().supportSpeakerConfiguration()){
				updateSpeakerConfigurationUI(mServices.spkConfigurationSettings().currentSpeakerConfiguration());
			}
		}
		else {
			mXBassEnable.setVisibility(View.GONE);
			mXBassLevel.setVisibility(View.GONE);
			mXBassLevelValue.setVisibility(View.GONE);
			mXBassLevelInfo.setVisibility(View.GONE);
			mXBassFreqLabel.setVisibility(View.GONE);
			mXBassFreq.setVisibility(View.GONE);
			mXBassFreqValue.setVisibility(View.GONE);
		}

		if (mServices.xfiSettings().supportSmartVolume()) {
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
			// The mode buttons start disabled like the level slider, and the smart volume checkbox
			// listener enables them.
			setSVMModeRadioGroupEnable(false);
			mSmartVolType.setOnCheckedChangeListener(mSmartVolOnCheckedChangeListener);
			mSmartVolLevelInfo.setOnClickListener(mOnClickListener);
		}
		else {
			mSmartVolEnable.setVisibility(View.GONE);
			mSmartVolType.setVisibility(View.GONE);
			mSmartVolNormal.setVisibility(View.GONE);
			mSmartVolLoud.setVisibility(View.GONE);
			mSmartVolNight.setVisibility(View.GONE);
			mSmartVolLevel.setVisibility(View.GONE);
			mSmartVolLevelValue.setVisibility(View.GONE);
			mSmartVolLevelInfo.setVisibility(View.GONE);
		}


		if (mServices.xfiSettings().supportDialogPlus()) {
			mDialogPlusEnable.setVisibility(View.VISIBLE);
			mDialogPlusLevel.setVisibility(View.VISIBLE);
			mDialogPlusLevelValue.setVisibility(View.VISIBLE);
			mDialogPlusLevelInfo.setVisibility(View.VISIBLE);
			mDialogPlusEnable.setOnCheckedChangeListener(mCheckBoxListener);
			mDialogPlusLevel.setMax(100);
			mDialogPlusLevel.setEnabled(false);
			mDialogPlusLevel.setOnSeekBarChangeListener(mSliderListener);
			mDialogPlusLevelInfo.setOnClickListener(mOnClickListener);
		}
		else {
			mDialogPlusEnable.setVisibility(View.GONE);
			mDialogPlusLevel.setVisibility(View.GONE);
			mDialogPlusLevelValue.setVisibility(View.GONE);
			mDialogPlusLevelInfo.setVisibility(View.GONE);
		}

	}

	/**
	 * Registers each listener before its request so the replies reach this controller. The
	 * hardware and speaker listeners are added only when those features apply, mirroring the
	 * constructor's checks.
	 */
	public void show() {

		mServices.xfiSettings().addListener(this);

		// Requests all Xfi values. The results come back through the update* callbacks and the
		// handler, not as a return value.
		mServices.xfiSettings().getXfiSettings();
		if ((mServices.profileSettings().getNumSpkProfiles() <= 1) && mServices.hardwareControl().supportSBXMasterEnable()){
			mServices.hardwareControl().addListener(this);
			mServices.hardwareControl().getButtonState();
		}

		if (mServices.spkConfigurationSettings().supportSpeakerConfiguration()) {
			mServices.spkConfigurationSettings().addListener(this);
			mServices.spkConfigurationSettings().getSpeakerConfiguration();
		}

		// The profile listener is added unconditionally, so a speaker profile change later
		// triggers a full Xfi reload through updateSpkProfileUI.
		mServices.profileSettings().addSpkListener(this);
	}

	/**
	 * Removes this controller from all four services, including any that show() skipped because a
	 * feature did not apply.
	 */
	public void hide() {
		mServices.xfiSettings().removeListener(this);

		mServices.hardwareControl().removeListener(this);

		mServices.spkConfigurationSettings().removeListener(this);

		mServices.profileSettings().removeSpkListener(this);
	}

	/**
	 * Asks the Xfi service for the master enable state. Nothing is posted to the handler and no
	 * view changes here.
	 */
	public void updateMasterEnable(boolean value)
	{
		mServices.xfiSettings().getXfiSettingsEnable();
	}

	/**
	 * Like the other update* listener methods, this only posts the value to the handler. The views
	 * are touched later in handleMessage, on the handler's thread.
	 */
	public void updateSurroundEnable(boolean value) {
		Message msg = Message.obtain(sStaticCallbackHandler, SURROUND_ENABLE_CALLBACK, Boolean.valueOf(value));
		sStaticCallbackHandler.sendMessage(msg);
	}

	public void updateSurroundLevel(int value) {
		Message msg = Message.obtain(sStaticCallbackHandler, SURROUND_LEVEL_CALLBACK, Integer.valueOf(value));
		sStaticCallbackHandler.sendMessage(msg);
	}

	public void updateCrystalizerEnable(boolean value) {
		Message msg = Message.obtain(sStaticCallbackHandler, CRYSTALIZER_ENABLE_CALLBACK, Boolean.valueOf(value));
		sStaticCallbackHandler.sendMessage(msg);
	}

	public void updateCrystalizerLevel(int value) {
		Message msg = Message.obtain(sStaticCallbackHandler, CRYSTALIZER_LEVEL_CALLBACK, Integer.valueOf(value));
		sStaticCallbackHandler.sendMessage(msg);
	}

	public void updateXBassEnable(boolean value) {
		Message msg = Message.obtain(sStaticCallbackHandler, XBASS_ENABLE_CALLBACK, Boolean.valueOf(value));
		sStaticCallbackHandler.sendMessage(msg);
	}

	public void updateXBassLevel(int value) {
		Message msg = Message.obtain(sStaticCallbackHandler, XBASS_LEVEL_CALLBACK, Integer.valueOf(value));
		sStaticCallbackHandler.sendMessage(msg);
	}

	/**
	 * Carries the crossover frequency in hertz; updateXBassCrossoverFreqUI converts it to slider
	 * progress.
	 */
	public void updateXBassCrossoverFreq(int value) {
		Message msg = Message.obtain(sStaticCallbackHandler, XBASS_CROSSOVER_FREQ_CALLBACK, Integer.valueOf(value));
		sStaticCallbackHandler.sendMessage(msg);
	}

	public void updateSmartVolEnable(boolean value) {
		Message msg = Message.obtain(sStaticCallbackHandler, SMART_VOLUME_ENABLE_CALLBACK, Boolean.valueOf(value));
		sStaticCallbackHandler.sendMessage(msg);
	}

	/**
	 * The SmartVolType enum value is posted as the message object directly.
	 */
	public void updateSmartVolType(XfiSettings.SmartVolType value) {
		Message msg = Message.obtain(sStaticCallbackHandler, SMART_VOLUME_TYPE_CALLBACK, value);
		sStaticCallbackHandler.sendMessage(msg);
	}

	public void updateSmartVolLevel(int value) {
		Message msg = Message.obtain(sStaticCallbackHandler, SMART_VOLUME_LEVEL_CALLBACK, Integer.valueOf(value));
		sStaticCallbackHandler.sendMessage(msg);
	}

	public void updateDialogPlusEnable(boolean value) {
		Message msg = Message.obtain(sStaticCallbackHandler, DIALOG_PLUS_ENABLE_CALLBACK, Boolean.valueOf(value));
		sStaticCallbackHandler.sendMessage(msg);
	}

	public void updateDialogPlusLevel(int value) {
		Message msg = Message.obtain(sStaticCallbackHandler, DIALOG_PLUS_LEVEL_CALLBACK, Integer.valueOf(value));
		sStaticCallbackHandler.sendMessage(msg);
	}

	/**
	 * Listener callbacks this screen does not react to are left empty.
	 */
	public void hardwareSubFeatureSupportReady() { }

	public void spkProfileCategoryCountChange() { }

	public void spkProfileReady()
	{
	}

	public void updateSpkProfileImage() { }

	/**
	 * Writing the flag before setChecked means the checkbox listener finds them equal and sends no
	 * command, while still updating the level slider. setChecked only fires the listener when the
	 * checked state actually changes.
	 */
	private void updateSurroundEnableUI(boolean value) {
		if (SurroundEnabled != value) {
			CtUtilityLogger.i(TAG, "UPDATE SUDRROOUND ENABLED RESPONSE: "+value);
			SurroundEnabled = value;
			mSurroundEnable.setChecked(value);
		}
	}

	/**
	 * setProgress reaches the slider listener with fromUser false, so the value is recorded as the
	 * accepted position and not sent back.
	 */
	private void updateSurroundLevelUI(int value) {
		mSurroundLevel.setProgress(value);
		mSurroundLevelValue.setText(String.format(mSurroundLevelValue.getResources().getString(R.string.percent_mask), Integer.valueOf(value)));
	}

	private void updateCrystalizerEnableUI(boolean value) {
		if (CrystalizerEnabled != value) {
			CtUtilityLogger.i(TAG, "UPDATE CRYSTALIZER ENABLED RESPONSE: "+value);
			CrystalizerEnabled = value;
			mCrystalizerEnable.setChecked(value);
		}
	}

	private void updateCrystalizerLevelUI(int value) {
		mCrystalizerLevel.setProgress(value);
		mCrystalizerLevelValue.setText(String.format(mCrystalizerLevelValue.getResources().getString(R.string.percent_mask), Integer.valueOf(value)));
	}

	private void updateXBassEnableUI(boolean value) {
		if (XBassEnabled != value) {
			CtUtilityLogger.i(TAG, "UPDATE XBASS ENABLED RESPONSE: "+value);
			XBassEnabled = value;
			mXBassEnable.setChecked(value);
		}
	}

	private void updateXBassLevelUI(int value) {
		mXBassLevel.setProgress(value);
		mXBassLevelValue.setText(String.format(mXBassLevelValue.getResources().getString(R.string.percent_mask), Integer.valueOf(value)));
	}

	/**
	 * Converts hertz to progress by subtracting the minimum. For example, 120 Hz with a minimum of
	 * 40 sets progress 80, while the text shows 120.
	 */
	private void updateXBassCrossoverFreqUI(int value) {
		mXBassFreq.setProgress(value - mServices.xfiSettings().getXBassFreqMinValue());
		mXBassFreqValue.setText(String.format(mXBassFreqValue.getResources().getString(R.string.hertz_mask), Integer.valueOf(value)));
	}

	private void updateSmartVolEnableUI(boolean value) {
		if (SmartVolEnabled != value) {
			CtUtilityLogger.i(TAG, "UPDATE SMART VOLUME ENABLED RESPONSE: "+value);
			SmartVolEnabled = value;
			mSmartVolEnable.setChecked(value);
		}
	}

	private void updateSmartVolTypeUI(XfiSettings.SmartVolType type) {
		// Detaches the group listener while checking, so a device-reported mode is not sent back
		// as a command, then reattaches it afterwards.
		mSmartVolType.setOnCheckedChangeListener(null);
		switch (type) {
		case Normal:
			mSmartVolType.check(R.id.smartVolNormal);
			// In Normal mode, the level slider is usable only if the smart volume checkbox is
			// checked.
			mSmartVolLevel.setEnabled(mSmartVolEnable.isChecked());
			break;
		case Loud:
			mSmartVolType.check(R.id.smartVolLoud);
			mSmartVolLevel.setEnabled(false);
			break;
		case Night:
			mSmartVolType.check(R.id.smartVolNight);
			mSmartVolLevel.setEnabled(false);
			break;
		}
		mSmartVolType.setOnCheckedChangeListener(mSmartVolOnCheckedChangeListener);
	}

	private void updateSmartVolLevelUI(int value) {
		mSmartVolLevel.setProgress(value);
		mSmartVolLevelValue.setText(String.format(mSmartVolLevelValue.getResources().getString(R.string.percent_mask), Integer.valueOf(value)));
	}

	private void updateDialogPlusEnableUI(boolean value) {
		if (DialogPlusEnabled != value) {
			CtUtilityLogger.i(TAG, "UPDATE DIALOG PLUS ENABLED RESPONSE: "+value);
			DialogPlusEnabled = value;
			mDialogPlusEnable.setChecked(value);
		}
	}

	private void updateDialogPlusLevelUI(int value) {
		mDialogPlusLevel.setProgress(value);
		mDialogPlusLevelValue.setText(String.format(mDialogPlusLevelValue.getResources().getString(R.string.percent_mask), Integer.valueOf(value)));
	}

	/**
	 * Posts a speaker profile change to the handler, whose updateSpkProfileUI then re-requests
	 * every Xfi setting.
	 */
	public void updateSpkProfile(int profileId) {
		Message msg = Message.obtain(sStaticCallbackHandler, SPK_PROFILE_CALLBACK, Integer.valueOf(profileId));
		sStaticCallbackHandler.sendMessage(msg);
	}

	private void updateSpkProfileUI(int profileId) {
		mServices.xfiSettings().getXfiSettings();
	}

	public void updateSpeakerModel(short speakerModel) { }

	@Override
	public void updateSpeakerPresetSupportChanged() { }

	@Override
	public void updateSpeakerPreset(short speakerModel) { }

	/**
	 * The configuration is posted as the message object and applied by
	 * updateSpeakerConfigurationUI on the handler's thread.
	 */
	public void updateSpeakerConfiguration(SpkConfigurationSettings.SPEAKER_CONFIGURATION config) {
		Message msg = Message.obtain(sStaticCallbackHandler, SPEAKER_CONFIGURATION_CALLBACK, config);
		sStaticCallbackHandler.sendMessage(msg);
	}

	public void updateSpeakerConfigurationChanged() { }

	/**
	 * Unlocks the XBass controls in headphones mode or the 2.0, 3.0, 4.0 and 5.0 layouts, and
	 * locks them in every other layout. Does nothing when XBass is unsupported.
	 */
	private void updateSpeakerConfigurationUI(SpkConfigurationSettings.SPEAKER_CONFIGURATION config){
		if(mServices.xfiSettings().supportXBass()){
			if(mServices.spkConfigurationSettings().isHeadphonesMode() ||
					config.equals(SpkConfigurationSettings.SPEAKER_CONFIGURATION.STEREO_2_0) ||
					config.equals(SpkConfigurationSettings.SPEAKER_CONFIGURATION.MULTI_CHANNEL_3_0) ||
					config.equals(SpkConfigurationSettings.SPEAKER_CONFIGURATION.MULTI_CHANNEL_4_0) ||
					config.equals(SpkConfigurationSettings.SPEAKER_CONFIGURATION.MULTI_CHANNEL_5_0)){
				mXBassEnable.setEnabled(true);
				// The level and crossover sliders stay disabled unless the XBass checkbox is
				// checked.
				mXBassLevel.setEnabled(mXBassEnable.isChecked());
				mXBassLevelValue.setEnabled(true);
				mXBassFreqLabel.setEnabled(true);
				mXBassFreq.setEnabled(mXBassEnable.isChecked());
				mXBassFreqValue.setEnabled(true);
			}else{
				// In any other layout the checkbox is disabled too, so the user cannot turn XBass
				// on from this screen.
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
	 * HardwareControl callbacks that are unrelated to this screen are empty.
	 */
	@Override
	public void updateAudioLevel(byte direction, short channel, byte speakerDirect) {}

	@Override
	public void updateAudioMute(byte channel, boolean mute) {}

	@Override
	public void updateFullRangeFrontLeftRightEnable(boolean enable) {}

	@Override
	public void updateFullRangeRearLeftRightEnable(boolean enable) {}

	@Override
	public void updateBassManagementEnable(boolean enable) {}

	@Override
	public void updateBassManagementCrossoverFreq(int frequency) {}

	@Override
	public void updateBassManagementSubwooferBoostEnable(boolean enable) {}

	@Override
	public void updateSPDIFInDirectEnable(boolean enable) {}

	@Override
	public void updateDirectModeEnable(boolean enable) {}

	@Override
	public void updateHeadphoneHighGainEnable(boolean enable) {}

	@Override
	public void updatePowerAdapterHighWattageEnable(boolean enable) {}

	@Override
	public void updatePowerAdapterHighWattageAvailable(boolean available) {}

	/**
	 * The button state is boxed as a Long and decoded by updateButtonStateUI.
	 */
	public void updateButtonState(long value) {
		Message msg = Message.obtain(sStaticCallbackHandler, BUTTON_STATE_CALLBACK, Long.valueOf(value));
		sStaticCallbackHandler.sendMessage(msg);
	}

	/**
	 * Bit 0 of the button state is the SBX master flag; for example, 3 checks the box and 2 clears
	 * it. The listener is detached while setting it, so the device state is not sent back as a
	 * command.
	 */
	public void updateButtonStateUI(long value) {
		CtUtilityLogger.v(TAG, "updateButtonState() - " + value);
		mSBXOnOffCheckbox.setOnCheckedChangeListener(null);
		mSBXOnOffCheckbox.setChecked(((value & 1L) != 0));
		mSBXOnOffCheckbox.setOnCheckedChangeListener(mSBXOnOffCheckboxOnCheckedChangeListener);
	}

	/**
	 * Shared by every instance and replaced by each constructor call.
	 */
	private static XfiSettingsFragmentController.StaticCallbackHandler sStaticCallbackHandler = null;

	// Posts device callbacks to the UI thread without holding the controller strongly
	static class StaticCallbackHandler extends Handler {
		/**
		 * Weak so a queued message does not keep the controller and its views alive.
		 */
		private WeakReference<XfiSettingsFragmentController> mTarget = null;

		StaticCallbackHandler(XfiSettingsFragmentController target) {
			mTarget = new WeakReference<XfiSettingsFragmentController>(target);
		}

		@Override
		public void handleMessage(Message msg)
		{
			XfiSettingsFragmentController ref = mTarget.get();
			// Messages that arrive after the controller has been collected are dropped without
			// effect.
			if (ref != null)
			{
				// Each branch unboxes msg.obj as the type its update* method posted, for example
				// Boolean for enable codes and Integer for levels.
				if (msg.what == SURROUND_ENABLE_CALLBACK)
				{
					CtUtilityLogger.i(TAG, "handleMessage, SURROUND_ENABLE_CALLBACK");
					ref.updateSurroundEnableUI(((Boolean)msg.obj).booleanValue());
				}
				else if (msg.what == SURROUND_LEVEL_CALLBACK)
				{
					CtUtilityLogger.i(TAG, "handleMessage, SURROUND_LEVEL_CALLBACK");
					ref.updateSurroundLevelUI(((Integer)msg.obj).intValue());
				}
				else if (msg.what == CRYSTALIZER_ENABLE_CALLBACK)
				{
					CtUtilityLogger.i(TAG, "handleMessage, CRYSTALIZER_ENABLE_CALLBACK");
					ref.updateCrystalizerEnableUI(((Boolean)msg.obj).booleanValue());
				}
				else if (msg.what == CRYSTALIZER_LEVEL_CALLBACK)
				{
					CtUtilityLogger.i(TAG, "handleMessage, CRYSTALIZER_LEVEL_CALLBACK");
					ref.updateCrystalizerLevelUI(((Integer)msg.obj).intValue());
				}
				else if (msg.what == XBASS_ENABLE_CALLBACK)
				{
					CtUtilityLogger.i(TAG, "handleMessage, XBASS_ENABLE_CALLBACK");
					ref.updateXBassEnableUI(((Boolean)msg.obj).booleanValue());
				}
				else if (msg.what == XBASS_LEVEL_CALLBACK)
				{
					CtUtilityLogger.i(TAG, "handleMessage, XBASS_LEVEL_CALLBACK");
					ref.updateXBassLevelUI(((Integer)msg.obj).intValue());
				}
				else if (msg.what == XBASS_CROSSOVER_FREQ_CALLBACK)
				{
					CtUtilityLogger.i(TAG, "handleMessage, XBASS_CROSSOVER_FREQ_CALLBACK");
					ref.updateXBassCrossoverFreqUI(((Integer)msg.obj).intValue());
				}
				else if (msg.what == SMART_VOLUME_ENABLE_CALLBACK)
				{
					CtUtilityLogger.i(TAG, "handleMessage, SMART_VOLUME_ENABLE_CALLBACK");
					ref.updateSmartVolEnableUI(((Boolean)msg.obj).booleanValue());
				}
				else if (msg.what == SMART_VOLUME_TYPE_CALLBACK)
				{
					CtUtilityLogger.i(TAG, "handleMessage, SMART_VOLUME_TYPE_CALLBACK");
					ref.updateSmartVolTypeUI((XfiSettings.SmartVolType)msg.obj);
				}
				else if (msg.what == SMART_VOLUME_LEVEL_CALLBACK)
				{
					CtUtilityLogger.i(TAG, "handleMessage, SMART_VOLUME_LEVEL_CALLBACK");
					ref.updateSmartVolLevelUI(((Integer)msg.obj).intValue());
				}
				else if (msg.what == DIALOG_PLUS_ENABLE_CALLBACK)
				{
					CtUtilityLogger.i(TAG, "handleMessage, DIALOG_PLUS_ENABLE_CALLBACK");
					ref.updateDialogPlusEnableUI(((Boolean)msg.obj).booleanValue());
				}
				else if (msg.what == DIALOG_PLUS_LEVEL_CALLBACK)
				{
					CtUtilityLogger.i(TAG, "handleMessage, DIALOG_PLUS_LEVEL_CALLBACK");
					ref.updateDialogPlusLevelUI(((Integer)msg.obj).intValue());
				}
				else if (msg.what == SPEAKER_CONFIGURATION_CALLBACK)
				{
					CtUtilityLogger.i(TAG, "handleMessage, SPEAKER_CONFIGURATION_CALLBACK");
					ref.updateSpeakerConfigurationUI((SpkConfigurationSettings.SPEAKER_CONFIGURATION)msg.obj);
				}
				else if (msg.what == SPK_PROFILE_CALLBACK)
				{
					CtUtilityLogger.i(TAG, "handleMessage, SPK_PROFILE_CALLBACK");
					ref.updateSpkProfileUI(((Integer)msg.obj).intValue());
				}
				else if (msg.what == BUTTON_STATE_CALLBACK)
				{
					CtUtilityLogger.i(TAG, "handleMessage, BUTTON_STATE_CALLBACK");
					ref.updateButtonStateUI(((Long)msg.obj).longValue());
				}
			}
		}
	}
}
