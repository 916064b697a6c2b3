/*
 * Shows short or long Toast messages from either text or a string resource id.
 */
package com.fennolor.lib.utility;

import android.content.Context;
import android.widget.Toast;

public class CtUtilityToast {
    
    public static void MessageBox(final Context context, String stringId) {
        Toast.makeText(context, stringId, Toast.LENGTH_SHORT).show();
    }

    /**
     * The int overload looks the value up as a string resource id, so a number that is not a
     * resource makes Toast.makeText throw Resources.NotFoundException.
     */
    public static void MessageBox(final Context context, int stringId) {
        Toast.makeText(context, stringId, Toast.LENGTH_SHORT).show();
    }
    
    public static void MessageBoxLongDuration(final Context context, String stringId) {
        // LENGTH_LONG keeps the message up for the longer of the two standard durations.
        Toast.makeText(context, stringId, Toast.LENGTH_LONG).show();
    }

    public static void MessageBoxLongDuration(final Context context, int stringId) {
        Toast.makeText(context, stringId, Toast.LENGTH_LONG).show();
    }
}
