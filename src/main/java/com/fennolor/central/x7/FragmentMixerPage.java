/*
 * Mixer page that builds a FragmentMixerController on the layout and shows it while the page is
 * resumed and hides it on pause.
 */
package com.fennolor.central.x7;

import android.view.View;

import com.fennolor.lib.utility.CtUtilityLogger;

/**
 * Mixer page; FragmentMixerController does the work and this fragment only shows it while the
 * page is resumed.
 */
public class FragmentMixerPage extends BaseSizeDetectionFragment {

	private static final String TAG = "FragmentMixerPage";

	private FragmentMixerController mMixerController = null;

	/**
	 * Set once createLayout has built the controller; until then resume and pause leave the
	 * controller alone.
	 */
	private boolean mLayoutCreated = false;

	public static FragmentMixerPage newInstance(int pageNumber)
	{
		FragmentMixerPage pageFragment = new FragmentMixerPage();
		initNewInstance(pageFragment, pageNumber, R.layout.fragment_mixer);
		return pageFragment;
	}

	@Override
	public void onResume() {
		super.onResume();
		CtUtilityLogger.d(TAG, "onResume()");

		if (mLayoutCreated && mMixerController != null) {
			mMixerController.show();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		CtUtilityLogger.d(TAG, "onPause()");

		if (mLayoutCreated && mMixerController != null) {
			mMixerController.hide();
		}
	}

	@Override
	protected void createLayout(View rootView) {
		CtUtilityLogger.i(TAG, "createLayout()");
		AppServices.instance().init(getActivity().getApplicationContext());

		// The controller gets the inflated root view and does all mixer work from it.
		mMixerController = new FragmentMixerController(rootView);
		mLayoutCreated = true;
	}

	@Override
	protected void redrawMainItemLayout() {
		CtUtilityLogger.i(TAG, "redrawMainItemLayout()");
		// Makes the root view visible once the base class asks for a redraw.
		getView().setVisibility(View.VISIBLE);
	}
}
