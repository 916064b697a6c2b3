// Stand-in for ACRA's PackageManagerWrapper: only the members the app calls, handed on to the
// platform's PackageManager.
package org.acra.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageManagerWrapper {
    private final Context context;

    public PackageManagerWrapper(Context context) {
        this.context = context;
    }

    /** True when this app holds the permission; false if it is denied or cannot be checked. */
    public boolean hasPermission(String permission) {
        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return false;
        }
        try {
            return pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
