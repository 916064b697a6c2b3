/*
 * Wraps the Bluetooth A2DP profile in static calls for connection state, connect and disconnect,
 * sink lists, sink priority, and suspend or resume of streaming. On SDK 11 and later the calls go
 * through a BluetoothA2dp proxy that setContext requests asynchronously. Until the listener
 * delivers that proxy, mA2dpProxy stays null and each call falls back to adapter-wide state or a
 * default. Below SDK 11 the calls invoke reflected Method fields on s_iBluetoothA2dp. Errors are
 * logged and turned into STATE_DISCONNECTED, false or null, so callers must check the result
 * rather than catch exceptions.
 */
package com.fennolor.ossrv.bluetooth;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/**
 * Holds no instances; all state is static and shared by every caller in the package, including the
 * proxy and the suspend target.
 */
class CtBluetoothA2dpHelper
{
	private static final String TAG = "CtBluetoothA2dpHelper";

	private static boolean s_initialized = false;

	/**
	 * Priority values passed to setSinkPriority and returned by getSinkPriority; PRIORITY_OFF
	 * equals STATE_DISCONNECTED, which getSinkPriority also returns on failure.
	 */
	public static final int PRIORITY_OFF = 0;
	public static final int PRIORITY_ON = 100;
	public static final int PRIORITY_AUTO_CONNECT = 1000;
	public static final int PRIORITY_UNDEFINED = -1;

	/**
	 * The numbers match the BluetoothProfile and BluetoothA2dp constants, so states read from the
	 * proxy can be compared with them directly.
	 */
	static final int STATE_DISCONNECTED = 0;
	static final int STATE_CONNECTING = 1;
	static final int STATE_CONNECTED = 2;
	static final int STATE_DISCONNECTING = 3;
	static final int STATE_PLAYING = 10;

	/**
	 * Target object for every reflected SDK 8 call; the reflected Method fields are invoked on it.
	 */
	private static Object s_iBluetoothA2dp;
	private static Method s_getSinkStateMethodSDK8 = null;
	private static Method s_connectSinkMethodSDK8 = null;
	private static Method s_disconnectSinkMethodSDK8 = null;
	private static Method s_getConnectedSinksMethodSDK8 = null;
	private static Method s_getNonDisconnectedSinksMethodSDK8 = null;
	private static Method s_setSinkPriorityMethodSDK8 = null;
	private static Method s_getSinkPriorityMethodSDK8 = null;

	private static Method s_getConnectedDevicesMethodSDK11 = null;
	private static Method s_getConnectionStateMethodSDK11 = null;
	private static Method s_connectMethodSDK11 = null;
	private static Method s_disconnectMethodSDK11 = null;

	private static Method s_suspendSinkMethod = null;
	private static Method s_resumeSinkMethod = null;


	/**
	 * Playing value reported by the older interface; getSinkState maps it to STATE_PLAYING so
	 * callers see one value on every SDK.
	 */
	static final int STATE_PLAYING_SDK8 = 4;

	private static AudioManager sAudioManager;
	/**
	 * Written by internalSuspendSink or internalResumeSink just before checkSinkSuspendState reads
	 * it.
	 */
	private static int sTargetA2dpState;
	private static Context sContext;
	/**
	 * When true, suspendSink and resumeSink without a reflected method switch streaming through
	 * AudioManager parameters instead.
	 */
	private static boolean sInternalSuspendResumeHandling = false; 

	/**
	 * Taken once when the class loads, and used by setContext and by isConnected's no-proxy path.
	 */
	static BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	static BluetoothA2dp mA2dpProxy = null;

	private static boolean isSDK11Onwards()
	{
		return (Build.VERSION.SDK_INT >= 11);
	}
	
	/**
	 * Stores the context and requests the A2DP proxy only while none is held; the answer arrives
	 * later through the listener, so calls made right after this still see a null proxy.
	 */
	public static void setContext(Context context)
	{
		sContext = context;
		if (isSDK11Onwards() && mA2dpProxy == null)
		{
			mBluetoothAdapter.getProfileProxy(sContext, new BluetoothProfile.ServiceListener()
			{
				@Override
				public void onServiceDisconnected(int profile)
				{
					// Clearing the proxy sends later calls down their no-proxy paths until the
					// service connects again.
					mA2dpProxy = null;
					CtUtilityLogger.d(TAG, "A2DP DISCONNECTED");
				}

				@Override
				public void onServiceConnected(int profile, BluetoothProfile proxy)
				{
					mA2dpProxy = (BluetoothA2dp) proxy;
					CtUtilityLogger.d(TAG, "A2DP CONNECTED");
				}
			}, BluetoothProfile.A2DP);
		}
	}

	/**
	 * Only gives true on SDK 11 and later. Without a proxy it reads the adapter-wide A2DP state,
	 * so any connected A2DP device makes this true for b; for example, state 2 from another
	 * headset gives true.
	 */
	static boolean isConnected(BluetoothDevice b)
	{
		boolean connectedState = false;
		int state = -1;
		if (initialize() && isSDK11Onwards())
		{
			if(mA2dpProxy == null)
			{
				state = mBluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP);
			}
			else
			{
				state = mA2dpProxy.getConnectionState(b);
			}
			// b.getName() is read here, so b must not be null.
			CtUtilityLogger.v(TAG, "A2dpProxy"+ mA2dpProxy + ", isConnected " + b.getName() + ", state " + state);
			connectedState = (state == STATE_CONNECTED || state == STATE_PLAYING);
		}

		return connectedState;
	}

	/**
	 * On SDK 11 and later without a proxy this returns STATE_DISCONNECTED, the same value as a
	 * real disconnected sink.
	 */
	static int getSinkState(BluetoothDevice device)
	{
		if (initialize())
		{
			if (isSDK11Onwards())
			{
				if(mA2dpProxy != null)
				{
					return mA2dpProxy.getConnectionState(device);
				}
			}
			else if (s_getSinkStateMethodSDK8 != null)
			{
				try
				{
					// Older SDKs report playing as 4; it is rewritten to 10 so it matches
					// STATE_PLAYING.
					int sinkState = (Integer) s_getSinkStateMethodSDK8.invoke(s_iBluetoothA2dp, device);
					if (sinkState == STATE_PLAYING_SDK8)
						sinkState = STATE_PLAYING;

					return sinkState;
				}
				catch (InvocationTargetException iteExp)
				{
					Throwable inner = iteExp.getCause();
					CtUtilityLogger.e(TAG, "getSinkState() - " + iteExp.toString() + " " + inner.getMessage());
				}
				catch (Exception exp)
				{
					CtUtilityLogger.e(TAG, "getSinkState() - " + exp.toString());
				}
			}
		}

		return STATE_DISCONNECTED;
	}

	/**
	 * Returns true once the reflective call has been tried, even if a reflection exception was
	 * printed. It returns false only when no proxy is held, so true does not mean the link came
	 * up.
	 */
	static boolean connectSink(BluetoothDevice device)
	{
		if (initialize())
		{
			// BluetoothA2dp.connect() is hidden, so it is called through reflection.
			try {
				// The proxy is read once, so a service disconnect cannot clear it between the
				// null check and the call; without a proxy the call is not attempted.
				BluetoothA2dp proxy = mA2dpProxy;
				if (proxy == null)
				{
					return false;
				}
				Method m = BluetoothA2dp.class.getDeclaredMethod("connect", BluetoothDevice.class);
				m.setAccessible(true);
				m.invoke(proxy, device);
				CtUtilityLogger.d(TAG, "connectA2DP completed");
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			return true;
		}

		return false;
	}

	/**
	 * Checks isConnected first and returns true when nothing is connected, so disconnecting an
	 * idle device counts as success without calling the service.
	 */
	static boolean disconnectSink(BluetoothDevice device)
	{
		if (initialize())
		{
			boolean isconnected = isConnected(device);
			if(false == isconnected)
			{
				return true;
			}
			// BluetoothA2dp.disconnect() is hidden, so it is called through reflection.
			try {
				// Read once for the same reason as in connectSink: a service disconnect cannot
				// null it between the check and the invoke.
				BluetoothA2dp proxy = mA2dpProxy;
				if (proxy == null)
				{
					return false;
				}
				Method m = BluetoothA2dp.class.getDeclaredMethod("disconnect", BluetoothDevice.class);
				m.setAccessible(true);
				m.invoke(proxy, device);
				CtUtilityLogger.d(TAG, "disconnectA2DP completed");
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}

			return true;
		}

		return false;
	}

	/**
	 * Returns null when no reflected method is available or the call fails, not an empty list, so
	 * callers must null-check.
	 */
	static List<BluetoothDevice> getConnectedSinks()
	{
		if (initialize())
		{
			if (isSDK11Onwards())
			{
				if (s_getConnectedDevicesMethodSDK11 != null)
				{
					try
					{
						List<BluetoothDevice> proxySinks = (List<BluetoothDevice>) s_getConnectedDevicesMethodSDK11.invoke(s_iBluetoothA2dp, (Object[])null);
	
						return proxySinks;
					}
					catch (InvocationTargetException iteExp)
					{
						Throwable inner = iteExp.getCause();
						CtUtilityLogger.e(TAG, "getConnectedDevices() - " + iteExp.toString() + " " + inner.getMessage());
					}
					catch (Exception exp)
					{
						CtUtilityLogger.e(TAG, "getConnectedDevices() - " + exp.toString());
					}
				}
			}
			else if (s_getConnectedSinksMethodSDK8 != null)
			{
				// The array is wrapped by Arrays.asList, so the returned list is fixed-size and
				// cannot be added to or removed from.
				Object sinksProxy = null;
				try
				{
					sinksProxy = s_getConnectedSinksMethodSDK8.invoke(s_iBluetoothA2dp, (Object[]) null);
					if (sinksProxy != null)
					{
						BluetoothDevice[] sinks = (BluetoothDevice[])sinksProxy;
						CtUtilityLogger.d(TAG, "getConnectedSinks() - have object " + sinks.toString() + " count "
							+ sinks.length);

						return Arrays.asList(sinks);
					}
					else
					{
						CtUtilityLogger.d(TAG, "getConnectedSinks()");
					}
				}
				catch (InvocationTargetException iteExp)
				{
					Throwable inner = iteExp.getCause();
					CtUtilityLogger.e(TAG, "getConnectedSinks() - " + iteExp.toString() + " " + inner.getMessage());
				}
				catch (Exception exp)
				{
					CtUtilityLogger.e(TAG, "getConnectedSinks() - " + exp.toString());
				}
			}
		}

		return null;
	}

	/**
	 * On SDK 11 and later this returns only connected sinks, so sinks that are connecting or
	 * disconnecting are left out there.
	 */
	static List<BluetoothDevice> getNonDisconnectedSinks()
	{
		if (initialize())
		{
			if (isSDK11Onwards())
			{
				return getConnectedSinks();
			}
			else if (s_getNonDisconnectedSinksMethodSDK8 != null)
			{
				Object sinksProxy = null;
				try
				{
					sinksProxy = s_getNonDisconnectedSinksMethodSDK8.invoke(s_iBluetoothA2dp, (Object[])null);
					if (sinksProxy != null)
					{
						BluetoothDevice[] sinks = (BluetoothDevice[])sinksProxy;
						CtUtilityLogger.d(TAG, "getNonDisconnectedSinks() - have object " + sinks.toString() + " count "
							+ sinks.length);

						return Arrays.asList(sinks);
					}
					else
					{
						CtUtilityLogger.d(TAG, "getNonDisconnectedSinks()");
					}
				}
				catch (InvocationTargetException iteExp)
				{
					Throwable inner = iteExp.getCause();
					CtUtilityLogger.e(TAG, "getNonDisconnectedSinks() - " + iteExp.toString() + " " + inner.getMessage());
				}
				catch (Exception exp)
				{
					CtUtilityLogger.e(TAG, "getNonDisconnectedSinks() - " + exp.toString());
				}
			}
		}

		return null;
	}

	/**
	 * The int priority is boxed into the argument array. The Boolean result is unboxed, and any
	 * failure, including a null result, ends in false.
	 */
	static boolean setSinkPriority(BluetoothDevice device, int priority)
	{
		if (initialize())
		{
			if (s_setSinkPriorityMethodSDK8 != null)
			{
				Object result = null;
				try
				{
					Object[] args = new Object[] { device, priority };
					result = s_setSinkPriorityMethodSDK8.invoke(s_iBluetoothA2dp, args);
					boolean boolResult = (Boolean) result;
					CtUtilityLogger.d(TAG, "setSinkPriority() - " + result.toString());

					return boolResult;
				}
				catch (InvocationTargetException iteExp)
				{
					Throwable inner = iteExp.getCause();
					CtUtilityLogger.e(TAG, "setSinkPriority() - " + iteExp.toString() + " " + inner.getMessage());
				}
				catch (Exception exp)
				{
					CtUtilityLogger.e(TAG, "setSinkPriority() - " + exp.toString());
				}
			}
		}

		return false;
	}

	/**
	 * On failure this returns STATE_DISCONNECTED, which is 0, the same as PRIORITY_OFF, so a
	 * failed read cannot be told apart from a priority of off.
	 */
	static int getSinkPriority(BluetoothDevice device)
	{
		if (initialize())
		{
			if (s_getSinkPriorityMethodSDK8 != null)
			{
				Object result = null;
				try
				{
					result = s_getSinkPriorityMethodSDK8.invoke(s_iBluetoothA2dp, device);
					int intResult = (Integer) result;
					CtUtilityLogger.d(TAG, "getSinkPriority() - " + result.toString());

					return intResult;
				}
				catch (InvocationTargetException iteExp)
				{
					Throwable inner = iteExp.getCause();
					CtUtilityLogger.e(TAG, "getSinkPriority() - " + iteExp.toString() + " " + inner.getMessage());
				}
				catch (Exception exp)
				{
					CtUtilityLogger.e(TAG, "getSinkPriority() - " + exp.toString());
				}
			}
		}

		return STATE_DISCONNECTED;
	}

	/**
	 * Uses the reflected suspend method when one exists. Otherwise it uses AudioManager only if
	 * sInternalSuspendResumeHandling is set, and returns false if it is not.
	 */
	static boolean suspendSink(BluetoothDevice device)
	{
		if (initialize())
		{
			if (s_suspendSinkMethod != null)
			{
				Object result = null;
				try
				{
					result = s_suspendSinkMethod.invoke(s_iBluetoothA2dp, device);
					boolean boolResult = (Boolean) result;
					CtUtilityLogger.d(TAG, "suspendSink() - " + result.toString());

					return boolResult;
				}
				catch (InvocationTargetException iteExp)
				{
					Throwable inner = iteExp.getCause();
					CtUtilityLogger.e(TAG, "suspendSink() - " + iteExp.toString() + " " + inner.getMessage());
				}
				catch (Exception exp)
				{
					CtUtilityLogger.e(TAG, "suspendSink() - " + exp.toString());
				}
			} 
			else
			{
				if (sInternalSuspendResumeHandling)
				{
					return internalSuspendSink(device);
				}
			}
		}

		return false;
	}

	static boolean resumeSink(BluetoothDevice device)
	{
		if (initialize())
		{
			if (s_resumeSinkMethod != null)
			{
				Object result = null;
				try
				{
					result = s_resumeSinkMethod.invoke(s_iBluetoothA2dp, device);
					boolean boolResult = (Boolean) result;
					CtUtilityLogger.d(TAG, "resumeSink() - " + result.toString());

					return boolResult;
				}
				catch (InvocationTargetException iteExp)
				{
					Throwable inner = iteExp.getCause();
					CtUtilityLogger.e(TAG, "resumeSink() - " + iteExp.toString() + " " + inner.getMessage());
				}
				catch (Exception exp)
				{
					CtUtilityLogger.e(TAG, "resumeSink() - " + exp.toString());
				}
			} 
			else
			{
				if (sInternalSuspendResumeHandling)
				{
					return internalResumeSink(device);
				}
			}
		}

		return false;
	}

	/**
	 * Synchronized with internalResumeSink so that setting the shared target and checking it stay
	 * paired when suspend and resume race.
	 */
	private synchronized static boolean internalSuspendSink(BluetoothDevice device)
	{
		int sinkState = getSinkState(device);
		// Suspending means moving from playing back to merely connected.
		sTargetA2dpState = STATE_CONNECTED;

		return checkSinkSuspendState(sinkState);
	}

	private synchronized static boolean internalResumeSink(BluetoothDevice device)
	{
		int sinkState = getSinkState(device);
		sTargetA2dpState = STATE_PLAYING;

		return checkSinkSuspendState(sinkState);
	}

	/**
	 * Compares the sink's state with sTargetA2dpState. For example, state 10 with target 2 sets
	 * A2dpSuspended=true and returns true. Equal states return true without touching audio. Any
	 * other pair, such as a disconnected sink (0), returns false. Needs sAudioManager to be set
	 * before use.
	 */
	private static boolean checkSinkSuspendState(int sinkState)
	{
		if (sinkState == sTargetA2dpState)
			return true;

		if (sinkState == STATE_PLAYING && sTargetA2dpState == STATE_CONNECTED)
		{
			sAudioManager.setParameters("A2dpSuspended=true");

			return true;
		} 
		else if (sinkState == STATE_CONNECTED && sTargetA2dpState == STATE_PLAYING)
		{
			sAudioManager.setParameters("A2dpSuspended=false");

			return true;
		}

		return false;
	}


	/**
	 * Gate checked by every public entry point, which return their defaults when it gives false;
	 * here it always gives true.
	 */
	private static boolean initialize()
	{
		return true;
	}
}
