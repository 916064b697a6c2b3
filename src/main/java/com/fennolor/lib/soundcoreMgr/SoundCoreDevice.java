package com.fennolor.lib.soundcoreMgr;

import com.fennolor.lib.utility.CtUtilityLogger;

import java.lang.ref.WeakReference;

/**
 * Represents (and manages) a SoundCore device.
 * <p/>
 * <p>
 * A SoundCore device is connected via bluetooth.
 * <p/>
 * <p>
 * This class collects bluetooth packets and notifications from the SoundCore device to extract out
 * the SoundCore specific formatted data to pass on to the application.
 * <p/>
 *
 */

public abstract class SoundCoreDevice {
    private static final String TAG = SoundCoreDevice.class.getSimpleName();
    /**
     * Held weakly, so responses are dropped once the thread has been collected.
     */
    protected WeakReference<ResponseThread> mResponseQueue;

    SoundCoreDeviceType type() {
        // Subclasses override this to report their own type.
        return SoundCoreDeviceType.undefined;
    }

    protected SoundCoreDevice(ResponseThread responseQueue) {
        mResponseQueue = new WeakReference<>(responseQueue);
    }

    /**
     * Sends the specified command over Bluetooth.
     *
     * @param command Command to be sent.
     */
    abstract void sendCommand(byte[] command);

    /**
     * Connects to the Bluetooth device.
     */
    abstract void connect();

    /**
     * Disconnects from the device.
     */
    abstract void disconnect();

    /**
     * Registers a callback.
     *
     * @param callback Callback to be registered.
     */
    abstract void registerCallback(Object callback);

    /**
     * Unregisters a callback.
     */
    abstract void unregisterCallback(Object callback);

    /**
     * Checks if the device is still connected.
     *
     * @return True if connected, else False.
     */
    abstract boolean isConnected();

    /**
     * Get device name.
     *
     * @return device name.
     */
    abstract String getName();

    /**
     * Get device friendly name.
     * @return device friendly name
     */
    abstract String getFriendlyName();

    /**
     * Handles incoming command/ response data received from the
     * bluetooth socket.
     *
     * @param data   Received packet.
     * @param length Length of the received packet.
     */
    synchronized void handleIncomingCommands(byte[] data, int length) {
        // Packets shorter than 3 bytes, or whose length differs from the array length, are dropped
        // with a log.
        if (data == null || length < 3 || data.length != length) {
            CtUtilityLogger.e(TAG, "handleIncomingCommands() - Error in incomming packet. Length:" + length);
            return;
        }
        // The reference is read twice, so the thread can be collected between the check and the
        // put, which would then throw.
        if (mResponseQueue.get() != null) {
            // The same array is queued as is, so the caller must not reuse it after this call.
            mResponseQueue.get().put(data);
        }
    }
}
