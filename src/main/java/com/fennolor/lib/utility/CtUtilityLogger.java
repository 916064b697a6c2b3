/*
 * Routes every log call to one logger chosen at class load: DebugLogger when
 * CtUtilityBuildConstants.ENABLE_FULL_LOGGING is true, otherwise ReleaseLogger. Each static method
 * drops calls whose message is null, and otherwise forwards the tag, message and any exception
 * unchanged.
 */
package com.fennolor.lib.utility;

public class CtUtilityLogger {

    
    /**
     * Declared as ReleaseLogger, so DebugLogger must be assignable to that type.
     */
    private static ReleaseLogger theLogger;

    // Always use this to invoke Log to avoid null pointer related exception. Do not use Log directly.
    static {
        // Evaluated once when the class loads, so the chosen logger does not change afterwards.
        theLogger = (CtUtilityBuildConstants.ENABLE_FULL_LOGGING) ? new DebugLogger() : new ReleaseLogger();
    }

    /**
     * A null message is dropped silently, while a null tag is still passed through.
     */
    public static void e(String tag, String message) {
        if (message != null)
            theLogger.e(tag, message);
    }

    public static void e(String tag, String message, Exception ex) {
        if (message != null)
            theLogger.e(tag, message, ex);
    }

    public static void w(String tag, String message) {
        if (message != null)
            theLogger.w(tag, message);
    }

    public static void w(String tag, String message, Exception ex) {
        if (message != null)
            theLogger.w(tag, message, ex);
    }

    public static void i(String tag, String message) {
        if (message != null)
            theLogger.i(tag, message);
    }

    public static void i(String tag, String message, Exception ex) {
        if (message != null)
            theLogger.i(tag, message, ex);
    }

    public static void d(String tag, String message) {
        if (message != null)
            theLogger.d(tag, message);
    }

    public static void d(String tag, String message, Exception ex) {
        if (message != null)
            theLogger.d(tag, message, ex);
    }

    public static void v(String tag, String message) {
        if (message != null)
            theLogger.v(tag, message);
    }

    public static void v(String tag, String message, Exception ex) {
        if (message != null)
            theLogger.v(tag, message, ex);
    }

    public static void wtf(String tag, String message) {
        if (message != null)
            theLogger.wtf(tag, message);
    }

    public static void wtf(String tag, String message, Exception ex) {
        if (message != null)
            theLogger.wtf(tag, message, ex);
    }

}
