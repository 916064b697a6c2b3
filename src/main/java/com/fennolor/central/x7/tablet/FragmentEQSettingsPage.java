/*
 * Hosts FragmentEQSettingsController on a pager page. createLayout sets up app services and builds
 * the controller from the inflated view and the activity; onResume shows the controller and
 * onPause hides it. mLayoutCreated and a null check keep those calls from running before the
 * controller exists.
 */
package com.fennolor.central.x7.tablet;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.BaseSizeDetectionFragment;
import com.fennolor.central.x7.R;
import com.fennolor.lib.utility.CtUtilityLogger;

/**
 * The page provide for FragmentEQSettingsController, which
 * is a view for EQ Settings.
 */
public class FragmentEQSettingsPage extends BaseSizeDetectionFragment {
	
	private static final String TAG = "FragmentEQSettingsPage";
	/**
	 * Built in createLayout; show and hide are called on it only after that has run.
	 */
	private FragmentEQSettingsController mEQSettingsFragmentController = null;
	
	private boolean mLayoutCreated = false;

	/**
	 * Uses the EQ settings layout; visiblepane goes to the base class initializer with it.
	 */
	public static FragmentEQSettingsPage newInstance(int visiblepane) {
		FragmentEQSettingsPage f = new FragmentEQSettingsPage();

		int id = R.layout.fragment_eq_settings_tablet;
        BaseSizeDetectionFragment.initNewInstance(f, visiblepane, id);

		return f;
	}
	
	@Override
	public void onResume() {
		super.onResume();
        CtUtilityLogger.d(TAG, "onResume()");
        if(mLayoutCreated == false){
            return;
        }
        if (mEQSettingsFragmentController != null) {
        	mEQSettingsFragmentController.show();
        }
    }

    @Override
	public void onPause() {
		super.onPause();
        CtUtilityLogger.d(TAG, "onPause()");
        if(mLayoutCreated == false) {
            return;
        }
        if (mEQSettingsFragmentController != null) {
        	mEQSettingsFragmentController.hide();
        }
    }

    @Override
    protected void createLayout(View view){
        final FragmentActivity activity = getActivity();
        CtUtilityLogger.i(TAG, "createLayout()");
    	AppServices.instance().init(activity.getApplicationContext());
    	// Gets the hosting activity, not the view's context, and uses the same activity reference
    	// that initialized AppServices.
    	mEQSettingsFragmentController = new FragmentEQSettingsController(view, activity);
        
        mLayoutCreated = true;
    }

    @Override
    protected void redrawMainItemLayout() {
        CtUtilityLogger.i(TAG, "redrawMainItemLayout()");
        getView().setVisibility(View.VISIBLE);
    }
}
