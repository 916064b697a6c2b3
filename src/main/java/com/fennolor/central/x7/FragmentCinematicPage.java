/*
 * createLayout fetches the device services, creates the static handler that points weakly at this
 * page, and hooks the three radio buttons to setDRCRange. onResume shows either the buttons or the
 * not-supported text, subscribes to the settings and asks for a fresh read. The reply comes back
 * through updateDynamicRange, which hands it to the handler. The handler runs on the thread that
 * ran createLayout, and there updateDynamicRangeUI checks the matching button.
 */
package com.fennolor.central.x7;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RadioGroup;

import com.fennolor.central.x7.device.DDDSettings;
import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.ref.WeakReference;

/**
 * Cinematic page: the Dolby Digital dynamic range (full, normal, night). It reads the range from
 * the device while resumed and sends the user's choice.
 */
public class FragmentCinematicPage extends BaseSizeDetectionFragment implements DDDSettings.Listener {

	private static final String TAG = "FragmentCinematicPage";

	private DeviceServices mDeviceServices;
	private RadioGroup mDynamicRangeGroup;
	private View mNotSupportedText;

	private boolean mLayoutCreated = false;

	/** Device reports arrive off the main thread; the handler puts them on the radio buttons. */
	private static StaticDynamicRangeHandler sDynamicRangeHandler;

	public static FragmentCinematicPage newInstance(int pageNumber)
	{
		FragmentCinematicPage pageFragment = new FragmentCinematicPage();
		initNewInstance(pageFragment, pageNumber, R.layout.fragment_cinematic);
		return pageFragment;
	}

	@Override
	protected void createLayout(View rootView) {
		CtUtilityLogger.i(TAG, "createLayout()");
		AppServices.instance().init(getActivity().getApplicationContext());
		mDeviceServices = AppServices.instance().deviceServices();

		// Each new layout replaces the static handler, so reports go to the newest page; the weak
		// reference lets a discarded page be collected.
		sDynamicRangeHandler = new StaticDynamicRangeHandler(this);

		mDynamicRangeGroup = (RadioGroup) rootView.findViewById(R.id.radioGroup_DynamicRange);
		mNotSupportedText = rootView.findViewById(R.id.textView_DRCNotSupported);

		View.OnClickListener rangeListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The range sent is mapped from the clicked button's id; the radio group has
				// already checked that button before any device report returns.
				mDeviceServices.dddSettings().setDRCRange(idToRange(v.getId()));
			}
		};
		rootView.findViewById(R.id.radioButton_DRC_Full).setOnClickListener(rangeListener);
		rootView.findViewById(R.id.radioButton_DRC_Normal).setOnClickListener(rangeListener);
		rootView.findViewById(R.id.radioButton_DRC_Night).setOnClickListener(rangeListener);

		mLayoutCreated = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		CtUtilityLogger.d(TAG, "onResume()");

		if (mLayoutCreated) {
			// Support is read again on every resume, so the visible part follows the current
			// device.
			boolean supported = mDeviceServices.dddSettings().supportDolbyDigitalDRC();
			mDynamicRangeGroup.setVisibility(supported ? View.VISIBLE : View.GONE);
			mNotSupportedText.setVisibility(supported ? View.GONE : View.VISIBLE);

			// The listener is added before the read is requested, so the reply reaches this page.
			mDeviceServices.dddSettings().addListener(this);
			mDeviceServices.dddSettings().getDDDSettings();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		CtUtilityLogger.d(TAG, "onPause()");

		if (mLayoutCreated) {
			// Reports after pause no longer reach the handler, but a message already queued still
			// updates the buttons.
			mDeviceServices.dddSettings().removeListener(this);
		}
	}

	@Override
	protected void redrawMainItemLayout() {
		CtUtilityLogger.i(TAG, "redrawMainItemLayout()");
		getView().setVisibility(View.VISIBLE);
	}

	@Override
	public void updateDynamicRange(DDDSettings.DynamicRange range) {
		// handleMessage looks only at obj, so what is always 0 and the range travels in obj.
		sDynamicRangeHandler.sendMessage(sDynamicRangeHandler.obtainMessage(0, range));
	}

	private void updateDynamicRangeUI(DDDSettings.DynamicRange range) {
		switch (range) {
		case Full:
			mDynamicRangeGroup.check(R.id.radioButton_DRC_Full);
			break;
		case Normal:
			mDynamicRangeGroup.check(R.id.radioButton_DRC_Normal);
			break;
		case Night:
			mDynamicRangeGroup.check(R.id.radioButton_DRC_Night);
			break;
		default:
			// A range other than the three named ones leaves no button checked.
			mDynamicRangeGroup.clearCheck();
			break;
		}
	}

	private static DDDSettings.DynamicRange idToRange(int id) {
		if (id == R.id.radioButton_DRC_Night) {
			return DDDSettings.DynamicRange.Night;
		} else if (id == R.id.radioButton_DRC_Normal) {
			return DDDSettings.DynamicRange.Normal;
		}
		// Any id other than Night or Normal, Full included, maps to Full.
		return DDDSettings.DynamicRange.Full;
	}

	static class StaticDynamicRangeHandler extends Handler {
		private WeakReference<FragmentCinematicPage> mTarget = null;

		StaticDynamicRangeHandler(FragmentCinematicPage target) {
			mTarget = new WeakReference<FragmentCinematicPage>(target);
		}

		@Override
		public void handleMessage(Message msg) {
			FragmentCinematicPage target = mTarget.get();
			// Messages are dropped when the page has been collected or when obj holds no range.
			if (target != null && msg.obj instanceof DDDSettings.DynamicRange) {
				target.updateDynamicRangeUI((DDDSettings.DynamicRange) msg.obj);
			}
		}
	}
}
