/*
 * Controls the on/off state of a device's LEDs through a DeviceControl, sending 1 for on and 0 for
 * off, and tells registered listeners when the device reports that state. Replies reach a
 * java.util.Observer handed to SharedObserverListeners at construction, and only ONOFF reports are
 * passed on.
 */
package com.fennolor.central.x7.device;

import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.logic.device.DeviceControl;
import com.fennolor.logic.device.LEDControlCallback;

import java.util.Observable;
import java.util.Observer;

public class LEDControl {

    private static final String TAG = "LEDControl";

    public interface Listener {
        void updateLEDControlOnOff(boolean led);
    }

    private DeviceControl mServices;
    private SharedObserverListeners<Listener> mListeners;
    /**
     * Ignores null and anything that is not an LEDControlCallback.
     */
    private Observer mObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (data == null) {
                // null update
                return;
            }

            if (data instanceof LEDControlCallback) {
                LEDControl.this.handleLEDControl((LEDControlCallback) data);
            }
        }
    };

    LEDControl(DeviceControl services) {
        mServices = services;
        mListeners = new SharedObserverListeners<Listener>(mServices, mObserver);
    }

    void cleanupListeners() {
        CtUtilityLogger.v(TAG, "cleanupListeners()");
        mListeners.cleanupListeners();
    }

    /**
     * mServices and mListeners are left in place here, not set to null.
     */
    public void cleanup() {
        CtUtilityLogger.v(TAG, "cleanup()");
        cleanupListeners();
    }

    public boolean isSupported() {
        return mServices.supportLEDControls();
    }

    public boolean supportOnOff() {
        return mServices.isLEDControlSupported(DeviceControl.LED_CONTROL.ONOFF);
    }

    public void getLEDControlOnOff() {
        mServices.getLEDControlData(DeviceControl.LED_CONTROL.ONOFF);
    }

    public void setLEDControlOnOff(boolean onOff) {
        mServices.setLEDControlData(DeviceControl.LED_CONTROL.ONOFF, onOff ? 1 : 0);
    }

    public void addListener(Listener listener) {
        mListeners.addListener(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.removeListener(listener);
    }

    private void handleLEDControl(LEDControlCallback data) {
        LEDControlCallback ledControlCallback = data;
        // Reports for other LED controls are dropped; for ONOFF only a data value of exactly 1
        // counts as on, so 0 or any other value, such as 2, is reported as off.
        if (ledControlCallback.ledControl() == DeviceControl.LED_CONTROL.ONOFF) {
            boolean onOff = (ledControlCallback.ledData() == 1);
            for (Listener listener : mListeners.getCopy()) {
                listener.updateLEDControlOnOff(onOff);
            }
        }
    }
}
