/*
 * Hosts the headphone settings panel as a size-aware fragment. createLayout builds a
 * FragmentHpSettingsController on the inflated view, onResume and onPause attach and detach it,
 * and info requests from the controller open either a dialog on tablet-sized screens or a separate
 * activity otherwise.
 */
package com.fennolor.central.x7;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;

import com.fennolor.central.x7.mobile.HpConfigurationSettingsInfoActivity;
import com.fennolor.central.x7.tablet.DialogFragmentSpkSettingsInfo;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.lib.utility.CtUtilitySystemCheck;

public class FragmentHpSettingsPage extends BaseSizeDetectionFragment implements FragmentHpSettingsController.Listener {
	private static final String TAG = "FragmentHpSettingsPage";

	/**
	 * The base class receives both layouts, mobile then tablet, and picks one itself.
	 */
	public static FragmentHpSettingsPage newInstance(int tabPosition) {
		FragmentHpSettingsPage newFragmentPage = new FragmentHpSettingsPage();

		initNewInstance(newFragmentPage, tabPosition, R.layout.fragment_hp_settings_mobile, R.layout.fragment_hp_settings_tablet);
		return newFragmentPage;
	}

	private Context mViewContext;

	private FragmentHpSettingsController mHpSettingsFragmentController = null;

	/**
	 * Set once createLayout has built the controller, so resume and pause do nothing before the
	 * layout exists.
	 */
	private boolean mLayoutCreated = false;
	
	public FragmentHpSettingsPage() {}

	@Override
	public void onResume() {
		super.onResume();
		CtUtilityLogger.d(TAG, "onResume()");
		// The listener is set before show() so that info taps made after the request already reach
		// this page; onPause undoes both in turn.
		if (mLayoutCreated && mHpSettingsFragmentController != null) {
			mHpSettingsFragmentController.setListener(this);
			mHpSettingsFragmentController.show();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		CtUtilityLogger.d(TAG, "onPause()");		
		if (mLayoutCreated && mHpSettingsFragmentController != null) {
			mHpSettingsFragmentController.removeListener();
			mHpSettingsFragmentController.hide();
		}
	}

	@Override
	protected void createLayout(View view) {
		CtUtilityLogger.i(TAG, "createLayout()");
		// Must run before the controller is built, because the controller's field initializer
		// reads AppServices.instance().deviceServices().
		AppServices.instance().init(this.getActivity().getApplicationContext());

		mViewContext = view.getContext();
		mHpSettingsFragmentController = new FragmentHpSettingsController(view, getActivity());
		mLayoutCreated = true;
	}

	@Override
	protected void redrawMainItemLayout() {
		CtUtilityLogger.i(TAG, "redrawMainItemLayout()");
		getView().setVisibility(View.VISIBLE);
	}

	@Override
	public void showInfo(int key) {
		// The screen metrics decide between a dialog on tablet-sized screens and a full activity
		// on smaller ones.
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

		if (CtUtilitySystemCheck.isTabletDimension(metrics)) {
			DialogFragmentSpkSettingsInfo fragment = DialogFragmentSpkSettingsInfo.newInstance(key);
			fragment.show(getFragmentManager(), "DialogFragmentSpkSettingsInfo");
		} else {
			Intent intent = new Intent(mViewContext, HpConfigurationSettingsInfoActivity.class);
			Bundle bundle = new Bundle();

			// The key travels to the info activity as an int extra named SETTINGNAME.
			bundle.putInt("SETTINGNAME", key);

			intent.putExtras(bundle);
			mViewContext.startActivity(intent);
		}
	}

}
