/*
 * Adapts a UsbSoundCoreDevice to SCDevice, using its name for both the display and broadcast names
 * and its address as the device address.
 */
package com.fennolor.central.x7;

import com.fennolor.lib.soundcoreMgr.UsbSoundCoreDevice;

public class USBDevice extends SCDevice {
    UsbSoundCoreDevice mDevice;

    public USBDevice(UsbSoundCoreDevice device) {
        this.mDevice = device;
    }

    @Override
    public String displayName() {
        return mDevice.getName();
    }

    @Override
    public String deviceBroadcastName() {
        return mDevice.getName();
    }

    @Override
    public String deviceAddress() {
        return mDevice.getAddress();
    }

    @Override
    public boolean isConnected() {
        // A USB device is reported as connected unconditionally.
        return true;
    }
}
