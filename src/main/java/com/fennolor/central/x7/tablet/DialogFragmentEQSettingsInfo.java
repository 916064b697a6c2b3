/*
 * Shows a titleless popup that describes the sound-enhancement settings the connected device
 * supports, with one setting highlighted. onCreate takes the starting setting key from the
 * fragment arguments. onCreateView then gathers the supported settings into mSettingList, gives
 * each one an icon button and a label in list order, and hides the unused rows. It then highlights
 * the starting setting and shows its picture and description. List position ties these steps
 * together: entry i fills button slot i, and a click on slot i is read back from entry i.
 */
package com.fennolor.central.x7.tablet;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.XfiSettings.Setting;
import com.fennolor.lib.utility.CtUtilityGraphics;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.ArrayList;

public class DialogFragmentEQSettingsInfo extends DialogFragment {
	private static final String TAG = "DialogFragmentSBXSettingsInfo";

	/**
	 * Supported settings in display order, rebuilt by initSettingInfo; position i is button slot
	 * i, both when filling the layout and when decoding clicks.
	 */
	private ArrayList<Setting> mSettingList = new ArrayList<Setting>();

	private DeviceServices mDeviceServices;
	/**
	 * Numeric key of the setting whose info is shown; Setting.lookup turns it into a Setting and
	 * Setting.lookupKey produces it, and updateSettingInfo reads it directly.
	 */
	private int mCurrentSetting;

	View mView;
	private ImageView settingInfo;
	private TextView settingInfoText;

	/**
	 * Stores the setting key under the same argument name that onCreate reads back, so the two
	 * strings must stay identical.
	 */
	public static DialogFragmentEQSettingsInfo newInstance(int currentSetting) {
		DialogFragmentEQSettingsInfo f = new DialogFragmentEQSettingsInfo();

		Bundle args = new Bundle();
		args.putInt("PARAM_CURRENT_SETTING", currentSetting);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CtUtilityLogger.d(TAG, "onCreate()");

		int style = DialogFragment.STYLE_NO_TITLE;
		int theme = 0;
		setStyle(style, theme);

		// Without arguments the key falls back to 0.
		mCurrentSetting = (getArguments() != null) ? getArguments().getInt("PARAM_CURRENT_SETTING") : 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.settings_info_dialog, container);
		// Services must be fetched before initSettingInfo, which queries them for the supported
		// settings.
		mDeviceServices = AppServices.instance().deviceServices();

		settingInfo = (ImageView) mView.findViewById(R.id.setting);
		settingInfoText = (TextView) mView.findViewById(R.id.setting_info);

		initSettingInfo();
		// Runs after initSettingInfo because it finds the button through the setting's position in
		// mSettingList.
		selectSetting(mCurrentSetting, true);

		// Tapping outside the dialog dismisses it.
		getDialog().setCanceledOnTouchOutside(true);

		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Applies the popup width and height, in pixels from dimension resources, each time the
		// fragment resumes.
		getDialog().getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.profile_info_popup_width),
				getResources().getDimensionPixelSize(R.dimen.profile_info_popup_height));

	}

	private void initSettingInfo() {
		// Clearing keeps the list from holding each setting twice if the view is built again for
		// the same fragment instance.
		if (mSettingList != null)
			mSettingList.clear();

		// The five support checks run in a fixed order, so the buttons always appear as surround,
		// crystalizer, bass, smart volume, dialog plus, minus the unsupported ones.
		if (mDeviceServices.xfiSettings().supportSurround())
			mSettingList.add(Setting.MALCOLM_SUBFEATURE_SURROUND);

		if (mDeviceServices.xfiSettings().supportCrystalizer())
			mSettingList.add(Setting.MALCOLM_SUBFEATURE_CRYSTALIZER);

		if (mDeviceServices.xfiSettings().supportXBass())
			mSettingList.add(Setting.MALCOLM_SUBFEATURE_XBASS);

		if (mDeviceServices.xfiSettings().supportSmartVolume())
			mSettingList.add(Setting.MALCOLM_SUBFEATURE_SVM);

		if (mDeviceServices.xfiSettings().supportDialogPlus())
			mSettingList.add(Setting.MALCOLM_SUBFEATURE_DIALOG_PLUS);


		// Example: with only surround and bass supported the list is [SURROUND, XBASS], so slot 0
		// gets the surround icon and label, slot 1 the bass ones, and hideLayout later hides slots
		// 2 to 7.
		for (int i = 0; i < mSettingList.size(); i++) {
			switch (mSettingList.get(i)) {
				case MALCOLM_SUBFEATURE_SURROUND:
					getSettingIconButton(i).setBackgroundResource(R.drawable.selector_xfi_setting_surround_info);
					getSettingNameText(i).setText(R.string.surround);
					break;
				case MALCOLM_SUBFEATURE_CRYSTALIZER:
					getSettingIconButton(i).setBackgroundResource(R.drawable.selector_xfi_setting_crystalizer_info);
					getSettingNameText(i).setText(R.string.crystalizer);
					break;
				case MALCOLM_SUBFEATURE_XBASS:
					getSettingIconButton(i).setBackgroundResource(R.drawable.selector_xfi_setting_bass_info);
					getSettingNameText(i).setText(R.string.bass);
					break;
				case MALCOLM_SUBFEATURE_SVM:
					getSettingIconButton(i).setBackgroundResource(R.drawable.selector_xfi_setting_smartvolume_info);
					getSettingNameText(i).setText(R.string.smart_volume);
					break;
				case MALCOLM_SUBFEATURE_DIALOG_PLUS:
					getSettingIconButton(i).setBackgroundResource(R.drawable.selector_xfi_setting_dialogplus_info);
					getSettingNameText(i).setText(R.string.dialog_plus);
					break;
				// Any other setting value hides both the button and the label of its slot.
				default:
					getSettingIconButton(i).setVisibility(View.GONE);
					getSettingNameText(i).setVisibility(View.GONE);
					break;
			}
			// Only filled slots get the click listener, so the listener's list lookups stay within
			// the list.
			getSettingIconButton(i).setOnClickListener(mOnClickListener);
		}

		hideLayout();
	}

	/**
	 * Highlights or clears the button of the given setting key, found by that setting's position
	 * in mSettingList, then redraws the info area from mCurrentSetting rather than from the
	 * argument. The key is expected to name a setting in the list, since its position selects the
	 * button.
	 */
	private void selectSetting(int currentSetting, boolean set) {
		CtUtilityLogger.d(TAG, "Setting " + currentSetting + " is selected!");
		Setting setting = Setting.lookup(currentSetting);
		getSettingIconButton(mSettingList.indexOf(setting)).setSelected(set);
		updateSettingInfo();
	}

	private void updateSettingInfo() {
		CtUtilityLogger.d(TAG, "updateSettingInfo() ");

		// Only the five listed settings update the picture and text; any other value leaves the
		// previous content in place.
		switch (Setting.lookup(mCurrentSetting)) {
			case MALCOLM_SUBFEATURE_SURROUND:
				CtUtilityGraphics.setImageViewImage("info_spk_setting_surround", settingInfo.getContext(), settingInfo, null);
				settingInfoText.setText(R.string.surround_info);
				break;
			case MALCOLM_SUBFEATURE_CRYSTALIZER:
				CtUtilityGraphics.setImageViewImage("info_spk_setting_crystalizer", settingInfo.getContext(), settingInfo, null);
				settingInfoText.setText(R.string.crystalizer_info);
				break;
			case MALCOLM_SUBFEATURE_XBASS:
				CtUtilityGraphics.setImageViewImage("info_spk_setting_bass", settingInfo.getContext(), settingInfo, null);
				settingInfoText.setText(R.string.bass_info);
				break;
			case MALCOLM_SUBFEATURE_SVM:
				CtUtilityGraphics.setImageViewImage("info_spk_setting_smartvolume", settingInfo.getContext(), settingInfo, null);
				settingInfoText.setText(R.string.smart_volume_info);
				break;
			case MALCOLM_SUBFEATURE_DIALOG_PLUS:
				CtUtilityGraphics.setImageViewImage("info_spk_setting_dialogplus", settingInfo.getContext(), settingInfo, null);
				settingInfoText.setText(R.string.dialog_plus_info);
				break;
		}
	}

	/**
	 * Maps list positions 0 to 7 to the eight button slots of the layout; any other position
	 * yields null. The view lookup runs again on every call.
	 */
	private ImageButton getSettingIconButton(int index) {
		CtUtilityLogger.d(TAG, "getSettingIconButton() : index " + index);

		switch (index) {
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
			default:
				return null;
		}
	}

	/**
	 * Same position-to-slot mapping as getSettingIconButton, for the name labels.
	 */
	private TextView getSettingNameText(int index) {
		CtUtilityLogger.d(TAG, "getSettingNameText() : index " + index);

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
			default:
				return null;
		}
	}

	/**
	 * Same mapping for the whole row container of each slot, used to hide unused rows.
	 */
	private RelativeLayout getSettingLayout(int index) {
		CtUtilityLogger.d(TAG, "getSettingNameText() : index " + index);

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
			default:
				return null;
		}
	}

	/**
	 * Hides every row past the last supported setting; with three settings, rows 3 to 7 are set to
	 * GONE, so they take no space.
	 */
	private void hideLayout() {
		if (mSettingList.size() < 8) {
			for (int i = mSettingList.size(); i < 8; i++) {
				getSettingLayout(i).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Each button id reads the list entry at the same position, turns it into a key and moves the
	 * highlight to it.
	 */
	private OnClickListener mOnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// Stays 0 if the clicked view matches none of the eight button ids.
			int selectedSetting = 0;

			// Invoke setting change
			switch (v.getId()) {
				case R.id.setting_button_1:
					CtUtilityLogger.d(TAG, "Button 1 selected!");
					selectedSetting = Setting.lookupKey(mSettingList.get(0));
					break;
				case R.id.setting_button_2:
					CtUtilityLogger.d(TAG, "Button 2 selected!");
					selectedSetting = Setting.lookupKey(mSettingList.get(1));
					break;
				case R.id.setting_button_3:
					CtUtilityLogger.d(TAG, "Button 3 selected!");
					selectedSetting = Setting.lookupKey(mSettingList.get(2));
					break;
				case R.id.setting_button_4:
					CtUtilityLogger.d(TAG, "Button 4 selected!");
					selectedSetting = Setting.lookupKey(mSettingList.get(3));
					break;
				case R.id.setting_button_5:
					CtUtilityLogger.d(TAG, "Button 5 selected!");
					selectedSetting = Setting.lookupKey(mSettingList.get(4));
					break;
				case R.id.setting_button_6:
					CtUtilityLogger.d(TAG, "Button 6 selected!");
					selectedSetting = Setting.lookupKey(mSettingList.get(5));
					break;
				case R.id.setting_button_7:
					CtUtilityLogger.d(TAG, "Button 7 selected!");
					selectedSetting = Setting.lookupKey(mSettingList.get(6));
					break;
				case R.id.setting_button_8:
					CtUtilityLogger.d(TAG, "Button 8 selected!");
					selectedSetting = Setting.lookupKey(mSettingList.get(7));
					break;
			}

			// Order matters: the old button is cleared first, mCurrentSetting is replaced, and
			// only then is the new one highlighted, because selectSetting redraws the info from
			// mCurrentSetting.
			selectSetting(mCurrentSetting, false);
			mCurrentSetting = selectedSetting;
			selectSetting(mCurrentSetting, true);
		}
	};

}
