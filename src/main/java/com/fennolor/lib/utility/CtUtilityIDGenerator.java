/*
 * Holds shared notification ids and two masks. Both masks have the sign bit set, so they are
 * negative as Java ints.
 */
package com.fennolor.lib.utility;

public class CtUtilityIDGenerator {
    
    public static int NOTIFICATION_MASK_ALARM_SNOOZED  = 0x80010000;

    public static int NOTIFICATION_MASK_ALARM_MISSED   = 0x80000000;
    
    public static int NOTIFICATION_ID_QUICK_CONTROL    = 0x01;
    
    public static int NOTIFICATION_ID_BATTERY_STATUS   = 0x02;
    
    public static int NOTIFICATION_ID_ALARM_SUMMARY    = 0x03;

    public static int NOTIFICATION_ID_ALARM_ACTIVE     = 0x04;
}
