package com.fennolor.central.x7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fennolor.central.x7.tablet.DeviceMainActivity;
import com.fennolor.lib.utility.CtUtilityIntent;
import com.fennolor.standin.StandInHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Tablet start with the stand-in device and the battery start page. */
@RunWith(RobolectricTestRunner.class)
public class TabletStartTest {

	@Test
	public void launcherReachesTheTabletMainScreenOnTheStartPage() {
		AppLauncher.screen(AppLauncher.TABLET);
		StandInHost.install().pairBluetoothDevice();
		Intent battery = new Intent();
		battery.putExtra(CtUtilityIntent.getAppSpecificIntent(RuntimeEnvironment.getApplication(),
				"com.fennolor.central.EXTRA_START_PAGE"), 0x100);
		Activity main = new AppLauncher(null).launch(battery, 15000, DeviceMainActivity.class);
		AppLauncher.await("the device's features", 30000, () -> AppLauncher.visibleTexts(main.getWindow().getDecorView()).contains("Mixer"));
		assertEquals(DeviceMainActivity.class, main.getClass());
		List<String> texts = AppLauncher.visibleTexts(main.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains(StandInHost.DEVICE_NAME));
		assertTrue(texts.toString(), texts.contains("Mixer") && texts.contains("Bluetooth"));

		ListView features = (ListView) main.findViewById(R.id.list_main_feature);
		String selected = null;
		// getChildCount counts only the rows the ListView has laid out, so the Battery row must be
		// among them. If several rows were activated, the last one would win; if none is, selected
		// stays null and the check fails.
		for (int i = 0; i < features.getChildCount(); i++) {
			View row = features.getChildAt(i);
			if (row.isActivated()) {
				// The compared value is the text of the row's item_name view, not its position in
				// the list.
				selected = ((TextView) row.findViewById(R.id.item_name)).getText().toString();
			}
		}
		assertEquals("Battery", selected);
	}
}
