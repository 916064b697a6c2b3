/*
 * Wraps a DeviceControl for the auto-connect setting: support checks and set requests go straight
 * to the services, and replies arrive later as AutoConnectCallback objects through an observer
 * that passes the enable flag on to registered listeners. Reading the setting is asynchronous:
 * getAutoConnect returns nothing, and the value reaches listeners through updateAutoConnect once
 * the device answers.
 */
package com.fennolor.central.x7.device;

import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.logic.device.AutoConnectCallback;
import com.fennolor.logic.device.DeviceControl;

import java.util.Observable;
import java.util.Observer;

public class AutoConnect
{
    public static interface Listener
    {
        public void updateAutoConnect(boolean enable);
    }

    private static final String TAG = "AutoConnect";

    private DeviceControl mServices;

    private SharedObserverListeners<Listener> mListeners;

    /**
     * Other data types seen by this observer are ignored; only an AutoConnectCallback reaches
     * handleAutoConnect.
     */
    private Observer mObserver = new Observer()
    {
        @Override
        public void update(Observable observable, Object data)
        {
            if (data != null && data instanceof AutoConnectCallback) {
                handleAutoConnect((AutoConnectCallback) data);
            }
        }
    };

    AutoConnect(DeviceControl services)
    {
        mServices = services;
        mListeners = new SharedObserverListeners<>(mServices, mObserver);
    }

    void cleanupListeners()
    {
        CtUtilityLogger.v(TAG, "cleanupListeners()");
        mListeners.cleanupListeners();
    }

    public void cleanup()
    {
        CtUtilityLogger.v(TAG, "cleanup()");
        cleanupListeners();
    }

    public boolean isSupported()
    {
        return mServices.supportAutoConnect();
    }

    public void getAutoConnect()
    {
        mServices.getAutoConnect();
    }

    public void setAutoConnect(boolean enable)
    {
        mServices.setAutoConnect(enable);
    }

    public void addListener(Listener listener)
    {
        mListeners.addListener(listener);
    }

    public void removeListener(Listener listener)
    {
        mListeners.removeListener(listener);
    }

    private void handleAutoConnect(AutoConnectCallback dataInfo)
    {
        // Every listener from getCopy receives the same enable value from one callback.
        for (Listener listener : mListeners.getCopy()) {
            listener.updateAutoConnect(dataInfo.enable());
        }
    }

}
