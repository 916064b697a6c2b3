package com.fennolor.lib.utility;

import android.util.Log;

/**
 * Turns on the info, debug and verbose levels that ReleaseLogger discards, by forwarding them to
 * android.util.Log. The error, warning and assert methods are inherited unchanged. Being
 * package-private, only code in this package can pick this logger over ReleaseLogger.
 */
class DebugLogger extends ReleaseLogger {
    /**
     * Send a {@link android.util.Log#INFO} log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    @Override
    void i(final String tag, final String msg) {
        // Each override keeps the exact signature, so a caller holding a ReleaseLogger reference
        // gets these messages without any change on its side.
        Log.i(tag, msg);
    }

    /**
     * Send a {@link android.util.Log#INFO} log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param e Exception that is to be logged
     */
    @Override
    void i(final String tag, final String msg, Exception e) {
        Log.i(tag, msg, e);
    }

    /**
     * Send a DEBUG log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    @Override
    void d(final String tag, final String msg) {
        Log.d(tag, msg);
    }

    /**
     * Send a DEBUG log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param e Exception that is to be logged
     */
    @Override
    void d(final String tag, final String msg, Exception e) {
        Log.d(tag, msg, e);
    }

    /**
     * Send a VERBOSE log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     */
    @Override
    void v(final String tag, final String msg) {
        Log.v(tag, msg);
    }

    /**
     * Send a VERBOSE log message.
     * @param tag Used to identify the source of a log message.  It usually identifies
     *        the class or activity where the log call occurs.
     * @param msg The message you would like logged.
     * @param e Exception that is to be logged
     */
    @Override
    void v(final String tag, final String msg, Exception e) {
        Log.v(tag, msg, e);
    }
}
