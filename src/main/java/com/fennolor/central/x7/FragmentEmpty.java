/*
 * Placeholder fragment that inflates the device image layout but binds none of its views;
 * createLayout only initializes the app services, and a redraw request is just logged.
 */
package com.fennolor.central.x7;

import android.view.View;

import com.fennolor.lib.utility.CtUtilityLogger;

public class FragmentEmpty extends BaseSizeDetectionFragment {
	private static final String TAG = "FragmentEmpty";
	
	public static FragmentEmpty newInstance(int fragmentIndex) {
		FragmentEmpty f = new FragmentEmpty();
		initNewInstance(f, fragmentIndex, R.layout.fragment_device_image);
		return f;
	}

	@Override
	protected void createLayout(View v) {
		AppServices.instance().init(getActivity().getApplicationContext());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void redrawMainItemLayout() {
		CtUtilityLogger.v(TAG, "redrawMainItemLayout()");
	}

}
