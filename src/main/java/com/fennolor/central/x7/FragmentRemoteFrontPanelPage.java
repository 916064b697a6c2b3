package com.fennolor.central.x7;

import android.view.View;

import com.fennolor.lib.utility.CtUtilityLogger;

/**
 * Remote front panel page (volume bar and hardware buttons); RemoteFrontPanelController does the
 * work and listens to the device only while the page is resumed.
 */
public class FragmentRemoteFrontPanelPage extends BaseSizeDetectionFragment {

	/**
	 * Remote front panel page that builds a RemoteFrontPanelController on its layout and passes
	 * the fragment's resume and pause on to it.
	 */
	private static final String TAG = "FragmentRemoteFrontPanelPage";

	private RemoteFrontPanelController mFrontPanelController = null;

	/**
	 * Guards the lifecycle hooks: onResume and onPause forward nothing until createLayout has run.
	 */
	private boolean mLayoutCreated = false;

	public static FragmentRemoteFrontPanelPage newInstance(int pageNumber)
	{
		FragmentRemoteFrontPanelPage pageFragment = new FragmentRemoteFrontPanelPage();
		initNewInstance(pageFragment, pageNumber, R.layout.fragment_remote_front_panel);
		return pageFragment;
	}

	@Override
	public void onResume() {
		super.onResume();
		CtUtilityLogger.d(TAG, "onResume()");

		if (mLayoutCreated && mFrontPanelController != null) {
			// Forwarded after the fragment's own resume, so the controller starts its work on a
			// resumed page.
			mFrontPanelController.onResume();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		CtUtilityLogger.d(TAG, "onPause()");

		if (mLayoutCreated && mFrontPanelController != null) {
			mFrontPanelController.onPause();
		}
	}

	@Override
	protected void createLayout(View rootView) {
		CtUtilityLogger.i(TAG, "createLayout()");
		AppServices.instance().init(getActivity().getApplicationContext());

		// Built on the inflated root view; the controller owns all buttons and the volume bar from
		// here on.
		mFrontPanelController = new RemoteFrontPanelController(rootView);
		mLayoutCreated = true;
	}

	@Override
	protected void redrawMainItemLayout() {
		CtUtilityLogger.i(TAG, "redrawMainItemLayout()");
		getView().setVisibility(View.VISIBLE);
	}
}
