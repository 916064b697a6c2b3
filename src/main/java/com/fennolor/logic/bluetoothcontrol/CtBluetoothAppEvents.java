/*
 * Names the events the Bluetooth control logic sends its observers: enable and scan status, device
 * view updates, found devices, renames and state changes.
 */
package com.fennolor.logic.bluetoothcontrol;

/**
 * Events that CtBluetoothControlAppLogic gives to its observers, wrapped in a
 * CtBluetoothAppLogicCallbackWrapper with the event's parameters.
 */
public enum CtBluetoothAppEvents {
	UPDATE_BLUETOOTH_ENABLE_STATUS,
	UPDATE_BLUETOOTH_SCAN_STATUS,
	SHOW_DIALOG_RENAME_DEVICE,
	UPDATE_DEVICE_VIEW,
	REFRESH_DEVICE_VIEW,
	NEW_DEVICE_FOUND,
	DEVICE_BROADCAST_NAME_CHANGED,
	DEVICE_STATE_CHANGED
}
