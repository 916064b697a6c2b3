/*
 * Hosts the tablet speaker-profile grid as a page fragment. createLayout builds a
 * FragmentSpkProfileSelectionController on the inflated layout and relays its edit and info
 * requests to this page's Listener. onResume and onPause show and hide the grid, and
 * redrawMainItemLayout derives a scale factor that makes the grid fit the fragment's size.
 */
package com.fennolor.central.x7.tablet;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.BaseSizeDetectionFragment;
import com.fennolor.central.x7.R;
import com.fennolor.lib.utility.CtUtilityLogger;

public class FragmentSpkProfileSelectionPage extends BaseSizeDetectionFragment
{
	private static final String TAG = "FragmentSpkProfileSelectionPage";

	/**
	 * Receives the profile indices forwarded from the controller's Listener callbacks.
	 */
	interface Listener
    {
        void editSpkProfile(int profileIndex);
        void showSpkProfileInfo(int profileIndex);
    }

    private Listener mListener = null;
    private FragmentSpkProfileSelectionController mSpkProfilesController = null;

    public void setListener(Listener listener)
    {
        mListener = listener;
    }

    public static FragmentSpkProfileSelectionPage newInstance(int pageIndex) {
        FragmentSpkProfileSelectionPage fragment = new FragmentSpkProfileSelectionPage();
        initNewInstance(fragment, pageIndex, R.layout.fragment_profile_selection_tablet);
        return fragment;
    }

    @Override
    protected void createLayout(View rootLayout)
    {
        // Initialises the app services before the controller is built, because the controller's
        // constructor reads deviceServices() from them.
        AppServices.instance().init(getActivity().getApplicationContext());
        mSpkProfilesController = new FragmentSpkProfileSelectionController(rootLayout);
        mSpkProfilesController.setListener(new FragmentSpkProfileSelectionController.Listener()
        {
            @Override
            public void editProfile(int profileIndex)
            {
            	CtUtilityLogger.i(TAG, "editProfile():"+profileIndex);
                if (mListener != null)
                    mListener.editSpkProfile(profileIndex);
            }

            @Override
            public void showProfileInfo(int profileIndex) 
            {
            	CtUtilityLogger.i(TAG, "showProfileInfo()");
            	if (mListener != null)
            		mListener.showSpkProfileInfo(profileIndex);
            }
        });
    }

    /**
     * show() re-applies the cached active profile and re-registers for callbacks each time the
     * page resumes, and onPause unregisters.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        mSpkProfilesController.show();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mSpkProfilesController.hide();
    }
    
    /**
     * Treats the content as the width of relativeLayout1 and the combined height of
     * relativeLayout1 and linearLayout1. It takes the smaller of the fragment-to-content ratios so
     * that both dimensions fit. For a 1000 x 600 fragment and 800 x 750 content, the ratios are
     * 1.25 and 0.8, so 0.8 is used.
     */
    @Override
    protected void redrawMainItemLayout() 
    {
    	CtUtilityLogger.i(TAG, "redrawMainItemLayout()");
    	View frameLayout = getView();
		if(frameLayout!= null)
		{
			RelativeLayout relativeLayout = (RelativeLayout) frameLayout.findViewById(R.id.relativeLayout1);
			LinearLayout linearLayout = (LinearLayout) frameLayout.findViewById(R.id.linearLayout1);
			float layoutWidth = 0;
			float layoutHeight = 0;
			float scaleFactor = 1;
			
			layoutWidth = relativeLayout.getWidth();
			layoutHeight = relativeLayout.getHeight() + linearLayout.getHeight();
			
			CtUtilityLogger.i(TAG, "mFragmentWidth:"+mFragmentWidth);
			CtUtilityLogger.i(TAG, "mFragmentHeight:"+mFragmentHeight);
			CtUtilityLogger.i(TAG, "layoutWidth:"+layoutWidth);
			CtUtilityLogger.i(TAG, "layoutHeight:"+layoutHeight);
			
			float width = mFragmentWidth / layoutWidth;
			float height = mFragmentHeight / layoutHeight;
			
			if (width < height)
				scaleFactor = width;
			else
				scaleFactor = height;
			
			// Leaves a 20% margin, so the example's 0.8 becomes 0.64. Because resizeLayoutItems
			// acts only once, later calls here do not resize the grid again.
			scaleFactor = scaleFactor * 0.8f;
			CtUtilityLogger.i(TAG, "scaleFactor:"+scaleFactor);			
			mSpkProfilesController.resizeLayoutItems(scaleFactor);
		}
    }
}
