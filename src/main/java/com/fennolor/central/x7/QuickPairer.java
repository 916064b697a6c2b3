package com.fennolor.central.x7;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.LinkedList;

/**
 * State machine that enables Bluetooth if needed, scans, then pairs or connects the first
 * supported device it sees. State moves forward only through the listener callbacks, and every
 * change is pushed to listeners via notifyStateChanged().
 */
public class QuickPairer {

	/**
	 * Idle State 
	 * Transite to: QUICK_PAIR_STATE_BT_ENABLING, or
	 * 				QUICK_PAIR_STATE_STARTING_DETECTION
	 */
	public static final int QUICK_PAIR_STATE_IDLE = 0;
	
	/**
	 * BT enabling in progress
	 * Transite to: QUICK_PAIR_STATE_STARTING_DETECTION
	 */
	public static final int QUICK_PAIR_STATE_BT_ENABLING = 1;
	
	/**
	 * Accumulate BluetoothDeviceManager state change notification upon scan started
	 * Transite to: QUICK_PAIR_STATE_DETECTING
	 */
	public static final int QUICK_PAIR_STATE_STARTING_DETECTION = 2;
	
	/**
	 * Detect SBX spin
	 * Transite to: QUICK_PAIR_STATE_PAIRING, 
	 * 				QUICK_PAIR_STATE_CONNECTING, or 
	 * 				QUICK_PAIR_STATE_NOT_FOUND
	 */
	public static final int QUICK_PAIR_STATE_DETECTING = 3;
	
	/**
	 * Accumulate BluetoothDeviceManager state change notification upon SBX found
	 * Transite to: QUICK_PAIR_STATE_CONNECTING, or
	 * 				QUICK_PAIR_STATE_FINISH
	 */
	public static final int QUICK_PAIR_STATE_PAIRING = 4;
	
	/**
	 * Bluetooth connection in progress
	 * Transite to: QUICK_PAIR_STATE_FINISH
	 */
	public static final int QUICK_PAIR_STATE_CONNECTING = 5;
	
	/**
	 * SBX device not found
	 */
	public static final int QUICK_PAIR_STATE_NOT_FOUND = 6;
	
	/**
	 * Bluetooth enabled and connected
	 */
	public static final int QUICK_PAIR_STATE_FINISH = 7;
	
	private BluetoothDeviceManager mDeviceManager = null;
	private int mQuickPairState = QUICK_PAIR_STATE_IDLE;
	
	private String mQuickPairDevAddress = null; 
	
	public QuickPairer(BluetoothDeviceManager deviceManager) {
		mDeviceManager = deviceManager;
	}
	
	public int getState() {
		return mQuickPairState;
	}
	
	public void doQuickPair() {
		
		// Reset before registering, so a repeated call starts clean. addListener is called on
		// every run, so the manager must tolerate adding the same listener twice.
		mQuickPairDevAddress = null;
		mQuickPairState = QUICK_PAIR_STATE_IDLE;
		mDeviceManager.addListener(mBTMgrListener);
		
		// Any enable state other than Enabled or Disabled leaves the state at IDLE.
		// onEnableChanged then starts enabling once the adapter reports Disabled.
		if ( mDeviceManager.getBluetoothEnableState() == BluetoothDeviceManager.BluetoothEnableState.Enabled) {
			mQuickPairState = QUICK_PAIR_STATE_STARTING_DETECTION;
			notifyStateChanged();
			mDeviceManager.scanDevices();			
		} else if ( mDeviceManager.getBluetoothEnableState() == BluetoothDeviceManager.BluetoothEnableState.Disabled)
		{
			mQuickPairState = QUICK_PAIR_STATE_BT_ENABLING;
			notifyStateChanged();
			
			mDeviceManager.toggleBluetoothEnable();
		}
	}
	
	private LinkedList<Listener> mListeners = new LinkedList<QuickPairer.Listener>();
	
	/**
	 * Quick Pairer's Quick Pair result listener
	 */
	public interface Listener { 
		
		/**
		 * Event notifies for Quick Pairer' Quick Pair state changes
		 */
		public void onStateChanged(int state);
		
	}
	
	public void addListener(Listener l) {
		if (!mListeners.contains(l)) {
			mListeners.add(l);
		}
	}
	
	public void removeListener(Listener l) {
		if ( mListeners.contains(l))
			mListeners.remove(l);
	}
	
	private void notifyStateChanged() {
		// Copied once so every listener gets the same value, even if one of them triggers a
		// further state change.
		int state = mQuickPairState; //dup state
		for (Listener l: mListeners) {
			l.onStateChanged(state);
		}
	}
	
	final BluetoothDeviceManager.Listener mBTMgrListener =
			new BluetoothDeviceManager.Listener() {
		
		@Override
		public void onEnableChanged() {
			
			// Detect BT enable changed upon BT enabling
			CtUtilityLogger.v(TAG,  "onEnableChanged" );
			// The state check keeps enable changes made outside a quick pair, or after it, from
			// starting a scan.
			if ( mDeviceManager.getBluetoothEnableState() == BluetoothDeviceManager.BluetoothEnableState.Enabled && 
					mQuickPairState == QUICK_PAIR_STATE_BT_ENABLING ) {
				mQuickPairState = QUICK_PAIR_STATE_STARTING_DETECTION;
				notifyStateChanged();
				mDeviceManager.scanDevices();
			} else if ( mDeviceManager.getBluetoothEnableState() == BluetoothDeviceManager.BluetoothEnableState.Disabled && 
					mQuickPairState == QUICK_PAIR_STATE_IDLE ) {
				// Trigger Bluetooth enabling upon BT disabled in IDLE state
				mQuickPairState = QUICK_PAIR_STATE_BT_ENABLING;
				notifyStateChanged();
				CtUtilityLogger.v(TAG, "Enable BT...");
				mDeviceManager.toggleBluetoothEnable();
			}
		}
		
		@Override
		public void onScanningStatusChanged(boolean scannging) {
			
			CtUtilityLogger.v(TAG, "onScanningStatusChanged:" + scannging + " state:" + mQuickPairState);
			// Scanning stopped while still DETECTING means no supported device was found. This is
			// terminal; nothing restarts the scan.
			if ( !scannging && mQuickPairState == QUICK_PAIR_STATE_DETECTING ) {
				CtUtilityLogger.v(TAG, "SBX not found!");
				// Detect spin without scanning next-spin
				mQuickPairState = QUICK_PAIR_STATE_NOT_FOUND;
				notifyStateChanged();
			} else if ( scannging && mQuickPairState == QUICK_PAIR_STATE_STARTING_DETECTION ) {
				CtUtilityLogger.v(TAG, "Scanning Starts...");
				mQuickPairState = QUICK_PAIR_STATE_DETECTING;
				notifyStateChanged();
			}
		}
		@Override
		public void onDeviceListChanged() {
			
			CtUtilityLogger.v(TAG, "onDeviceListChanged state:" + mQuickPairState);
			if ( mQuickPairState == QUICK_PAIR_STATE_DETECTING ) {
				int devCount = mDeviceManager.numDevices();
				if ( devCount > 0 ) {
					// Only the newest entry is checked, on the assumption that the last one in the
					// list is the latest found.
					BluetoothDevice dev = mDeviceManager.getDevice(devCount-1);
					// Unpaired supported devices go through pair(). Already-paired ones are left
					// to onDeviceFound, which uses connect().
					if ( !dev.isPaired() && 
							SBCentralConfig.instance().isDeviceSupported(dev.deviceBroadcastName()) ) {
						CtUtilityLogger.v(TAG, "QUICK_PAIR_STATE_PAIRING - rssiValue:" + dev.getRSSIvalue());
						mQuickPairState = QUICK_PAIR_STATE_PAIRING;
						notifyStateChanged();
						mQuickPairDevAddress = dev.deviceAddress();
						dev.pair();
					}
				}
			} else if ( mQuickPairState == QUICK_PAIR_STATE_PAIRING ) {
				CtUtilityLogger.v(TAG, "dev address:" + mQuickPairDevAddress + " state:" + mQuickPairState);
				BluetoothDevice dev = mDeviceManager.getDeviceByAddress(mQuickPairDevAddress);
				// A missing device or pairing still in progress leaves the state in PAIRING until
				// a later list change.
				if ( dev != null && dev.isPaired() ) {
					if ( !dev.isConnected() ) {
						mQuickPairState = QUICK_PAIR_STATE_CONNECTING;
						notifyStateChanged();
					} else {
						mQuickPairState = QUICK_PAIR_STATE_FINISH;
						notifyStateChanged();
						//stop listening to further callback event.
						mDeviceManager.removeListener(this);
						mQuickPairDevAddress = null;
					}
				}
			} else if (mQuickPairState == QUICK_PAIR_STATE_CONNECTING) {
				BluetoothDevice dev = mDeviceManager.getDeviceByAddress(mQuickPairDevAddress);
				
				if ( dev != null && dev.isConnected() ) {
					mQuickPairState = QUICK_PAIR_STATE_FINISH;
					notifyStateChanged();
					//stop listening to further callback event.
					mDeviceManager.removeListener(this);
					mQuickPairDevAddress = null;
				}
			}
		}
		
		@Override
		public void onDeviceNameChanged(BluetoothDevice dev) {
			CtUtilityLogger.v(TAG, "onDeviceNameChanged");
		}
		
		@Override
		public void onSelectionChanged() {
			// always follow the last found available spin
			CtUtilityLogger.v(TAG, "onSelectionChanged");
		}
		
		@Override
		public void onDeviceFound(BluetoothDevice dev, boolean firstTime) {
			CtUtilityLogger.v(TAG, "onDeviceFound");
			// firstTime keeps a device reported again from restarting the connect.
			if ( mQuickPairState == QUICK_PAIR_STATE_DETECTING && firstTime && dev.isPaired()
					&& SBCentralConfig.instance().isDeviceSupported(dev.deviceBroadcastName()) ) {
				// connect after finding available spin 
				mQuickPairState = QUICK_PAIR_STATE_CONNECTING;
				notifyStateChanged();
				mQuickPairDevAddress = dev.deviceAddress();
				
				//use connect() instead of pair() if available spin is already paired
				dev.connect();
			}
		}
		
	};
	
	/**
	 * Cancel ongoing Quick-Pair process.
	 */
	public void cancel() {
		// Stops scanning and stops listening, so a cancelled pair neither goes on (an enable
		// finishing later would start a scan) nor reports further states.
		mDeviceManager.removeListener(mBTMgrListener);
		mDeviceManager.setScanState(false);
	}
	
	private static final String TAG = "QuickPairer";
}
