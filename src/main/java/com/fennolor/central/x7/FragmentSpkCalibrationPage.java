/*
 * Speaker calibration page that builds a FragmentSpkCalibrationController on its layout, shows it
 * while resumed and hides it on pause.
 */
package com.fennolor.central.x7;

import android.view.View;

import com.fennolor.lib.utility.CtUtilityLogger;

/**
 * Speaker calibration page (distance, level and centre position per speaker); the controller does
 * the work and this fragment only attaches it while the page is resumed.
 */
public class FragmentSpkCalibrationPage extends BaseSizeDetectionFragment {

	private static final String TAG = "FragmentSpkCalibrationPage";

	private FragmentSpkCalibrationController mSpkCalibrationController = null;

	/**
	 * Becomes true only after createLayout, so resume and pause before then do not touch the null
	 * controller.
	 */
	private boolean mLayoutCreated = false;

	public static FragmentSpkCalibrationPage newInstance(int pageNumber)
	{
		FragmentSpkCalibrationPage pageFragment = new FragmentSpkCalibrationPage();
		// Both a mobile and a tablet layout are given; the base class decides which one is
		// inflated.
		initNewInstance(pageFragment, pageNumber,
				R.layout.fragment_spk_calibration_mobile,
				R.layout.fragment_spk_calibration_tablet);
		return pageFragment;
	}

	@Override
	public void onResume() {
		super.onResume();
		CtUtilityLogger.d(TAG, "onResume()");
		// show is called on every resume, not only the first, so the controller can refresh after
		// another page was visible.
		if (mLayoutCreated && mSpkCalibrationController != null) {
			mSpkCalibrationController.show();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		CtUtilityLogger.d(TAG, "onPause()");
		if (mLayoutCreated && mSpkCalibrationController != null) {
			mSpkCalibrationController.hide();
		}
	}

	@Override
	protected void createLayout(View rootView) {
		CtUtilityLogger.i(TAG, "createLayout()");
		AppServices.instance().init(getActivity().getApplicationContext());

		// Unlike the other pages, this controller also gets the activity along with the root view.
		mSpkCalibrationController = new FragmentSpkCalibrationController(rootView, getActivity());
		mLayoutCreated = true;
	}

	@Override
	protected void redrawMainItemLayout() {
		CtUtilityLogger.i(TAG, "redrawMainItemLayout()");
		getView().setVisibility(View.VISIBLE);
	}
}
