package com.fennolor.lib.utility;

import java.util.Locale;

/**
 * Utilities for checking of Bluetooth device
 */
public class CtUtilityBTDeviceCheck {
    private static final String TAG = "CtUtilityBTDeviceCheck";

    /**
     * Check if the device is in family of Sound BlasterAxx devices
     *
     * @param btDeviceName Bluetooth device name
     * @return true if the device is Sound BlasterAxx
     */
    public static boolean isSoundBlasterAxx(String btDeviceName) {
        return (btDeviceName != null
                && (btDeviceName.toLowerCase(Locale.ENGLISH).startsWith("sound blasteraxx")
                || btDeviceName.toLowerCase(Locale.ENGLISH).startsWith("sb axx")));
    }

    /**
     * Check if the device is in family of Creative Dxxm devices
     *
     * @param btDeviceName Bluetooth device name
     * @return true if the device is Creative Dxxm
     */
    public static boolean isCreativeDXxm(String btDeviceName) {
        return (btDeviceName != null
                && (btDeviceName.toLowerCase(Locale.ENGLISH).startsWith("creative d3xm")
                || btDeviceName.toLowerCase(Locale.ENGLISH).startsWith("creative d5xm")));
    }

    /**
     * Check if the device is in family of SB Evo ZX devices
     *
     * @param btDeviceName Bluetooth device name
     * @return true if the device is SB Evo ZX
     */
    public static boolean isSBEvo(String btDeviceName) {
        return (btDeviceName != null
                && (btDeviceName.toLowerCase(Locale.ENGLISH).startsWith("sb evo zx")));
    }

    /**
     * Check if the device is in family of Sound BlasterE5 devices
     *
     * @param btDeviceName Bluetooth device name
     * @return true if the device is Sound BlasterE5
     */
    public static boolean isSoundBlasterE5(String btDeviceName) {
        return (btDeviceName != null
                && (btDeviceName.toLowerCase(Locale.ENGLISH).startsWith("sound blaster e5")
                || btDeviceName.toLowerCase(Locale.ENGLISH).startsWith("sb e5")));
    }

    /**
     * Check if the device is in family of Sound Blaster X7 devices
     *
     * @param btDeviceName Bluetooth device name
     * @return true if the device is Sound Blaster X7
     */
	public static boolean isSoundBlasterX7 (String btDeviceName) {
		return (btDeviceName != null
				&&(btDeviceName.toLowerCase(Locale.ENGLISH).startsWith("sound blaster x7")
				|| btDeviceName.toLowerCase(Locale.ENGLISH).startsWith("sb x7")));
	}

}
