/*
 * Tracks the speaker's active profile and its category for SpkProfileSelectionActivity, and
 * enables the edit button for customizable profiles. While shown, it listens to profile settings.
 * Profile and category-count callbacks are posted to a handler and applied on the handler's
 * thread, where setCurrentProfile updates the state and, on the first valid profile, asks the
 * listener to show that category. Count changes go back to the activity's updateNumCategory. show
 * and hide are called in pairs, as the activity does in onResume and onPause.
 */
package com.fennolor.central.x7.mobile;

import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.ProfileSettings;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.ref.WeakReference;

public class SpkProfileSelectionController implements ProfileSettings.SpkListener
{

	private final static String TAG = "SpkProfilesController";

	/**
	 * Message what codes that handleMessage dispatches on.
	 */
	private static final int SPK_PROFILE_CALLBACK = 1;
	private static final int SPK_PROFILE_CATEGORY_COUNT_CHANGE_CALLBACK = 2;

	private Listener mListener;
	/**
	 * Read when the controller is constructed, so AppServices must already be initialised.
	 */
	private DeviceServices mServices = AppServices.instance().deviceServices();

	/**
	 * One handler per controller, so each controller's callbacks reach only that controller.
	 * Messages already queued still reach the controller only if it is still reachable.
	 */
	private StaticCallbackHandler sStaticCallbackHandler;

	private FragmentActivity mAct;
	private View mEditButton;

	// mCurrentProfile stays -1 until a valid profile has been selected
	int mCurrentProfileCategory = 0;
	int mCurrentProfile = -1;
	/**
	 * Kept equal to mCurrentProfile by setCurrentProfile.
	 */
	int mSelectedProfile = -1;

	/**
	 * Set after the first showCategory call, so later profile changes do not move the pager again.
	 */
	boolean m_categoryInitDone = false;
	
	public SpkProfileSelectionController(FragmentActivity activity)
	{
		CtUtilityLogger.i(TAG, "Constructor");

		mAct = activity;

		// A Handler built without a looper binds to the constructing thread's looper, so callbacks
		// are applied on the thread that created this controller.
		sStaticCallbackHandler = new StaticCallbackHandler(this);

		// The edit button belongs to the activity's layout, so setContentView must have run before
		// this constructor.
		mEditButton = mAct.findViewById(R.id.editButton);

		mEditButton.setVisibility(View.VISIBLE);

		mEditButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				editProfile(mCurrentProfile);
			}
		});

	}

	public void show() 
	{
		mServices.profileSettings().addSpkListener(this);
		if (mServices.hardwareControl().supportSBXMasterEnable()) 
		{
			mServices.hardwareControl().getButtonState();
		}
		// The cached value is applied through the same checks as a callback, so an invalid or
		// unchanged index is ignored.
		int currentProfile = mServices.profileSettings().getCachedActiveSpkProfile();
		setCurrentProfile(currentProfile);
	}
	
	public void hide()
	{
		mServices.profileSettings().removeSpkListener(this);
	}

	public int getActiveProfileCategory()
	{
		return mCurrentProfileCategory;
	}
	
	public int getCurrentProfile()
	{
		return mCurrentProfile;
	}
	
	public void setListener(Listener listener)
	{
		mListener = listener;
	}

	public interface Listener
	{
		void showCategory(int currentProfileCategory);

		void editProfile(int profileIndex);
	}

	private void editProfile(int profileIndex)
	{
		if (mListener != null)
			mListener.editProfile(profileIndex);
	}

	@Override
	public void updateSpkProfile(int index)
	{
		CtUtilityLogger.i(getClass().getName(), "updateSpkProfile() - Returned index : " + index);

		// The index is boxed into obj and cast back to Integer in handleMessage.
		Message msg = Message.<SpkProfileSelectionController>obtain(sStaticCallbackHandler, SPK_PROFILE_CALLBACK, index);
		sStaticCallbackHandler.sendMessage(msg);
	}

	private void setCurrentProfile(int index)
	{
		// Invalid indexes and repeats of the current profile are dropped before any state or UI
		// changes.
		if ((!mServices.profileSettings().isValidSpkProfile(index)) || (index == mCurrentProfile))
		{
			return;
		}

		CtUtilityLogger.i(getClass().getName(), "setCurrentProfile() - index : " + index);
		mCurrentProfile = index;
		mSelectedProfile = mCurrentProfile;
		mCurrentProfileCategory = mServices.profileSettings().getSpkProfileCategory(mSelectedProfile);
		if (!m_categoryInitDone) {
		    // The listener must already be set, which the activity does right after constructing
		    // this controller.
		    mListener.showCategory(mCurrentProfileCategory);
		    m_categoryInitDone = true;
		}
		
		mEditButton.setEnabled(mServices.profileSettings().isSpkProfileCustomizable(mCurrentProfile));
	}

	@Override
	public void spkProfileCategoryCountChange()
	{
		// obj is set to 0 only as a filler; the handler does not read it for this message.
		Message msg = Message.<SpkProfileSelectionController>obtain(sStaticCallbackHandler,
				SPK_PROFILE_CATEGORY_COUNT_CHANGE_CALLBACK, 0);
		sStaticCallbackHandler.sendMessage(msg);
	}

	private void updateSpkProfileCategoryCountChangeUI()
	{
		if (mAct instanceof SpkProfileSelectionActivity)
		{
			((SpkProfileSelectionActivity) mAct).updateNumCategory();
		}
	}

	@Override
	public void spkProfileReady()
	{
	}

	@Override
	public void updateSpkProfileImage()
	{
	}

	/**
	 * Holds the controller weakly and dispatches profile callbacks to it.
	 */
	static class StaticCallbackHandler extends Handler
	{
		private WeakReference<SpkProfileSelectionController> mTarget = null;

		StaticCallbackHandler(SpkProfileSelectionController target)
		{
			this.mTarget = new WeakReference<SpkProfileSelectionController>(target);
		}

		@Override
		public void handleMessage(Message msg)
		{
			// If the controller has been collected, queued messages are dropped.
			SpkProfileSelectionController theTarget = mTarget.get();
			if (theTarget != null)
			{
				if (msg.what == SPK_PROFILE_CALLBACK)
				{
					CtUtilityLogger.i(TAG, "handleMessage, SPK_PROFILE_CALLBACK");
					theTarget.setCurrentProfile((Integer) msg.obj);
				}
				else if (msg.what == SPK_PROFILE_CATEGORY_COUNT_CHANGE_CALLBACK)
				{
					CtUtilityLogger.i(TAG, "handleMessage, SPK_PROFILE_CATEGORY_COUNT_CHANGE_CALLBACK");
					theTarget.updateSpkProfileCategoryCountChangeUI();
				}
			}
		}
	}
}
