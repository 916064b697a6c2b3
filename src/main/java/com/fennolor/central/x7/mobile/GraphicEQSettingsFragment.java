/*
 * Hosts the graphic EQ settings page: it inflates the view, hands the view to a controller, and
 * turns resume and pause into the controller's show and hide.
 */
package com.fennolor.central.x7.mobile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.PageFragment;
import com.fennolor.central.x7.R;

public class GraphicEQSettingsFragment extends PageFragment
{
	private GraphicEQSettingsFragmentController mGraphicEQSettingsFragmentController = null;

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState)
	{
		// View and controller are only built when there is no saved state; on recreation this
		// returns null, the controller stays null, and the null checks in onResume and onPause
		// skip show and hide.
		if (savedInstanceState == null)
		{
    		// Services are initialised with the application context before the controller is built
    		// on top of the inflated view.
    		AppServices.instance().init(getActivity().getApplicationContext());
			final View v = inflater.inflate(R.layout.fragment_eq_settings_mobile, container, false);
			mGraphicEQSettingsFragmentController = new GraphicEQSettingsFragmentController(v, getActivity());
			return v;
		}
		return null;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if(mGraphicEQSettingsFragmentController != null)
			mGraphicEQSettingsFragmentController.show();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if(mGraphicEQSettingsFragmentController != null)
			mGraphicEQSettingsFragmentController.hide();
	}


}
