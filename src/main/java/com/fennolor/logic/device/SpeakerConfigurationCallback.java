/*
 * Carries one speaker configuration value, fixed at construction and read back through
 * speakerConfiguration().
 */
package com.fennolor.logic.device;

public class SpeakerConfigurationCallback {
    private final DeviceControl.SPEAKER_CONFIGURATION mSpeakerConfiguration;

    public SpeakerConfigurationCallback(DeviceControl.SPEAKER_CONFIGURATION config) {
        mSpeakerConfiguration = config;
    }

    public DeviceControl.SPEAKER_CONFIGURATION speakerConfiguration() {
        return mSpeakerConfiguration;
    }
}
