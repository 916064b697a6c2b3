/*
 * Starts CtBatteryMonitorService on each broadcast it receives, including every alarm set by the
 * manager.
 */
package com.fennolor.logic.batterymonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CtBatteryMonitorStartServiceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, CtBatteryMonitorService.class));
	}
}
