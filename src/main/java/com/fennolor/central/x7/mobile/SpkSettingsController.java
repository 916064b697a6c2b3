/*
 * Keeps a speaker settings screen's title in step with the device's active speaker profile and
 * saves or restores that profile. show registers for profile callbacks and applies the cached
 * active profile at once, and hide unregisters. Each update goes through a Handler to
 * updateSpkProfileUI, which records the index that saveProfile and restoreProfile act on and sets
 * the title.
 */
package com.fennolor.central.x7.mobile;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.ProfileSettings;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.ref.WeakReference;

/**
 * Controller for SpkSettings View
 *
 */
public class SpkSettingsController implements ProfileSettings.SpkListener {
    final static private String TAG = "SpkSettingsController";

    private static final int SPK_PROFILE_CALLBACK = 1;
    private DeviceServices mServices;
    private Context mContext;
    private TextView mProfileTitle;

    private int mProfileIndex = -1;

    /**
     * Static, so each new controller replaces it and messages reach the most recently constructed
     * controller, on the thread that constructed it.
     */
    private static StaticCallbackHandler sStaticCallbackHandler;

    public SpkSettingsController(Activity activity) {
        sStaticCallbackHandler = new StaticCallbackHandler(this);

        mServices = AppServices.instance().deviceServices();
        mContext = activity.getApplicationContext();

        mProfileTitle = (TextView) activity.findViewById(R.id.profileTitle);
        // Title style is set in code: 18 in TextView's default scaled-pixel unit, bold.
        mProfileTitle.setTextSize(18);
        mProfileTitle.setTypeface(null, Typeface.BOLD);
    }

    /**
     * Acts on mProfileIndex, which stays -1 until an update with a valid index is handled; the
     * profile index doubles as the EQ preset index.
     */
    public void saveProfile() {
        mServices.profileSettings().saveSpkProfile(mProfileIndex);
        mServices.eqSettings().savePresetIndex(mProfileIndex);
    }

    /**
     * Restores the stored profile and deletes the EQ preset with the same index.
     */
    public void restoreProfile() {
        mServices.profileSettings().restoreSpkProfile(mProfileIndex);
        mServices.eqSettings().deletePresetIndex(mProfileIndex);
    }

    public void show(){
        mServices.profileSettings().addSpkListener(this);

        int index = mServices.profileSettings().getCachedActiveSpkProfile();
        // Even the initial value goes through the Handler, so the title changes after show
        // returns.
        updateSpkProfile(index);
    }

    public void hide(){

        mServices.profileSettings().removeSpkListener(this);

    }

    /* profile */

    @Override
    public void updateSpkProfile(int index) {
        CtUtilityLogger.i(TAG, "updateSpkProfile() - Returned index : " + index);
        Message msg = Message.obtain(sStaticCallbackHandler, SPK_PROFILE_CALLBACK, index);
        sStaticCallbackHandler.sendMessage(msg);
    }

    @Override
    public void spkProfileReady() {
        // no functional
    }

    @Override
    public void spkProfileCategoryCountChange() {
        // no functional
    }

    @Override
    public void updateSpkProfileImage() {
        // no functional
    }

    private void updateSpkProfileUI(int index) {
        // The index is stored only if valid, but the title is set either way.
        if (mServices.profileSettings().isValidSpkProfile(index)) {
            mProfileIndex = (byte)index;
        }

        // With a single profile, a fixed string replaces the profile's own name.
        if (mServices.profileSettings().getNumSpkProfiles() > 1) {
            mProfileTitle.setText(mServices.profileSettings().getSpkProfileResource(index, ProfileSettings.ProfileResource.NAME));
        }
        else {
            mProfileTitle.setText(mContext.getResources().getString(R.string.sbx_studio_pro));
        }
    }


    /**
     * Static nested, so it holds no implicit reference to the controller, only the weak one, and
     * drops messages once that reference is cleared.
     */
    static class StaticCallbackHandler extends Handler {
        private WeakReference<SpkSettingsController> mTarget = null;

        StaticCallbackHandler(SpkSettingsController x) {
            mTarget = new WeakReference<SpkSettingsController>(x);
        }

        @Override
        public void handleMessage(Message msg) {
            final SpkSettingsController target = mTarget.get();
            if (target != null) {
                if(msg.what == SPK_PROFILE_CALLBACK) {
                    CtUtilityLogger.i(TAG, "handleMessage, SPK_PROFILE_CALLBACK");
                    int index = (int) msg.obj;
                    target.updateSpkProfileUI(index);
                }
            }
        }
    }

}
