/*
 * The constructor fetches the logic singleton, initialises it and subscribes mObserver; every
 * later event passes through handleEvent, which fans it out to a snapshot of the registered
 * listeners. The instance lock guards the listener list only while it is changed or copied, never
 * while a callback runs; mFoundAddresses has a lock of its own. Every device getter returns a new
 * BluetoothDevice wrapper per call, or null when the logic has no such device.
 */
package com.fennolor.central.x7;

import android.content.Context;

import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.logic.bluetoothcontrol.CtBluetoothAppEvents;
import com.fennolor.logic.bluetoothcontrol.CtBluetoothAppLogicCallbackWrapper;
import com.fennolor.logic.bluetoothcontrol.CtBluetoothControlAppLogic;
import com.fennolor.ossrv.bluetooth.CtBluetoothDevice;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

/**
 * The app's view of the Bluetooth devices: wraps CtBluetoothControlAppLogic and turns its
 * CtBluetoothAppEvents into Listener callbacks. Listeners are called on the logic's event thread.
 */
public class BluetoothDeviceManager {

    private static final String TAG = "BluetoothDeviceManager";

    public enum BluetoothEnableState {
        Disabled, Enabling, Enabled, Disabling
    }

    /**
     * Callbacks carry only the arguments shown, so listeners read any other state back from the
     * manager.
     */
    public interface Listener {
        void onEnableChanged();
        void onScanningStatusChanged(boolean isScanning);
        void onDeviceListChanged();
        void onDeviceNameChanged(BluetoothDevice device);
        void onSelectionChanged();
        void onDeviceFound(BluetoothDevice device, boolean isNewDevice);
    }

    private final CtBluetoothControlAppLogic mLogic;
    /**
     * addListener refuses duplicates, so a listener added twice is still called once per event.
     */
    private final LinkedList<Listener> mListeners = new LinkedList<Listener>();
    /** Addresses reported through onDeviceFound since the last scan was started. */
    private final HashSet<String> mFoundAddresses = new HashSet<String>();

    /**
     * Notifications from the logic that are not callback wrappers are ignored.
     */
    private final Observer mObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (data instanceof CtBluetoothAppLogicCallbackWrapper) {
                handleEvent((CtBluetoothAppLogicCallbackWrapper) data);
            }
        }
    };

    public BluetoothDeviceManager(Context context) {
        // Every manager built shares the same logic instance and adds its own observer to it; no
        // code here removes that observer.
        mLogic = CtBluetoothControlAppLogic.instance();
        mLogic.init(context);
        mLogic.addObserver(mObserver);
    }

    public synchronized void addListener(Listener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public synchronized void removeListener(Listener listener) {
        // Removing a listener that was never added has no effect.
        mListeners.remove(listener);
    }

    public synchronized void cleanupListeners() {
        CtUtilityLogger.v(TAG, "cleanupListeners()");
        ListenersChecker.check(TAG, mListeners);
        // After this no screen receives events until it adds its listener again.
        mListeners.clear();
    }

    /** Copied so that a listener may remove itself inside its callback. */
    private synchronized LinkedList<Listener> listeners() {
        return new LinkedList<Listener>(mListeners);
    }

    /** Pushes the current enable and scan states to the listeners and refreshes the paired list. */
    public void enableNotifications() {
        mLogic.onResume();
    }

    /** Stops a running scan while no screen shows the devices. */
    public void disableNotifications() {
        mLogic.onPause();
    }

    public BluetoothEnableState getBluetoothEnableState() {
        // The logic's integer states are folded into the enum; any value other than the three
        // named ones reads as Disabled.
        switch (mLogic.getEnabledState()) {
            case CtBluetoothControlAppLogic.BLUETOOTH_STATE_ENABLING:
                return BluetoothEnableState.Enabling;
            case CtBluetoothControlAppLogic.BLUETOOTH_STATE_ENABLED:
                return BluetoothEnableState.Enabled;
            case CtBluetoothControlAppLogic.BLUETOOTH_STATE_DISABLING:
                return BluetoothEnableState.Disabling;
            default:
                return BluetoothEnableState.Disabled;
        }
    }

    public void toggleBluetoothEnable() {
        mLogic.handleBluetoothEnableButton();
    }

    public void scanDevices() {
        // Clearing first makes every device reported in the new scan count as new again.
        synchronized (mFoundAddresses) {
            mFoundAddresses.clear();
        }
        mLogic.setScanState(true);
    }

    public void setScanState(boolean scan) {
        // Unlike scanDevices, this leaves the found set alone, so a scan started here reports
        // devices already seen as not new.
        mLogic.setScanState(scan);
    }

    /** Paired devices first, then the scanned ones. */
    public int numDevices() {
        return mLogic.getNumDevice();
    }

    public BluetoothDevice getDevice(int index) {
        return wrap(mLogic.enumDevice(index));
    }

    public int numPairedDevices() {
        return mLogic.getNumBondedDevice();
    }

    public BluetoothDevice getPairedDevice(int index) {
        return wrap(mLogic.getBondedDevice(index));
    }

    public BluetoothDevice getDeviceByAddress(String address) {
        return wrap(mLogic.getDeviceByAddress(address));
    }

    public BluetoothDevice getConnectedDevice() {
        return wrap(mLogic.getConnectedDevice());
    }

    public BluetoothDevice getConnectedMediaDevice() {
        return wrap(mLogic.getConnectedMediaDevice());
    }

    public void notifyDeviceNameChanged(BluetoothDevice device) {
        for (Listener listener : listeners()) {
            listener.onDeviceNameChanged(device);
        }
    }

    private static BluetoothDevice wrap(CtBluetoothDevice device) {
        // Each call creates a new wrapper, so two wrappers of one device are distinct objects.
        return (device == null) ? null : new BluetoothDevice(device);
    }

    private void notifyDeviceFound(CtBluetoothDevice device) {
        boolean isNew;
        synchronized (mFoundAddresses) {
            // add returns false for an address already seen since the last scanDevices, and that
            // becomes isNewDevice false.
            isNew = mFoundAddresses.add(device.getAddress());
        }
        // One wrapper is created per event and handed to every listener.
        BluetoothDevice found = wrap(device);
        for (Listener listener : listeners()) {
            listener.onDeviceFound(found, isNew);
        }
    }

    private void handleEvent(CtBluetoothAppLogicCallbackWrapper wrapper) {
        switch (wrapper.getEvent()) {
            case UPDATE_BLUETOOTH_ENABLE_STATUS:
                for (Listener listener : listeners()) {
                    listener.onEnableChanged();
                }
                break;
            case UPDATE_BLUETOOTH_SCAN_STATUS:
                // The scanning state is read once, so every listener gets the same value.
                boolean scanning = mLogic.getScanningState();
                for (Listener listener : listeners()) {
                    listener.onScanningStatusChanged(scanning);
                }
                break;
            case NEW_DEVICE_FOUND: {
                // Listeners hear of the list change before onDeviceFound is sent for the same
                // device.
                for (Listener listener : listeners()) {
                    listener.onDeviceListChanged();
                }
                CtBluetoothDevice device = (CtBluetoothDevice) wrapper.getParam(0);
                if (device != null) {
                    notifyDeviceFound(device);
                }
                break;
            }
            case DEVICE_BROADCAST_NAME_CHANGED: {
                // Also sent when a scan finds a device that is already listed.
                CtBluetoothDevice device = (CtBluetoothDevice) wrapper.getParam(0);
                if (device != null) {
                    notifyDeviceNameChanged(wrap(device));
                    // Outside a scan this event is only a rename. During a scan it also counts as
                    // a find, and the found set then decides whether the device is new.
                    if (mLogic.getScanningState()) {
                        notifyDeviceFound(device);
                    }
                }
                break;
            }
            case DEVICE_STATE_CHANGED:
                // Each listener gets both calls, list first, before the next listener is called.
                for (Listener listener : listeners()) {
                    listener.onDeviceListChanged();
                    listener.onSelectionChanged();
                }
                break;
            case REFRESH_DEVICE_VIEW:
            case UPDATE_DEVICE_VIEW:
                for (Listener listener : listeners()) {
                    listener.onDeviceListChanged();
                }
                break;
            // Other events from the logic are not forwarded.
            default:
                break;
        }
    }
}
