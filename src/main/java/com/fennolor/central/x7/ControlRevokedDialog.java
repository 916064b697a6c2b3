/*
 * Shows no dialog itself. Both entry points launch a DeviceMainActivity with the STATE extra set
 * to CONTROL_REVOKED, one for the mobile screen and one for the tablet screen.
 */
package com.fennolor.central.x7;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.fennolor.central.x7.mobile.DeviceMainActivity;

public class ControlRevokedDialog
{
	Context mContext;
	
	private ControlRevokedDialog(Context context)
	{
		mContext = context;		
	}

	public static void show(FragmentActivity caller) {
		Intent intent = new Intent(caller, DeviceMainActivity.class);
		intent.putExtra("STATE", "CONTROL_REVOKED");
		caller.startActivity(intent);
	}

	public static void showInActivity(Activity caller) {
		Intent intent = new Intent(caller, com.fennolor.central.x7.tablet.DeviceMainActivity.class);
        // SINGLE_TOP reuses the tablet screen if it is already on top. The caller is finished
        // afterwards, unlike in show, where the caller stays.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("STATE", "CONTROL_REVOKED");
        caller.startActivity(intent);
        caller.finish();
	}
}
