/*
 * Hosts the crystal voice settings page. The view is inflated and its controller created only on a
 * fresh start; the controller is shown on resume and hidden on pause.
 */
package com.fennolor.central.x7.mobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennolor.central.x7.PageFragment;
import com.fennolor.central.x7.R;

public class CrystalVoiceSettingsFragment extends PageFragment {
	private CrystalVoiceSettingsFragmentController mCrystalVoiceSettingsFragmentController = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// While state is being restored, no view is built and no controller exists, so the null
		// checks in onResume and onPause skip it.
		if (savedInstanceState == null) {
			View view = inflater.inflate(R.layout.fragment_crystalvoice_settings_mobile, container, false);
			mCrystalVoiceSettingsFragmentController = new CrystalVoiceSettingsFragmentController(view, getActivity().getApplicationContext());
			return view;
		}
		return null;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mCrystalVoiceSettingsFragmentController != null)
			mCrystalVoiceSettingsFragmentController.show();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mCrystalVoiceSettingsFragmentController != null)
			mCrystalVoiceSettingsFragmentController.hide();
	}
}
