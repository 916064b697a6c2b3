/*
 * Eagerly built singleton configuration that accepts every device name in both support checks; the
 * private constructor leaves instance() as the only way to obtain it.
 */
package com.fennolor.lib.soundcoreMgr.config;

public class DefaultConfig implements SoundCoreManagerConfig {

    private static final DefaultConfig theConfig = new DefaultConfig();
    private DefaultConfig() {
    }

    public static DefaultConfig instance() {
        return theConfig;
    }

    @Override
    public boolean isDeviceSupported(String deviceName) {
        return true;
    }

    @Override
    public boolean isUsbDeviceSupported(String deviceName) {
        return true;
    }
}
