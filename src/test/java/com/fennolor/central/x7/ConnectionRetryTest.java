package com.fennolor.central.x7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.fennolor.central.x7.mobile.DeviceMainActivity;
import com.fennolor.standin.SimulatedAudioDevice;
import com.fennolor.standin.StandInHost;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The paired device cannot be reached at first: the main screen offers Retry. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionRetryTest {

	@Test
	public void whenTheConnectionFailsRetryConnectsOnceTheDeviceAnswers() {
		AppLauncher.screen(AppLauncher.PHONE);
		StandInHost host = StandInHost.install();
		SimulatedAudioDevice device = host.pairBluetoothDevice();
		host.service.detach(StandInHost.BT_ADDRESS);
		Activity main = new AppLauncher(null).launch(null, 15000, DeviceMainActivity.class);
		View retry = main.findViewById(R.id.connect_to_rfcomm);
		// Polls up to 300 rounds of runLooper(100) instead of making one fixed wait. If the button
		// never shows, the loop simply ends and the visibility assertion below fails.
		for (int i = 0; i < 300 && retry.getVisibility() != View.VISIBLE; i++) {
			AppLauncher.runLooper(100);
		}
		List<String> texts = AppLauncher.visibleTexts(main.getWindow().getDecorView());
		assertEquals(View.VISIBLE, retry.getVisibility());
		assertTrue(texts.toString(), texts.contains("Bluetooth") && texts.contains("Settings"));
		assertFalse(texts.toString(), texts.contains("Mixer"));

		// Attach must come before the click, or the retry would meet the same detached address and
		// fail again.
		host.service.attach(StandInHost.BT_ADDRESS, device);
		retry.performClick();
		AppLauncher.await("the device's features", 30000, () -> AppLauncher.visibleTexts(main.getWindow().getDecorView()).contains("Mixer"));
		texts = AppLauncher.visibleTexts(main.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("Mixer"));
		assertEquals(View.GONE, retry.getVisibility());
	}
}
