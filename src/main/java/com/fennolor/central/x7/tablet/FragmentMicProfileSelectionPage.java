/*
 * Fragment that hosts the mic profile panel: it builds the controller on its inflated layout and
 * forwards edit and info requests to its own Listener. It ties the controller's show and hide to
 * onStart and onStop, and scales the slot items once the fragment's size is known.
 */
package com.fennolor.central.x7.tablet;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.BaseSizeDetectionFragment;
import com.fennolor.central.x7.R;
import com.fennolor.lib.utility.CtUtilityLogger;

public class FragmentMicProfileSelectionPage extends BaseSizeDetectionFragment{
	interface Listener {
		void showMicProfileInfo(int profileIndex);
		void editMicProfile(int profileIndex);
	}
	
	private static final String TAG = "FragmentMicProfileSelectionPage";
	
	private FragmentMicProfileSelectionController mMicProfilesController;
	private Listener mListener = null;
	
	public void setListener(Listener l) {
		mListener = l;
	}
	
	/**
	 * Passes the caller's layout id and the tablet selection layout to the base class.
	 */
	public static FragmentMicProfileSelectionPage newInstance(int layoutId){
        
		FragmentMicProfileSelectionPage f = new FragmentMicProfileSelectionPage();
        
		initNewInstance(f,layoutId,R.layout.fragment_profile_selection_tablet);
    
		return f;
 }
	/**
	 * AppServices must be initialized before the controller is built, because the controller's
	 * constructor reads deviceServices().
	 */
	protected void createLayout(View v){
		// To ensure DeviceServices are instantiated.
		AppServices.instance().init(getActivity().getApplicationContext());
		
				
		mMicProfilesController = new FragmentMicProfileSelectionController(v);
		mMicProfilesController.setListener(new FragmentMicProfileSelectionController.Listener() {
			@Override
			public void editProfile(int index) {
				CtUtilityLogger.i(TAG,"editProfile():"+index);
				if(mListener != null){
					mListener.editMicProfile(index);
				}
			}
			@Override
			public void showProfileInfo(int index) {
				CtUtilityLogger.i(TAG,"showProfileInfo()");
				if(mListener != null){
					mListener.showMicProfileInfo(index);
				}
			}
			@Override
			public void hideProfile() {
				CtUtilityLogger.i(TAG,"hideProfile()");
			}
		});
		
	}
	
	/**
	 * The scale is the smaller of the fragment-to-content width and height ratios, times 0.8. The
	 * content height adds the two stacked layouts. Example: fragment 800x600, content 1000x500
	 * gives 0.8 and 1.2, so the scale is 0.64.
	 */
	protected void redrawMainItemLayout(){
		CtUtilityLogger.i(TAG,"redrawMainItemLayout()");
		
		View root = getView();
		if(root!= null){
			float rw, rh;
			RelativeLayout relativeLayout = (RelativeLayout) root.findViewById(R.id.relativeLayout1);
			LinearLayout linearLayout = (LinearLayout) root.findViewById(R.id.linearLayout1);
			rw = relativeLayout.getWidth();
			rh = relativeLayout.getHeight()+linearLayout.getHeight();

			CtUtilityLogger.i(TAG,"mFragmentWidth:"+mFragmentWidth);
			CtUtilityLogger.i(TAG,"mFragmentHeight:"+mFragmentHeight);
			CtUtilityLogger.i(TAG,"layoutWidth:"+rw);
			CtUtilityLogger.i(TAG,"layoutHeight:"+rh);
			
			float widthRatio=mFragmentWidth/rw;
			float heightRatio=mFragmentHeight/rh;
			
			float scaleFactor=(widthRatio<heightRatio)?widthRatio:heightRatio;
			scaleFactor*=0.80f;
			
			CtUtilityLogger.i(TAG,"scaleFactor:"+scaleFactor);

			mMicProfilesController.resizeLayoutItems(scaleFactor);
		}
	}
	

	@Override
	public void onStart() {
		super.onStart();
		// Re-registers for mic profile changes and re-highlights the active profile each time the
		// fragment starts.
		mMicProfilesController.show();
	}

	@Override
	public void onStop() {
		super.onStop();
		// Unregisters so no profile updates reach the controller while the fragment is stopped.
		mMicProfilesController.hide();
	}
}
