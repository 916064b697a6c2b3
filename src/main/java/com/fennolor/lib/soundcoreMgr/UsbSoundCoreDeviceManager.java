/*
 * Acts both as an Observer of UsbDataBroadcast and as an Observable for its own clients. Events
 * arrive in update as an Object array holding the event, the address and, for data, a payload
 * string. The single field mDevice is the state these events change. A connect event resolves the
 * address against the accessories UsbManager reports, and this works only while the response
 * thread still exists.
 */
package com.fennolor.lib.soundcoreMgr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.ossrv.bluetooth.DeviceBroadcastReceiver;
import com.fennolor.ossrv.bluetooth.UsbDataBroadcast;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

/**
 * Keeps track of the connected USB accessory. It follows the connection and data events of
 * UsbDataBroadcast, hands received data to the device, and tells its observers whenever the
 * device comes or goes.
 */
class UsbSoundCoreDeviceManager extends Observable implements Observer {
	private final static String TAG = "UsbSoundCoreDeviceManager";
	private final Context mContext;
	/**
	 * When the response thread has been collected, findDevice finds nothing and CONNECTED events
	 * leave the state unchanged.
	 */
	private final WeakReference<ResponseThread> mResponseQueue;
	/**
	 * A later CONNECTED event replaces whatever device is held here, and observers are told once
	 * for the change.
	 */
	private UsbSoundCoreDevice mDevice = null;

	UsbSoundCoreDeviceManager(Context ctx, WeakReference<ResponseThread> responseQueue) {
		mContext = ctx;
		mResponseQueue = responseQueue;
		// The manager subscribes before the receiver is registered, so no event forwarded by that
		// receiver can arrive before this manager is listening.
		UsbDataBroadcast.instance().addObserver(this);

		// The service's USB broadcasts reach UsbDataBroadcast only through a DeviceBroadcastReceiver.
		// VirtualBluetoothSocket registers one only while a Bluetooth socket is open, so this one
		// takes USB addresses alone, and Bluetooth frames are not queued twice.
		final DeviceBroadcastReceiver usbReceiver = new DeviceBroadcastReceiver();
		IntentFilter filter = new IntentFilter("com.central.aidlservice.BROADCAST_CALLBACK");
		filter.addAction("com.central.aidlservice.CONNECTION_EVENT");
		ctx.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String address = intent.getStringExtra("ADDRESS");
				// The length test requires at least one character after the prefix. A missing
				// ADDRESS extra gives null, and that broadcast is dropped.
				if (address != null && address.length() > 3 && address.startsWith("USB")) {
					usbReceiver.onReceive(context, intent);
				}
			}
		}, filter);
	}

	/**
	 * @return the connected USB device, or null if none.
	 */
	UsbSoundCoreDevice getConnectedDevice() {
		return mDevice;
	}

	@Override
	public void update(Observable o, Object arg) {
		// The casts below assume info[0] is an Event and info[1] a String.
		if (!(arg instanceof Object[]) || ((Object[]) arg).length < 2) {
			return;
		}
		Object[] info = (Object[]) arg;
		UsbDataBroadcast.Event event = (UsbDataBroadcast.Event) info[0];
		String address = (String) info[1];

		switch (event) {
			case CONNECTED:
				// The device is rebuilt from the accessory list on every connect. An address with
				// no matching attached accessory leaves mDevice unchanged and notifies no one.
				UsbSoundCoreDevice device = findDevice(address);
				if (device != null) {
					mDevice = device;
					setChanged();
					notifyObservers();
				}
				break;
			case DISCONNECTED:
				// Only a disconnect for the held device's address clears it. Disconnects for other
				// addresses are ignored.
				if (mDevice != null && mDevice.getAddress().equals(address)) {
					mDevice = null;
					setChanged();
					notifyObservers();
				}
				break;
			case DATA:
				// Data is passed on only for the held device and only when a third element carries
				// it. That element is cast to String.
				if (mDevice != null && mDevice.getAddress().equals(address) && info.length > 2) {
					mDevice.dataReceived((String) info[2]);
				}
				break;
		}
	}

	/**
	 * Finds the attached accessory whose address matches the one in the event.
	 */
	private UsbSoundCoreDevice findDevice(String address) {
		UsbManager manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		// getSystemService may give null, and getAccessoryList gives null when no accessory is
		// attached. Either case ends at the warning below.
		UsbAccessory[] accessories = (manager != null) ? manager.getAccessoryList() : null;
		ResponseThread responseQueue = mResponseQueue.get();
		if (accessories != null && responseQueue != null) {
			for (UsbAccessory accessory : accessories) {
				// A device object is built for each accessory only to read its address, and every
				// non-matching one is discarded.
				UsbSoundCoreDevice device = new UsbSoundCoreDevice(responseQueue, accessory);
				if (device.getAddress().equals(address)) {
					return device;
				}
			}
		}
		CtUtilityLogger.w(TAG, "findDevice() - no attached accessory for " + address);
		return null;
	}
}
