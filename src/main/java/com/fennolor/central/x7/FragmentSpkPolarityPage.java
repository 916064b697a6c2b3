/*
 * Speaker polarity test page that builds a FragmentSpkPolarityController on its layout. On resume
 * it shows the controller, and when the host has set a Listener it first registers itself so the
 * controller's cancel-button requests go to the host. On pause it unregisters and hides the
 * controller.
 */
package com.fennolor.central.x7;

import android.view.View;

import com.fennolor.lib.utility.CtUtilityLogger;

/**
 * Speaker polarity test page; the controller runs the wizard and this fragment attaches it while
 * the page is resumed and hands its cancel-button requests on to the host's listener.
 */
public class FragmentSpkPolarityPage extends BaseSizeDetectionFragment implements FragmentSpkPolarityController.Listener {

	private static final String TAG = "FragmentSpkPolarityPage";

	private FragmentSpkPolarityController mSpkPolarityController = null;

	private boolean mLayoutCreated = false;

	/**
	 * The host's listener, read only in onResume and the cancel-button callbacks; null means no
	 * host cancel button.
	 */
	private Listener mListener = null;

	public static FragmentSpkPolarityPage newInstance(int pageNumber)
	{
		FragmentSpkPolarityPage pageFragment = new FragmentSpkPolarityPage();
		initNewInstance(pageFragment, pageNumber,
				R.layout.fragment_spk_polarity_mobile,
				R.layout.fragment_spk_polarity_tablet);
		return pageFragment;
	}

	/**
	 * Takes effect at the next onResume, since that is where the controller gets this page as its
	 * listener.
	 */
	public void setListener(Listener listener) {
		mListener = listener;
	}

	@Override
	public void onResume() {
		super.onResume();
		CtUtilityLogger.d(TAG, "onResume()");
		if (mLayoutCreated && mSpkPolarityController != null) {
			// Only a host that gave a listener shows its own cancel button; otherwise the
			// controller shows the one in the page.
			if (mListener != null) {
				mSpkPolarityController.setListener(this);
			}
			mSpkPolarityController.show();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		CtUtilityLogger.d(TAG, "onPause()");
		if (mLayoutCreated && mSpkPolarityController != null) {
			// The listener is dropped before hide, so cancel-button requests are not passed on
			// while the page is paused.
			mSpkPolarityController.removeListener();
			mSpkPolarityController.hide();
		}
	}

	@Override
	protected void createLayout(View rootView) {
		CtUtilityLogger.i(TAG, "createLayout()");
		AppServices.instance().init(getActivity().getApplicationContext());

		mSpkPolarityController = new FragmentSpkPolarityController(rootView);
		mLayoutCreated = true;
	}

	@Override
	protected void redrawMainItemLayout() {
		CtUtilityLogger.i(TAG, "redrawMainItemLayout()");
		getView().setVisibility(View.VISIBLE);
	}

	@Override
	public void showCancelButton() {
		// The null check keeps a callback that arrives after the host cleared its listener from
		// failing.
		if (mListener != null) {
			mListener.showCancelButton();
		}
	}

	@Override
	public void hideCancelButton() {
		if (mListener != null) {
			mListener.hideCancelButton();
		}
	}

	public static interface Listener {
		public void showCancelButton();
		public void hideCancelButton();
	}
}
