package com.fennolor.ossrv.bluetooth;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.Observable;

/**
 * Singleton class to broadcast USB data to any context.
 */
public class UsbDataBroadcast extends Observable {

    /**
     * Events
     */
    public enum Event {
        CONNECTED,
        DISCONNECTED,
        DATA;
    }

    private static final String TAG = "UsbDataBroadcast";

    /**
     * Created eagerly at class load, so instance() never returns null and needs no locking.
     */
    private static final UsbDataBroadcast singleton = new UsbDataBroadcast();

    /**
     * Provide access to the singleton instance.
     *
     * @return singleton instance.
     */
    public static UsbDataBroadcast instance() {
        return singleton;
    }

    /**
     * Broadcast that a Device has connected to
     * any observers.
     *
     * @param address
     */
    void deviceConnected(final String address) {

        CtUtilityLogger.v(TAG, "deviceConnected() - address: " + address);

        // Observable only notifies after setChanged. Without this call, notifyObservers would do
        // nothing.
        this.setChanged();
        // Observers receive an Object[] of {Event, address}. DATA events add the message as a
        // third element.
        this.notifyObservers(new Object[] {
            Event.CONNECTED,
            address
        });
    }

    /**
     * Broadcast that a Device has disconnected to
     * any observers.
     *
     * @param address
     */
    void deviceDisconnected(final String address) {

        CtUtilityLogger.v(TAG, "deviceDisconnected() - address: " + address);

        this.setChanged();
        this.notifyObservers(new Object[] {
            Event.DISCONNECTED,
            address
        });
    }

    void dataReceived(String address, String message) {

        CtUtilityLogger.v(TAG, "dataReceived() - address: " + address + ", message: " + message);

        this.setChanged();
        // Payload: {Event.DATA, address, message}. Observers must check the length or the event
        // before reading index 2.
        this.notifyObservers(new Object[] {
            Event.DATA,
            address,
            message
        });
    }
}
