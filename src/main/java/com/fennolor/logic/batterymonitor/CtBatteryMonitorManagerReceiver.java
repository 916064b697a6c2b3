/*
 * Turns broadcasts into start or stop calls on the shared manager, initializing it with the
 * receiving context the first time if needed.
 */
package com.fennolor.logic.batterymonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CtBatteryMonitorManagerReceiver extends BroadcastReceiver {
	private CtBatteryMonitorManager mBatteryMonitorManager = null;
	@Override
	public void onReceive(Context context, Intent intent) {
		if (null == mBatteryMonitorManager) {
			mBatteryMonitorManager = CtBatteryMonitorManager.instance();
		}
		if (!mBatteryMonitorManager.isInit()) {
			mBatteryMonitorManager.init(context);
		}
		
		// A missing extra gives -1, which matches neither case, so that broadcast is ignored.
		int actionID = intent.getIntExtra(CtBatteryMonitorManager.EXTRA_ACTION_ID, -1);
		
		switch(actionID) {
		case CtBatteryMonitorManager.ACTION_START_MONITOR_ID:
			mBatteryMonitorManager.startBatteryMonitorService();
			break;
		case CtBatteryMonitorManager.ACTION_STOP_MONITOR_ID:
			mBatteryMonitorManager.stopBatteryMonitorService();
			break;
		}
	}

}
