/*
 * Shows an image and a text describing one setting, chosen by an int key passed in when the
 * fragment is built. newInstance stores the key in the arguments bundle, and onCreate reads it
 * back into mSettingInfo. onCreateView inflates the layout and finds the two views. It then runs
 * both setters, which switch on the same XfiSettings.Setting.lookup of that key, so image and text
 * are picked from the same case.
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
import com.fennolor.central.x7.device.XfiSettings;
import com.fennolor.lib.utility.CtUtilityGraphics;
import com.fennolor.lib.utility.CtUtilityLogger;

public class FragmentXfiSettingsInfoPage extends Fragment
{
	private static final String TAG = "fragmentXfiSettingsInfoPage";
	private int mSettingInfo;

	private ImageView mImageView; 
	private TextView mTextView;

	/**
	 * Stores the key in the arguments bundle rather than a field, so the value is still there when
	 * the framework recreates the fragment.
	 */
	public static FragmentXfiSettingsInfoPage newInstance(final int settingInfo)
	{
		final FragmentXfiSettingsInfoPage f = new FragmentXfiSettingsInfoPage();

		final Bundle args = new Bundle();
		args.putInt("settingInfo", settingInfo);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		CtUtilityLogger.d(TAG, "onCreate()");

		// Reads back the key written by newInstance; with no arguments the key is 0, which is then
		// passed to lookup like any other value.
		mSettingInfo = (getArguments() != null) ? getArguments().getInt("settingInfo"): 0;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState)
	{
		final View view = inflater.inflate(
				R.layout.fragment_profile_info_mobile, container, false);

		// Both views must be found before the setters below run, because the setters write
		// straight into mImageView and mTextView.
		mImageView = (ImageView) view.findViewById(R.id.profile_image);
		mTextView = (TextView) view.findViewById(R.id.profile_info_text);

		setSettingInfoImage();
		setSettingInfoText();

		return view;
	}

	private void setSettingInfoImage()
	{
		CtUtilityLogger.d(TAG, "setSettingInfoImage()");

		// Each matched case loads a named image into the view with MATRIX scaling.
		switch (XfiSettings.Setting.lookup(mSettingInfo))
		{

		case MALCOLM_SUBFEATURE_SURROUND:
			CtUtilityGraphics.setImageViewImageImmediate("info_spk_setting_surround",
					mImageView.getContext(), mImageView, ImageView.ScaleType.MATRIX);
			break;

		case MALCOLM_SUBFEATURE_CRYSTALIZER:
			CtUtilityGraphics.setImageViewImageImmediate("info_spk_setting_crystalizer",
					mImageView.getContext(), mImageView, ImageView.ScaleType.MATRIX);
			break;

		case MALCOLM_SUBFEATURE_XBASS:
			CtUtilityGraphics.setImageViewImageImmediate("info_spk_setting_bass",
					mImageView.getContext(), mImageView, ImageView.ScaleType.MATRIX);
			break;

		case MALCOLM_SUBFEATURE_SVM:
			CtUtilityGraphics.setImageViewImageImmediate("info_spk_setting_smartvolume",
					mImageView.getContext(), mImageView, ImageView.ScaleType.MATRIX);
			break;

		case MALCOLM_SUBFEATURE_DIALOG_PLUS:
			CtUtilityGraphics.setImageViewImageImmediate("info_spk_setting_dialogplus",
					mImageView.getContext(), mImageView, ImageView.ScaleType.MATRIX);
			break;

		// Any other setting leaves the image view as the layout inflated it.
		default:
			break;
		}
	}

	private void setSettingInfoText()
	{
		CtUtilityLogger.d(TAG, "setSettingInfoText()");

		// Uses the same lookup and cases as setSettingInfoImage, so a setting with an image also
		// gets its matching text.
		switch (XfiSettings.Setting.lookup(mSettingInfo))
		{

		case MALCOLM_SUBFEATURE_SURROUND:
			mTextView.setText(R.string.surround_info);
			break;

		case MALCOLM_SUBFEATURE_CRYSTALIZER:
			mTextView.setText(R.string.crystalizer_info);
			break;

		case MALCOLM_SUBFEATURE_XBASS:
			mTextView.setText(R.string.bass_info);
			break;

		case MALCOLM_SUBFEATURE_SVM:
			mTextView.setText(R.string.smart_volume_info);
			break;

		case MALCOLM_SUBFEATURE_DIALOG_PLUS:
			mTextView.setText(R.string.dialog_plus_info);
			break;

		// Any other setting leaves the layout's text in place.
		default:
			break;
		}

	}

}
