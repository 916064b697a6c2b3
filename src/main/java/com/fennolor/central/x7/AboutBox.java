/*
 * Builds and shows a cancelable About dialog from the about_box_dialog layout. It fills in the app
 * version from the package manager and, on non-official builds only, a build timestamp. All work
 * happens in the single static method on each call, with no state kept between calls.
 */
package com.fennolor.central.x7;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fennolor.lib.utility.CtUtilityBuildConstants;
import com.fennolor.lib.utility.CtUtilitySystemCheck;
import com.fennolor.lib.utility.CtUtilityTime;

public class AboutBox {

    public static void showAboutBox(Context context) {
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.about_box_dialog, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(view.getRootView().getContext());
        builder.setTitle(context.getResources().getString(R.string.about));
        builder.setView(view);

        // version
        try {
            // If the package lookup throws, the steps below it are skipped and the version and
            // build text stay as the layout defines them. The dialog is still built and shown.
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String versionStr = context.getResources().getString(R.string.version, pi.versionName);
            TextView txtVersion = (TextView) view.findViewById(R.id.version);
            txtVersion.setText(versionStr);

            TextView txtBuild = (TextView) view.findViewById(R.id.build);
            // Official builds hide the build line. Other builds show the app's build time as a
            // two-digit year, month and day, then a dash, then 24-hour hours, minutes and seconds.
            if (CtUtilityBuildConstants.IS_OFFICIAL_BUILD) {
                txtBuild.setVisibility(View.GONE);
            } else {
                long buildTime = CtUtilitySystemCheck.getAppBuildTime(context);
                String buildTimeStr = CtUtilityTime.getDateTimeString(buildTime, "yyMMdd-HHmmss");
                String buildStr = context.getResources().getString(R.string.build_str, buildTimeStr);
                txtBuild.setText(buildStr);
            }
        } catch (PackageManager.NameNotFoundException e) {
        }

        AlertDialog dialog = builder.create();
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }
  }
