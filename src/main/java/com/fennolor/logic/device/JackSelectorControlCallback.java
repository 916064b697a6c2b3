/*
 * Holds one jack selector report, with its index, configuration and mic-in boost, in final fields
 * set once by the constructor and read back through three getters.
 */
package com.fennolor.logic.device;

/*
 * Container for Get JACK SELECTOR CONTROL Callback
 */
public class JackSelectorControlCallback {
    private final int mJackSelectorIndex;
    private final DeviceControl.JACK_SELECTOR_CONFIGURATION mJackSelectorConfiguration;
    private final int mMicInBoost;
    
    /**
     * No range check is made on index or boost, and config is stored as given, null included.
     */
    public JackSelectorControlCallback(final int index, final DeviceControl.JACK_SELECTOR_CONFIGURATION config, final int micInBoost) {
        mJackSelectorIndex = index;
        mJackSelectorConfiguration = config;
        mMicInBoost = micInBoost;
    }

    public int jackSelectorIndex() {
        return mJackSelectorIndex;
    }

    public DeviceControl.JACK_SELECTOR_CONFIGURATION jackSelectorConfiguration() {
        return mJackSelectorConfiguration;
    }
    
    public int micInBoost() {
    	return mMicInBoost;
    }
}
