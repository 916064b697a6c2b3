/*
 * Shows a dialog that lists the voice-processing settings the connected device supports, in up to
 * eight icon-and-label slots, with an image and explanation text for the setting currently
 * selected. onCreate reads the starting setting key from the fragment arguments. onCreateView then
 * builds mSettingList from the device's support flags and marks the starting setting selected. A
 * setting's position in mSettingList is the slot index passed to getSettingIconButton,
 * getSettingNameText and getSettingLayout, so the list order and the eight layout slots have to
 * stay in step. A click deselects the old key, stores the new one and selects it, which also
 * refreshes the info area.
 */
package com.fennolor.central.x7.tablet;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.CrystalVoice.Setting;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.lib.utility.CtUtilityGraphics;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.ArrayList;

public class DialogFragmentCrystalVoiceSettingsInfo extends DialogFragment {
	
	private static final String TAG = "DialogFragmentCrystalVoiceSettingsInfo";
	
	private DeviceServices	      mDeviceServices;
	private ImageView		      settingInfo;
	private TextView		      settingInfoText;
	/**
	 * Filled by initSettingInfo in the order of its support checks, so it holds at most eight
	 * entries; entry i is shown in layout slot i + 1.
	 */
	private ArrayList<Setting>    mSettingList = new ArrayList<Setting>();
	/**
	 * Holds a setting key as produced by Setting.lookupKey and read back by Setting.lookup, not an
	 * index into mSettingList.
	 */
	int						mCurrentSetting;
	private View					mView;
	
	/**
	 * The key is stored under "PARAM_CURRENT_SETTING" so that it survives fragment recreation and
	 * is read back in onCreate.
	 */
	public static DialogFragmentCrystalVoiceSettingsInfo newInstance(int setting) {
		DialogFragmentCrystalVoiceSettingsInfo fragment = new DialogFragmentCrystalVoiceSettingsInfo();
		Bundle bundle = new Bundle();
		bundle.putInt("PARAM_CURRENT_SETTING", setting);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CtUtilityLogger.d(TAG, "onCreate()");
		setStyle(STYLE_NO_TITLE, 0);
		// With no arguments the starting key defaults to 0.
		mCurrentSetting = (getArguments() != null) ? getArguments().getInt("PARAM_CURRENT_SETTING") : 0;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept in a field because every slot helper looks its views up inside mView, so it must be
		// set before initSettingInfo runs.
		mView = inflater.inflate(R.layout.settings_info_dialog, container);
		
		// Needs to be fetched before initSettingInfo, which queries crystalVoice() support flags
		// through it.
		mDeviceServices = AppServices.instance().deviceServices();
		settingInfo = (ImageView) mView.findViewById(R.id.setting);
		settingInfoText = (TextView) mView.findViewById(R.id.setting_info);
		initSettingInfo();
		// Runs only after the list is built, because selectSetting finds the button through the
		// setting's index in mSettingList.
		selectSetting(mCurrentSetting, true);
		getDialog().setCanceledOnTouchOutside(true);
		return mView;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		// Resizes the dialog window to the profile info popup dimensions each time the fragment
		// resumes.
		getDialog().getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.profile_info_popup_width), getResources().getDimensionPixelSize(R.dimen.profile_info_popup_height));
	}
	
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// Stays 0 if the clicked view's id matches none of the eight buttons, in which case
			// key 0 becomes the selection.
			int settingKey = 0;
			switch(view.getId()) {
			case R.id.setting_button_1:
				CtUtilityLogger.d(TAG, "Button 1 selected!");
				// Buttons only receive this listener for indexes below the list size, so get()
				// here stays within range for any button that can fire it.
				settingKey = Setting.lookupKey(mSettingList.get(0));
				break;
			case R.id.setting_button_2:
				CtUtilityLogger.d(TAG, "Button 2 selected!");
				settingKey = Setting.lookupKey(mSettingList.get(1));
				break;
			case R.id.setting_button_3:
				CtUtilityLogger.d(TAG, "Button 3 selected!");
				settingKey = Setting.lookupKey(mSettingList.get(2));
				break;
			case R.id.setting_button_4:
				CtUtilityLogger.d(TAG, "Button 4 selected!");
				settingKey = Setting.lookupKey(mSettingList.get(3));
				break;
			case R.id.setting_button_5:
				CtUtilityLogger.d(TAG, "Button 5 selected!");
				settingKey = Setting.lookupKey(mSettingList.get(4));
				break;
			case R.id.setting_button_6:
				CtUtilityLogger.d(TAG, "Button 6 selected!");
				settingKey = Setting.lookupKey(mSettingList.get(5));
				break;
			case R.id.setting_button_7:
				CtUtilityLogger.d(TAG, "Button 7 selected!");
				settingKey = Setting.lookupKey(mSettingList.get(6));
				break;
			case R.id.setting_button_8:
				CtUtilityLogger.d(TAG, "Button 8 selected!");
				settingKey = Setting.lookupKey(mSettingList.get(7));
				break;
			}
			// The old button must be deselected before mCurrentSetting is overwritten, or it would
			// stay highlighted. Each selectSetting call also runs updateSettingInfo, which reads
			// mCurrentSetting, so after the second call the info area shows the new setting.
			selectSetting(mCurrentSetting, false);
			mCurrentSetting = settingKey;
			selectSetting(mCurrentSetting, true);
		}
	};
	
	private void initSettingInfo() {
		
		// Clearing first keeps repeated calls, such as when the view is created again, from adding
		// duplicate entries.
		if (mSettingList != null) {
			mSettingList.clear();
		}
		// The order of these checks fixes the slot order. For example, a device that supports only
		// Mic SVM and AEC gives [MIC_SVM, AEC]: slot 1 is smart volume, slot 2 is AEC, and slots 3
		// to 8 are hidden.
		if (mDeviceServices.crystalVoice().supportVoiceFX()) {
			mSettingList.add(Setting.MALCOLM_SUBFEATURE_VOICE_FX);
		}
		if (mDeviceServices.crystalVoice().supportMicSVM()) {
			mSettingList.add(Setting.MALCOLM_SUBFEATURE_MIC_SVM);
		}
		if (mDeviceServices.crystalVoice().supportNoiseReduction()) {
			mSettingList.add(Setting.MALCOLM_SUBFEATURE_NOISE_CANCELLATION);
		}
		if (mDeviceServices.crystalVoice().supportAEC()) {
			mSettingList.add(Setting.MALCOLM_SUBFEATURE_AEC);
		}
		if (mDeviceServices.crystalVoice().supportVoiceFocus()) {
			mSettingList.add(Setting.MALCOLM_SUBFEATURE_VOICE_FOCUS);
		}
		if (mDeviceServices.crystalVoice().supportBTFarEndNoiseReduction()) {
			mSettingList.add(Setting.MALCOLM_SUBFEATURE_BT_FAREND_NOISE_REDUCTION);
		}
		if (mDeviceServices.crystalVoice().supportDualMicEndFiring()) {
			mSettingList.add(Setting.MALCOLM_SUBFEATURE_DUALMIC_END_FIRING);
		}
		if (mDeviceServices.crystalVoice().supportANC()) {
			mSettingList.add(Setting.FEATURE_CONTROL_MASK_ANC);
		}
		
		
		// Only slots 0 to size-1 get an icon, a label and a listener, and the rest are left for
		// hideLayout.
		for (int i = 0 ; i < mSettingList.size(); i++) {
			switch(mSettingList.get(i)) {
			case MALCOLM_SUBFEATURE_VOICE_FX:
				getSettingIconButton(i).setBackgroundResource(R.drawable.selector_crystalvoice_setting_voice_fx);
				getSettingNameText(i).setText(R.string.fx);
				break;				
			case MALCOLM_SUBFEATURE_MIC_SVM:
				getSettingIconButton(i).setBackgroundResource(R.drawable.selector_crystalvoice_setting_mic_svm);
				getSettingNameText(i).setText(R.string.smart_volume);
				break;
			case MALCOLM_SUBFEATURE_NOISE_CANCELLATION:
				getSettingIconButton(i).setBackgroundResource(R.drawable.selector_crystalvoice_setting_noise_cancellation);
				getSettingNameText(i).setText(R.string.noise_reduction);
				break;
			case MALCOLM_SUBFEATURE_AEC:
				getSettingIconButton(i).setBackgroundResource(R.drawable.selector_crystalvoice_setting_aec);
				getSettingNameText(i).setText(R.string.aec);
				break;
			case MALCOLM_SUBFEATURE_VOICE_FOCUS:
				getSettingIconButton(i).setBackgroundResource(R.drawable.selector_crystalvoice_setting_voice_focus);
				getSettingNameText(i).setText(R.string.voice_focus);
				break;
			case MALCOLM_SUBFEATURE_BT_FAREND_NOISE_REDUCTION:
				getSettingIconButton(i).setBackgroundResource(R.drawable.selector_crystalvoice_setting_bt_farend_noise_reduction);
				getSettingNameText(i).setText(R.string.bt_farend_noise_reduction);
				break;
			case MALCOLM_SUBFEATURE_DUALMIC_END_FIRING:
				getSettingIconButton(i).setBackgroundResource(R.drawable.selector_crystalvoice_setting_voice_focus);
				getSettingNameText(i).setText(R.string.dual_mic_end_firing);
				break;
			case FEATURE_CONTROL_MASK_ANC:
				getSettingIconButton(i).setBackgroundResource(R.drawable.selector_crystalvoice_setting_anc);
				getSettingNameText(i).setText(R.string.anc);
				break;
			default:
				getSettingIconButton(i).setVisibility(View.GONE);
				getSettingNameText(i).setVisibility(View.GONE);
				break;
			}
			// Attaching the listener here, per filled slot, means hidden slots never receive
			// clicks.
			getSettingIconButton(i).setOnClickListener(mOnClickListener);
		}
		// Must run after the list is complete, since it hides every slot from the list size up to
		// the eighth.
		hideLayout();
		
	}
	
	
	
	/**
	 * Maps the key to a Setting and then to its list index. If the setting is not in the list,
	 * indexOf gives -1, getSettingIconButton returns null, and neither the button nor the info
	 * area changes. The info area is redrawn from mCurrentSetting, not from the setting argument.
	 */
	private void selectSetting(int setting, boolean isSelected) {
		CtUtilityLogger.d(TAG, "Setting "+setting+" is selected!");
		Setting mSetting = Setting.lookup(setting);
		
		ImageButton button = getSettingIconButton(mSettingList.indexOf(mSetting));
		if (button != null) {
			button.setSelected(isSelected);
			updateSettingInfo();
		}
	}
	
	
	/**
	 * Picks the info image by resource name and the explanation text by string id for the setting
	 * stored in mCurrentSetting. A setting outside the listed cases leaves the previous image and
	 * text in place.
	 */
	private void updateSettingInfo() {
		
		CtUtilityLogger.d(TAG, "updateSettingInfo() ");
		Setting setting  = Setting.lookup(mCurrentSetting);
		switch(setting) {
		case MALCOLM_SUBFEATURE_VOICE_FX:
			CtUtilityGraphics.setImageViewImage("info_mic_setting_voicefx", settingInfo.getContext(), settingInfo, null);
			settingInfoText.setText(R.string.fx_info);
			break;
		case MALCOLM_SUBFEATURE_MIC_SVM:
			CtUtilityGraphics.setImageViewImage("info_mic_setting_cvsmartvolume", settingInfo.getContext(), settingInfo, null);
			settingInfoText.setText(R.string.svm_info);
			break;
		case MALCOLM_SUBFEATURE_NOISE_CANCELLATION:
			CtUtilityGraphics.setImageViewImage("info_mic_setting_noisereduction", settingInfo.getContext(), settingInfo, null);
			settingInfoText.setText(R.string.noise_reduction_info);
			break;
		case MALCOLM_SUBFEATURE_AEC:
			CtUtilityGraphics.setImageViewImage("info_mic_setting_aec", settingInfo.getContext(), settingInfo, null);
			settingInfoText.setText(R.string.aec_info);
			break;
		case MALCOLM_SUBFEATURE_VOICE_FOCUS:
			CtUtilityGraphics.setImageViewImage("info_mic_setting_voicefocus", settingInfo.getContext(), settingInfo, null);
			settingInfoText.setText(R.string.voice_focus_info);
			break;
		case MALCOLM_SUBFEATURE_BT_FAREND_NOISE_REDUCTION:
			CtUtilityGraphics.setImageViewImage("info_mic_setting_incomingcall", settingInfo.getContext(), settingInfo, null);
			settingInfoText.setText(R.string.bt_farend_noise_reduction_info);
			break;
		case MALCOLM_SUBFEATURE_DUALMIC_END_FIRING:
			CtUtilityGraphics.setImageViewImage("info_mic_setting_voicefocus", settingInfo.getContext(), settingInfo, null);
			settingInfoText.setText(R.string.voice_focus_info);
			break;
		case FEATURE_CONTROL_MASK_ANC:
			CtUtilityGraphics.setImageViewImage("info_mic_setting_anc", settingInfo.getContext(), settingInfo, null);
			settingInfoText.setText(R.string.anc_info);
			break;
		default:
			break;
		}
	}
	/**
	 * Maps slot index 0 to 7 onto setting_button_1 to setting_button_8. Any other index, including
	 * -1 from a failed indexOf, returns null.
	 */
	private ImageButton getSettingIconButton(int index) {
		CtUtilityLogger.d(TAG, "getSettingIconButton() : index "+index);
		switch(index) {
		case 0:
			return (ImageButton) mView.findViewById(R.id.setting_button_1);
		case 1:
			return (ImageButton) mView.findViewById(R.id.setting_button_2);
		case 2:
			return (ImageButton) mView.findViewById(R.id.setting_button_3);
		case 3:
			return (ImageButton) mView.findViewById(R.id.setting_button_4);
		case 4:
			return (ImageButton) mView.findViewById(R.id.setting_button_5);
		case 5:
			return (ImageButton) mView.findViewById(R.id.setting_button_6);
		case 6:
			return (ImageButton) mView.findViewById(R.id.setting_button_7);
		case 7:
			return (ImageButton) mView.findViewById(R.id.setting_button_8);
		}
		return null;
	}
	
	/**
	 * Same 0 to 7 slot mapping as the buttons, giving the label under each icon; other indexes
	 * return null.
	 */
	private TextView getSettingNameText(int index) {
		CtUtilityLogger.d(TAG, "getSettingNameText() : index "+index);
		switch (index) {
		case 0:
			return (TextView) mView.findViewById(R.id.setting_name_1);
		case 1:
			return (TextView) mView.findViewById(R.id.setting_name_2);
		case 2:
			return (TextView) mView.findViewById(R.id.setting_name_3);
		case 3:
			return (TextView) mView.findViewById(R.id.setting_name_4);
		case 4:
			return (TextView) mView.findViewById(R.id.setting_name_5);
		case 5:
			return (TextView) mView.findViewById(R.id.setting_name_6);
		case 6:
			return (TextView) mView.findViewById(R.id.setting_name_7);
		case 7:
			return (TextView) mView.findViewById(R.id.setting_name_8);
		}
		return null;
	}
	
	/**
	 * Returns the whole row container for a slot, which is what hideLayout collapses so that the
	 * icon and label disappear together.
	 */
	private RelativeLayout getSettingLayout(int index) {
		CtUtilityLogger.d(TAG, "getSettingNameText() : index "+index);
		switch (index) {
		case 0:
			return (RelativeLayout) mView.findViewById(R.id.setting_1);
		case 1:
			return (RelativeLayout) mView.findViewById(R.id.setting_2);
		case 2:
			return (RelativeLayout) mView.findViewById(R.id.setting_3);
		case 3:
			return (RelativeLayout) mView.findViewById(R.id.setting_4);
		case 4:
			return (RelativeLayout) mView.findViewById(R.id.setting_5);
		case 5:
			return (RelativeLayout) mView.findViewById(R.id.setting_6);
		case 6:
			return (RelativeLayout) mView.findViewById(R.id.setting_7);
		case 7:
			return (RelativeLayout) mView.findViewById(R.id.setting_8);
		}
		return null;
	}
	
	private void hideLayout() {
		// With a list of 3, the loop hides setting_4 through setting_8; with 8 entries nothing is
		// hidden.
		if (mSettingList.size() < 8) {
			for(int i = mSettingList.size(); i < 8; i++) {
				getSettingLayout(i).setVisibility(View.GONE);
			}
		}
	}
}
