/*
 * Provides a pager page that inflates the mobile SBX settings layout and wraps it in an
 * XfiSettingsFragmentController. The controller is shown when the fragment resumes and hidden when
 * it pauses.
 */
package com.fennolor.central.x7.mobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.PageFragment;
import com.fennolor.central.x7.R;

public class XfiSettingsFragment extends PageFragment {

    private XfiSettingsFragmentController mXfiSettingsFragmentController = null ;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View rootView = null;
        // The view and controller are built only on a fresh creation. After a state restore, the
        // method returns a null view and the controller stays null.
        if(savedInstanceState == null) {
            AppServices.instance().init(getActivity().getApplicationContext());
            rootView = inflater.inflate(R.layout.fragment_sbx_settings_mobile, container, false);
            mXfiSettingsFragmentController = new XfiSettingsFragmentController(rootView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the controller when none was built, as happens after a restore.
        if (mXfiSettingsFragmentController != null) {
            mXfiSettingsFragmentController.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mXfiSettingsFragmentController != null) {
            mXfiSettingsFragmentController.hide();
        }
    }
}
