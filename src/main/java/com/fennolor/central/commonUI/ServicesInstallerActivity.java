/*
 * Runs as a screen that another screen starts for a result, and shows no layout of its own.
 * onCreate reads the minimum version and asks isServiceInstalled. It then either finishes at once
 * with RESULT_OK, or sets RESULT_CANCELED and shows a dialog whose dismissal finishes the
 * activity. The class-name extra is only written to the log.
 */
package com.fennolor.central.commonUI;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.fennolor.central.x7.R;
import com.fennolor.lib.utility.CtUtilityLogger;

import java.util.List;

/**
 * Checks that the connection service app is installed at a usable version. Returns RESULT_OK
 * when exactly one installed app serves the connection service at a version code of at least
 * EXTRA_MIN_VERSION; otherwise tells the user to install or update it and returns
 * RESULT_CANCELED.
 */
public class ServicesInstallerActivity extends Activity {
    private static final String TAG = "ServicesInstallerActivity";

    public static final String EXTRA_CLASS_NAME = "com.fennolor.central.commonUI.EXTRA_CLASS_NAME";
    public static final String EXTRA_MIN_VERSION = "com.fennolor.central.commonUI.EXTRA_MIN_VERSION";

    static final String CONNECTION_SERVICE_ACTION = "com.central.aidlservice.CONNECTION_SERVICE";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives 0, which any installed version code meets, so then only the
        // single-provider test decides.
        int minVersion = getIntent().getIntExtra(EXTRA_MIN_VERSION, 0);
        CtUtilityLogger.v(TAG, "check for " + getIntent().getStringExtra(EXTRA_CLASS_NAME) + ", min version " + minVersion);

        if (isServiceInstalled(minVersion)) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        // The result is set before the dialog, so the activity closes with RESULT_CANCELED however
        // the dialog goes away: OK, back or a touch outside it.
        setResult(RESULT_CANCELED);
        new AlertDialog.Builder(this)
                .setMessage(R.string.msg_service_app_required)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }

    private boolean isServiceInstalled(int minVersion) {
        PackageManager pm = getPackageManager();
        List<ResolveInfo> services = pm.queryIntentServices(new Intent(CONNECTION_SERVICE_ACTION), 0);
        // No match and several matches both count as not installed; only exactly one match goes on
        // to the version check.
        if (services == null || services.size() != 1) {
            return false;
        }
        try {
            // The version comes from the package that owns the one matching service; for example,
            // with minVersion 5 and version code 7 the check passes. getLongVersionCode needs API
            // 28 or later.
            PackageInfo info = pm.getPackageInfo(services.get(0).serviceInfo.packageName, 0);
            return info.getLongVersionCode() >= minVersion;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
