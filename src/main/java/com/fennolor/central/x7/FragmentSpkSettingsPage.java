/*
 * Hosts the speaker settings screen and hands its content to a FragmentSpkSettingsController built
 * once the layout exists. On resume the controller is given this page as its listener and shown;
 * on pause the listener is removed and the controller hidden. Both steps happen only after
 * createLayout has run. showInfo opens a setting's help as a dialog on tablet-sized screens and as
 * a separate activity otherwise.
 */
package com.fennolor.central.x7;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import com.fennolor.central.x7.mobile.SpkConfigurationSettingsInfoActivity;
import com.fennolor.central.x7.tablet.DialogFragmentSpkSettingsInfo;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilitySystemCheck;

public class FragmentSpkSettingsPage extends BaseSizeDetectionFragment implements FragmentSpkSettingsController.Listener{

	private static final String TAG = "FragmentSpkSettingsPage";

	private Context mViewContext;

	private FragmentSpkSettingsController mSpkSettingsFragmentController = null;

	public static FragmentSpkSettingsPage newInstance(int pageNumber)
	{
		FragmentSpkSettingsPage pageFragment = new FragmentSpkSettingsPage();
		// Passes both the mobile and the tablet layout, along with the page number, to the shared
		// initialiser.
		initNewInstance(pageFragment, pageNumber,
				R.layout.fragment_spk_settings_mobile,
				R.layout.fragment_spk_settings_tablet);
		return pageFragment;
	}

	/**
	 * Set in createLayout; until then, onResume and onPause skip the controller entirely.
	 */
	private boolean mLayoutCreated = false;

	@Override
	public void onResume() {
		super.onResume();
		CtUtilityLogger.d(TAG, "onResume()");

	    if (mLayoutCreated && mSpkSettingsFragmentController != null) {
	    	mSpkSettingsFragmentController.setListener(this);
	    	mSpkSettingsFragmentController.show();
	    }
	}

	@Override
	public void onPause() {
		super.onPause();
		CtUtilityLogger.d(TAG, "onPause()");

	    if (mLayoutCreated && mSpkSettingsFragmentController != null) {
	    	mSpkSettingsFragmentController.removeListener();
	    	mSpkSettingsFragmentController.hide();
	    }
	}

	@Override
	protected void createLayout(View rootView) {
		CtUtilityLogger.i(TAG, "createLayout()");
		AppServices.instance().init(getActivity().getApplicationContext());

		// Kept so showInfo can start the info activity from the view's context.
		mViewContext = rootView.getContext();
		mSpkSettingsFragmentController = new FragmentSpkSettingsController(rootView, getActivity());
		mLayoutCreated = true;
	}

	@Override
	protected void redrawMainItemLayout() {
		CtUtilityLogger.i(TAG, "redrawMainItemLayout()");
		getView().setVisibility(View.VISIBLE);
	}

	@Override
	public void showInfo(int settingID) {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Screen size decides the presentation: a tablet-sized display gets a dialog fragment, and
		// any other display gets a full activity.
		if (CtUtilitySystemCheck.isTabletDimension(metrics)) {
			DialogFragmentSpkSettingsInfo spk_settings_dialog = DialogFragmentSpkSettingsInfo.newInstance(settingID);
			spk_settings_dialog.show(getFragmentManager(), "DialogFragmentSpkConfigurationSettingsInfo");
		} else {
			Intent i = new Intent(mViewContext, SpkConfigurationSettingsInfoActivity.class);
			Bundle b = new Bundle();

			// The activity receives the setting id under the "SETTINGNAME" extra key.
			b.putInt("SETTINGNAME", settingID);
			i.putExtras(b);
			mViewContext.startActivity(i);
		}
	}
}
