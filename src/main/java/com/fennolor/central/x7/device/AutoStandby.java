/*
 * Exposes the device's auto-sleep setting, which counts as supported when feature control
 * AUTO_SLEEP is supported. getAutoStandby asks the services for both feature status and
 * availability; each answer arrives later through the observer as its own callback type and
 * becomes one listener call, read from the shared 0x800 bit. Setting goes through
 * setFeatureControlState for AUTO_SLEEP. Callbacks are dropped while isSupported is false.
 */
package com.fennolor.central.x7.device;

import com.fennolor.lib.soundcoreMgr.stFeatureControl;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.logic.device.DeviceControl;
import com.fennolor.logic.device.GetFeatureControlAvailabilityCallback;
import com.fennolor.logic.device.GetFeatureControlStatusCallback;

import java.util.Observable;
import java.util.Observer;

public class AutoStandby {

    public interface Listener
    {
        public void updateAutoStandbyEnable(boolean enabled);
        public void updateAutoStandbyAvailable(boolean available);
    }

    private static String TAG = "AutoStandbySettings";

    private DeviceControl mServices;

    private SharedObserverListeners<Listener> mListeners;

    private Observer mObserver = new Observer()
    {
        @Override
        public void update(Observable observable, Object data) {

            if(data != null) {
                if (data instanceof GetFeatureControlStatusCallback) {
                    handleFeatureControlStatus((GetFeatureControlStatusCallback) data);
                } else if (data instanceof GetFeatureControlAvailabilityCallback) {
                    handleFeatureControlAvailability((GetFeatureControlAvailabilityCallback) data);
                }
            }
        }
    };

    public AutoStandby(DeviceControl services) {
        mServices = services;
        mListeners = new SharedObserverListeners<>(mServices, mObserver);
    }

    void cleanupListeners()
    {
        CtUtilityLogger.v(TAG, "cleanupListeners()");
        mListeners.cleanupListeners();
    }

    /**
     * Clears the services and listener holder after cleanup, so no other method of this object may
     * be called afterwards, since each would dereference a null field.
     */
    void cleanup()
    {
        CtUtilityLogger.v(TAG, "cleanup()");
        cleanupListeners();
        mListeners = null;
        mServices = null;
    }

    public boolean isSupported()
    {
      return mServices.isFeatureControlSupported(stFeatureControl.Feature.AUTO_SLEEP);
    }

    /**
     * Two requests are sent so that listeners later receive both updateAutoStandbyEnable and
     * updateAutoStandbyAvailable; nothing is returned here.
     */
    public void getAutoStandby() {
        mServices.getFeatureControlStatus();
        mServices.getFeatureControlAvailability();
    }

    public void setAutoStandby(boolean enable) {
        mServices.setFeatureControlState(stFeatureControl.Feature.AUTO_SLEEP, enable);
    }

    public void addListener(Listener listener)
    {
        mListeners.addListener(listener);
    }

    public void removeListener(Listener listener)
    {
        mListeners.removeListener(listener);
    }


    // Bit 0x800 of the status flags belongs to the auto sleep feature
    private void handleFeatureControlStatus(GetFeatureControlStatusCallback data){

        if (isSupported())
        {
            for (Listener listener : mListeners.getCopy()) {
                // A set bit means enabled: status 0x801 gives true, 0x001 gives false.
                listener.updateAutoStandbyEnable(((data.status() & 0x800L) != 0L));
            }
        }
    }

    /**
     * Availability reads the same bit inverted, so a clear bit means available: status 0x800 gives
     * false, while 0x0 or 0x1 gives true.
     */
    private void handleFeatureControlAvailability(GetFeatureControlAvailabilityCallback data){

        if (isSupported()) {
            for (Listener listener : mListeners.getCopy()) {
                listener.updateAutoStandbyAvailable(((data.status() & 0x800L) == 0L));
            }
        }
    }
}
