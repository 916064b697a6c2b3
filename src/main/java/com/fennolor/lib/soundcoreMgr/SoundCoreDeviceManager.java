package com.fennolor.lib.soundcoreMgr;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.os.Message;

import com.fennolor.lib.soundcoreMgr.config.SoundCoreManagerConfig;
import com.fennolor.lib.utility.CtUtilityErrorSim;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.ossrv.bluetooth.CtBluetoothDevice;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManager;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManagerCallbackWrapper;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManagerEvents;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

/**
 * Bridges the Bluetooth and USB device managers to the SoundCore manager, keeping at most one
 * active device and posting every notification through the NotificationHandler.
 */
public class SoundCoreDeviceManager implements Observer {
	private final static String TAG = "SoundCoreDeviceManager"; 
	private CtBluetoothDeviceManager mBtDevManager = null;
	private UsbSoundCoreDeviceManager mUsbDevManager = null;
	private SoundCoreDevice mActiveDevice = null;
	private final Object mDeviceLock = new Object();
    private NotificationHandler mNotificationHandler;
	private WeakReference<RFCommHandler> mRfCommHandler;
	private WeakReference<ResponseThread> mResponseQueue;
	private WeakReference<CommandThread> mCommandQueue;
	/**
	 * Static and shared by every instance; each construction overwrites it, and a second
	 * construction only logs a warning.
	 */
	private static SoundCoreManagerConfig theConfig;
	
	/**
	 * Throws IllegalArgumentException on a null config before anything is registered, so a failed
	 * construction leaves no observer attached.
	 */
	SoundCoreDeviceManager(Context ctx, SoundCoreManagerConfig config, NotificationHandler notificationHandler, RFCommHandler rfCommHandler, ResponseThread responseQueue, CommandThread commandQueue) {
		
		if (null == config) {
			throw new IllegalArgumentException("init() with null config");
		}
		if (theConfig != null) {
			CtUtilityLogger.w(TAG, "init() - config is already assigned");
		}
		theConfig = config;
		mNotificationHandler = notificationHandler;
		// The handler and both queues are held weakly, so once any of them is collected
		// setActiveDevice silently refuses to change the device.
		mRfCommHandler = new WeakReference<RFCommHandler>(rfCommHandler);
		mResponseQueue = new WeakReference<ResponseThread>(responseQueue);
		mCommandQueue = new WeakReference<CommandThread>(commandQueue);
		mBtDevManager = CtBluetoothDeviceManager.instance();
		mBtDevManager.init(ctx.getApplicationContext(), 1);
		mBtDevManager.addObserver(this);
		
		// USB accessory support is only created on Jelly Bean or later; below that mUsbDevManager
		// stays null and every USB branch is skipped.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mUsbDevManager = new UsbSoundCoreDeviceManager(ctx.getApplicationContext(), mResponseQueue);
			mUsbDevManager.addObserver(this);
		}
	}
	@Override
	public void update(Observable o, Object arg) {
		if (null != o) {
			if (o.equals(mBtDevManager)) {
				// Other argument types from the Bluetooth manager are dropped.
				if (null != arg && arg instanceof CtBluetoothDeviceManagerCallbackWrapper) {
					// 1: bluetooth event
					Message msg = Message.obtain(mNotificationHandler, NotificationHandler.BLUETOOTH_SERVICES_CALLBACK, arg);
					mNotificationHandler.sendMessage(msg);
				}
			} else if (o.equals(mUsbDevManager)) {
				checkAndQueryDeviceFeatures();
			}
		}
	}

	
	/**
	 * Wraps the event and its arguments so handlers receive the same shape the Bluetooth manager
	 * sends.
	 */
	private void giveNotification(CtBluetoothDeviceManagerEvents event, Object[] args) {
    	CtBluetoothDeviceManagerCallbackWrapper wrapper = new CtBluetoothDeviceManagerCallbackWrapper(event, args);
    	// 2: bluetooth device manager notification
    	Message msg = Message.obtain(mNotificationHandler, NotificationHandler.TRIGGER_CALLBACK, wrapper);
    	mNotificationHandler.sendMessage(msg);
	}
	
	private void giveNotification(CtSoundCoreManager.EVENT event) {
    	// 3: SoundCore manager notification
    	Message msg = Message.obtain(mNotificationHandler, NotificationHandler.SOUNDCORE_MANAGER_EVENT_CALLBACK, event);
    	mNotificationHandler.sendMessage(msg);
	}
	
	/****
	 * returns number of bonded BT devices
	 */
	int numDevices() {
		return mBtDevManager.getNumBondedBluetoothDevice();
	}
	
	/***
	 * Get the current active (connected and supported) device
	 * @return active device. null if no device is connected.
	 */
	SoundCoreDevice activeDevice() {
		return mActiveDevice;
	}
	
	/**
	 * A name accepted by the config but rejected by BtSoundCoreDevice also posts
	 * RFCOMM_CONNECT_FAILURE; a name the config rejects returns false with no notification.
	 */
	private boolean isSupportedBtDevice(CtBluetoothDevice device) {
		String deviceName = device.getName();
		if (SoundCoreDeviceManager.theConfig.isDeviceSupported(deviceName)) {
			// perform sub-class specific validation
			if (BtSoundCoreDevice.isSupportedDevice(device)) {
				return true;
			}
			else{
				giveNotification(CtSoundCoreManager.EVENT.RFCOMM_CONNECT_FAILURE);
				return false;
			}
		}
		return false;
	}
	
	/**
	 * USB support is decided only by the composite address built in UsbSoundCoreDevice, never by
	 * the description.
	 */
	private boolean isSupportedUsbDevice(UsbSoundCoreDevice device) {
		boolean supported = false;
		String address = device.getAddress();
		if (SoundCoreDeviceManager.theConfig.isUsbDeviceSupported(address)) {
			supported = true;
		}
		
		return supported;
	}
	
	/**
	 * The command thread must see the new device, or queued commands keep going to the old one.
	 */
	private void updateCommandQueueDevice() {
		if (mCommandQueue.get() != null) {
			mCommandQueue.get().setDevice(mActiveDevice);
		}
	}
	
	/****
	 * Update the active device to an active, connected, and supported device
	 * Rule of checking 
	 * 1.Check Bluetooth Profile if available
	 *   1.1. No bluetooth device, Check USB if available
	 *   1.2. Active device is not Bluetooth, set Bluetooth as active device
 	 *   1.3. Both active and incoming are Bluetooth, and different addresses, reset and set active device
 	 *   1.4. Both active and incoming are Bluetooth, and same addresses, no change
	 * 2.Check USB profile if available
	 *   2.1. USB not available and active device is USB, reset active device
	 *   2.2. USB no exist and active device is BT, no change
	 *   2.3. active device is not USB, set active device to USB
	 *   2.4. active device and incoming USB are both USB, and different addresses, reset active device
	 *   2.5. active device and incoming USB are both USB, and same addresses, no change
	 *
	 * @return true if the active device is changed
	 */
	private boolean updateActiveDevice() {
		CtUtilityLogger.v(TAG, "updateActiveDevice()");
		boolean deviceChanged = false;
		CtBluetoothDevice btDevice = mBtDevManager.getConnectedMediaBluetoothDevice();

		UsbSoundCoreDevice usbDevice = null;
		if (mUsbDevManager != null) {
			usbDevice = mUsbDevManager.getConnectedDevice();
		}

		if(mActiveDevice == null) { 										/*1.1 and 2.2    	 No active device*/
			if(btDevice != null) {											/*1.1				 Check Bluetooth*/
				if(isSupportedBtDevice(btDevice)) {
					CtUtilityLogger.d(TAG,"updateActiveDevice() - set bluetooth device");
					deviceChanged = setActiveDevice(btDevice);
				}
			} else if (usbDevice != null) {									/*2.3				 Check USB*/
				CtUtilityLogger.d(TAG, "updateActiveDevice() - check USB device: " + usbDevice.getAddress());
				if(isSupportedUsbDevice(usbDevice)) {
					CtUtilityLogger.d(TAG,"updateActiveDevice() - set USB device");
					deviceChanged = setActiveDevice(usbDevice);
				}
			}
		} else {															/*1.1, 1.2 and 2.1 	Has active device*/
			if(btDevice == null) {											/*1.2 				No connected Bluetooth device*/
				if(usbDevice != null) {										/*2.3				Check if there is a connected USB device*/
					if(isSupportedUsbDevice(usbDevice)) {
						CtUtilityLogger.d(TAG, "updateActiveDevice() - changed USB device");
						deviceChanged = setActiveDevice(usbDevice);
					} else {
						CtUtilityLogger.d(TAG, "updateActiveDevice() - usb device is not supported, reset active device");
						resetActiveDevice();
					}
				} else {													/*2.1 				No active device when there is neither a connected Bluetooth device nor USB device*/
					CtUtilityLogger.d(TAG, "updateActiveDevice() - no bluetooth or USB device present, reset active device");
					resetActiveDevice();
				}
			} else {														/*1.2, 1.3 and 1.4 There is connected Bluetooth device*/
				// Unchanged Bluetooth device: nothing happens, so deviceChanged stays false and no
				// reset is issued.
				if(mActiveDevice instanceof BtSoundCoreDevice) {			/*1.3, 1.4 			Both active and incoming are Bluetooth*/
					CtBluetoothDevice curBtDevice = ((BtSoundCoreDevice)mActiveDevice).get();
					if(!curBtDevice.equals(btDevice)) {						/*1.3				Both active and incoming are Bluetooth and different address*/
						CtUtilityLogger.d(TAG,"updateActiveDevice() - bluetooth device changed");
						if(isSupportedBtDevice(btDevice)) {
							deviceChanged = setActiveDevice(btDevice);
						} else {
							CtUtilityLogger.d(TAG, "updateActiveDevice() - bluetooth device is not supported, reset active device");
							resetActiveDevice();
						}
					}
				} else {													/*1.2				Both active and incoming are in different profile*/
					CtUtilityLogger.d(TAG,"updateActiveDevice() - change active device to bluetooth");
					if(isSupportedBtDevice(btDevice)) {
						deviceChanged = setActiveDevice(btDevice);
					}
				}
			}
		}
		
		// The reset must happen before the command queue update so no state from the previous
		// device survives into commands for the new one.
		if (deviceChanged) {
			// reset SoundCoreManager
			CtSoundCoreManager.instance().reset();
			// update devices in CommandQueue to use newly created device
			updateCommandQueueDevice();
		}
		
		CtUtilityLogger.d(TAG, "updateActiveDevice() - changed: " + deviceChanged + ", device: " + (mActiveDevice == null ? "no device" : mActiveDevice.getName()));
		return deviceChanged;
	}
	
	private void resetActiveDevice() {
		CtUtilityLogger.v(TAG, "resetActiveDevice()");
		// Repeated calls are harmless: DEVICE_DISCONNECTED is sent only when a device was actually
		// cleared.
		if(mActiveDevice != null) {
			mActiveDevice.disconnect();
			mActiveDevice = null;
			giveNotification(CtSoundCoreManager.EVENT.DEVICE_DISCONNECTED);
		}
	}
	
	private boolean setActiveDevice(CtBluetoothDevice btDevice) {
		CtUtilityLogger.v(TAG, "setActiveDevice() - bluetooth device: " + btDevice.getName());
		boolean deviceChanged = false;
		// On a switch, RFCOMM_DEVICE_SWITCH is sent before the old device disconnects, and
		// DEVICE_CONNECTED is sent only when starting from no device.
		synchronized(mDeviceLock) {
			if (mRfCommHandler.get() != null && mResponseQueue.get() != null) {
				if (mActiveDevice == null) {
					mActiveDevice = new BtSoundCoreDevice(btDevice, mRfCommHandler.get(), mResponseQueue.get());
					deviceChanged = true;
					giveNotification(CtSoundCoreManager.EVENT.DEVICE_CONNECTED);
				} else if (!mActiveDevice.equals(btDevice)){
					giveNotification(CtSoundCoreManager.EVENT.RFCOMM_DEVICE_SWITCH);				
					mActiveDevice.disconnect();
					mActiveDevice = new BtSoundCoreDevice(btDevice, mRfCommHandler.get(), mResponseQueue.get());
					deviceChanged = true;
				}
			}
		}
		CtUtilityLogger.d(TAG, "setActiveDevice() Bluetooth - " + (deviceChanged ? "changed" : "no change"));
		return deviceChanged;
	}
	
	private boolean setActiveDevice(UsbSoundCoreDevice usbDevice) {
		CtUtilityLogger.v(TAG, "setActiveDevice() - USB device: " + usbDevice.getName());
		boolean deviceChanged = false;
		synchronized(mDeviceLock) {
			// The RFComm handler is required even for USB, so a collected handler blocks USB
			// selection too.
			if (mRfCommHandler.get() != null && mResponseQueue.get() != null) {
				if (mActiveDevice == null) {				
					mActiveDevice = usbDevice;
					deviceChanged = true;
					giveNotification(CtSoundCoreManager.EVENT.DEVICE_CONNECTED);
				} else if (!mActiveDevice.equals(usbDevice)){
						
					giveNotification(CtSoundCoreManager.EVENT.RFCOMM_DEVICE_SWITCH);				
					mActiveDevice.disconnect();
					
					mActiveDevice = usbDevice;
					deviceChanged = true;
				}
			}
		}
		CtUtilityLogger.d(TAG, "setActiveDevice() USB - " + (deviceChanged ? "changed" : "no change"));
		return deviceChanged;
	}

	/**
	 * queryFeature runs whenever a device is active afterwards, even if it was already active
	 * before.
	 */
	synchronized void checkAndQueryDeviceFeatures() {
		CtUtilityLogger.v(TAG,  "checkAndQueryDeviceFeatures()");
		updateActiveDevice();
		if (mActiveDevice != null) {
			CtSoundCoreManager.instance().queryFeature();
		} else {
			CtUtilityLogger.v(TAG,  "checkAndQueryDeviceFeature() - no active device");
		}
	}
	private void handleDeviceStateChanged(CtBluetoothDeviceManagerCallbackWrapper wrapper) {
		CtUtilityLogger.v(TAG, "DEVICE_STATE_CHANGED event");
		CtBluetoothDevice device = (CtBluetoothDevice) wrapper.getParam(0);
		CtUtilityLogger.v(TAG, "DEVICE_STATE_CHANGED event: device=" + device.getName());
		CtUtilityLogger.v(TAG, "DEVICE_STATE_CHANGED event: state=" + device.getDeviceStateDebug());
		
		// if active device disconnect, notify other listeners (state 6: connected)
		if (mActiveDevice != null && mActiveDevice.equals(device) &&
				(device.getDeviceState() != CtBluetoothDevice.STATE_CONNECTED)) {
			CtUtilityLogger.v(TAG, "DEVICE_STATE_CHANGED event : DISCONNECTED");
			Object[] args = new Object[1];
			args[0] = device;
			giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_STATE_CHANGED, args);
			updateActiveDevice();
		} else if (device.getDeviceState() == CtBluetoothDevice.STATE_CONNECTED) {
			// if it is connect event, need to add some delay so services are fully up
			CtUtilityLogger.v(TAG, "DEVICE_STATE_CHANGED event : CONNECTED");
			Message msg = new Message();
			// 4: delayed device connected notification
			msg.what = NotificationHandler.SERVICES_DELAYED_DEVICE_CONNECTED_NOTIFICATION;
			msg.obj = device;
	    	// Removing the pending message first means repeated connect events for one device
	    	// restart the delay, leaving a single notification 2000 ms after the last one.
	    	mNotificationHandler.removeMessages(msg.what, msg.obj);
			mNotificationHandler.sendMessageDelayed(msg, 2000);  // 2 second delay
		}
	}
	private void handleBtStateChanged(CtBluetoothDeviceManagerCallbackWrapper wrapper) {
			CtUtilityLogger.v(TAG, "BT_STATE_CHANGED event");
			Object[] args = new Object[1];
			args[0] = wrapper;
			giveNotification(CtBluetoothDeviceManagerEvents.BT_STATE_CHANGED, args);
			// The first parameter is parsed through its string form, so it must print as an
			// integer, or NumberFormatException is thrown.
			int newState = Integer.parseInt(wrapper.getParam(0).toString());

			// generate BT_STATE_OFF
			if (newState == BluetoothAdapter.STATE_OFF) { 
				// Only a Bluetooth active device is affected; an active USB device survives the
				// adapter turning off.
				if (mActiveDevice != null && mActiveDevice instanceof BtSoundCoreDevice) {
					CtUtilityLogger.v(TAG, "BT_STATE_CHANGED event: STATE_OFF: DEVICE_DISCONNECTED");
					CtBluetoothDevice device = ((BtSoundCoreDevice) mActiveDevice).get();
					Object[] deviceArg = new Object[1];
					deviceArg[0] = device;
					giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_STATE_CHANGED, deviceArg);
					updateActiveDevice();
				}
			}		
	}
	
	void handleBluetoothEvent(CtBluetoothDeviceManagerCallbackWrapper wrapper) {
			switch (wrapper.getEvent()) {			
			case DEVICE_STATE_CHANGED:
				handleDeviceStateChanged(wrapper);
				break;
				
			case BT_STATE_CHANGED:
				handleBtStateChanged(wrapper);
				break;
				
			case DEVICE_LIST_INITIALIZED:
			case DEVICE_PROFILE_UPDATE:
				// Initialization and profile updates never displace a device that is already
				// active.
				if(mActiveDevice == null) {
					checkAndQueryDeviceFeatures();
				}
				break;
			default:
				break;
			}
	}
	
	void handleDelayedDeviceConnectedNotification(Object obj) {
		CtUtilityLogger.v(TAG, "handleMessage, SERVICES_DELAYED_DEVICE_CONNECTED_NOTIFICATION");
		CtBluetoothDevice device = (CtBluetoothDevice) obj;
		// Device selection runs before the delayed DEVICE_STATE_CHANGED is sent, so listeners
		// already see the updated active device.
		checkAndQueryDeviceFeatures();
		Object[] args = new Object[1];
		args[0] = device;
		giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_STATE_CHANGED, args);
	}

	void simulateError(CtUtilityErrorSim.SIMULATED_ERROR_EVENT event) {
		if (CtUtilityErrorSim.isErrorSimulationEnabled()) {
			switch (event) {
				case ERROR_SIMULATE_SOUNDCORE_NO_ACTIVE_DEVICE_DETECTED:
					CtUtilityLogger.d("ErrorSimulated_" + TAG, "Simulate no active device error when connected device is supported");
					resetActiveDevice();
					break;
				case ERROR_SIMULATE_SOUNDCORE_INCORRECT_ACTIVE_DEVICE_DETECTED:
					CtUtilityLogger.d("ErrorSimulated_" + TAG, "Simulate incorrect active device error when connected device is supported");
					// Picks the first bonded device that differs from the active one, bypassing
					// the support check.
					int numDevices = mBtDevManager.getNumBondedBluetoothDevice();
					for (int i = 0; i < numDevices; i++) {
						CtBluetoothDevice device = CtBluetoothDeviceManager.instance().getBondedBluetoothDevice(i);
						if (mActiveDevice == null || !mActiveDevice.equals(device)) {
							setActiveDevice(device);
							break;
						}
					}
					break;
			}
		}
	}
}
