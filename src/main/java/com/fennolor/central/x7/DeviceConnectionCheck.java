/*
 * A process-wide singleton that waits a fixed timeout after start. If no device is active by then,
 * it shows a "device not found" alert. The Timer fires on its own thread and posts to a Handler,
 * so onTimeout and the dialog run on the thread that called start. stop cancels the timer,
 * dismisses any prompt and drops the instance. It also runs when the user taps OK or when a device
 * turned up in time.
 */
package com.fennolor.central.x7;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.fennolor.central.x7.device.DeviceServices;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceConnectionCheck {

	private static final String TAG = "DeviceConnectionCheck";
	/**
	 * 10 * 1000 = 10000 ms, i.e. ten seconds.
	 */
	private static long DEVICE_CONNECTION_TIMEOUT_MS = 10*1000;
	
	private static DeviceConnectionCheck instance;
	
	private AlertDialog mPrompt = null;
	private Context mContext;
	private Timer mTimeout;
	private TimeoutHandler mTimeoutHandler;
	
	/**
	 * True only when Bluetooth is enabled and the X7 is not connected. With Bluetooth off, no
	 * check is needed.
	 */
	public static boolean isNeeded() {
		BluetoothDeviceManager manager = AppServices.instance().deviceManager();
		if (manager.getBluetoothEnableState() == BluetoothDeviceManager.BluetoothEnableState.Enabled) {
			DeviceServices deviceServices = AppServices.instance().deviceServices();
			if (!deviceServices.isSbX7Connected()) {
				return true;
			}
		}
		return false;
	}
	
	public static void start(Context context) {
		CtUtilityLogger.v(TAG, "start()");
		// A repeated start while an instance exists does nothing, and the first caller's context
		// is kept.
		if (instance == null) {
			instance = new DeviceConnectionCheck(context);
		}
	}
	
	public static void stop() {
		CtUtilityLogger.v(TAG, "stop()");
		if (instance != null) {
			instance.cancel();
			instance = null;
		}
	}
	
	private static class TimeoutHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			// The weak reference keeps a pending message from holding the check alive after stop
			// drops it.
			if (mTarget.get() != null) {
				mTarget.get().onTimeout();
			}
		}
		
		WeakReference<DeviceConnectionCheck> mTarget;
		TimeoutHandler(DeviceConnectionCheck target) {
			mTarget = new WeakReference<DeviceConnectionCheck>(target);
		}
	}
	
	private DeviceConnectionCheck(Context context) {
		CtUtilityLogger.v(TAG, "DeviceConnectionCheck()");
		mContext = context;
		// The handler binds to the looper of the thread calling start, so that thread must have
		// one.
		mTimeoutHandler = new TimeoutHandler(this);
		mTimeout = new Timer();
		mTimeout.schedule(new TimerTask() {
			@Override
			public void run() {
				mTimeoutHandler.sendEmptyMessage(0);
			}
		}, DEVICE_CONNECTION_TIMEOUT_MS);
	}
	
	private void cancel() {
		CtUtilityLogger.v(TAG, "cancel()");
		mTimeout.cancel();
		if (mPrompt != null) {
			mPrompt.dismiss();
			mPrompt = null;
		}
	}
	
	private void onTimeout() {
		CtUtilityLogger.v(TAG, "onTimeout()");
		DeviceServices deviceServices = AppServices.instance().deviceServices();
		// Null services also lead to stop rather than showing the dialog.
		if (deviceServices != null && deviceServices.getActiveDevice() == null) {
			show(mContext);
		}
		else {
			DeviceConnectionCheck.stop();
		}
	}
	
	private void show(Context context) {
		CtUtilityLogger.v(TAG, "show");
		// Guards against stacking a second dialog if onTimeout runs again.
		if (mPrompt == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(context.getString(R.string.msg_device_not_found));
		    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					CtUtilityLogger.v(TAG, "show() - clearing");
					DeviceConnectionCheck.stop();
				}
		    });
		    mPrompt = builder.create();
		    mPrompt.show();		    
		}
		else {
			CtUtilityLogger.v(TAG, "show() - already shown");
		}
	}
}
