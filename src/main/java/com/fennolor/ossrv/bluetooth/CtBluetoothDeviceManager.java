/*
 * Keeps one shared record of Bluetooth devices in three lists (bonded, scanned during discovery,
 * and filtered out by device category) and tells registered observers about every change as
 * wrapped event objects. The lists are filled from three sources: a worker thread that reads the
 * adapter's bonded set, system and app-specific broadcasts caught by one receiver, and callbacks
 * from the device and service classes. The receiver is registered when the first observer is added
 * and unregistered when the last one leaves. init must run before the first addObserver, because
 * registering the receiver needs the stored context. All list reads elsewhere go through copies
 * taken under the list's own lock.
 */
package com.fennolor.ossrv.bluetooth;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import com.fennolor.lib.utility.CtUtilityIntent;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Process-wide singleton got through instance(). It is an Observable whose notifications all go
 * through giveNotification, and a Runnable whose run() reloads the bonded devices on a new thread.
 */
public class CtBluetoothDeviceManager extends Observable implements Runnable {
	private static final String TAG = "CtBluetoothDeviceManager";

	// Singleton instance
	private static CtBluetoothDeviceManager s_bluetoothManager;

	/**
	 * The three lists never share a device on purpose: adding to the bonded list removes the
	 * device from the scanned and filtered lists, so one address appears in one list at a time.
	 */
	private BluetoothAdapter m_bluetoothAdapter = null;
	private ArrayList<CtBluetoothDevice> m_bluetoothDeviceListScanned = null;
	/**
	 * Kept beside the list by hand; every add, remove and clear of the scanned list changes it
	 * under the same lock.
	 */
	private int m_numScannedDevice = 0;
	private ArrayList<CtBluetoothDevice> m_bluetoothDeviceListBonded = null;
	private int m_numBondedDevice = 0;
	private ArrayList<CtBluetoothDevice> m_bluetoothDeviceListFiltered = null;
	private Context m_context = null;

	/**
	 * -1 has every bit set, so each category test in isUnfilteredDevice passes and only devices
	 * that match no category at all are filtered out.
	 */
	private int m_filterMask = CtBluetoothDeviceManager.FILTER_MASK_ALL;

	/**
	 * Set by the scan job handlers and by the discovery started and finished broadcasts; read by
	 * isScanning and disableBluetooth.
	 */
	private boolean m_scanning = false;
	/**
	 * Stops the receiver from being registered twice or unregistered when it was never registered.
	 */
	private boolean m_registeredReceiver = false;

	/* BT module state */
	private int m_state = CtBluetoothDeviceManager.BT_STATE_DISABLED;
	
	/**
	 * Makes DEVICE_LIST_INITIALIZED go out only after the first bonded-list load, even though
	 * run() executes again each time the adapter turns on.
	 */
	private boolean m_isInit = false;

	/**
	 * Static, so the flag is kept by the class itself rather than by the single instance; it is
	 * only stored and returned here.
	 */
	private static boolean m_internalConnect = false;

	/* Device type filter mask */
	public static final int FILTER_MASK_ALL = -1;
	/**
	 * Bit flags that can be ORed together for init; for example AUDIO | COMPUTER = 5 keeps audio
	 * devices and computers and sends handphones to the filtered list.
	 */
	public static final int FILTER_MASK_AUDIO = 1;
	public static final int FILTER_MASK_HANDPHONE = 2;
	public static final int FILTER_MASK_COMPUTER = 4;

	/* BT Module State*/
	public static final int BT_STATE_DISABLED = 10;
	/**
	 * These equal BluetoothAdapter.STATE_OFF, STATE_TURNING_ON, STATE_ON and STATE_TURNING_OFF,
	 * and they must stay equal, because updateBluetoothState stores the adapter's state value
	 * straight into m_state.
	 */
	public static final int BT_STATE_ENABLING = 11;
	public static final int BT_STATE_ENABLED = 12;
	public static final int BT_STATE_DISABLING = 13;

	/* Device Filter Mask */
	public static final int FILTER_DEV_MASK_BONDED = (1 << 0);
	/**
	 * Bits that choose which lists getBluetoothDeviceByAddress searches; for example BONDED |
	 * SCANNED = 3 leaves out the filtered list, and ALL sets every bit that is used.
	 */
	public static final int FILTER_DEV_MASK_SCANNED = (1 << 1);
	public static final int FILTER_DEV_MASK_FILTERED = (1 << 2);
	public static final int FILTER_DEV_MASK_ALL = 0xFFFF;

	// sleep by 500ms, 6 times event.
	private static final int CALLBACK_WAIT_PERWAIT_TIME = 0x01F4;
	private static final int CALLBACK_WAIT_NUMWAITS = 0x0006;
	/**
	 * 500 ms times 6 waits gives a 3000 ms ceiling for waitForDeviceReady.
	 */
	private static final int CALLBACK_WAIT_MAXTIME = (CALLBACK_WAIT_PERWAIT_TIME * CALLBACK_WAIT_NUMWAITS);
    
    /**
     * Looks through the running processes for one at foreground importance whose process name
     * matches the caller's package name, ignoring case. It is the gate for connection-state
     * broadcasts in onReceiveHoneyComb, so those broadcasts are dropped while the app is in the
     * background.
     */
    public boolean isAppInForeground(Context con) {
        ActivityManager am = (ActivityManager) con
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> rapi = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo app : rapi) {
            if (app.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && app.processName.equalsIgnoreCase(con
                            .getApplicationContext().getPackageName())) {
                CtUtilityLogger.i(TAG, "Caller in foreground: "
                        + app.processName);
                return true;
            }
        }
        CtUtilityLogger.i(TAG, "Caller app:"
                + con.getApplicationContext().getPackageName()
                + "not in foreground");
        return false;
    }
	/*
	 * constructor
	 */
	private CtBluetoothDeviceManager() {
		// Runs once, through instance(). The lists are created empty here and filled only after
		// init starts the bonded load.
		CtUtilityLogger.v(TAG, "create CtBluetoothDeviceManager");
		m_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		m_bluetoothDeviceListScanned = new ArrayList<CtBluetoothDevice>();
		m_bluetoothDeviceListBonded = new ArrayList<CtBluetoothDevice>();
		m_bluetoothDeviceListFiltered = new ArrayList<CtBluetoothDevice>();

		// Cancels any discovery already in progress, so that m_scanning (false) matches the
		// adapter from the start.
		if(m_bluetoothAdapter.isDiscovering())
			m_bluetoothAdapter.cancelDiscovery();

		// Only a fully enabled adapter is detected here; one that is turning on or off leaves
		// m_state at DISABLED until an ACTION_STATE_CHANGED broadcast corrects it.
		if (m_bluetoothAdapter.isEnabled()) {
			m_state = BT_STATE_ENABLED;
		}
	}

	/*
	 * function: init Input: Application context
	 */
	public void init(Context context, int filterMask) {
	    // Only the first call has an effect, so a later call with a different filter mask is
	    // ignored. The application context is kept because the singleton outlives any caller.
	    if (m_context == null) {
    		m_context = context.getApplicationContext();
    		m_filterMask = filterMask;
    		// Starts the asynchronous bonded load; the lists are still empty when init returns,
    		// and observers hear DEVICE_LIST_UPDATE when it finishes.
    		updateBondedBluetoothDevice();
	    }
	}

	/*
	 * function: instance Description: To get instance of singleton
	 * CtBluetoothDeviceManager Output: CtBluetoothDeviceManager instance
	 */
	public static synchronized CtBluetoothDeviceManager instance() {
		// Lazy creation inside a synchronized static method, so two threads calling at once still
		// get the same instance.
		if (s_bluetoothManager == null) {
			s_bluetoothManager = new CtBluetoothDeviceManager();
		}
		return s_bluetoothManager;
	}

	/*
	 * Description: API for observer to register
	 */
	@Override
	public void addObserver(Observer observer) {
		// Observable ignores an observer that is already registered, so the count is compared
		// before and after and the receiver is registered only when an observer was really added.
		int count = countObservers();
		super.addObserver(observer);
		if (count != countObservers()) {
			registerReceiver();
		}
	}

	/*
	 * API for observer to unregister
	 */
	@Override
	public void deleteObserver(Observer observer) {
		super.deleteObserver(observer);
		// Once the last observer leaves, broadcasts are no longer received, so the lists stop
		// following scans, bonding and connections until an observer is added again.
		if (countObservers() == 0) {
			unregisterReceiver();
		}
	}

	/*
	 * override notify observers
	 */
	@Override
	public void notifyObservers(Object data) {
		// Observable.notifyObservers does nothing unless the changed flag is set, and it clears
		// the flag after delivery, so the flag is set again on every call.
		setChanged();
		super.notifyObservers(data);
	}

	public void giveNotification(CtBluetoothDeviceManagerEvents event, Object[] args) {
		// Delivery is synchronous on the calling thread. That may be the main thread (receiver,
		// handler posts) or a worker thread (run()), so observers must handle both.
		notifyObservers(new CtBluetoothDeviceManagerCallbackWrapper(event, args));
	}

	/*
	 * register all interested action and broadcast receiver
	 */
	private void registerReceiver() {
		CtUtilityLogger.v(TAG, "registerReceiver()");

		// The filter joins standard adapter and device actions with app-specific action names
		// built by CtUtilityIntent from the context, and every one of them is handled by
		// m_Receiver.onReceive.
		if (!m_registeredReceiver) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
			filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
			filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
			filter.addAction(CtUtilityIntent.getAppSpecificIntent(m_context,
					"com.fennolor.ossrv.bluetooth.intent.ACTION_DEVICE_CONNECTED"));
			filter.addAction(CtUtilityIntent.getAppSpecificIntent(m_context,
					"com.fennolor.ossrv.bluetooth.intent.ACTION_DEVICE_DISCONNECTED"));
			filter.addAction(CtUtilityIntent.getAppSpecificIntent(m_context,
					"creative.ossrv.bluetooth.action.ACTION_PROFILE_UPDATE"));
			filter.addAction(BluetoothDevice.ACTION_NAME_CHANGED);
			filter.addAction(CtUtilityIntent.getAppSpecificIntent(m_context,
					"creative.ossrv.bluetooth.action.ACTION_NAME_CHANGED"));
			filter.addAction("android.bluetooth.device.action.UUID");
			filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
			filter.addAction(CtUtilityIntent.getAppSpecificIntent(m_context,
					"com.fennolor.ossrv.bluetooth.intent.ACTION_REQUEST_ERROR"));
	
			// ACTION_CONNECTION_STATE_CHANGED is added only where the platform has it;
			// onReceiveHoneyComb handles it under the same version check.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				registerReceiverHoneyComb(filter);
			}
			filter.addAction(CtUtilityIntent.getAppSpecificIntent(m_context,
					"creative.ossrv.bluetooth.action.ACTION_AUDIO_DEVICE_IDENTIFIED"));		    
			m_context.registerReceiver(m_Receiver, filter);
			m_registeredReceiver = true;
		}
	}

	private void registerReceiverHoneyComb(IntentFilter filter) {
		filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
	}

	/*
	 * unregister all interested action and broadcast receiver
	 */
	private void unregisterReceiver() {
		CtUtilityLogger.v(TAG, "unregisterReceiver()");

		if (m_registeredReceiver) {
			// Clearing the flag lets a later addObserver register the receiver again.
			m_context.unregisterReceiver(m_Receiver);
			m_registeredReceiver = false;
		}
	}

	/*
	 * function: GetBluetoothState description: Interested function output:
	 * the current bluetooth module state
	 */
	public int GetBluetoothState() {
		// Returns a cached value that changes only in enableBluetooth, disableBluetooth and
		// updateBluetoothState, and that last one ignores broadcasts while no observer is
		// registered.
		return m_state;
	}

	/*
	 * function: enableBluetooth description: Interested function output: true
	 * or false, true for successful otherwise false
	 */
	public boolean enableBluetooth() {
		boolean bluetoothEnabled = true;

		CtUtilityLogger.v(TAG, "enableBluetooth()");

		// Acts only from DISABLED or DISABLING; from ENABLING or ENABLED it returns true without
		// calling the adapter. m_state moves to ENABLING at once, and the next
		// ACTION_STATE_CHANGED broadcast replaces it with the adapter's own state.
		if (m_state == BT_STATE_DISABLED || m_state == BT_STATE_DISABLING) {
			bluetoothEnabled = m_bluetoothAdapter.enable();
			m_state = BT_STATE_ENABLING;
		}

		return bluetoothEnabled;
	}

	/*
	 * function: disableBluetooth description: Interested function input: N/A
	 * output: return true is disable is successful
	 */
	public boolean disableBluetooth() {
		boolean bluetoothDisaabled = true;

		CtUtilityLogger.v(TAG, "disableBluetooth()");

		// A running scan is stopped before the adapter is turned off, so the scan state is updated
		// before the adapter goes down.
		if (m_state == BT_STATE_ENABLED || m_state == BT_STATE_ENABLING) {
			if (isScanning()) {
				stopScan();
			}
			bluetoothDisaabled = m_bluetoothAdapter.disable();
			m_state = BT_STATE_DISABLING;
		}
		return bluetoothDisaabled;
	}

	public boolean isScanning() {
		return m_scanning;
	}

	/**
	 * Asks the adapter directly, whereas isScanning returns the cached flag, which changes only
	 * through updateScanStatus.
	 */
	boolean isDiscovering() {
		return m_bluetoothAdapter.isDiscovering();
	}

	/*
	 * function: startScan description: Interested function input: N/A output:
	 * return true if scan start is successful output callback: N/A
	 */
	public boolean startScan() {
		CtUtilityLogger.v(TAG, "startScan()");
		// The request goes through CtBluetoothService, and the true result only means it was sent,
		// not that discovery started.
		CtBluetoothService.requestStartDiscovery(m_context);

		return true;
	}

	/*
	 * function: stopScan description: Interested function input: N/A output:
	 * return true if scan stop is succesful
	 */
	public boolean stopScan() {
		CtUtilityLogger.v(TAG, "stopScan()");
		CtBluetoothService.requestStopDiscovery(m_context);

		return true;
	}

	/**
	 * Clears the scanned list first, which sends DEVICE_LIST_UPDATE. A discovery already running
	 * is cancelled so that a fresh one begins and reports every nearby device again into the empty
	 * list.
	 */
	boolean jobHandlerStartScanning() {
		CtUtilityLogger.v(TAG, "jobHandlerStartScanning()");

		resetScannedList();

		if (m_bluetoothAdapter.isDiscovering())
			m_bluetoothAdapter.cancelDiscovery();

		m_bluetoothAdapter.startDiscovery();
		// SCANNING_STATE_CHANGED is sent here right away, and again when the
		// ACTION_DISCOVERY_STARTED broadcast arrives.
		updateScanStatus(true);
		return true;
	}

	/**
	 * Cancels only if the adapter is discovering, but always reports scanning as stopped, so
	 * observers hear false even when no discovery was running.
	 */
	boolean jobHandlerStopScanning() {
		CtUtilityLogger.v(TAG, "jobHandlerStopScanning()");

		if (m_bluetoothAdapter.isDiscovering())
			m_bluetoothAdapter.cancelDiscovery();

		updateScanStatus(false);
		return true;
	}

	private boolean updateScanStatus(boolean scanning) {
		m_scanning = scanning;
		Object args[] = new Object[1];
		// The payload is an Integer, 1 for scanning and 0 for idle, not a Boolean.
		args[0] = m_scanning ? 1 : 0;
		giveNotification(CtBluetoothDeviceManagerEvents.SCANNING_STATE_CHANGED,
				args);

		return m_scanning;
	}

	public boolean getInternalConnect() {
		return m_internalConnect;
	}

	public void setInternalConnect(boolean status) {
		m_internalConnect = status;
	}

	/**
	 * With no observers the method returns before m_state is touched, so GetBluetoothState can
	 * fall behind the adapter while nothing is listening.
	 */
	protected void updateBluetoothState(int state) {
		if (countObservers() <= 0) {
			return;
		}

		switch (state) {
		case BluetoothAdapter.STATE_OFF:
		case BluetoothAdapter.STATE_TURNING_ON:
		case BluetoothAdapter.STATE_TURNING_OFF:
			break;
		// On STATE_ON the bonded list is reloaded on a worker thread; adding a device that is
		// already listed does nothing, so repeated reloads do not create duplicates.
		case BluetoothAdapter.STATE_ON:
			updateBondedBluetoothDevice();
			break;
		// Values outside the four adapter states, such as the Short.MIN_VALUE default used when
		// the broadcast has no extra, leave m_state and observers untouched.
		default:
			return;
		}
		m_state = state;
		Object[] args = new Object[1];
		args[0] = state;
		giveNotification(CtBluetoothDeviceManagerEvents.BT_STATE_CHANGED, args);
	}

	/**
	 * Returns a new list with the bonded devices first and the scanned devices after them;
	 * filtered devices are never included.
	 */
	public ArrayList<CtBluetoothDevice> getAllBluetoothDevice() {
		ArrayList<CtBluetoothDevice> devArray = new ArrayList<CtBluetoothDevice>();

		devArray.addAll(m_bluetoothDeviceListBonded);
		devArray.addAll(m_bluetoothDeviceListScanned);

		return devArray;
	}
	
	public int getNumBondedBluetoothDevice() {
		return m_numBondedDevice;
	}

	/**
	 * An index outside the list returns null instead of throwing, so a caller that walks up to
	 * getNumBondedBluetoothDevice while the list shrinks gets null at the end.
	 */
	public CtBluetoothDevice getBondedBluetoothDevice(int index) {
		try {
			synchronized(m_bluetoothDeviceListBonded) {
				return m_bluetoothDeviceListBonded.get(index);
			}
		} catch(IndexOutOfBoundsException e) {
			return (CtBluetoothDevice)null;
		}	
	}

	public int getNumScannedBluetoothDevice() {
		return m_numScannedDevice;
	}

	/**
	 * Same out-of-range rule as the bonded getter: a bad index gives null.
	 */
	public CtBluetoothDevice getScannedBluetoothDevice(int index) {
		try {
			synchronized(m_bluetoothDeviceListScanned) {
				return m_bluetoothDeviceListScanned.get(index);
			}
		} catch(IndexOutOfBoundsException e) {
			return (CtBluetoothDevice)null;
		}	
	}

	/**
	 * Finds the first connected device's position in a snapshot, then moves it to index 0 of the
	 * live list under its lock. Example: [A, B(connected), C] gives num = 1 and becomes [B, A, C].
	 * A connected device already at index 0 is left alone, and only the first connected device is
	 * moved.
	 */
	protected void PushConnectedDeviceToHead() {
		CtUtilityLogger.i(TAG, "PushConnectedDeviceToHead");
		int num = 0;

		for(CtBluetoothDevice dev : getCloneBondedList()) {
			/* if is the connected device*/
			if(dev.isConnected()) {

				/*if is not the first in array */
				if(num != 0) {
					synchronized(m_bluetoothDeviceListBonded) {	
						CtBluetoothDevice device = m_bluetoothDeviceListBonded.remove(num);
						m_bluetoothDeviceListBonded.add(0, device);
					}
				}
				break;
			}
			num++;
		}
	}

	/**
	 * Refreshes the alias of every scanned and bonded device; filtered devices are not refreshed.
	 */
	protected void refershAll() {
		for (CtBluetoothDevice device : m_bluetoothDeviceListScanned) {
			device.refreshAlias();
		}
		for (CtBluetoothDevice device : m_bluetoothDeviceListBonded) {
			device.refreshAlias();
		}
	}

	/**
	 * Copies the list under its lock so that callers can loop over it while the receiver or the
	 * loader thread adds and removes entries. Only the list is copied; the device objects are the
	 * same ones.
	 */
	private ArrayList<CtBluetoothDevice> getCloneBondedList() {
		ArrayList<CtBluetoothDevice> devArray = null;
		synchronized(m_bluetoothDeviceListBonded) {
			devArray = new ArrayList<CtBluetoothDevice>(m_bluetoothDeviceListBonded);
		}

		return devArray;
	}

	private ArrayList<CtBluetoothDevice> getCloneScannedList() {
		ArrayList<CtBluetoothDevice> devArray = null;
		synchronized(m_bluetoothDeviceListScanned) {
			devArray = new ArrayList<CtBluetoothDevice>(m_bluetoothDeviceListScanned);
		}

		return devArray;
	}

	private ArrayList<CtBluetoothDevice> getCloneFilteredList() {
		ArrayList<CtBluetoothDevice> devArray = null;
		synchronized(m_bluetoothDeviceListFiltered) {
			devArray = new ArrayList<CtBluetoothDevice>(m_bluetoothDeviceListFiltered);
		}

		return devArray;
	}

	/**
	 * Matches by CtBluetoothDevice.equals with the platform device as argument and returns the
	 * position in a snapshot, or -1 when the device is not bonded here; the position can be stale
	 * by the time it is used.
	 */
	public int getBondedDeviceIndex(BluetoothDevice dev) {
		int index = 0;

		for (CtBluetoothDevice ctdev : getCloneBondedList()) {
			if(ctdev.equals(dev)) {
				return index;
			}
			index++;
		}
		return -1;
	}

	public int getScannedDeviceIndex(BluetoothDevice dev) {
		int index = 0;

		for (CtBluetoothDevice ctdev : getCloneScannedList()) {
			if(ctdev.equals(dev)) {
				return index;
			}
			index++;
		}
		return -1;
	}
	
	/**
	 * Searches bonded, then scanned, then filtered, only in the lists whose bits are set in
	 * filterMask, and returns the first exact, case-sensitive address match. Example: mask 6
	 * (SCANNED | FILTERED) never returns a bonded device. Returns null if no chosen list holds the
	 * address.
	 */
	public CtBluetoothDevice getBluetoothDeviceByAddress(String address, int filterMask) {
	        CtBluetoothDevice device = null;

	        if((filterMask & FILTER_DEV_MASK_BONDED) != 0) {
	            for (CtBluetoothDevice dev : getCloneBondedList()) {
	                if(dev.getAddress().equals(address)) {
	                    device = dev;
	                    break;
	                }
	            }
	        }

	        if(device == null && (filterMask & FILTER_DEV_MASK_SCANNED) != 0) {
	            for (CtBluetoothDevice dev : getCloneScannedList()) {
	                if(dev.getAddress().equals(address)) {
	                    device = dev;
	                    break;
	                }
	            }
	        }

	        if(device == null && (filterMask & FILTER_DEV_MASK_FILTERED) != 0) {
	            for (CtBluetoothDevice dev : getCloneFilteredList()) {
	                if(dev.getAddress().equals(address)) {
	                    device = dev;
	                    break;
	                }
	            }
	        }

	        return device;
	    }


	/**
	 * Most receiver branches use this lookup: it searches all three lists with bonded first and
	 * returns null if the device is in none, in which case those branches do nothing.
	 */
	CtBluetoothDevice getBluetoothDeviceByBTDev(BluetoothDevice device) {
		CtBluetoothDevice dev = null;

		for (CtBluetoothDevice ctDev : getCloneBondedList()) {
			if(ctDev.equals(device)) {
				dev = ctDev;
				CtUtilityLogger.d(TAG, "getBluetoothDeviceByBTDev() - in bonded list:"+device.getName());
				break;
			}
		}
		
		if (dev == null) {
			for (CtBluetoothDevice ctDev : getCloneScannedList()) {
				if (ctDev.equals(device)) {
					dev = ctDev;
					CtUtilityLogger.d(TAG, "getBluetoothDeviceByBTDev() - in scanned list:"+device.getName());
					break;
				}
			}
		}
		
		if (dev == null) {
			for (CtBluetoothDevice ctDev : getCloneFilteredList()) {
				if (ctDev.equals(device)) {
					dev = ctDev;
					CtUtilityLogger.d(TAG, "getBluetoothDeviceByBTDev() - in filtered list:"+device.getName());
					break;
				}
			}
		}
		return dev;
	}

	/**
	 * Returns the first connected bonded device; PushConnectedDeviceToHead keeps a connected
	 * device at index 0, so this is normally the head of the list.
	 */
	public CtBluetoothDevice getConnectedBluetoothDevice() {
		CtBluetoothDevice dev = null;
		for (CtBluetoothDevice ctdev : getCloneBondedList()) {
			if(ctdev.isConnected()) {
				dev = ctdev;
				break;
			}
		}
		return dev;
	}

	/**
	 * If the bonded list is still empty (for example before the background load ends), the
	 * adapter's bonded set is read here on the calling thread, then the first device with a
	 * connected media link is returned, or null.
	 */
	public CtBluetoothDevice getConnectedMediaBluetoothDevice() {
		CtBluetoothDevice dev = null;
		ArrayList<CtBluetoothDevice> devArray = getCloneBondedList();
		if(devArray.size() <= 0) {
			CtUtilityLogger.d(TAG, "Bonded device list size 0");
			Set<BluetoothDevice> btDevSet = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
			for(BluetoothDevice dev1 : btDevSet) {
				if(!devArray.contains(dev1)) {
					CtUtilityLogger.d(TAG, dev1.getName());
					// Goes through the category filter, so devices outside the mask end up in the
					// filtered list and are not searched below.
					addBondedBluetoothDevice(dev1);	
				}
			}
			
			devArray = getCloneBondedList();
			CtUtilityLogger.d(TAG, "Bonded device list size "+devArray.size());
		}
		for (CtBluetoothDevice ctdev : devArray) {
			if(ctdev.isConnectedMedia()) {
				dev = ctdev;
				break;
			}
		}
		return dev;
	}

	/**
	 * Loads bonded devices on a new thread through run() and always returns false; the real result
	 * arrives later as DEVICE_LIST_UPDATE.
	 */
	public boolean updateBondedBluetoothDevice() {
		new Thread(this).start();
		return false;
	}

	/**
	 * A device stays in the main lists if it matches any category whose bit is set in
	 * m_filterMask, checked audio, then handphone, then computer. Example: mask 1 and a handphone
	 * gives false, so the device goes to the filtered list; mask 0 filters out every device.
	 */
	private boolean isUnfilteredDevice(CtBluetoothDevice device) {
		boolean unfiltered = false;

		if((m_filterMask & FILTER_MASK_AUDIO) != 0) {
			unfiltered = device.isAudioDevice();
		}

		if(unfiltered == false) {
			if((m_filterMask & FILTER_MASK_HANDPHONE) != 0) {
				unfiltered = device.isHandphone();
			}
		}

		if(unfiltered == false) {
			if((m_filterMask & FILTER_MASK_COMPUTER) != 0) {
				unfiltered = device.isComputer();
			}
		}

		return unfiltered;
	}

	private boolean addBondedBluetoothDevice(BluetoothDevice deviceToAdd) {
		CtBluetoothDevice device = new CtBluetoothDevice(deviceToAdd, m_context);
		return addBondedCtBluetoothDevice(device);
	}

	/**
	 * Adds a bonded device once, recognised by equals. A connected device goes to the head and
	 * others go to the end, and a device outside the mask goes to the filtered list instead. Only
	 * a new bonded entry counts as a new listing; it is then removed from the scanned list (which
	 * notifies observers) and from the filtered list.
	 */
	private boolean addBondedCtBluetoothDevice(CtBluetoothDevice device) {
		boolean isInList = false;
		boolean newListing = false;

		if(isUnfilteredDevice(device)) {

			synchronized(m_bluetoothDeviceListBonded) {

				for(int i = 0; i < m_bluetoothDeviceListBonded.size(); i++) {
					if(m_bluetoothDeviceListBonded.get(i).equals(device)) {
						isInList = true;
						break;
					}
				}

				if(isInList == false) {
					if(device.isConnected()) {
						// Putting a connected device at index 0 keeps the same order
						// PushConnectedDeviceToHead maintains.
						m_bluetoothDeviceListBonded.add(0, device);
						newListing = true;
					} else {
						newListing = m_bluetoothDeviceListBonded.add(device);
					}

					if(newListing == true) {
						m_numBondedDevice++;
					}
				}
			}
		} else {
			synchronized(m_bluetoothDeviceListFiltered) {
				for(int i = 0; i < m_bluetoothDeviceListFiltered.size(); i++) {
					if(m_bluetoothDeviceListFiltered.get(i).equals(device)) {
						isInList = true;
						break;
					}
				}

				if(isInList == false) {
					m_bluetoothDeviceListFiltered.add(device);
				}
			}
		}

		// Removal runs outside the bonded lock; the bonded and scanned locks are never held
		// together here.
		if(newListing) {
			removeScannedBluetoothDevice(device.getBluetoothDevice(), true);
			removeFilteredBluetoothDevice(device);
		}

		return newListing;
	}

	/**
	 * Removes only the first match and sends DEVICE_LIST_UPDATE only when something was removed
	 * and someone is listening; returns whether a device was removed.
	 */
	private boolean removeBondedBluetoothDevice(BluetoothDevice deviceToRemove) {
		boolean deviceRemoved = false;

		CtUtilityLogger.v(TAG, "removeBondedBluetoothDevice()");

		synchronized (m_bluetoothDeviceListBonded) {
		    for(int i = 0; i < m_bluetoothDeviceListBonded.size(); i++) {
		        if(m_bluetoothDeviceListBonded.get(i).equals(deviceToRemove)) {
		            m_bluetoothDeviceListBonded.remove(i);
		            m_numBondedDevice--;
		            deviceRemoved = true;
		            break;
		        }
		    }
		}

		if(deviceRemoved == true && countObservers() > 0) {
			giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_LIST_UPDATE, null);
		}

		return deviceRemoved;
	}

	private void removeFilteredBluetoothDevice(CtBluetoothDevice deviceToRemove) {
		synchronized (m_bluetoothDeviceListFiltered) {
			for(int i = 0; i < m_bluetoothDeviceListFiltered.size(); i++) {
				if (m_bluetoothDeviceListFiltered.get(i).equals(deviceToRemove)) {
				    m_bluetoothDeviceListFiltered.remove(i);
				    break;
				}
			}
		}
	}

	/**
	 * A new wrapper is built for every sighting. If the device is already bonded or scanned, only
	 * DEVICE_NAME_CHANGED is sent with the existing object and its current name, and the new RSSI
	 * is dropped with the unused wrapper. A new device is appended to the scanned list and
	 * announced with NEW_DEVICE_FOUND. A device outside the mask is kept in the filtered list
	 * without any notification.
	 */
	private boolean addScannedBluetoothDevice(BluetoothDevice newDevice, boolean addRssi, short rssiValue) {
		boolean isInList = false;
		boolean newListing = false;

		CtUtilityLogger.v(TAG, "addScannedBluetoothDevice()");

		CtBluetoothDevice device = new CtBluetoothDevice(newDevice, m_context);

		if(addRssi) {
			device.setRSSIvalue(rssiValue);
		}

		if(isUnfilteredDevice(device)) {

			// Checking the bonded snapshot first keeps a bonded device from also being listed as
			// scanned when discovery reports it.
			ArrayList<CtBluetoothDevice> currentList = getCloneBondedList();
			for(int i = 0; i < currentList.size(); i++) {
				CtBluetoothDevice existingDev = currentList.get(i);
				if(existingDev.equals(newDevice)) {
					isInList = true;
					CtUtilityLogger.v(TAG, "addScannedBluetoothDevice() - already in bonded list");

					/*
					 * update remote device name for bonded list
					 */				
					Object[] args = new Object[2];
					args[0] = existingDev;
					args[1] = existingDev.getFriendlyName();
					giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_NAME_CHANGED, args);
					break;
				}
			}

			if(isInList == false) {
				currentList = getCloneScannedList();
				for(int i = 0; i < currentList.size(); i++) {
					CtBluetoothDevice existingDev = currentList.get(i);
					if(existingDev.equals(newDevice)) {
						isInList = true;
						CtUtilityLogger.v(TAG, "addScannedBluetoothDevice() - already in scanned list");
						/*
						 * update remote device name for scanned list
						 */				
						Object[] args = new Object[2];
						args[0] = existingDev;
						args[1] = existingDev.getFriendlyName();
						giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_NAME_CHANGED, args);
						break;
					}
				}

			}

			if(isInList == false) {
				synchronized (m_bluetoothDeviceListScanned) {
					newListing = m_bluetoothDeviceListScanned.add(device);
					if(newListing == true) {
						m_numScannedDevice++;
					}
				}

				if(newListing && countObservers() > 0) {

					Object[] args = new Object[1];
					args[0] = device;
					giveNotification(CtBluetoothDeviceManagerEvents.NEW_DEVICE_FOUND, args);

				}
			}

		} else {
			synchronized(m_bluetoothDeviceListFiltered) {
				for(int i = 0; i < m_bluetoothDeviceListFiltered.size(); i++) {
					if(m_bluetoothDeviceListFiltered.get(i).equals(newDevice)) {
						isInList = true;
						CtUtilityLogger.v(TAG, "addScannedBluetoothDevice() - already in filtered list");
						break;
					}
				}

				if(isInList == false) {
					for(int i = 0; i < m_bluetoothDeviceListFiltered.size(); i++) {
						if(m_bluetoothDeviceListFiltered.get(i).equals(newDevice)) {
							isInList = true;
							CtUtilityLogger.v(TAG, "addScannedBluetoothDevice() - already in filtered list");
							break;
						}
					}
				}

				if(isInList == false) {
					m_bluetoothDeviceListFiltered.add(device);
				}
			}
		}

		return newListing;
	}

	/**
	 * ArrayList.remove(int) throws IndexOutOfBoundsException for a bad index instead of returning
	 * null, so callers must pass a valid position.
	 */
	private boolean removeScannedBluetoothDevice(int deviceIndex, boolean updateObservers) {
		boolean deviceRemoved = false;

		CtUtilityLogger.v(TAG, "removeScannedBluetoothDevice() - index");

		synchronized (m_bluetoothDeviceListScanned) {

			if(m_bluetoothDeviceListScanned.remove(deviceIndex) != null) {
				deviceRemoved = true;
			}

			if(deviceRemoved == true) {
				m_numScannedDevice--;
			}
		}

		if(updateObservers && deviceRemoved == true && countObservers() > 0) {
			giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_LIST_UPDATE, null);
		}

		return deviceRemoved;
	}

	/**
	 * Removes the first entry equal to the platform device; the notification is optional, so
	 * callers that are about to send their own update can skip it.
	 */
	private boolean removeScannedBluetoothDevice(BluetoothDevice device, boolean updateObservers) {
		boolean deviceRemoved = false;

		CtUtilityLogger.v(TAG, "removeScannedBluetoothDevice()");

		synchronized (m_bluetoothDeviceListScanned) {
			for(int i = 0; i < m_bluetoothDeviceListScanned.size(); i++) {
				if(m_bluetoothDeviceListScanned.get(i).equals(device)) {
					m_bluetoothDeviceListScanned.remove(i);
					m_numScannedDevice--;
					deviceRemoved = true;
					break;
				}
			}
		}

		if(updateObservers && deviceRemoved == true && countObservers() > 0) {
			giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_LIST_UPDATE, null);
		}

		return deviceRemoved;
	}

	//resetScannedList clears the list of previously scanned devices
	private void resetScannedList() {
		// The count is reset under the same lock as the clear, so readers never see a count that
		// disagrees with the list.
		synchronized (m_bluetoothDeviceListScanned) {
			m_bluetoothDeviceListScanned.clear();
			m_numScannedDevice = 0;
		}
		if (countObservers() > 0) {
			giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_LIST_UPDATE, null);
		}
	}

	/**
	 * The scanned entry is removed silently first, so the later removal inside
	 * addBondedCtBluetoothDevice finds nothing and sends no second list update.
	 */
	void handleNewBondedDevice(CtBluetoothDevice device) {
		BluetoothDevice bt = device.getBluetoothDevice();

		/* remove from scanned list */
		this.removeScannedBluetoothDevice(bt, false);
		this.addBondedCtBluetoothDevice(device);
	}

	/**
	 * Applies the device's new state to the lists, then sends DEVICE_STATE_CHANGED if the device
	 * can still be found. For UNPAIRED that is only the case when it is also in the scanned or
	 * filtered list. A null device is ignored.
	 */
	void deviceStateChangeCallback(BluetoothDevice dev, int state) {
		if (dev != null) {
			switch (state) {
			case CtBluetoothDevice.STATE_UNPAIRED:
				CtUtilityLogger.i(TAG, "DEVICE_STATE_CHANGED " + dev.getName() + " is unpaired");
				removeBondedBluetoothDevice(dev);
				break;
			case CtBluetoothDevice.STATE_PAIRING:
				// Discovery is stopped when pairing begins; other states leave scanning alone.
				stopScan();
				break;
			case CtBluetoothDevice.STATE_PAIRED:
				CtUtilityLogger.i(TAG, "DEVICE_STATE_CHANGED " + dev.getName() + " is paired");
				// Moves the device from scanned to bonded; the scanned removal is silent because
				// adding to the bonded list already updates observers.
				removeScannedBluetoothDevice(dev, false);
				addBondedBluetoothDevice(dev);
				break;
			case CtBluetoothDevice.STATE_CONNECTED:
				CtUtilityLogger.i(TAG, "DEVICE_STATE_CHANGED " + dev.getName() + " is connected");
				PushConnectedDeviceToHead();
				break;
			default:
				break;
			}

			CtBluetoothDevice ctDev = getBluetoothDeviceByBTDev(dev);
			if (ctDev != null) {
				CtUtilityLogger.v(TAG, "DEVICE_STATE_CHANGED callback()");
				Object[] args = new Object[1];
				args[0] = ctDev;
				giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_STATE_CHANGED, args);
			}
		}
	}

	/**
	 * Forwards the error code only for devices this manager knows about; errors for unknown
	 * devices are dropped.
	 */
	void deviceStateChangeErrorCallback(BluetoothDevice dev, int errorCode) {
		if (dev != null) {
			CtBluetoothDevice ctDev = getBluetoothDeviceByBTDev(dev);

			if(ctDev != null) {
				CtUtilityLogger.v(TAG, "DEVICE_STATE_CHANGED_ERROR callback()");
				Object[] args = new Object[2];
				args[0] = ctDev;
				args[1] = errorCode;
				giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_STATE_CHANGED_ERROR, args);
			}
		}
	}
	
	/**
	 * Runs on a worker thread started by updateBondedBluetoothDevice, so observers get these
	 * notifications off the main thread. A null or empty bonded set still produces the list
	 * notifications, and adding an already-listed device does nothing, so running again is
	 * harmless.
	 */
	@Override
	public void run() {
		Set<BluetoothDevice> pairedDevices = m_bluetoothAdapter.getBondedDevices();

		if (pairedDevices != null) {
			if (pairedDevices.size() > 0) {
				for (BluetoothDevice device : pairedDevices) {
					/* add to list */
					addBondedBluetoothDevice(device);
				}
			}
		}
		if (m_isInit == false) {
			m_isInit = true;
			giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_LIST_INITIALIZED, null);
		}
		giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_LIST_UPDATE, null);
		CtUtilityLogger.i(TAG, "reinit list done()");

	}
	
	/*
	 * Broadcast Receiver Callback
	 */
	private final BroadcastReceiver m_Receiver = new BroadcastReceiver() {
		// Only pairing variant 0 starts the system pairing screen for the device; every other
		// variant, including the Integer.MIN_VALUE default for a missing extra, is ignored.
		public void pairDevice(Context context, BluetoothDevice device, int type) {
			switch (type) {
			/* Device pairing */
			case 0:
				{
					Intent pairingIntent = new Intent(
							"android.bluetooth.device.action.PAIRING_REQUEST");
					pairingIntent.putExtra(
							BluetoothDevice.EXTRA_DEVICE,
							device);
					pairingIntent.putExtra(
							"android.bluetooth.device.extra.PAIRING_VARIANT",
							type);
					/*
					 * The activity is started from a non-Activity
					 * context, so a new task is needed.
					 */
					pairingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(pairingIntent);
				}
				break;
			default:
				break;
			}
			return;
		}

		// Handles adapter connection-state changes only while the app is in the foreground. An
		// unknown device is first added to the scanned list (disconnected or disconnecting) or the
		// bonded list (connecting or connected), then looked up again. Known devices then react to
		// the state, and DEVICE_STATE_CHANGED is sent.
		private void onReceiveHoneyComb(Context context, Intent intent, String action) {
			if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (device != null && isAppInForeground(context)) {
					CtUtilityLogger.i(TAG, device.getName() + " ACTION_CONNECTION_STATE_CHANGED");
					int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);

					CtBluetoothDevice ctDev = getBluetoothDeviceByBTDev(device);
					if (ctDev == null) {
						switch(state) {
						// Missing extras default to STATE_DISCONNECTED, so such a broadcast for an
						// unknown device adds it as scanned.
						case BluetoothAdapter.STATE_DISCONNECTED:
						case BluetoothAdapter.STATE_DISCONNECTING:
							addScannedBluetoothDevice(device, false, (short)0);
							giveNotification(CtBluetoothDeviceManagerEvents.NEW_DEVICE_FOUND, null);
							break;
						case BluetoothAdapter.STATE_CONNECTING:
						case BluetoothAdapter.STATE_CONNECTED:
							addBondedBluetoothDevice(device);
							// Notifies the observer
							giveNotification(CtBluetoothDeviceManagerEvents.NEW_DEVICE_FOUND, null);
							break;
						default:
						}
						// Looked up again because the device may have gone to the filtered list
						// rather than the one intended; it is found there too.
						ctDev = getBluetoothDeviceByBTDev(device);
					}

					if (ctDev != null) {
						switch(state) {
						case BluetoothAdapter.STATE_DISCONNECTED:
							CtUtilityLogger.i(TAG, "STATE_DISCONNECTED");
							// Disconnect media profile
							ctDev.jobHandlerDisconnectMediaProfile();
							ctDev.jobHandlerDisconnectPhoneProfile();
							break;
						case BluetoothAdapter.STATE_CONNECTING:
							CtUtilityLogger.i(TAG, "STATE_CONNECTING");
							break;
						case BluetoothAdapter.STATE_CONNECTED:
							CtUtilityLogger.i(TAG, "STATE_CONNECTED");
							// Waits on another thread until the media link is up (or the wait
							// times out), then moves the device to the head of the list and
							// notifies from the main thread.
							notifyWhenDeviceReady(device, ctDev);
							break;
						case BluetoothAdapter.STATE_DISCONNECTING:
							CtUtilityLogger.i(TAG, "STATE_DISCONNECTING");
							ctDev.disconnectRfcomm();
							break;
						default:
						}
						
						Object[] args = new Object[1];
						args[0] = ctDev;
						giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_STATE_CHANGED, args);
					}
				}
			}
		}

		// Picks one branch per broadcast by action. The app-specific action names are built again
		// from the context on every call, and anything that matches none of them goes to
		// onReceiveHoneyComb on newer platforms.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// An RSSI of 0 is taken to mean the extra was missing, so a real reading of 0 is
				// not stored on the device.
				short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short)0);

				CtUtilityLogger.i(TAG, device.getName() + " found. rssi:" + rssi);

				// Add the name and address to an array adapter to show in a
				// ListView
				addScannedBluetoothDevice(device, (rssi != 0), rssi);
			} 
			else if (CtUtilityIntent.getAppSpecificIntent(context, "creative.ossrv.bluetooth.action.ACTION_PROFILE_UPDATE").equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				CtUtilityLogger.i(TAG, device.getName() + " profile updated");
				/*
				 * the index is looked up in the bonded list for bonded
				 * devices, otherwise in the scanned list
				 */
				Object[] args = new Object[2];

				args[0] = device;
				// The index is the position in the bonded list for a bonded device and in the
				// scanned list otherwise, or -1 when the device is in neither.
				args[1] = (device.getBondState() == BluetoothDevice.BOND_BONDED) ? getBondedDeviceIndex(device)
						: getScannedDeviceIndex(device);

				giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_PROFILE_UPDATE, args);
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				CtUtilityLogger.i(TAG, "State Changed.");
				// A missing extra gives Short.MIN_VALUE, which updateBluetoothState ignores.
				int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
						Short.MIN_VALUE);
				updateBluetoothState(state);
				// Aliases are refreshed on snapshots because the reload started by
				// updateBluetoothState may be changing the lists at the same time.
				if(state == BluetoothAdapter.STATE_ON) {
					for (CtBluetoothDevice dev : getCloneScannedList()) {
						dev.refreshAlias();
					}
					for (CtBluetoothDevice dev : getCloneBondedList()) {
						dev.refreshAlias();
					}
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				CtUtilityLogger.i(TAG, "Scan Discovery Started.");
				updateScanStatus(true);
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				CtUtilityLogger.i(TAG, "Scan Discovery Finished.");
				updateScanStatus(false);
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Only devices already in one of the lists are handled. The device is given the
				// new bond state first, so the bonded-list add and the connected test below see
				// it.
				CtBluetoothDevice ctDev = getBluetoothDeviceByBTDev(dev);
				
				CtUtilityLogger.d(TAG, dev.getName()+ " ACTION_BOND_STATE_CHANGED");
				if(ctDev != null) {
					int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Short.MIN_VALUE);
					ctDev.deviceBondedStateChange(state);

					CtUtilityLogger.d(TAG, dev.getName() + " bondState:" + state + " isConnected:" + ctDev.isConnected());
					if (ctDev.isConnected() == false)
						notifyWhenDeviceReady(dev, ctDev);

					if (state == BluetoothDevice.BOND_BONDED) {
						// True only when the device was newly added to the bonded list, which also
						// takes it out of the scanned and filtered lists.
						if (addBondedCtBluetoothDevice(ctDev)) {
							CtUtilityLogger.d(TAG, dev.getName() + " DEVICE_LIST_UPDATE notification");
							giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_LIST_UPDATE, null);
						}

						// notify the state change if already connected
						if(ctDev.isConnected()) {
							CtUtilityLogger.d(TAG, dev.getName() + " DEVICE_STATE_CHANGED notification");
							Object[] args = new Object[1];
							args[0] = ctDev;
							giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_STATE_CHANGED, args);
						}
					}
				}
			} else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Pairing requests for devices this manager has not listed do not start the
				// pairing screen.
				CtBluetoothDevice ctDevice = getBluetoothDeviceByBTDev(device);

				if(ctDevice != null) {
					final int type = intent
							.getIntExtra(
									"android.bluetooth.device.extra.PAIRING_VARIANT",
									Integer.MIN_VALUE);
					pairDevice(context, device, type);
					CtUtilityLogger.i(TAG, ctDevice.getName() + " pairing request variant:" + type);
				}
			} else if ("android.bluetooth.device.action.UUID".equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				CtBluetoothDevice ctDev = getBluetoothDeviceByBTDev(device);
				
				// UUIDs are applied only until the device reports its profiles ready; later UUID
				// broadcasts for it are ignored.
				if (ctDev != null && ctDev.isProfileReady() == false) {
					CtUtilityLogger.i(TAG, device.getName() + " uuid broadcast...");
					Parcelable[] uuidExtra = intent
							.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
					if (uuidExtra != null) {
						CtUtilityLogger.i(TAG, device.getName() + " uuid received:" + uuidExtra.length);
						ctDev.setProfileUuid(uuidExtra);
					}
				}
			} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) || CtUtilityIntent.getAppSpecificIntent(context, "com.fennolor.ossrv.bluetooth.intent.ACTION_DEVICE_CONNECTED").equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				CtUtilityLogger.i(TAG, device.getName() + " is connected thru action " + action);

				// A known device gets the delayed head-of-list update plus an immediate state
				// notification. An unknown one is added to the bonded (or filtered) list with no
				// state notification of its own.
				CtBluetoothDevice ctDev = getBluetoothDeviceByBTDev(device);
				if (ctDev != null) {
					notifyWhenDeviceReady(device, ctDev);
										
					Object[] args = new Object[1];
					args[0] = ctDev;
					giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_STATE_CHANGED, args);
				} else {
					CtUtilityLogger.i(TAG, device.getName() + " is not in bonded list. Add to list");
					addBondedBluetoothDevice(device);
				}
			} else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				CtUtilityLogger.i(TAG, device.getName() + " is disconnecting");
				// Only a notification; the device's profiles are not touched until the
				// disconnection itself arrives.
				CtBluetoothDevice ctDev = getBluetoothDeviceByBTDev(device);
				if (ctDev != null) {
					Object[] args = new Object[1];
					args[0] = ctDev;
					giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_STATE_CHANGED, args);
				}
			} else if ((BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action) || CtUtilityIntent.getAppSpecificIntent(context, "com.fennolor.ossrv.bluetooth.intent.ACTION_DEVICE_DISCONNECTED").equals(action))) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				CtUtilityLogger.i(TAG, device.getName() + " is disconnected");
				CtBluetoothDevice ctDev = getBluetoothDeviceByBTDev(device);
				if (ctDev != null) {
					// Both profiles are torn down before observers hear of the change, so the
					// state they read already reflects the disconnection.
					ctDev.jobHandlerDisconnectMediaProfile();
					ctDev.jobHandlerDisconnectPhoneProfile();

					Object[] args = new Object[1];
					args[0] = ctDev;
					giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_STATE_CHANGED, args);
				}
			} else if (BluetoothDevice.ACTION_NAME_CHANGED.equals(action) || CtUtilityIntent.getAppSpecificIntent(context, "creative.ossrv.bluetooth.action.ACTION_NAME_CHANGED").equals(action)) {
				
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// The name comes from the broadcast extra and may be null; it is passed on as it
				// is rather than read from the device.
				String name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
				CtBluetoothDevice ctDev = getBluetoothDeviceByBTDev(device);
				if (ctDev != null) {
					Object[] args = new Object[2];
					args[0] = ctDev;
					args[1] = name;
					giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_NAME_CHANGED, args);
				}
			} else if (CtUtilityIntent.getAppSpecificIntent(context, "com.fennolor.ossrv.bluetooth.intent.ACTION_REQUEST_ERROR").equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				CtBluetoothDevice ctDev = getBluetoothDeviceByBTDev(device);
				if (ctDev != null) {
					// The failed request code is passed to the device, with 0 when the extra is
					// missing.
					ctDev.handleBluetoothServiceError(intent.getIntExtra("com.fennolor.ossrv.bluetooth.intent.EXTRA_REQUEST", 0));
				}
			} else if (CtUtilityIntent.getAppSpecificIntent(context, "creative.ossrv.bluetooth.action.ACTION_AUDIO_DEVICE_IDENTIFIED").equals(action)) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				CtBluetoothDevice ctDev = getBluetoothDeviceByBTDev(device);
				if (ctDev != null) {
					// The device's category is tested against the mask again, so a device that now
					// matches moves into the bonded list and out of the scanned and filtered
					// lists. NEW_DEVICE_FOUND then goes out with no arguments, even if nothing
					// moved.
					addBondedCtBluetoothDevice(ctDev);
					// Notifies the observer
					giveNotification(CtBluetoothDeviceManagerEvents.NEW_DEVICE_FOUND, null);
				}
			} else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				onReceiveHoneyComb(context, intent, action);
			}
		}
	};
	
	/**
	 * Waits for the device off the main thread, then moves it to the head of the list and
	 * notifies its state on the main thread, where the receiver's other notifications run.
	 */
	private void notifyWhenDeviceReady(final BluetoothDevice dev, final CtBluetoothDevice ctDev) {
		// The handler is bound to the main looper, so the post below always runs on the main
		// thread whichever thread called this.
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		// A new thread is started on each call, so several connection broadcasts for one device
		// each start their own wait and each end in a notification.
		new Thread(new Runnable() {
			public void run() {
				waitForDeviceReady(dev, CALLBACK_WAIT_NUMWAITS);
				mainHandler.post(new Runnable() {
					public void run() {
						PushConnectedDeviceToHead();
						Object[] args = new Object[1];
						args[0] = ctDev;
						giveNotification(CtBluetoothDeviceManagerEvents.DEVICE_STATE_CHANGED, args);
					}
				});
			}
		}).start();
	}

	/**
	 * Sleeps 500 ms at a time for at most 6 rounds, about 3 s. It stops early only when maxWait
	 * equals CALLBACK_WAIT_NUMWAITS and the device's A2DP link reports connected; any other
	 * maxWait just sleeps the full time. It returns nothing, and an interrupt ends the wait
	 * silently, so the caller goes on either way.
	 */
	protected void waitForDeviceReady(BluetoothDevice dev, int maxWait) {
		int count = 0;
		boolean complete = false;

		try {
			// The loop is bounded by the constant, not by maxWait; maxWait only chooses which
			// readiness check runs.
			while (count < CALLBACK_WAIT_NUMWAITS) {
				CtUtilityLogger.i(TAG, "waitForDeviceReady - Loop:" + Integer.toString(count));
				Thread.sleep(CALLBACK_WAIT_PERWAIT_TIME);

				switch (maxWait) {
				/* handle wait off for AVRCP */
				case CALLBACK_WAIT_NUMWAITS:
					// The test runs after each sleep, so even a device that is already connected
					// causes at least one 500 ms delay.
					if (CtBluetoothA2dpHelper.isConnected(dev)) {
						complete = true;
					}
					break;
				}
				
				if(complete) {
					break;
				}
				count++;
			}
		} catch (java.lang.InterruptedException ex) {
		}
	}
	
	
}
