/*
 * Names the events the Bluetooth device manager gives its observers: a device found, list and
 * profile updates, name and state changes, scanning and adapter state, and an RFCOMM input stream.
 */
package com.fennolor.ossrv.bluetooth;

/**
 * Events that CtBluetoothDeviceManager (and the device libraries above it) give to their observers,
 * wrapped in a CtBluetoothDeviceManagerCallbackWrapper with the event's arguments.
 */
public enum CtBluetoothDeviceManagerEvents {
    NEW_DEVICE_FOUND,
    SCAN_DEVICE_LIST_UPDATE,
    DEVICE_LIST_UPDATE,
    DEVICE_LIST_INITIALIZED,
    DEVICE_PROFILE_UPDATE,
    DEVICE_NAME_CHANGED,
    DEVICE_STATE_CHANGED,
    DEVICE_STATE_CHANGED_ERROR,
    SCANNING_STATE_CHANGED,
    BT_STATE_CHANGED,
    DEVICE_RFCOMM_INPUTSTREAM
}
