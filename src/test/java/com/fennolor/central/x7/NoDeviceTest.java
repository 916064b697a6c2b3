package com.fennolor.central.x7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.fennolor.central.x7.mobile.DeviceMainActivity;
import com.fennolor.standin.StandInHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** No device and Bluetooth off. */
@RunWith(RobolectricTestRunner.class)
public class NoDeviceTest {

	@Test
	public void withNoDeviceTheMainScreenShowsBluetoothAndSettingsAndTheHintLeadsToBluetooth() {
		AppLauncher.screen(AppLauncher.PHONE);
		StandInHost.install();
		Activity main = new AppLauncher(null).launch(null, 15000, DeviceMainActivity.class);
		// There is no device feature to wait for here, so the screen is given a fixed
		// runLooper(2500) to settle before its texts are read.
		AppLauncher.runLooper(2500);
		List<String> texts = AppLauncher.visibleTexts(main.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("Bluetooth") && texts.contains("Settings"));
		assertFalse(texts.toString(), texts.contains("Mixer"));
		assertEquals(View.GONE, main.findViewById(R.id.connect_to_rfcomm).getVisibility());

		View bluetoothOff = main.findViewById(R.id.desc_bluetooth_off);
		assertEquals(View.VISIBLE, bluetoothOff.getVisibility());
		bluetoothOff.performClick();
		// The Robolectric shadow records the started intent instead of opening it, so the class
		// name is read from the next started activity.
		assertEquals("com.fennolor.central.x7.mobile.BluetoothActivity",
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
