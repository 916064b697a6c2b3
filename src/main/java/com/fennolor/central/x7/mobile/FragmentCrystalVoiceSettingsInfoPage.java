/*
 * Shows one info page for a crystal voice setting. The factory stores the setting key in the
 * fragment arguments, onCreate reads it back, and onCreateView inflates the layout and fills its
 * image and text from that key. Settings not handled in either switch leave the image and text as
 * inflated.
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
import com.fennolor.central.x7.device.CrystalVoice;
import com.fennolor.lib.utility.CtUtilityGraphics;
import com.fennolor.lib.utility.CtUtilityLogger;

public class FragmentCrystalVoiceSettingsInfoPage extends Fragment {
	
	private static final String TAG = "FragmentCrystalVoiceSettingsInfoPage";

	private ImageView mImageView;
	private TextView mTextView;
	private int mSettingInfo;
	
	/**
	 * The int stored here is read back as a setting key; CrystalVoiceSettingsInfoActivity passes a
	 * setting key, not a page index.
	 */
	public static FragmentCrystalVoiceSettingsInfoPage newInstance(int position) {
		FragmentCrystalVoiceSettingsInfoPage fragment = new FragmentCrystalVoiceSettingsInfoPage();

		Bundle args = new Bundle();
		args.putInt("settingInfo", position);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CtUtilityLogger.d(TAG, "onCreate()");
		// Without arguments the key falls back to 0.
		mSettingInfo = getArguments() != null ? getArguments().getInt("settingInfo") : 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile_info_mobile, container, false);
		
		mImageView = (ImageView)view.findViewById(R.id.profile_image);
		mTextView = (TextView)view.findViewById(R.id.profile_info_text);
		// Both setters use the views found above, so they must run after inflation.
		setSettingInfoImage();
		setSettingInfoText();
		return view;
	}
	
	private void setSettingInfoImage(){
		// Images are loaded by drawable name and shown with matrix scaling.
		switch(CrystalVoice.Setting.lookup(mSettingInfo)){
		case MALCOLM_SUBFEATURE_VOICE_FX:
			CtUtilityGraphics.setImageViewImageImmediate("info_mic_setting_voicefx", mImageView.getContext(), mImageView, ImageView.ScaleType.MATRIX);
			break;
		case MALCOLM_SUBFEATURE_MIC_SVM:
			CtUtilityGraphics.setImageViewImageImmediate("info_mic_setting_cvsmartvolume", mImageView.getContext(), mImageView, ImageView.ScaleType.MATRIX);
			break;
		case MALCOLM_SUBFEATURE_NOISE_CANCELLATION:
			CtUtilityGraphics.setImageViewImageImmediate("info_mic_setting_noisereduction", mImageView.getContext(), mImageView, ImageView.ScaleType.MATRIX);
			break;
		case MALCOLM_SUBFEATURE_AEC:
			CtUtilityGraphics.setImageViewImageImmediate("info_mic_setting_aec", mImageView.getContext(), mImageView, ImageView.ScaleType.MATRIX);
			break;
		case MALCOLM_SUBFEATURE_VOICE_FOCUS:
			CtUtilityGraphics.setImageViewImageImmediate("info_mic_setting_voicefocus", mImageView.getContext(), mImageView, ImageView.ScaleType.MATRIX);
			break;
		case MALCOLM_SUBFEATURE_BT_FAREND_NOISE_REDUCTION:
			CtUtilityGraphics.setImageViewImageImmediate("info_mic_setting_incomingcall", mImageView.getContext(), mImageView, ImageView.ScaleType.MATRIX);			
			break;
		// Dual-mic end firing reuses the voice focus image.
		case MALCOLM_SUBFEATURE_DUALMIC_END_FIRING:
			CtUtilityGraphics.setImageViewImageImmediate("info_mic_setting_voicefocus", mImageView.getContext(), mImageView, ImageView.ScaleType.MATRIX);			
			break;
		case FEATURE_CONTROL_MASK_ANC:
			CtUtilityGraphics.setImageViewImageImmediate("info_mic_setting_anc", mImageView.getContext(), mImageView, ImageView.ScaleType.MATRIX);			
			break;	
		default:
		}
	}
	
	private void setSettingInfoText(){
		switch(CrystalVoice.Setting.lookup(mSettingInfo)){
		case MALCOLM_SUBFEATURE_VOICE_FX:
			mTextView.setText(R.string.fx_info);
			break;
		case MALCOLM_SUBFEATURE_MIC_SVM:
			mTextView.setText(R.string.svm_info);
			break;
		case MALCOLM_SUBFEATURE_NOISE_CANCELLATION:
			mTextView.setText(R.string.noise_reduction_info);
			break;
		case MALCOLM_SUBFEATURE_AEC:
			mTextView.setText(R.string.aec_info);
			break;
		case MALCOLM_SUBFEATURE_VOICE_FOCUS:
			mTextView.setText(R.string.voice_focus_info);
			break;
		case MALCOLM_SUBFEATURE_BT_FAREND_NOISE_REDUCTION:
			mTextView.setText(R.string.bt_farend_noise_reduction_info);	
			break;
		// Dual-mic end firing also reuses the voice focus text.
		case MALCOLM_SUBFEATURE_DUALMIC_END_FIRING:
			mTextView.setText(R.string.voice_focus_info);	
		    break;
		case FEATURE_CONTROL_MASK_ANC:
		    mTextView.setText(R.string.anc_info);	
		    break;
		default:
		}
	}
}
