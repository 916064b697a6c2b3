/*
 * Remote back panel page that hands its inflated layout to a RemoteBackPanelController and shows
 * the root view on redraw.
 */
package com.fennolor.central.x7;

import android.view.View;

import com.fennolor.lib.utility.CtUtilityLogger;

/**
 * Remote back panel page (transport buttons); RemoteBackPanelController looks up the buttons,
 * shows those the device supports and sends their presses.
 */
public class FragmentRemoteBackPanelPage extends BaseSizeDetectionFragment {

	private static final String TAG = "FragmentRemoteBackPanelPage";

	private RemoteBackPanelController mBackPanelController = null;

	public static FragmentRemoteBackPanelPage newInstance(int pageNumber)
	{
		FragmentRemoteBackPanelPage pageFragment = new FragmentRemoteBackPanelPage();
		initNewInstance(pageFragment, pageNumber, R.layout.fragment_remote_back_panel);
		return pageFragment;
	}

	@Override
	protected void createLayout(View rootView) {
		CtUtilityLogger.i(TAG, "createLayout()");
		AppServices.instance().init(getActivity().getApplicationContext());

		mBackPanelController = new RemoteBackPanelController(rootView);
		// reinit runs straight after construction, so the controller is ready as soon as the
		// layout exists; this page has no resume or pause hooks.
		mBackPanelController.reinit();
	}

	@Override
	protected void redrawMainItemLayout() {
		CtUtilityLogger.i(TAG, "redrawMainItemLayout()");
		getView().setVisibility(View.VISIBLE);
	}
}
