package com.fennolor.lib.soundcoreMgr.config;

/*
 * This class is used for you to customize your SoundCoreManager
 */
public interface SoundCoreManagerConfig {

    boolean isDeviceSupported(String address);
    boolean isUsbDeviceSupported(String address);
}
