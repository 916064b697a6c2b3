package com.fennolor.central.x7;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.fennolor.lib.utility.CtUtilityIntent;
import com.fennolor.standin.StandInHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A start with a start page, as the battery notification asks. */
@RunWith(RobolectricTestRunner.class)
public class PhoneStartPageTest {

	@Test
	public void theBatteryStartPageOpensTheBatteryScreen() {
		AppLauncher.screen(AppLauncher.PHONE);
		StandInHost.install().pairBluetoothDevice();
		Intent battery = new Intent();
		battery.putExtra(CtUtilityIntent.getAppSpecificIntent(RuntimeEnvironment.getApplication(),
				"com.fennolor.central.EXTRA_START_PAGE"), 0x100);
		AppLauncher launcher = new AppLauncher(null);
		launcher.launch(battery, 5000, null);
		List<String> started = launcher.started();
		assertEquals("com.fennolor.central.x7.mobile.BatteryActivity", started.get(started.size() - 1));
	}
}
