/*
 * Keeps a headset profile proxy obtained asynchronously from the default adapter. It uses the
 * proxy to report connection state and to call the hidden connect and disconnect methods of
 * BluetoothHeadset by reflection. The service listener registered in the constructor fills the
 * proxy field and clears it when the service disconnects, so the methods that use it check for
 * null. getInstance returns one shared object, created with the first context passed.
 */
package com.fennolor.ossrv.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Wraps {@link BluetoothHeadset} with a set of methods for controlling the Bluetooth headset
 * profile, partly through hidden methods accessed via reflection.
 */
public class CtBluetoothHeadset {
	public static final int PRIORITY_AUTO_CONNECT = 1000;
	public static final int PRIORITY_OFF = 0;
	public static final int PRIORITY_ON = 100;
	public static final int PRIORITY_UNDEFINED = -1;

	private static final String TAG = "CtBluetoothHeadset";
	private BluetoothAdapter btAdapter;
	private BluetoothHeadset btHeadset;

	private static CtBluetoothHeadset SINGELTON = null;

	/**
	 * Same numeric values as the BluetoothProfile connection states; isConnected tests only
	 * STATE_CONNECTED.
	 */
	private static final int STATE_CONNECTED = 2;
	private static final int STATE_DISCONNECTED = 0;
	private static final int STATE_CONNECTING = 1;
    private static final int STATE_DISCONNECTING = 3;

	public static CtBluetoothHeadset getInstance(Context mContext) {
		if (SINGELTON == null)
			SINGELTON = new CtBluetoothHeadset(mContext);
		return SINGELTON;
	}

	public CtBluetoothHeadset(Context context) {
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		// The proxy is delivered later through the listener, so btHeadset stays null for a while
		// after construction.
		btAdapter.getProfileProxy(context, new BluetoothProfile.ServiceListener() {
			@Override
			public void onServiceDisconnected(int profile) {
				btHeadset = null;
				CtUtilityLogger.d(TAG, "BTHeadset DISCONNECTED");
			}

			@Override
			public void onServiceConnected(int profile, BluetoothProfile proxy) {
				btHeadset = (BluetoothHeadset) proxy;
				CtUtilityLogger.d(TAG, "BTHeadset CONNECTED");
			}
		}, BluetoothProfile.HEADSET);
	}

	/**
	 * Before the proxy arrives, this falls back to the adapter-wide headset state, which is not
	 * specific to mBtDevice. After that, it asks the proxy about this device. Only a value of 2
	 * yields true.
	 */
	public boolean isConnected(BluetoothDevice mBtDevice) {
		int state;
		if (btHeadset == null)
			state = btAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET);
		else
			state = btHeadset.getConnectionState(mBtDevice);
		CtUtilityLogger.v(TAG, "isConnected BluetoothHeadset"+ btHeadset +", isConnected " + mBtDevice.getName() + ", state " + state );

		boolean result;
		switch (state) {
		case STATE_CONNECTED:
			result = true;
			break;
		default:
			result = false;
			break;
		}
		return result;
	}

	public boolean connectHeadset(BluetoothDevice mBtDevice){
		CtUtilityLogger.d(TAG, "connectHeadset");
		try {
			Class<BluetoothHeadset> btHeadsetClass = BluetoothHeadset.class;
			// The hidden connect(BluetoothDevice) is looked up on every call. If btHeadset is
			// still null, false is returned without invoking it.
			BluetoothHeadset headset = btHeadset;
			// The field is read once into a local so that onServiceDisconnected clearing it
			// between the check and the invoke cannot leave a null target.
			if (headset == null)
				return false;
			Method btHeadsetConnectMethod = btHeadsetClass.getDeclaredMethod("connect", BluetoothDevice.class);
			btHeadsetConnectMethod.setAccessible(true);
			btHeadsetConnectMethod.invoke(headset, mBtDevice);
			CtUtilityLogger.d(TAG, "disconnectHeadset completed" );
			// true means the reflective call returned without throwing; the hidden method's own
			// return value is ignored.
			return true;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		// Reached when the method is missing, is inaccessible or throws; the stack trace is
		// printed rather than sent to CtUtilityLogger.
		return false;
	}

	public boolean disconnectCurrentHeadset() {
		CtUtilityLogger.d(TAG, "disconnectCurrentHeadset");
		return false;
	}

	public boolean disconnectHeadset(BluetoothDevice mBtDevice) {
		CtUtilityLogger.d(TAG, "disconnectHeadset "+mBtDevice);
		try {
			Class<BluetoothHeadset> btHeadsetClass = BluetoothHeadset.class;
			// Same reflection pattern as connectHeadset, with the same null btHeadset handling.
			BluetoothHeadset headset = btHeadset;
			// The local copy guards against the listener clearing the field mid-call, as in
			// connectHeadset.
			if (headset == null)
				return false;
			Method btHeadsetDisconnectMethod = btHeadsetClass.getDeclaredMethod("disconnect", BluetoothDevice.class);
			btHeadsetDisconnectMethod.setAccessible(true);
			btHeadsetDisconnectMethod.invoke(headset, mBtDevice);
			CtUtilityLogger.d(TAG, "disconnectHeadset completed" );
			return true;
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean setPriority(BluetoothDevice mBtDevice, int priority) {
		CtUtilityLogger.d(TAG, "setPriority" );
		return false;
	}

}
