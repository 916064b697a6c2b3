package com.fennolor.lib.utility;

import android.content.Context;

/**
 * For example, package "com.x" and name "ACTION" give "com.x.ACTION".
 */
public class CtUtilityIntent {

    /**
     * Prefixes the given name with the application's package name.
     */

    public static String getAppSpecificIntent(Context context, String nativeIntent) {
        return context.getApplicationInfo().packageName + "." + nativeIntent;
    }

}
