/*
 * Reads, sets and reports the scout-mode hardware button through DeviceControl.
 * getScoutModeSettings requests all button states when the button is supported. The resulting
 * GetHardwareButtonCallback reaches the internal observer, which takes bit 1 and passes it to
 * every Listener. The observer is attached to DeviceControl only while listeners exist.
 */
package com.fennolor.central.x7.device;

import android.util.SparseArray;

import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.logic.device.DeviceControl;
import com.fennolor.logic.device.GetHardwareButtonCallback;

import java.util.Observable;
import java.util.Observer;

public class ScoutModeSettings
{
    private static final String TAG = "ScoutModeSettings";

    public interface Listener
    {
        public void updateScoutModeEnable(boolean enable);
    }

    private DeviceControl mServices = null;

    private SharedObserverListeners<Listener> mListeners;

    public void addListener(Listener listener)
    {
        mListeners.addListener(listener);
    }

    public void removeListener(Listener listener)
    {
        mListeners.removeListener(listener);
    }

    /**
     * mObserver is already assigned here because field initializers run before the constructor
     * body.
     */
    public ScoutModeSettings(DeviceControl services)
    {
        mServices = services;

        mListeners = new SharedObserverListeners<Listener>(mServices, mObserver);
    }

    void cleanupListeners()
    {
        CtUtilityLogger.v(TAG, "cleanupListeners()");
        mListeners.cleanupListeners();
    }

    /**
     * Any later use, or a second call, throws NullPointerException because mListeners and
     * mServices are left null.
     */
    void cleanup()
    {
        CtUtilityLogger.v(TAG, "cleanup()");
        cleanupListeners();
        mListeners = null;
        mServices = null;
    }

    /**
     * Maps an int key to its constant; the only constant has key 0.
     */
    public enum Setting
    {
        FEATURE_CONTROL_MASK_SCOUT_MODE(0);

        int mSetting;
        Setting(int setting)
        {
            this.mSetting = setting;
        }
        static final SparseArray<Setting> LOOKUP = new SparseArray<Setting>();
        static {
            // Runs after the constants exist, so values() returns all of them for the table.
            for (Setting v : values())
                LOOKUP.put(v.mSetting, v);
        }

        /**
         * Returns null for a key with no constant; e.g. lookup(0) gives
         * FEATURE_CONTROL_MASK_SCOUT_MODE and lookup(1) gives null.
         */
        public static Setting lookup(int setting) {
            return LOOKUP.get(setting);
        }

        /**
         * Finds the constant's slot in the table and then the key stored there; for the single
         * constant that is slot 0, key 0.
         */
        public static int lookupKey(Setting setting) {
            int val = LOOKUP.indexOfValue(setting);
            return LOOKUP.keyAt(val);
        }
    }

    // Hardware button 2 is the scout mode switch
    public boolean supportScoutMode()
    {
        return mServices.isButtonSupported(DeviceControl.BUTTON_SCOUT);
    }

    /**
     * When the button is unsupported nothing is requested, so listeners get no update.
     */
    public void getScoutModeSettings()
    {
        if(supportScoutMode())
        {
            mServices.getButtonStates();
        }
    }

    public void setScoutModeEnable( boolean scoutModeEnabled )
    {
        // Writes the button state with no support check.
        mServices.setButton(DeviceControl.BUTTON_SCOUT, scoutModeEnabled);
    }

    private Observer mObserver = new Observer()
    {
        @Override
        public void update(Observable ob, final Object obj)
        {
            if(obj != null)
            {
                if(obj instanceof GetHardwareButtonCallback)
                {
                    handleHardwareButtonCallback((GetHardwareButtonCallback) obj);
                }
            }
        }
    };

    private void handleHardwareButtonCallback(GetHardwareButtonCallback buttonCallback)
    {
        // The callback is handled whether or not supportScoutMode is true.
        long buttonStates = buttonCallback.state();
        for (Listener l : mListeners.getCopy())
        {
            // Bit 1 (mask 2) holds scout mode; e.g. state 3 gives true and state 1 gives false.
            l.updateScoutModeEnable((buttonStates & 2L) == 0 ? false : true);
        }
    }
}
