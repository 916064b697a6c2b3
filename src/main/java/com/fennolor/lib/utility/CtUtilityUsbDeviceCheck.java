/*
 * Recognises two USB devices by a fixed prefix of their identifier string.
 */
package com.fennolor.lib.utility;

import java.util.Locale;

public class CtUtilityUsbDeviceCheck 
{
	private static final String TAG = "CtUtilityUsbDeviceCheck";

	public static boolean isSoundBlasterE5(String szUID)
	{
		// Lowercased with Locale.ENGLISH so the match ignores case regardless of the device
		// locale; a null identifier returns false.
		if(szUID != null)
			return szUID.toLowerCase(Locale.ENGLISH).startsWith("usb\\creative technology ltd\\sb1590\\");
		else
			return false;
	}

	public static boolean isSoundBlasterX7(String szUID)
	{
		if(szUID != null)
			return szUID.toLowerCase(Locale.ENGLISH).startsWith("usb\\creative technology ltd\\sb1580\\");
		else
			return false;
	}
}
