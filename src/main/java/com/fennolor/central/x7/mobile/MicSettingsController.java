/*
 * Keeps the activity's profile title showing the active mic profile, and saves or restores that
 * profile on the device. show registers for mic updates and renders the cached active profile at
 * once. Each update is posted to a handler whose target then sets the title, and hide removes the
 * listener.
 */
package com.fennolor.central.x7.mobile;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.ProfileSettings;

import java.lang.ref.WeakReference;

public class MicSettingsController implements ProfileSettings.MicListener {
	/**
	 * Static, so constructing a controller replaces the handler and its weak target for all
	 * instances.
	 */
	private static StaticProfileHandler sStaticProfileHandler;

	//services instances
	private DeviceServices mServices = AppServices.instance().deviceServices();

    private TextView mProfileTitle;
    private Activity mActivity;
    
	public MicSettingsController(Activity activity) {
		mActivity = activity;
        mProfileTitle = (TextView)mActivity.findViewById(R.id.profileTitle);
    	mProfileTitle.setTextSize(18);
    	mProfileTitle.setTypeface(null, Typeface.BOLD);
		
		sStaticProfileHandler = new StaticProfileHandler(MicSettingsController.this);
	}
	
	public void saveProfile()
	{
        // Save and restore both act on the cached active profile, not on an index chosen in this
        // screen.
        byte profileIndex = mServices.profileSettings().getCachedActiveMicProfile();
        mServices.profileSettings().saveMicProfile(profileIndex);
	}
	
	public void restoreProfile()
	{
        byte profileIndex = mServices.profileSettings().getCachedActiveMicProfile();
        mServices.profileSettings().restoreMicProfile(profileIndex);
	}

	public void show() {
		mServices.profileSettings().addMicListener(this);
		updateMicProfile(mServices.profileSettings().getCachedActiveMicProfile());
	}

	public void hide() {
		mServices.profileSettings().removeMicListener(this);
	}

	@Override
	public void micProfileReady() {
		
	}

	@Override
	public void micProfileCategoryCountChange() {
		
	}
	
	@Override
	public void updateMicProfile(int micProfileIndex) {
		// The index travels in Message.what and is applied on the handler's thread by
		// updateMicProfileViaHandler.
		sStaticProfileHandler.sendEmptyMessage(micProfileIndex);
	}
	
    public void updateMicProfileViaHandler(int micProfileIndex) {
		// With zero or one mic profile the title shows the fixed crystalvoice string instead of a
		// profile name.
		if( mServices.profileSettings().getNumMicProfiles() > 1 ){
			mProfileTitle.setText(mServices.profileSettings().getMicProfileResource(micProfileIndex, ProfileSettings.ProfileResource.NAME));
		}else{
	        mProfileTitle.setText(mActivity.getResources().getString(R.string.crystalvoice));
        }
    }
	
    /**
     * Weak target, so a message delivered after the controller is collected does nothing.
     */
    static class StaticProfileHandler extends Handler
    {
    	   
        private WeakReference<MicSettingsController> mTarget = null;
        
        StaticProfileHandler(MicSettingsController target)
        {
            mTarget = new WeakReference<MicSettingsController>(target);
        }
             
        @Override
        public void handleMessage(Message msg)
        {	  
            MicSettingsController target = mTarget.get();    
            
            if (target != null)
            {                  	

            	target.updateMicProfileViaHandler(msg.what);
            }
        }
    }
}
