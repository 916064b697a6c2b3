/*
 * Receives service broadcasts whose string extras describe connection changes and data events, and
 * routes them by address. A CONNECTION_EVENT is logged, and for a USB address it is passed to
 * UsbDataBroadcast as connected or disconnected. A CALLBACK_EVENT with a TYPE is logged, and a
 * RECEIVED payload goes to dataReceived. dataReceived sends Bluetooth data to
 * VirtualBluetoothSocket and USB data to UsbDataBroadcast. One intent may carry both kinds of
 * extras, and both are handled.
 */
package com.fennolor.ossrv.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fennolor.lib.utility.CtUtilityLogger;

/**
 * Handle data broadcast from service
 */
public class DeviceBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "DeviceBroadcastReceiver";

    /**
     * Connection state
     */
    public enum CONNECTION_STATE {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        /**
         * onReceive has no branch for this name, so a RUNNING connection event is skipped.
         */
        RUNNING;
    }

    public enum CALLBACK_EVENT {
        SENT,
        RECEIVED;
    }

    /**
     * Connection types differentiate USB and Bluetooth connections.
     */
    private enum ConnectionType {
        NONE,
        BLUETOOTH,
        USB;
    }

    /**
     * Based on the address of the connection, figure out whether it is USB (address starts with USB)
     * or Bluetooth.
     *
     * @param address
     *
     * @return connection type
     */
    private static ConnectionType getConnectionType(final String address) {
        ConnectionType type = ConnectionType.NONE;

        // The address must be longer than three characters, so "USB1" gives USB but exactly "USB"
        // falls to BLUETOOTH. Any other non-null address counts as BLUETOOTH, so NONE is never
        // returned. A null address would throw here; onReceive checks for null first.
        if (address.length() > 3 && address.substring(0, 3).equals("USB")) {
            type = ConnectionType.USB;
        } else {
            type = ConnectionType.BLUETOOTH;
        }
        return type;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        String connectionEvent = intent.getStringExtra("CONNECTION_EVENT");
        String address = intent.getStringExtra("ADDRESS");

        // Names are matched case-insensitively, so "connected" matches CONNECTED.
        if (connectionEvent != null && address != null) {

            if (connectionEvent.equalsIgnoreCase(CONNECTION_STATE.CONNECTED.name())) {
                CtUtilityLogger.d(TAG, "Device connected: address-> " + address);

                // Bluetooth connections are only logged; only USB ones are announced to observers.
                if (getConnectionType(address) == ConnectionType.USB) {
                    UsbDataBroadcast.instance().deviceConnected(address);
                }

            } else if (connectionEvent.equalsIgnoreCase(CONNECTION_STATE.CONNECTING.name())) {
                CtUtilityLogger.d(TAG, "Device connecting: address-> " + address);

            } else if (connectionEvent.equalsIgnoreCase(CONNECTION_STATE.DISCONNECTED.name())) {

                CtUtilityLogger.d(TAG, "Device disconnected: address-> " + address);

                if (getConnectionType(address) == ConnectionType.USB) {
                    UsbDataBroadcast.instance().deviceDisconnected(address);
                }
            }
        }

        // Get extra data included in the Intent
        String callBackEvent = intent.getStringExtra("CALLBACK_EVENT");
        // address is the ADDRESS extra read above, reused here for data events.
        String type = intent.getStringExtra("TYPE");

        // Skip if not a data event
        if (callBackEvent == null || address == null || type == null) {
            return;
        }

        // Only RECEIVED forwards the payload. SENT, RECEIVED_RAW and TIMEOUT only log, and any
        // other TYPE is ignored.
        if (type.equalsIgnoreCase("SENT")) {
            CtUtilityLogger.d(TAG, "Command sent:" + callBackEvent);
        } else if (type.equalsIgnoreCase("RECEIVED")) {
            CtUtilityLogger.d(TAG, "RECEIVED from address:" + address + " message:" + callBackEvent);
            dataReceived(address, callBackEvent);
        } else if (type.equalsIgnoreCase("RECEIVED_RAW")) {
            CtUtilityLogger.d(TAG, "RECEIVED_RAW from address:" + address + " message:" + callBackEvent);

        } else if (type.equalsIgnoreCase("TIMEOUT")) {
            CtUtilityLogger.d(TAG, "TIMEOUT from address:" + address + " message:" + callBackEvent);
        }
    }

    /**
     * Received data from service.
     *
     * @param address
     * @param message
     */
    void dataReceived(final String address, final String message) {

        // The static getConnectionType is called through this, which resolves the same way. From
        // onReceive the address is always non-null. The default branch covers NONE, which
        // getConnectionType does not return.
        ConnectionType type = this.getConnectionType(address);

        switch (type) {
            case BLUETOOTH:
                VirtualBluetoothSocket.add(address, message);
                break;

            case USB:
                UsbDataBroadcast.instance().dataReceived(address, message);
                break;
            default:
                break;
        }

    }
}
