/*
 * Shows an image for the connected Bluetooth device's model and plays that device's welcome
 * message when the image is tapped. createLayout registers a device-manager listener; enable, list
 * and selection changes send a message to a static handler, which calls updateDeviceImage on the
 * fragment while it is still reachable. updateDeviceImage asks the image manager for a tablet
 * image by broadcast name and shows a non-null result at once. Otherwise the image callback later
 * stores the drawable and posts a runnable that re-runs updateDeviceImage. onDestroy clears state
 * under mLock, after which updates do nothing.
 */
package com.fennolor.central.x7;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.ref.WeakReference;

public class FragmentDeviceImage extends BaseSizeDetectionFragment {
	private static final String TAG = "FragmentDeviceImage";
	/**
	 * Shared by all instances; each createLayout call replaces it with one bound to the newest
	 * fragment.
	 */
	private static StaticUpdateImageHandler sStaticUpdateImageHandler;
	private BluetoothDeviceManager mDeviceManager;
	private BluetoothDeviceManager.Listener mDeviceManagerListener;
	private DeviceImageManager mDeviceImageManager;
	private ImageButton mDeviceImage;
	private DeviceImageManager.DeviceImageManagerCallback mDeviceImageManagerCallback = null;
	/**
	 * Holds the last drawable returned by the image manager or handed to the callback;
	 * refreshDeviceImage only shows it when non-null.
	 */
	private Drawable mDeviceImageDrawable = null;
	/**
	 * Taken by both onDestroy and updateDeviceImage, so an update runs wholly before or wholly
	 * after teardown.
	 */
	private final Object mLock = new Object();

	public static FragmentDeviceImage newInstance(int fragmentIndex) {
		FragmentDeviceImage f = new FragmentDeviceImage();
		initNewInstance(f, fragmentIndex, R.layout.fragment_device_image);
		return f;
	}

	@Override
	protected void createLayout(View v) {
		AppServices.instance().init(getActivity().getApplicationContext());
		mDeviceManager = AppServices.instance().deviceManager();
		sStaticUpdateImageHandler = new StaticUpdateImageHandler(this);
		mDeviceManagerListener = new BluetoothDeviceManager.Listener() {

			@Override
			public void onEnableChanged() {
				// The message value is ignored; any message makes the handler re-run
				// updateDeviceImage on the thread that created it.
				sStaticUpdateImageHandler.sendEmptyMessage(1);
			}

			@Override
			public void onDeviceFound(BluetoothDevice device, boolean isConnected) {

			}

			@Override
			public void onDeviceListChanged() {
				sStaticUpdateImageHandler.sendEmptyMessage(1);
			}

			@Override
			public void onSelectionChanged() {
				sStaticUpdateImageHandler.sendEmptyMessage(1);
			}

			@Override
			public void onDeviceNameChanged(BluetoothDevice device) {

			}

			@Override
			public void onScanningStatusChanged(boolean mIsScanning) {

			}
		};
		
		mDeviceImageManager = DeviceImageManager.instance(getActivity().getApplicationContext());
		mDeviceImage = (ImageButton) v.findViewById(R.id.image_device);
		mDeviceImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				triggerWelcomeMessage();
			}
		});
		// Created in createLayout, so the runnable posted by the image callback runs on that
		// thread rather than on the thread that loaded the image.
		final Handler mHandler = new Handler();

		final Runnable m_RefreshDeviceImage = new Runnable() {
			public void run() {
				updateDeviceImage();
			}
		};

		mDeviceImageManagerCallback = new DeviceImageManager.DeviceImageManagerCallback() {

			@Override
			public void onImageLoaded(Drawable drawable, String deviceModelName) {
				// The posted runnable calls updateDeviceImage, which requests the image again and
				// overwrites this field with the manager's return.
				mDeviceImageDrawable = drawable;
				
				// Execute a runnable to update UI
				mHandler.post(m_RefreshDeviceImage);
			}
		};
		
		// Registered last, once the handler, views and image callback exist, so an early
		// notification finds them set up.
		mDeviceManager.addListener(mDeviceManagerListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		synchronized (mLock) {
			mDeviceManager.removeListener(mDeviceManagerListener);
			mDeviceImage.setOnClickListener(null);
			// With this null, any later updateDeviceImage, including one from a queued handler
			// message, skips all work.
			mDeviceImageManager = null;

			mDeviceImageManagerCallback = null;
		}
	}

	@Override
	protected void redrawMainItemLayout() {
		CtUtilityLogger.i(TAG, "redrawMainItemLayout()");

		// Used only for logging, e.g. an 800x600 fragment logs 600.
		int shorterSizeLen = mFragmentWidth > mFragmentHeight ? mFragmentHeight : mFragmentWidth;
		CtUtilityLogger.i(TAG, "shorterSizeLen:" + shorterSizeLen);

		updateDeviceImage();
	}

	void updateDeviceImage() {

		synchronized (mLock) {
			if (mDeviceImageManager != null) {

				String modelName = null;

				// Try to find the device model name
				if (mDeviceManager.getBluetoothEnableState() == BluetoothDeviceManager.BluetoothEnableState.Enabled) {
					BluetoothDevice device = mDeviceManager.getConnectedDevice();
					if (device != null) {
						modelName = device.deviceBroadcastName();
					}
				}

				if (modelName != null) {
					DeviceImageManager.ImageType requestedImageType = DeviceImageManager.ImageType.Tablet;

					CtUtilityLogger.i(TAG, "updateDeviceImage()");
					// If this returns null, refreshDeviceImage changes nothing and the image
					// arrives later through mDeviceImageManagerCallback.
					mDeviceImageDrawable = mDeviceImageManager.getImage(modelName, requestedImageType, mDeviceImageManagerCallback);

					// Non-null meaning it is in the cache, so we can directly use it
					refreshDeviceImage();

				}
				else {
					// Hide the image for now
					mDeviceImage.setVisibility(View.INVISIBLE);
				}

			}
		}

	}

	/**
	 * With no drawable held, the current image and its visibility are left as they are.
	 */
	void refreshDeviceImage() {
		if (mDeviceImageDrawable != null) {
			mDeviceImage.setImageDrawable(mDeviceImageDrawable);
			mDeviceImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Play welcome message of the currently connected device
	 */
	void triggerWelcomeMessage() {
		// Uses the connected media device, not getConnectedDevice as the image lookup does; a tap
		// with none connected does nothing.
		BluetoothDevice device = mDeviceManager.getConnectedMediaDevice();
		if (device != null) {
			device.playWelcomeMessage();
		}
	}

	//
	// Static handler holding a weak reference to avoid leaking the fragment
	//
	static class StaticUpdateImageHandler extends Handler {

		private WeakReference<FragmentDeviceImage> mTarget = null;

		StaticUpdateImageHandler(FragmentDeviceImage parent) {
			mTarget = new WeakReference<FragmentDeviceImage>(parent);
		}

		@Override
		public void handleMessage(Message msg) {
			// Null once the fragment has been garbage collected; the message is then dropped.
			FragmentDeviceImage parent = mTarget.get();
			if (parent != null) {
				parent.updateDeviceImage();
			}
		}
	}

}
