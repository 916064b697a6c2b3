/*
 * Passes battery level, low-battery and charging state from the CtBatteryMonitorAppLogic singleton
 * on to its own listener list. The observer is attached only when the first listener joins, and it
 * is detached and the monitor service stopped when the last one leaves, so battery callbacks reach
 * this class only while someone listens. Notification state and level bounds are read or set
 * directly on the services.
 */
package com.fennolor.central.x7.device;

import android.content.Context;

import com.fennolor.central.x7.ListenersChecker;
import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.logic.batterymonitor.CtBatteryMonitorAppLogic;
import com.fennolor.logic.batterymonitor.GetBatteryInfoCallback;

import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

public class BatteryMonitor
{
    public interface Listener
    {
        public void updateBatteryInfo(int level, boolean isLowBattery, boolean isCharging);
    }

    private static final String TAG = "BatteryMonitor";

    private LinkedList<Listener> mListeners = new LinkedList<>();

    private CtBatteryMonitorAppLogic mServices;

    private Observer mBatteryObserver = new Observer()
    {
        @Override
        public void update(Observable observable, Object data)
        {
            if (data != null && data instanceof GetBatteryInfoCallback) {
                handleBatteryInfoData((GetBatteryInfoCallback) data);
            }
        }
    };

    /**
     * Initialises the shared singleton with the given context on each construction.
     */
    BatteryMonitor(Context context)
    {
        mServices = CtBatteryMonitorAppLogic.instance();
        mServices.init(context);
    }

    void cleanupListeners()
    {
        CtUtilityLogger.v(TAG, "cleanupListeners()");
        ListenersChecker.check(TAG, mListeners);
        mListeners.clear();
    }

    public void cleanup()
    {
        CtUtilityLogger.v(TAG, "cleanup()");
        cleanupListeners();
    }

    public boolean supportBatteryControl()
    {
        return mServices.supportBatteryControl();
    }

    public boolean getNotificationState()
    {
        return mServices.getBatteryNotificationState();
    }

    public void setNotificationState(boolean state)
    {
        mServices.setBatteryNotificationState(state);
    }

    public short batteryMinLevel()
    {
        return mServices.batteryMinLevel();
    }

    public short batteryMaxLevel()
    {
        return mServices.batteryMaxLevel();
    }

    public void addListener(Listener listener)
    {
        // Duplicates are ignored, so a listener is notified once per battery update.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);

            if (mListeners.size() == 1) {
                mServices.addObserver(mBatteryObserver);
            }
        }

        // This runs outside the duplicate check, so the start request is sent on every call, even
        // for a listener already present.
        mServices.startBatteryMonitorService();
    }

    public void removeListener(Listener listener)
    {
        if (mListeners.contains(listener)) {
            mListeners.remove(listener);

            // Only the last removal detaches the observer and stops the service; removing an
            // unknown listener does nothing.
            if (mListeners.size() == 0) {
                mServices.deleteObserver(mBatteryObserver);
                mServices.stopBatteryMonitorService();
            }
        }
    }

    private void handleBatteryInfoData(GetBatteryInfoCallback data)
    {
        // Loops over a fresh LinkedList copy, so a listener that removes itself inside
        // updateBatteryInfo does not break the iteration.
        for (Listener listener : new LinkedList<>(mListeners)) {
            listener.updateBatteryInfo(data.level(), data.isLowBattery(), data.isCharging());
        }
    }
}
