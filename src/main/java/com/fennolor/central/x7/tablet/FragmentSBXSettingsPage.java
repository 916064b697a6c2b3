/*
 * Shows the SBX settings page, whose content is driven by a FragmentSBXSettingsController built in
 * createLayout. The controller is shown and given its listener in onResume, then hidden with the
 * listener removed in onPause, so it reports only while the page is resumed. When the controller
 * asks for information about a setting, the page opens a dialog for that setting's index.
 */
package com.fennolor.central.x7.tablet;

import android.content.Context;
import android.view.View;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.BaseSizeDetectionFragment;
import com.fennolor.central.x7.R;
import com.fennolor.lib.utility.CtUtilityLogger;

public class FragmentSBXSettingsPage extends BaseSizeDetectionFragment {
	private static final String TAG = "FragmentSBXSettingsPage";

    private FragmentSBXSettingsController mSBXSettingsFragmentController = null;
    private Context mViewContext;
    private FragmentSBXSettingsController.Listener mSBXControllerListener;
    private DialogFragmentSBXSettingsInfo mSBXSettingInfoDialog;

	/**
	 * Guards onResume and onPause until createLayout has built the controller and its listener.
	 */
	private boolean mLayoutCreated = false;

    public static FragmentSBXSettingsPage newInstance(int position) {
    	FragmentSBXSettingsPage fragment = new FragmentSBXSettingsPage();
        initNewInstance(fragment, position, R.layout.fragment_sbx_settings_tablet);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        CtUtilityLogger.d(TAG, "onResume()");

        if (mLayoutCreated) {
            if (mSBXSettingsFragmentController != null) {
                mSBXSettingsFragmentController.setListener(mSBXControllerListener);
                mSBXSettingsFragmentController.show();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        CtUtilityLogger.d(TAG, "onPause()");

        if (mLayoutCreated) {
            if (mSBXSettingsFragmentController != null) {
                mSBXSettingsFragmentController.removeListener();
                mSBXSettingsFragmentController.hide();
            }
        }
    }

    @Override
    protected void createLayout(View v) {
        CtUtilityLogger.i(TAG, "createLayout()");

        // Initialize application services
        Context appContext = getActivity().getApplicationContext();
        AppServices.instance().init(appContext);

        mViewContext = v.getContext();
        mSBXSettingsFragmentController = new FragmentSBXSettingsController(v);

        // Created once here and attached again on each onResume, since onPause removes it.
        mSBXControllerListener = new FragmentSBXSettingsController.Listener() {
            @Override
            public void showSBXSettingInfo(int settingIndex) {
                showSBXSettingInfoDialog(settingIndex);
            }
        };

        mLayoutCreated = true;

	}

    @Override
    protected void redrawMainItemLayout() {
        CtUtilityLogger.i(TAG, "redrawMainItemLayout()");

        getView().setVisibility(View.VISIBLE);
    }

    /**
     * Builds a new dialog for the given setting index on each call, replacing the previous
     * reference. It shows the dialog through this fragment's fragment manager under a fixed tag.
     */
    public void showSBXSettingInfoDialog(int settingIndex) {
        mSBXSettingInfoDialog = null;
        mSBXSettingInfoDialog = DialogFragmentSBXSettingsInfo.newInstance(settingIndex);
        mSBXSettingInfoDialog.show(getFragmentManager(), "DialogFragmentSBXSettingsInfo");
    }
}
