/*
 * Shows the name and description of one speaker configuration setting in a small popup. The
 * setting's integer code travels in the fragment arguments, and onCreate reads it back.
 * onCreateView finds the two text views and lets initSettingInfo fill them from string resources,
 * and onResume then fixes the window size.
 */
package com.fennolor.central.x7.tablet;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.SpkConfigurationSettings;
import com.fennolor.lib.utility.CtUtilityLogger;

public class DialogFragmentSpkSettingsInfo extends DialogFragment {
    View mView;
    /**
     * Integer code of the setting, turned into a Setting value by Setting.lookup in
     * initSettingInfo.
     */
    private int mCurrentSetting;
    private TextView settingName, settingInfo;

    private static final String TAG = "DialogFragmentSpkSettingsInfo";
    private static final String PARAM_CURRENT_SETTING = "PARAM_CURRENT_SETTING";

    /**
     * The code is kept in the arguments bundle, so it is available again when the system recreates
     * the fragment.
     */
    public static DialogFragmentSpkSettingsInfo newInstance(int currentSetting) {
        DialogFragmentSpkSettingsInfo settingInfo = new DialogFragmentSpkSettingsInfo();

        Bundle bundle = new Bundle();
        bundle.putInt(PARAM_CURRENT_SETTING, currentSetting);
        settingInfo.setArguments(bundle);

        return settingInfo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CtUtilityLogger.d(TAG, "onCreate()");

        setStyle(DialogFragment.STYLE_NO_TITLE, 0);

        // Defaults to 0 when no arguments were given.
        mCurrentSetting = (getArguments() != null) ?
                getArguments().getInt(PARAM_CURRENT_SETTING) : 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.spk_settings_info_dialog, container);
        settingName = (TextView) mView.findViewById(R.id.setting_name);
        settingInfo = (TextView) mView.findViewById(R.id.setting_info);
        // Must run after both text views are looked up, since it writes into them.
        initSettingInfo();

        // Tapping outside the popup dismisses it.
        getDialog().setCanceledOnTouchOutside(true);

        return mView;
    }

    @Override public void onResume() {
        super.onResume();

        // Uses the profile popup's width and height dimensions, applied in pixels each time the
        // dialog resumes.
        getDialog().getWindow().setLayout(
                getResources().getDimensionPixelSize(R.dimen.profile_info_popup_width),
                getResources().getDimensionPixelSize(R.dimen.profile_info_popup_height));
    }

    /**
     * Each known setting gets its own name and description strings; any other value hides both
     * text views, leaving the popup empty.
     */
    private void initSettingInfo() {
        SpkConfigurationSettings.Setting setting = SpkConfigurationSettings.Setting.lookup(mCurrentSetting);
        switch(setting) {
            case MALCOLM_SUBFEATURE_DIRECT_MODE:
                settingName.setText(R.string.speaker_configuration_direct_mode);
                settingInfo.setText(R.string.speaker_configuration_direct_mode_info);
                break;
            case MALCOLM_SUBFEATURE_POWER_ADAPTER_HIGH_WATTAGE:
                settingName.setText(R.string.speaker_configuration_power_adapter_high_wattage);
                settingInfo.setText(R.string.speaker_configuration_power_adapter_high_wattage_info);
                break;
            case MALCOLM_SUBFEATURE_SPDIF_IN_DIRECT:
                settingName.setText(R.string.speaker_configuration_spdif_in_direct);
                settingInfo.setText(R.string.speaker_configuration_spdif_in_direct_info);
                break;
            case SPEAKER_CONFIGURATION_SUBWOOFER:
                settingName.setText(R.string.speaker_configuration_subwoofer);
                settingInfo.setText(R.string.speaker_configuration_subwoofer_info);
                break;
            default:
                settingName.setVisibility(View.GONE);
                settingInfo.setVisibility(View.GONE);
        }
    }
}
