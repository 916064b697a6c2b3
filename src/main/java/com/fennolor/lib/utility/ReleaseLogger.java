package com.fennolor.lib.utility;

import android.util.Log;

/**
 * Logs errors, warnings, system errors and bug reports,
 * Debug, Info, and Verbose messages are discarded when used in final build.
 *
 * This class has been kept to a minimum.
 */

@SuppressWarnings("PojoClassInspection")
class ReleaseLogger {
    /**
     * Send an {@link android.util.Log#ERROR} log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    void e(final String tag, final String msg) {
        // Error, warning and assert are the only levels here that write anything. The debug, info
        // and verbose bodies below are empty, and overriding them in a subclass is what switches
        // those levels on. Keep the signatures package-private and unchanged so subclasses still
        // override them.
        Log.e(tag, msg);
    }

    /**
     * Send a {@link android.util.Log#ERROR} log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param e Exception that is to be logged
     */
    void e(final String tag, final String msg, Exception e) {
        // Passing the exception lets Log append its stack trace after the message.
        Log.e(tag, msg, e);
    }

    /**
     * Send a {@link android.util.Log#WARN} log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    void w(final String tag, final String msg) {
        // Warnings are written in both loggers, since no subclass here overrides this method.
        Log.w(tag, msg);
    }

    /**
     * Send a {@link android.util.Log#WARN} log message and log the exception.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param e Exception that is to be logged
     */
    void w(final String tag, final String msg, Exception e) {
        // Same level as the two-argument form, with the exception's stack trace added.
        Log.w(tag, msg, e);
    }

    /**
     * Send a {@link android.util.Log#ASSERT} log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    void wtf(final String tag, final String msg) {
        // Log.wtf marks a condition that should never happen. Depending on system settings it can
        // end the process, so keep it for real faults.
        Log.wtf(tag, msg);
    }

    /**
     * Send a {@link android.util.Log#ASSERT} log message and log the exception.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param e Exception that is to be logged
     */
    void wtf(final String tag, final String msg, Exception e) {
        // Same as above, with the exception's stack trace attached to the report.
        Log.wtf(tag, msg, e);
    }

    /**
     * Discards a {@link android.util.Log#DEBUG} log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    void d(final String tag, final String msg)     { }

    /**
     * Discards a {@link android.util.Log#DEBUG} log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param e Exception that is to be logged
     */
    void d(final String tag, final String msg, Exception e)     { }

    /**
     * Discards a {@link android.util.Log#INFO} log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    void i(final String tag, final String msg)     { }

    /**
     * Discards a {@link android.util.Log#INFO} log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param e Exception that is to be logged
     */
    void i(final String tag, final String msg, Exception e)     { }

    /**
     * Discards a {@link android.util.Log#VERBOSE} log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    void v(final String tag, final String msg)     { }

    /**
     * Discards a {@link android.util.Log#VERBOSE} log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param e Exception that is to be logged
     */
    void v(final String tag, final String msg, Exception e)     { }
}
