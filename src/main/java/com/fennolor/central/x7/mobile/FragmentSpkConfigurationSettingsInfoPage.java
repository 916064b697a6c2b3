/*
 * Shows the help text for one speaker-configuration setting. newInstance stores the setting's int
 * code in the argument bundle, onCreate reads it back, and onCreateView maps it with
 * Setting.lookup to a string resource. It reuses the profile info layout and hides that layout's
 * image.
 */
package com.fennolor.central.x7.mobile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.SpkConfigurationSettings;
import com.fennolor.lib.utility.CtUtilityLogger;

public class FragmentSpkConfigurationSettingsInfoPage extends Fragment {
    private static final String TAG = "FragmentSpkConfigurationSettingsInfoPage";

    private int mSettingInfo = 0;

    private ImageView mImageView;
    private TextView mTextView;

    public static FragmentSpkConfigurationSettingsInfoPage newInstance(int setting) {
        FragmentSpkConfigurationSettingsInfoPage newFragment = new FragmentSpkConfigurationSettingsInfoPage();

        Bundle bundle = new Bundle();
        // The key must match the one read in onCreate. Because the value is passed as an argument,
        // it survives the fragment being recreated.
        bundle.putInt("settingInfo", setting);

        newFragment.setArguments(bundle);
        return newFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CtUtilityLogger.d(TAG, "onCreate()");
        Bundle bundle = getArguments();
        // With no arguments, the code defaults to 0.
        mSettingInfo = (bundle != null) ? bundle.getInt("settingInfo") : 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_profile_info_mobile, container, false);
        
        mImageView = (ImageView)root.findViewById(R.id.profile_image);
        mTextView = (TextView)root.findViewById(R.id.profile_info_text);
        setSettingInfoText();

        // The shared profile layout has an image this page does not use; GONE also frees its
        // space.
        mImageView.setVisibility(View.GONE);

        return root;
    }

    private void setSettingInfoText() {
        CtUtilityLogger.d(TAG, "setSettingInfoText()");
        SpkConfigurationSettings.Setting settingEnum = SpkConfigurationSettings.Setting.lookup(mSettingInfo);
        // Settings with no case here leave the text view as the layout inflated it.
        switch (settingEnum) {
        case MALCOLM_SUBFEATURE_DIRECT_MODE:
            mTextView.setText(R.string.speaker_configuration_direct_mode_info);
            break;
        case MALCOLM_SUBFEATURE_SPDIF_IN_DIRECT:
            mTextView.setText(R.string.speaker_configuration_spdif_in_direct_info);
            break;
        case MALCOLM_SUBFEATURE_POWER_ADAPTER_HIGH_WATTAGE:
            mTextView.setText(R.string.speaker_configuration_power_adapter_high_wattage_info);
            break;
        case SPEAKER_CONFIGURATION_SUBWOOFER:
            mTextView.setText(R.string.speaker_configuration_subwoofer_info);
            break;
        default:
            break;
        }
    }
}
