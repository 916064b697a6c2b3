/*
 * Wraps FragmentCrystalVoiceSettingsController in a pager page. createLayout builds the controller
 * on the inflated view, along with a listener that opens an info dialog for a given position.
 * onResume attaches that listener and shows the controller, and onPause removes the listener and
 * hides the controller, so the listener is attached only while the page is resumed. mLayoutCreated
 * keeps both callbacks from running before createLayout has made the controller.
 */
package com.fennolor.central.x7.tablet;

import android.content.Context;
import android.view.View;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.BaseSizeDetectionFragment;
import com.fennolor.central.x7.R;
import com.fennolor.lib.utility.CtUtilityLogger;

/**
 * The page provide for FragmentCrystalVoiceSettingsController, which
 * is a view for Crystal VoiceSettings.
 */
public class FragmentCrystalVoiceSettingsPage extends BaseSizeDetectionFragment {
	
	private static final String TAG = "FragmentCrystalVoiceSettingsPage";
	/**
	 * Created in createLayout; null until then, which the resume and pause checks guard against.
	 */
	private FragmentCrystalVoiceSettingsController mCrystalVoiceSettingsFragmentController = null;
	private DialogFragmentCrystalVoiceSettingsInfo mCrystalVoiceSettingInfoDialog;
	
	private boolean mLayoutCreated = false;

    private Context mViewContext;

	/**
	 * Uses the crystal voice settings layout; visiblepane is passed through to the base class
	 * initializer.
	 */
	public static FragmentCrystalVoiceSettingsPage newInstance(int visiblepane) {
		FragmentCrystalVoiceSettingsPage f = new FragmentCrystalVoiceSettingsPage();

		int id = R.layout.fragment_crystalvoice_settings_tablet;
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
        if (mCrystalVoiceSettingsFragmentController != null) {
            // The listener is attached before show, so any info request during showing reaches
            // this page.
            mCrystalVoiceSettingsFragmentController.setListener(mCrystalVoiceControllerListener);
        	mCrystalVoiceSettingsFragmentController.show();
        }
    }

    @Override
	public void onPause() {
		super.onPause();
        CtUtilityLogger.d(TAG, "onPause()");
        if(mLayoutCreated == false) {
            return;
        }
        if (mCrystalVoiceSettingsFragmentController != null) {
        	mCrystalVoiceSettingsFragmentController.removeListener();
        	mCrystalVoiceSettingsFragmentController.hide();
        }
    }

    @Override
    protected void createLayout(View view){
        CtUtilityLogger.i(TAG, "createLayout()");
    	AppServices.instance().init(getActivity().getApplicationContext());
        mViewContext = view.getContext();
    	// Uses the view's own context, kept in mViewContext, rather than the application context
    	// used for AppServices.
    	mCrystalVoiceSettingsFragmentController = new FragmentCrystalVoiceSettingsController(view,mViewContext);
        
        // Set Listeners
        mCrystalVoiceControllerListener = new FragmentCrystalVoiceSettingsController.Listener() {
			@Override
			public void showCrystalVoiceSettingInfo(int position) {
				showCrystalVoiceSettingInfoDialog(position);				
			}
        };
        
        mLayoutCreated = true;
    }

    @Override
    protected void redrawMainItemLayout() {
        CtUtilityLogger.i(TAG, "redrawMainItemLayout()");
        getView().setVisibility(View.VISIBLE);
    }
    
    public void showCrystalVoiceSettingInfoDialog(int position){
		// A new dialog is created for each request and shown through this fragment's manager under
		// a fixed tag.
		mCrystalVoiceSettingInfoDialog = null;
		mCrystalVoiceSettingInfoDialog = DialogFragmentCrystalVoiceSettingsInfo.newInstance(position);
		mCrystalVoiceSettingInfoDialog.show(getFragmentManager(),"DialogFragmentCrystalVoiceSettingsInfo");
	}
    
    /**
     * Assigned in createLayout and handed to the controller only in onResume.
     */
    private FragmentCrystalVoiceSettingsController.Listener mCrystalVoiceControllerListener;
}
