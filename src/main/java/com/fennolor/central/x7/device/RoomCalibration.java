/*
 * Builds a CalibrationProcess from the Android Context and forwards its notifications to
 * RoomCalibration listeners. One internal observer is added to the process's CalibrationControl in
 * the constructor and, through SharedObserverListeners, to the DeviceControl while listeners
 * exist. It forwards calibration events and active-preset callbacks to every listener. cleanup
 * empties the listeners, detaches from DeviceControl and drops the process references.
 */
package com.fennolor.central.x7.device;

import android.content.Context;

import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.logic.device.DeviceControl;
import com.fennolor.logic.roomcalibration.CalibrationControl;
import com.fennolor.logic.roomcalibration.CalibrationProcess;

import java.util.Observable;
import java.util.Observer;

public class RoomCalibration
{
    private static final String TAG = "RoomCalibration";

    // Type Definitions
    public interface Listener
    {
        public void updateCalibrationEvent(CalibrationControl.Event event);
        public void updateCalibrationActivePreset(int index);
    }

    private Context mContext;

    private DeviceControl mServices = null;

    private CalibrationProcess mCalibrationProcess = null;
    private CalibrationControl mCalibrationControl = null;

    private SharedObserverListeners<Listener> mListeners;

    /**
     * Order matters: mCalibrationProcess must exist before calibrationControl(), which reads it.
     */
    public RoomCalibration(Context context, DeviceControl services)
    {
        CtUtilityLogger.v(TAG, "RoomCalibration");

        mContext = context;

        mServices = services;

        mListeners = new SharedObserverListeners<Listener>(mServices, mObserver);

        mCalibrationProcess = new CalibrationProcess(mContext);

        mCalibrationControl = calibrationControl();
        // This registration does not depend on listeners, unlike the DeviceControl one held by
        // mListeners.
        mCalibrationControl.addObserver(mObserver);
    }

    /**
     * Returns null after cleanup.
     */
    public CalibrationProcess calibrationProcess()
    {
        return mCalibrationProcess;
    }

    /**
     * Asks the process each time, and throws NullPointerException after cleanup because
     * mCalibrationProcess is null.
     */
    public CalibrationControl calibrationControl()
    {
        return mCalibrationProcess.getCalibrationControl();
    }

    public void addListener(Listener l)
    {
        mListeners.addListener(l);
    }

    public void removeListener(Listener l)
    {
        mListeners.removeListener(l);
    }

    public void cleanupListeners()
    {
        mListeners.cleanupListeners();
    }

    /**
     * mListeners, mServices and mContext are kept, so adding a listener afterwards reattaches the
     * observer to DeviceControl.
     */
    public void cleanup()
    {
        CtUtilityLogger.v(TAG, "cleanup()");

        cleanupListeners();

        mCalibrationProcess = null;
        mCalibrationControl = null;
    }

    // Internal Observer

    private Observer mObserver = new Observer()
    {
        @Override
        public void update(Observable o, final Object obj)
        {
            // Notifications from both CalibrationControl and DeviceControl arrive here; only Event
            // and ActivePresetCallback payloads are forwarded.
            if(obj != null)
            {
                CtUtilityLogger.v(TAG, "update() obj: " + obj);

                if(obj instanceof CalibrationControl.Event)
                {
                    handleCalibrationEvent((CalibrationControl.Event) obj);
                }
                else if(obj instanceof CalibrationControl.ActivePresetCallback)
                {
                    handleCalibrationActivePreset((CalibrationControl.ActivePresetCallback) obj);
                }
            }
        }
    };

    // Internal Functions

    protected void handleCalibrationEvent(CalibrationControl.Event event)
    {
        CtUtilityLogger.v(TAG, "handleCalibrationEvent()");

        // Iterates a copy, so a listener can remove itself during the callback.
        for (Listener l : mListeners.getCopy())
        {
            l.updateCalibrationEvent(event);
        }
    }

    protected void handleCalibrationActivePreset(CalibrationControl.ActivePresetCallback activePresetCallback)
    {
        CtUtilityLogger.v(TAG, "handleCalibrationActivePreset()");

        for (Listener l : mListeners.getCopy())
        {
            // Every listener receives the same index, read from the same callback.
            l.updateCalibrationActivePreset(activePresetCallback.activePresetIndex());
        }
    }
}
