/*
 * Public static, non-final build switches, so any code can change them at runtime.
 */
package com.fennolor.lib.utility;

public class CtUtilityBuildConstants
{
	public static boolean ENABLE_FULL_LOGGING = true;
	public static boolean ENABLE_ERROR_SIMULATION = false;
	public static boolean IS_OFFICIAL_BUILD = false;
	public static boolean IS_CBS_BUILD = false;

}
