/*
 * Runs one battery query per start request on the IntentService worker thread, which then stops
 * itself. It first waits for the sound core device to become ready. It then connects and asks
 * either for the full battery status or only for the level, depending on what the device's battery
 * control reports.
 */
package com.fennolor.logic.batterymonitor;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;

import com.fennolor.lib.soundcoreMgr.CtSoundCoreManager;
import com.fennolor.lib.soundcoreMgr.stBatteryControl;
import com.fennolor.lib.utility.CtUtilityLogger;

public class CtBatteryMonitorService extends IntentService {
	private static final String TAG = "CtBatteryMonitorService";
	private CtSoundCoreManager mServices;
	
	public CtBatteryMonitorService() {
		super("com.fennolor.logic.batterymonitor.CtBatteryMonitorService");
	}
	
	public CtBatteryMonitorService(String name) {
		super(name);
	}
	
	@Override
	public void onCreate() {
		CtUtilityLogger.i(TAG, "onCreate()");
		super.onCreate();
		mServices = CtSoundCoreManager.instance();
	}
	
	@Override
	public void onDestroy() {
		CtUtilityLogger.i(TAG, "onDestroy()");
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent arg0) {
		CtUtilityLogger.i(TAG, "Service onHandleIntent()!");
		// Wait up to about 10 seconds for the device to become ready
		int count = 0;
		// At most 10 one-second sleeps; an interrupted sleep does not increase count, so it does
		// not shorten the wait. The query below runs even if the device never became ready.
		while (!mServices.isDeviceReady() && count < 10) {
			try {
				Thread.sleep(1000);
				count++;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		if (mServices.supportBatteryControl()) {
			stBatteryControl batteryControl = mServices.getBatteryControl();
			if (null != batteryControl) {
				if (mServices.connectDevice()) {
					// The full status is requested only when the device reports low-battery or
					// charging information; otherwise only the level is requested.
					if (batteryControl.hasLowBatteryStatus() || batteryControl.hasChargingStatus()){
						mServices.getBatteryStatus();
					} else {
						mServices.getBatteryLevel();
					}
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Null means clients cannot bind; the service is used only through startService.
		return null;
	}
}
