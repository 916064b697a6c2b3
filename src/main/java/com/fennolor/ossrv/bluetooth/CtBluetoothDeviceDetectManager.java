package com.fennolor.ossrv.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.fennolor.lib.utility.CallbackWrapper;
import com.fennolor.lib.utility.CtUtilityIntent;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Manages the Bluetooth connections
 */
public class CtBluetoothDeviceDetectManager extends Observable
{
	/**
	 * Process-wide singleton Observable. The broadcast receiver is registered only while at least
	 * one observer exists.
	 */
	private static final String TAG = "CtBluetoothDeviceDetectManager";
	
	public static final int EVENT_BLUETOOTH_STATE_CHANGED = 1;
	public static final int EVENT_CONNECTED_DEVICE_CHANGED = 2;
	public static final int EVENT_CONNECTED_DEVICE_DISCONNECTED = 3;
	
	private static CtBluetoothDeviceDetectManager s_bluetoothManager = null;
	
	private BluetoothAdapter m_bluetoothAdapter = null;

	// Holds the application context
	private Context m_context = null;
	
	private boolean m_registeredReceiver = false;
	
	private String m_ConnectDeviceMacAddress = null;
	
	/**
	 * Initialize the required components and variables
	 */
	private CtBluetoothDeviceDetectManager()
	{
		CtUtilityLogger.v(TAG, "create CtBluetoothDeviceManager");
		m_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * Before we start a proper initial we have to make sure
	 * our requirement is appropriately set before which we 
	 * can do initialization.
	 * 
	 * @param context - The context of the Android
	 */
	public void init(Context context)
	{
		// Only the first context is kept, and the application context is stored so no Activity is
		// retained.
		if(m_context == null)
		{
			// Refers to the application context
			this.m_context = context.getApplicationContext();
		}
	}
	
	/**
	 * Get a single instance of manager
	 * @return CtBluetoothDeviceDetectManager
	 */
    public static synchronized CtBluetoothDeviceDetectManager instance ()
    {
        if (s_bluetoothManager == null)
        {
        	s_bluetoothManager = new CtBluetoothDeviceDetectManager ();
        }
        return s_bluetoothManager;
    }
    
    @Override
    public void addObserver(Observer observer)
    {
    	int old_count = countObservers();
    	// To add the observer to the group.
    	super.addObserver(observer);

    	// Observable ignores duplicate observers, so comparing counts avoids registering again for
    	// an observer that was already present.
    	if(old_count != countObservers())
        {
        	//As an observer was added
        	//We begin listening
        	registerReceiver();
        }
    }

    @Override
    public void deleteObserver(Observer observer)
    {
    	super.deleteObserver(observer);

    	// This also runs when the deleted observer was never added, which is harmless because
    	// unregisterReceiver checks the registered flag.
    	if(countObservers() == 0)
    	{
    		//Now, there is no observer, we don't have to
    		//listen to the intents as notification is not
    		//necessary.
    		unregisterReceiver();
    	}
    }

    @Override
    public void notifyObservers(Object data)
    {
    	// Observable.notifyObservers does nothing unless setChanged has been called first, so
    	// every notification marks the object changed.
    	setChanged();
    	super.notifyObservers(data);
    }
    
    /**
     * Helper method to give notification to the subscriber.
     * 
     * @param event
     * @param data
     */
    public void giveNotification(int event, Object[] data)
    {
    	CallbackWrapper callbackData = new CallbackWrapper(event, data); 
    	notifyObservers(callbackData);
    }

	/**
     * Start listening the broadcast of the BluetoothIntent
     */
    private void registerReceiver()
    {
    	CtUtilityLogger.v(TAG, "registerReceiver()");

    	// A single receiver object is registered once per filter. One unregisterReceiver call
    	// later removes all of those registrations together.
    	if(this.m_registeredReceiver == false)
    	{
    		{
    			//we need to listen to the bluetooth state changed
    			//For example, turn on and turn off bluetooth
    			IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    			// m_context must have been set by init() before the first observer is added, or
    			// this throws NullPointerException.
    			this.m_context.registerReceiver(m_Receiver, filter);
    		}
    		{
    			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    			this.m_context.registerReceiver(m_Receiver, filter);
    		}
    		{
    			//When a remote device connect to us
    			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
    			this.m_context.registerReceiver(m_Receiver, filter);
    			
    			IntentFilter filterIntent = new IntentFilter(CtUtilityIntent.getAppSpecificIntent(m_context,"com.fennolor.ossrv.bluetooth.intent.ACTION_DEVICE_CONNECTED"));
    			registerAppReceiver(filterIntent);
			}
    		{
    			//When a remote device disconnect to us
    			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    			this.m_context.registerReceiver(m_Receiver, filter);
    			
    			IntentFilter filterIntent = new IntentFilter(CtUtilityIntent.getAppSpecificIntent(m_context,"com.fennolor.ossrv.bluetooth.intent.ACTION_DEVICE_DISCONNECTED"));
    			registerAppReceiver(filterIntent);
			}
    		m_registeredReceiver = true;
    	}
    }

    /**
     * Listens to broadcasts that are sent within this application only
     */
    private void registerAppReceiver(IntentFilter filter)
    {
    	if (Build.VERSION.SDK_INT >= 33)
    	{
    		// On API 33 and above, RECEIVER_NOT_EXPORTED keeps other apps from delivering these
    		// app-specific actions.
    		this.m_context.registerReceiver(m_Receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    	}
    	else
    	{
    		this.m_context.registerReceiver(m_Receiver, filter);
    	}
    }

    /**
     * Stop listening the broadcast
     */
	private void unregisterReceiver()
    {
		CtUtilityLogger.v(TAG, "unregisterReceiver()");

		if(this.m_registeredReceiver == true)
    	{
        	this.m_context.unregisterReceiver(m_Receiver);
			m_registeredReceiver = false;
    	}
    }
    
	/**
	 * The bluetooth interface is represented by {@link BluetoothAdapter}
	 * @return true if it is turned on.
	 */
	public boolean isBluetoothEnabled()
	{
		//we can know the bluetooth interface is on/off by "State"
		//ON it's = 12
		//OFF it's = 10
		//Transitional ON = 11
		//Transitional OFF = 13
		return m_bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON;
	}
	
	/**
	 * It is very important that you always make sure whether 
	 * your bluetooth interface is on before you call this. 
	 * @return CtBluetoothDevice
	 */
	public CtBluetoothDevice getConnectedDevice()
	{
		// Only bonded devices are scanned. The first one reported as connected wins, and its
		// address becomes the tracked device.
		Set<BluetoothDevice> bonded_devices = m_bluetoothAdapter.getBondedDevices();
		if (bonded_devices.size() > 0)
		{
			for(BluetoothDevice device: bonded_devices)
			{
				if(CtBluetoothA2dpHelper.isConnected(device))
				{
					CtBluetoothDevice ctBluetoothDevice = new CtBluetoothDevice(device, m_context);
					this.m_ConnectDeviceMacAddress = device.getAddress();

					return ctBluetoothDevice;
				}
			}
		}
		return null;
	}


	private final BroadcastReceiver m_Receiver = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
			{
				//Bluetooth state changed
				//Bluetooth can turn on or turn off
				//Broadcast this "Bluetooth State" changed to public
				CtUtilityLogger.i(TAG, "State Changed.");
				
				giveNotification(EVENT_BLUETOOTH_STATE_CHANGED, null);
			}
		    else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) || 
		    		CtUtilityIntent.getAppSpecificIntent(context,"com.fennolor.ossrv.bluetooth.intent.ACTION_DEVICE_CONNECTED").equals(action))
			{
		    	BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		    	if (device == null)
		    	{
		    		return;
		    	}

		    	CtUtilityLogger.i(TAG,device.getName() + " is connected" + action);

				String deviceMac = device.getAddress();
				// When the device is current connected device, we will ignore this request.
				if (m_ConnectDeviceMacAddress == null || !m_ConnectDeviceMacAddress.equals(deviceMac))
				{
					// Remember the address of device.
					m_ConnectDeviceMacAddress = device.getAddress();

					giveNotification(EVENT_CONNECTED_DEVICE_CHANGED, null);
				}
			} 
		    else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) || 
		    		CtUtilityIntent.getAppSpecificIntent(context,"com.fennolor.ossrv.bluetooth.intent.ACTION_DEVICE_DISCONNECTED").equals(action))
			{
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device == null)
				{
					return;
				}
				
				CtUtilityLogger.i(TAG, device.getName() + " is disconnected");
				
				// When the mac-address is not same, it might be the different profile.
				String deviceMac = device.getAddress();
				// Disconnects from devices other than the tracked one are ignored, so observers
				// hear only about the device they were told about.
				if (m_ConnectDeviceMacAddress != null && m_ConnectDeviceMacAddress.equals(deviceMac))
				{
					m_ConnectDeviceMacAddress = null;
					giveNotification(EVENT_CONNECTED_DEVICE_DISCONNECTED,null);
				}
			}
		}
    };
}
