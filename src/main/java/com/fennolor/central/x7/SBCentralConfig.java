/*
 * Gives the sound core manager one shared configuration that decides from a device name alone
 * which Bluetooth and USB devices are handled. A Bluetooth name passes if any of four name checks
 * matches, while a USB name must pass the single X7 check.
 */
package com.fennolor.central.x7;

import com.fennolor.lib.soundcoreMgr.config.SoundCoreManagerConfig;
import com.fennolor.lib.utility.CtUtilityBTDeviceCheck;
import com.fennolor.lib.utility.CtUtilityUsbDeviceCheck;

public class  SBCentralConfig implements SoundCoreManagerConfig{
	
    public static SBCentralConfig instance() {
		return theConfig; 
	} 
    
	/**
	 * Created when the class loads. The private constructor keeps it the only instance.
	 */
	private static final SBCentralConfig theConfig = new SBCentralConfig();
    private SBCentralConfig() {}
  
    @Override  
    public boolean isDeviceSupported(String deviceName) { 
        // The trailing false has no effect on the result.
        return 
                CtUtilityBTDeviceCheck.isSoundBlasterAxx(deviceName) ||
                CtUtilityBTDeviceCheck.isSBEvo(deviceName) ||
                CtUtilityBTDeviceCheck.isSoundBlasterE5(deviceName) ||
                CtUtilityBTDeviceCheck.isSoundBlasterX7(deviceName) ||
                false;
    }
    
    @Override
    public boolean isUsbDeviceSupported(String deviceName) {
        return
                CtUtilityUsbDeviceCheck.isSoundBlasterX7(deviceName) ||
                false;
    }
}
