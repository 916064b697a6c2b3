/*
 * Lets callers read, set and watch the input role of a device's jack selectors (line in, mic in or
 * optical in) through a DeviceControl. The class keeps its own JACK_SELECTOR_CONFIGURATION enum
 * and translates between it and the DeviceControl enum in both directions. Outgoing values are
 * translated in setJackSelectorConfiguration and incoming ones in handleJackSelectorControl.
 * Replies arrive at a java.util.Observer handed to SharedObserverListeners at construction and are
 * passed to every registered listener.
 */
package com.fennolor.central.x7.device;

import com.fennolor.lib.utility.CtUtilityLogger;
import com.fennolor.logic.device.DeviceControl;
import com.fennolor.logic.device.JackSelectorControlCallback;

import java.util.Observable;
import java.util.Observer;

public class JackSelectorControl {

    private static final String TAG = "JackSelectorControl";

    /**
     * micInBoost carries the device's boost only for MIC_IN; for the other two configurations it
     * is -1.
     */
    public interface Listener {
        void updateJackSelectorConfiguration(int jackSelectorIndex,
                                             JACK_SELECTOR_CONFIGURATION jackSelectorConfiguration, int micInBoost);
    }

    public static enum JACK_SELECTOR_CONFIGURATION {
        LINE_IN, MIC_IN, OPTICAL_IN
    }

    private DeviceControl mServices;
    private SharedObserverListeners<Listener> mListeners;
    /**
     * Only JackSelectorControlCallback objects are handled; null and any other update are ignored.
     */
    private Observer mObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            if (data == null) {
                // null update
                return;
            }

            if (data instanceof JackSelectorControlCallback) {
                JackSelectorControl.this.handleJackSelectorControl((JackSelectorControlCallback) data);
            }
        }
    };

    JackSelectorControl(DeviceControl services) {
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
        return mServices.supportJackSelectorControl();
    }

    public boolean supportLineIn(int index) {
        return mServices.isJackSelectorConfigurationSupported(index,
                DeviceControl.JACK_SELECTOR_CONFIGURATION.LINE_IN);
    }

    public boolean supportMicIn(int index) {
        return mServices.isJackSelectorConfigurationSupported(index,
                DeviceControl.JACK_SELECTOR_CONFIGURATION.MIC_IN);
    }

    public boolean supportOpticalIn(int index) {
        return mServices.isJackSelectorConfigurationSupported(index,
                DeviceControl.JACK_SELECTOR_CONFIGURATION.OPTICAL_IN);
    }

    public void getJackSelectorConfiguration(int jackSelectorIndex) {
        mServices.getJackSelectorConfiguration(jackSelectorIndex);
    }

    public void setJackSelectorConfiguration(int jackSelectorIndex,
                                             JACK_SELECTOR_CONFIGURATION jackSelectorConfiguration) {
        // -1 is passed when no boost is given, the same value handleJackSelectorControl reports
        // for non-mic configurations.
        this.setJackSelectorConfiguration(jackSelectorIndex, jackSelectorConfiguration, -1);
    }

    public void setJackSelectorConfiguration(int jackSelectorIndex,
                                             JACK_SELECTOR_CONFIGURATION jackSelectorConfiguration, int micInBoost) {
        DeviceControl.JACK_SELECTOR_CONFIGURATION config;
        // Maps the local constant to the DeviceControl constant of the same name; a null
        // configuration throws NullPointerException at the switch, before default is reached.
        switch (jackSelectorConfiguration) {
            case LINE_IN:
                config = DeviceControl.JACK_SELECTOR_CONFIGURATION.LINE_IN;
                break;
            case MIC_IN:
                config = DeviceControl.JACK_SELECTOR_CONFIGURATION.MIC_IN;
                break;
            case OPTICAL_IN:
                config = DeviceControl.JACK_SELECTOR_CONFIGURATION.OPTICAL_IN;
                break;
            default:
                return;
        }
        mServices.setJackSelectorConfiguration(jackSelectorIndex, config, micInBoost);
    }

    public void addListener(Listener listener) {
        mListeners.addListener(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.removeListener(listener);
    }

    private void handleJackSelectorControl(JackSelectorControlCallback data) {
        int jackSelectorIndex = data.jackSelectorIndex();
        JACK_SELECTOR_CONFIGURATION jackSelectorConfig;
        // Stays -1 unless the device reports MIC_IN; for example MIC_IN with boost 3 yields
        // (index, MIC_IN, 3), while LINE_IN yields (index, LINE_IN, -1).
        int boost = -1;

        switch (data.jackSelectorConfiguration()) {
            case LINE_IN:
                jackSelectorConfig = JACK_SELECTOR_CONFIGURATION.LINE_IN;
                break;
            case MIC_IN:
                jackSelectorConfig = JACK_SELECTOR_CONFIGURATION.MIC_IN;
                boost = data.micInBoost();
                break;
            case OPTICAL_IN:
                jackSelectorConfig = JACK_SELECTOR_CONFIGURATION.OPTICAL_IN;
                break;
            // A configuration outside the three known values notifies no listener.
            default:
                return;
        }

        for (Listener listener : mListeners.getCopy()) {
            listener.updateJackSelectorConfiguration(jackSelectorIndex, jackSelectorConfig, boost);
        }
    }
}
