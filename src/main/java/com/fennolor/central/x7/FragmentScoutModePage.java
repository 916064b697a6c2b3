/*
 * Scout mode page with a single check box. On resume it enables the box only if the device
 * supports scout mode, starts listening, and asks the device for the current state. The reply
 * arrives through updateScoutModeEnable and is put on the box through a static handler. A user
 * click sends the box's new state to the device, and the listener is removed on pause.
 */
package com.fennolor.central.x7;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;

import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.central.x7.device.ScoutModeSettings;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.ref.WeakReference;

/**
 * Scout mode page: one on/off box. It reads the state from the device while resumed and sends the
 * user's choice.
 */
public class FragmentScoutModePage extends BaseSizeDetectionFragment implements ScoutModeSettings.Listener {

	private static final String TAG = "FragmentScoutModePage";

	private DeviceServices mDeviceServices;
	private CheckBox mScoutModeCheckbox;

	/**
	 * Set at the end of createLayout; onResume and onPause do nothing until then, as the box and
	 * services are not yet set.
	 */
	private boolean mLayoutCreated = false;

	/** Device reports arrive off the main thread; the handler puts them on the box. */
	private static StaticScoutModeHandler sScoutModeHandler;

	public static FragmentScoutModePage newInstance(int pageNumber)
	{
		FragmentScoutModePage pageFragment = new FragmentScoutModePage();
		initNewInstance(pageFragment, pageNumber, R.layout.fragment_scout_mode);
		return pageFragment;
	}

	@Override
	protected void createLayout(View rootView) {
		CtUtilityLogger.i(TAG, "createLayout()");
		AppServices.instance().init(getActivity().getApplicationContext());
		mDeviceServices = AppServices.instance().deviceServices();

		// The static handler is replaced each time a layout is built, so it always points weakly
		// at the newest page.
		sScoutModeHandler = new StaticScoutModeHandler(this);

		mScoutModeCheckbox = (CheckBox) rootView.findViewById(R.id.checkBox_ScoutMode);
		// A click, not a checked change, so the device's own report is not sent back to it.
		mScoutModeCheckbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// By the time onClick runs the box has already toggled, so isChecked is the value
				// the user just chose.
				mDeviceServices.scoutModeSettings().setScoutModeEnable(mScoutModeCheckbox.isChecked());
			}
		});

		mLayoutCreated = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		CtUtilityLogger.d(TAG, "onResume()");

		if (mLayoutCreated) {
			mScoutModeCheckbox.setEnabled(mDeviceServices.scoutModeSettings().supportScoutMode());
			// The listener is added before the request on the next line, so the device's reply to
			// it is not missed.
			mDeviceServices.scoutModeSettings().addListener(this);
			mDeviceServices.scoutModeSettings().getScoutModeSettings();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		CtUtilityLogger.d(TAG, "onPause()");

		if (mLayoutCreated) {
			mDeviceServices.scoutModeSettings().removeListener(this);
		}
	}

	@Override
	protected void redrawMainItemLayout() {
		CtUtilityLogger.i(TAG, "redrawMainItemLayout()");
		getView().setVisibility(View.VISIBLE);
	}

	@Override
	public void updateScoutModeEnable(boolean enable) {
		// Message code 0 with the boxed flag; the handler checks only the object's type, not the
		// code.
		sScoutModeHandler.sendMessage(sScoutModeHandler.obtainMessage(0, enable));
	}

	static class StaticScoutModeHandler extends Handler {
		private WeakReference<FragmentScoutModePage> mTarget = null;

		StaticScoutModeHandler(FragmentScoutModePage target) {
			mTarget = new WeakReference<FragmentScoutModePage>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			FragmentScoutModePage target = mTarget.get();
			// The instanceof test drops messages without a Boolean, and a cleared weak reference
			// drops messages for a destroyed page.
			if (target != null && msg.obj instanceof Boolean) {
				target.mScoutModeCheckbox.setChecked((Boolean) msg.obj);
			}
		}
	}
}
