/*
 * Shows one speaker profile's icon and description, with a button that makes that profile the
 * active one. newInstance stores the profile index in the arguments, and onCreate reads it back.
 * onCreateView fills the views and enables the button only when this profile is not the cached
 * active one. While resumed, the page is registered as a speaker-profile listener:
 * updateSpkProfile posts the new active index through CallbackHandler, whose handleMessage calls
 * updateSpkProfileUI to refresh the button state. Pressing the button sends this page's index to
 * the profile and EQ settings.
 */
package com.fennolor.central.x7;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.ProfileSettings;
import com.fennolor.lib.soundcoreMgr.stProfileInfo;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.ref.WeakReference;

public class FragmentSpkProfileInfoPage extends Fragment implements ProfileSettings.SpkListener {

	private static final String TAG = "FragmentSpkProfileInfoPage";

	private static final int SPK_PROFILE_CALLBACK	= 1;

	/**
	 * Index of the profile this page shows; it stays 0 when the fragment was created without
	 * arguments.
	 */
	protected int mProfileInfoIndex = 0;

	private ImageView mImageView;
	private TextView mTextView;
	private Button mSetProfile;

	/**
	 * Last active speaker profile index seen, taken from the cache or from a listener update; it
	 * is compared with mProfileInfoIndex to decide whether the button is enabled.
	 */
	private int mCurrentProfileIndex;

	private DeviceServices mDeviceServices = AppServices.instance().deviceServices();

	/**
	 * newInstance(2), for example, stores 2 under "profileInfoIndex", so onCreate can restore the
	 * index when the framework recreates the fragment from its arguments.
	 */
	public static FragmentSpkProfileInfoPage newInstance(int index) {
		CtUtilityLogger.i(TAG, "fragmentSpkProfileInfoPage");
		FragmentSpkProfileInfoPage pageFragment = new FragmentSpkProfileInfoPage();
		Bundle args = new Bundle();
		args.putInt("profileInfoIndex", index);

		pageFragment.setArguments(args);

		return pageFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		CtUtilityLogger.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// Init must run before the listener is registered in onResume, since that listener goes
		// through the device services.
		AppServices.instance().init(getActivity().getApplicationContext());

		mProfileInfoIndex = getArguments() != null ? getArguments().getInt("profileInfoIndex") : 0;

		// A Handler built here is bound to the thread running onCreate, and it must exist before
		// onResume registers the listener that posts to it.
		sCallbackHandler = new CallbackHandler(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		CtUtilityLogger.d(TAG, "onCreateView");

		View rootView = inflater.inflate(R.layout.fragment_profile_info_mobile, container, false);
		mImageView = (ImageView) rootView.findViewById(R.id.profile_image);
		mTextView = (TextView) rootView.findViewById(R.id.profile_info_text);
		mSetProfile = (Button) rootView.findViewById(R.id.set_current_profile);

		// Both setters read mProfileInfoIndex, so they rely on onCreate having set it first.
		setProfileInfoImage();
		setProfileInfoText();

		mSetProfile.setOnClickListener(profileSelectionListener);

		mCurrentProfileIndex = mDeviceServices.profileSettings().getCachedActiveSpkProfile();
		mSetProfile.setVisibility(View.VISIBLE);
		// With active profile 1, the button is disabled on page 1 and enabled on page 2.
		mSetProfile.setEnabled(mCurrentProfileIndex != mProfileInfoIndex);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered on every resume and removed in onPause, so this page gets profile updates
		// while it is shown.
		mDeviceServices.profileSettings().addSpkListener(this);
		// Rereads the cache on resume because the listener is removed while paused, so updates
		// sent during that time were not received.
		updateSpkProfileUI(mDeviceServices.profileSettings().getCachedActiveSpkProfile());
	}

	@Override
	public void onPause() {
		super.onPause();
		mDeviceServices.profileSettings().removeSpkListener(this);
	}

	final View.OnClickListener profileSelectionListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final int id = v.getId();
			if (id == R.id.set_current_profile) {
				setProfile(mProfileInfoIndex);
			}
		}
	};

	private void setProfile(int profileIndex)
	{
		CtUtilityLogger.d(TAG, "setProfile()");
		// The same index selects both the speaker profile and the EQ preset. The button is not
		// disabled here; its state changes only through updateSpkProfileUI or when a new view is
		// built.
		mDeviceServices.profileSettings().loadSpkProfile(profileIndex);
		mDeviceServices.eqSettings().loadPresetIndex(profileIndex);
	}

	private void setProfileInfoImage()
	{
		CtUtilityLogger.d(TAG, "setProfileInfoImage");
		stProfileInfo info = mDeviceServices.profileSettings().getSpkProfileInfo(mProfileInfoIndex);
		// When there is no profile info for this index, the image from the layout is left
		// unchanged.
		if (null == info) {
			return;
		}

		// Sub-type 0 uses the default icon, and any other sub-type uses the info icon.
		if (info.getSubType() == 0) {
			mImageView.setImageResource(mDeviceServices.profileSettings().getSpkProfileResource(mProfileInfoIndex, ProfileSettings.ProfileResource.ICON_DEFAULT));
		} else {
			mImageView.setImageResource(mDeviceServices.profileSettings().getSpkProfileResource(mProfileInfoIndex, ProfileSettings.ProfileResource.ICON_INFO));
		}
	}

	private void setProfileInfoText()
	{
		CtUtilityLogger.d(TAG, "setProfileInfoText");
			mTextView.setText(mDeviceServices.profileSettings().getSpkProfileResource(mProfileInfoIndex, ProfileSettings.ProfileResource.DESCRIPTION));
	}

	/**
	 * This page ignores image-change, category-count and ready events, so those listener methods
	 * have empty bodies.
	 */
	public void updateSpkProfileImage()
	{

	}

	public void spkProfileCategoryCountChange()
	{

	}

	private CallbackHandler sCallbackHandler = null;

	class CallbackHandler extends Handler {

		/**
		 * The fragment is held weakly, so a pending message does not keep it reachable; after it
		 * has been collected, messages are dropped.
		 */
		private WeakReference<FragmentSpkProfileInfoPage> mTarget = null;

		@SuppressWarnings("unused")
		CallbackHandler(FragmentSpkProfileInfoPage target) {
			mTarget = new WeakReference<FragmentSpkProfileInfoPage>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			FragmentSpkProfileInfoPage obj = mTarget.get();
			if (obj == null) {
				return;
			}

			switch (msg.what) {
			case SPK_PROFILE_CALLBACK: {
				CtUtilityLogger.i(TAG, "handleMessage, SPK_PROFILE_CALLBACK");
				// msg.obj carries the index that Message.obtain boxed as an Integer in
				// updateSpkProfile.
				obj.updateSpkProfileUI((Integer) msg.obj);
				break;
			}
			}
		}
	}

	@Override
	public void spkProfileReady() {

	}

	@Override
	public void updateSpkProfile(int profileIndex) {
		CtUtilityLogger.d(TAG, "updateSpkProfile()");
		// Passes the index to the handler instead of touching the button directly, so the view
		// update runs on the handler's thread whichever thread delivers this callback.
		Message msg = Message.obtain(sCallbackHandler, SPK_PROFILE_CALLBACK, profileIndex);
		sCallbackHandler.sendMessage(msg);
	}

	private void updateSpkProfileUI(int profileIndex)
	{
		CtUtilityLogger.d(TAG, "updateSpkProfileUI()");
		mCurrentProfileIndex = profileIndex;
		mSetProfile.setEnabled(mCurrentProfileIndex != mProfileInfoIndex);
	}
}
