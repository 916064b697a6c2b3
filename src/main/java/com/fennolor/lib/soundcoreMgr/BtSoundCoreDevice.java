/*
 * Wraps a Bluetooth device as a SoundCore device whose commands travel over an RFCOMM channel
 * opened on one fixed SPP service UUID. The constructor takes the device, the RFCOMM handler and a
 * response thread, which goes to the superclass. connect opens the channel with that handler,
 * sendCommand writes bytes only while the channel is open, and disconnect closes it and drops the
 * handler and response queue references. Equality follows the wrapped Bluetooth device, so a
 * wrapper also equals the bare device it holds.
 */
package com.fennolor.lib.soundcoreMgr;

import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.ossrv.bluetooth.CtBluetoothDevice;

import java.util.UUID;

public class BtSoundCoreDevice extends SoundCoreDevice {
    private static final String TAG = "BtSoundCoreDevice";

    // SBAXX UUID for SPP
    final private static UUID SBAXX_UUID_SPP = UUID
            .fromString("C1ABBDD7-6B68-4B3E-846C-98987A4CA639");

    CtBluetoothDevice mDevice;

    // Handler passed to the RFComm connection of the device.
    RFCommHandler mRfCommHandler;

    @Override
    SoundCoreDeviceType type() {
        return SoundCoreDeviceType.bluetooth;
    }

    BtSoundCoreDevice(final CtBluetoothDevice device,
                      final RFCommHandler rfCommHandler,
                      final ResponseThread responseThread) {

        super(responseThread);

        mDevice = device;
        mRfCommHandler = rfCommHandler;

        // Both the device and the handler are required; if either is null, construction fails with
        // a RuntimeException and no object is built.
        if (mDevice != null && mRfCommHandler != null) {
        } else {
            throw new RuntimeException("BtSoundCoreDevice constructor - " +
                    "null device or RFComm handler");
        }

    }

    /**
     * Returns the underlying Bluetooth device.
     */
    CtBluetoothDevice get() {
        return mDevice;
    }

    @Override
    String getName() {
        return mDevice.getName();
    }


    @Override
    String getFriendlyName() {
        // A user-assigned name wins; otherwise the device's own name is returned, the same value
        // getName gives.
        if (mDevice.isRenamed())
            return mDevice.getFriendlyName();
        else
            return mDevice.getName();
    }

    /**
     * Checks, before a device is wrapped, that it offers the SPP service UUID this class connects
     * to.
     */
    static boolean isSupportedDevice(final CtBluetoothDevice device) {
        return device.supportSPPUuid(SBAXX_UUID_SPP);
    }

    boolean supportSPPUuid() {
        return mDevice.supportSPPUuid(SBAXX_UUID_SPP);
    }

    // handled by RFCommHandler
    @Override
    void connect() {
        CtUtilityLogger.v(TAG, "connect()");

        mDevice.connectRfcomm(mRfCommHandler, SBAXX_UUID_SPP);

    }

    @Override
    void disconnect() {
        mDevice.disconnectRfcomm();

        mRfCommHandler = null;
        mResponseQueue = null;
    }

    @Override
    boolean isConnected() {
        return mDevice.isRFCommOpen();
    }

    @Override
    void sendCommand(byte[] command) {

        // do not send command if not connected.
        if (isConnected()) {
            mDevice.sendCommandRfcomm(command);
        } else {
            CtUtilityLogger.w(TAG,
                    "sendCommand() - RFComm not opened");
        }

    }

    @Override
    void registerCallback(Object obj) {
        // The callback key is the caller's class name, so any two objects of the same class
        // register under one key.
        mDevice.registerClientForCallback(obj.getClass().getName());
    }

    @Override
    void unregisterCallback(Object obj) {
        mDevice.unRegisterClientForCallback(obj.getClass().getName());
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = false;

        if (o != null) {
            CtUtilityLogger.v(TAG,
                    "equals() - o's type: " + o.getClass().getName());

            if (o instanceof BtSoundCoreDevice) {
                final BtSoundCoreDevice dev = (BtSoundCoreDevice) o;
                // Two wrappers match when their Bluetooth devices are equal; any other type, or
                // null, yields false.
                ret = mDevice.equals(dev.mDevice);
            } else if (o instanceof CtBluetoothDevice) {
                final CtBluetoothDevice dev = (CtBluetoothDevice) o;
                ret = mDevice.equals(dev);
            }
        }

        return ret;
    }
}
