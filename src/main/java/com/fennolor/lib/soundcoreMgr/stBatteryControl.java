/*
 * Collects what a device reports about its battery. setBatteryLevelRange stores the level bounds
 * and step, and setStatusSupport records, one status per call, whether low-battery and charging
 * states are reported. Until they are set, the bounds read 0 and both statuses read as
 * unsupported.
 */
package com.fennolor.lib.soundcoreMgr;

/**
 * Battery level range and the battery states the device can report.
 */
public class stBatteryControl {
    public enum StatusSupport {
        LOW_BATTERY,
        CHARGING
    }

    private short mMaxLevel = 0;
    private short mMinLevel = 0;
    /**
     * Starts at 0, unlike stAudioControl's step, and no getter returns it.
     */
    private short mStepSize = 0;
    private boolean mHasLowBatteryStatus = false;
    private boolean mHasChargingStatus = false;

    void setBatteryLevelRange(short max, short min, short step) {
        mMaxLevel = max;
        mMinLevel = min;
        mStepSize = step;
    }

    void setStatusSupport(StatusSupport status, boolean supported) {
        // Each call changes only the flag for the given status, so a later call can switch support
        // off again.
        switch (status) {
            case LOW_BATTERY:
                mHasLowBatteryStatus = supported;
                break;
            case CHARGING:
                mHasChargingStatus = supported;
                break;
        }
    }

    public short batteryMaxLevel() {
        return mMaxLevel;
    }

    public short batteryMinLevel() {
        return mMinLevel;
    }

    public boolean hasLowBatteryStatus() {
        return mHasLowBatteryStatus;
    }

    public boolean hasChargingStatus() {
        return mHasChargingStatus;
    }
}
