/*
 * Shows the picture and description of the mic profile at the index given to newInstance, with a
 * button that asks the device to load that profile. The button is enabled only while a different
 * profile is active: it starts from the cached active profile when the view is built, then follows
 * updateMicProfile reports. Those reports arrive only while the page is resumed, and
 * CallbackHandler applies them on the thread that created the fragment. The category-count and
 * ready callbacks are ignored.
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
import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.ref.WeakReference;

/**
 * Detail page for one mic profile, the mic twin of FragmentSpkProfileInfoPage: its picture and
 * description, and a button that makes the profile active, disabled while it already is.
 */
public class FragmentMicProfileInfoPage extends Fragment implements ProfileSettings.MicListener {

	private static final String TAG = "FragmentMicProfileInfoPage";

	/**
	 * The only message code CallbackHandler acts on; any other what value is dropped.
	 */
	private static final int MIC_PROFILE_CALLBACK	= 1;

	/**
	 * Position of the profile this page shows; it is 0 when no arguments were set.
	 */
	protected int mProfileInfoIndex = 0;

	private ImageView mImageView;
	private TextView mTextView;
	private Button mSetProfile;

	private DeviceServices mDeviceServices;

	private CallbackHandler mCallbackHandler = null;

	public static FragmentMicProfileInfoPage newInstance(int index) {
		CtUtilityLogger.i(TAG, "fragmentMicProfileInfoPage");
		FragmentMicProfileInfoPage pageFragment = new FragmentMicProfileInfoPage();
		Bundle args = new Bundle();
		// The index is stored in the arguments, not a field, so onCreate can read it back under
		// the same key when the fragment is recreated.
		args.putInt("profileInfoIndex", index);
		pageFragment.setArguments(args);
		return pageFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		CtUtilityLogger.d(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		// Services are initialised before deviceServices() is read, so this page works even when
		// it is the first thing created.
		AppServices.instance().init(getActivity().getApplicationContext());
		mDeviceServices = AppServices.instance().deviceServices();
		mProfileInfoIndex = getArguments() != null ? getArguments().getInt("profileInfoIndex") : 0;
		// A Handler built with no looper argument binds to the current thread, which here is the
		// one running onCreate.
		mCallbackHandler = new CallbackHandler(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		CtUtilityLogger.d(TAG, "onCreateView");

		View rootView = inflater.inflate(R.layout.fragment_profile_info_mobile, container, false);
		mImageView = (ImageView) rootView.findViewById(R.id.profile_image);
		mTextView = (TextView) rootView.findViewById(R.id.profile_info_text);
		mSetProfile = (Button) rootView.findViewById(R.id.set_current_profile);

		// The mic side has an info picture for every profile (no default icon).
		mImageView.setImageResource(mDeviceServices.profileSettings().getMicProfileResource(mProfileInfoIndex, ProfileSettings.ProfileResource.ICON_INFO));
		mTextView.setText(mDeviceServices.profileSettings().getMicProfileResource(mProfileInfoIndex, ProfileSettings.ProfileResource.DESCRIPTION));

		mSetProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CtUtilityLogger.d(TAG, "setProfile()");
				// Only a request: the button changes state later, when the device reports the new
				// active profile through updateMicProfile.
				mDeviceServices.profileSettings().loadMicProfile(mProfileInfoIndex);
			}
		});
		mSetProfile.setVisibility(View.VISIBLE);
		// Sets the starting state, e.g. a cached active profile of 2 on the page for index 2
		// disables the button.
		updateMicProfileUI(mDeviceServices.profileSettings().getCachedActiveMicProfile());

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The listener is added here and removed in onPause, so reports reach the page only while
		// it is resumed.
		mDeviceServices.profileSettings().addMicListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		mDeviceServices.profileSettings().removeMicListener(this);
	}

	@Override
	public void updateMicProfile(int profileIndex) {
		// May be called off the UI thread; the handler moves the button update onto its thread.
		mCallbackHandler.sendMessage(Message.obtain(mCallbackHandler, MIC_PROFILE_CALLBACK, profileIndex));
	}

	@Override
	public void micProfileCategoryCountChange() {
	}

	@Override
	public void micProfileReady() {
	}

	private void updateMicProfileUI(int profileIndex) {
		// For example, page index 1 with active profile 3 enables the button, and active 1
		// disables it.
		mSetProfile.setEnabled(profileIndex != mProfileInfoIndex);
	}

	/**
	 * Holds the fragment weakly so a queued message does not keep a destroyed fragment alive.
	 */
	static class CallbackHandler extends Handler {

		private WeakReference<FragmentMicProfileInfoPage> mTarget;

		CallbackHandler(FragmentMicProfileInfoPage target) {
			mTarget = new WeakReference<FragmentMicProfileInfoPage>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			FragmentMicProfileInfoPage obj = mTarget.get();
			// mSetProfile is null until onCreateView has run, so a report queued before the view
			// exists is skipped.
			if (obj != null && msg.what == MIC_PROFILE_CALLBACK && obj.mSetProfile != null) {
				// Message.obtain boxed the int index into msg.obj, so it is unboxed here.
				obj.updateMicProfileUI((Integer) msg.obj);
			}
		}
	}
}
