/*
 * Wraps a USB accessory as a SoundCore device, sending each connect, disconnect, send and client
 * registration to the service returned by ServiceAccessor, keyed by an address built from the
 * accessory's identity. Outgoing command bytes become an uppercase hex string before sending, and
 * incoming hex text given to dataReceived is turned back into bytes and passed to
 * CtSoundCoreManager. Every service call checks that the service exists and only logs when it is
 * absent or a RemoteException occurs. SoundCoreDeviceManager checks this address against the
 * config before making the device active.
 */
package com.fennolor.lib.soundcoreMgr;

import android.hardware.usb.UsbAccessory;
import android.os.RemoteException;

import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.ossrv.bluetooth.ServiceAccessor;

/**
 * UsbSoundCoreDevice encapsulates SoundCore functionality for a USB accessory device.
 */
public class UsbSoundCoreDevice extends SoundCoreDevice {
	private final static String TAG = "UsbSoundCoreDevice"; 
	UsbAccessory mAccessory;
	String mAddress;
	/**
	 * Hex digits indexed by a 4-bit value, so each byte maps to two characters.
	 */
	private static final char[] lookup =
		{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

	@Override
	SoundCoreDeviceType type() {
		return SoundCoreDeviceType.usb;
	}

	UsbSoundCoreDevice(ResponseThread responseQueue, UsbAccessory device) {		
		super(responseQueue);
		mAccessory = device;
		
		// The address is "USB", manufacturer, model and serial joined by backslashes, so two
		// accessories that differ only in serial get distinct addresses.
		StringBuilder str = new StringBuilder();
		str.append("USB");
		str.append("\\");
		str.append(mAccessory.getManufacturer());
		str.append("\\");
		str.append(mAccessory.getModel());
		str.append("\\");
		str.append(mAccessory.getSerial());
		mAddress = str.toString();
		
		CtUtilityLogger.v(TAG, "UsbSoundCoreDevice() - address: " + mAddress);
	}
	
	/**
	 * Get the accessory description, which is typically the device name.
	 * @return device description
	 */
	@Override
	public String getName() {
		return mAccessory.getDescription();
	}

	/**
	 * Get the friendly name, which is the same as the device name.
	 * @return device description
	 */
	@Override
	public String getFriendlyName() {
		return getName();
	}
	
	/**
	 * Get the address of the device.
	 * @return Address
	 */
	public String getAddress() {
		return mAddress;
	}

	
	@Override
	void connect() {
		CtUtilityLogger.v(TAG, "connect()");
		// A missing service or a RemoteException is only logged, so callers get no sign that the
		// connect failed.
		if (ServiceAccessor.getService() != null) {
			try {
				ServiceAccessor.getService().connect(mAddress);
			} catch (RemoteException e) {
				CtUtilityLogger.d(TAG, "connect() - remote exception caught: " + e.getMessage());
			}
		} else {
			CtUtilityLogger.w(TAG, "connect() - service is unavailable");
		}
	}
	
	@Override
	void disconnect() {
		CtUtilityLogger.v(TAG, "disconnect()");
		if (ServiceAccessor.getService() != null) {
			try {
				ServiceAccessor.getService().disconnect(mAddress);
			} catch (RemoteException e) {
				CtUtilityLogger.d(TAG, "disconnect() - remote exception caught: " + e.getMessage());
			}
		} else {
			CtUtilityLogger.w(TAG, "disconnect() - service is unavailable");
		}
	}

	@Override
	boolean isConnected() {
		boolean f = false;
		// The service query takes no address, so the result is whatever the service reports; it
		// stays false when the service is absent or the call fails.
		if (ServiceAccessor.getService() != null) {
			try {
				f = ServiceAccessor.getService().isConnected();
			} catch (RemoteException e) {
				CtUtilityLogger.d(TAG, "isConnected() - remote exception caught: " + e.getMessage());
			}
		} else {
			CtUtilityLogger.w(TAG, "isConnected() - service is unavailable");
		}
		CtUtilityLogger.v(TAG, "isConnected() - " + f);
		return f;
	}	
	
	/**
	 * Each byte yields its high nibble then its low nibble; masking with 0xf undoes sign
	 * extension, so (byte)0xA5 = -91 gives -91 >> 4 = -6, then & 0xf = 10 'A', and -91 & 0xf = 5,
	 * giving "A5".
	 */
	static String byteString(byte [] buf) {
	    final StringBuffer result = new StringBuffer();
	    
	    for (byte b : buf) {
	        result.append(lookup[b >> 4 & 0xf]);
	        result.append(lookup[b & 0xf]);
	    }

	    return result.toString();
	}
	
	/**
	 * Expects an even count of hex digits; each pair fills one byte, so "0A1F" becomes {0x0A,
	 * 0x1F}, and a null input returns null.
	 */
	private byte[] hexStringToByteArray(String s) {
	    if (s == null)
			return null;

		int len = s.length();
	    byte[] data = new byte[len / 2];
	    for (int i = 0; i < len; i += 2) {
	        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
	                             + Character.digit(s.charAt(i+1), 16));
	    }
	    return data;
	}
	
	void dataReceived (String message) {
		CtUtilityLogger.v(TAG, "dataReceived() - message: " + message);
		
		// The whole decoded array is handed on, so the byte count passed along always equals its
		// length.
		byte[] data = hexStringToByteArray(message);
		int bytesRead = data.length;

		CtSoundCoreManager.instance().handleIncomingCommands(data, bytesRead);
	}
	
	@Override
	void sendCommand(byte[] command) {
		// An empty command sends nothing and produces no log.
		if (command.length > 0) {
			String message = byteString(command);
			CtUtilityLogger.v(TAG,  "sendCommand() - message: " + message);
			if (ServiceAccessor.getService() != null) {
				try {
					ServiceAccessor.getService().send(message, getAddress());
				} catch (RemoteException e) {
					CtUtilityLogger.e(TAG, "sendCommand() - remote exception caught: " + e.getMessage());
				} catch (NullPointerException e) 
				{
					e.printStackTrace();
				}
			} else {
				CtUtilityLogger.w(TAG, "sendCommand() - service is unavailable");
			}
		}
	}

	@Override
	void registerCallback(Object callback) {
		if (ServiceAccessor.getService() != null) {
			try {
				// Only the callback's class name is registered, so callbacks of the same class
				// share one registration name, which unregisterCallback removes the same way.
				ServiceAccessor.getService().registerClient(callback.getClass().getName());
			} catch (RemoteException e) {
				CtUtilityLogger.d(TAG, "registerCallback() - remote exception caught: " + e.getMessage());
			}
		} else {
			CtUtilityLogger.w(TAG, "registerCallback() - service is unavailable");
		}
	}

	@Override
	void unregisterCallback(Object callback) {
		if (ServiceAccessor.getService() != null) {
			try {
				ServiceAccessor.getService().unRegisterClient(callback.getClass().getName());
			} catch (RemoteException e) {
				CtUtilityLogger.d(TAG, "unregisterCallback() - remote exception caught: " + e.getMessage());
			}
		} else {
			CtUtilityLogger.w(TAG, "unregisterCallback() - service is unavailable");
		}
	}
}
