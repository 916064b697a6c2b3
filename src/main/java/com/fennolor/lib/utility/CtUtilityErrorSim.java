/*
 * Exposes the build switch that gates error simulation and names the simulated error events that
 * code can check for while the switch is on.
 */
package com.fennolor.lib.utility;

/**
 * Error simulation switches for testing the error paths; off unless
 * CtUtilityBuildConstants.ENABLE_ERROR_SIMULATION is set.
 */
public class CtUtilityErrorSim {

    public enum SIMULATED_ERROR_EVENT {
        ERROR_SIMULATE_SOUNDCORE_NO_ACTIVE_DEVICE_DETECTED,
        ERROR_SIMULATE_SOUNDCORE_INCORRECT_ACTIVE_DEVICE_DETECTED,
    }

    public static boolean isErrorSimulationEnabled() {
        return CtUtilityBuildConstants.ENABLE_ERROR_SIMULATION;
    }
}
