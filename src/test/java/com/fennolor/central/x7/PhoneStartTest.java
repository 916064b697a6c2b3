package com.fennolor.central.x7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.view.KeyEvent;

import com.fennolor.central.x7.mobile.DeviceMainActivity;
import com.fennolor.standin.StandInHost;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Phone start with the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class PhoneStartTest {

	@Test
	public void launcherReachesTheMainScreenWithTheDevicesFeaturesAndTheBarTakesBack() {
		AppLauncher.screen(AppLauncher.PHONE);
		StandInHost.install().pairBluetoothDevice();
		Activity main = new AppLauncher(null).launch(null, 15000, DeviceMainActivity.class);
		// All checks below read the screen only after Mixer is visible, which shows that the
		// device's features have been filled in.
		AppLauncher.await("the device's features", 30000, () -> AppLauncher.visibleTexts(main.getWindow().getDecorView()).contains("Mixer"));
		assertEquals(DeviceMainActivity.class, main.getClass());
		List<String> texts = AppLauncher.visibleTexts(main.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains(StandInHost.DEVICE_NAME));
		assertTrue(texts.toString(), texts.contains("Mixer") && texts.contains("Battery") && texts.contains("Settings"));

		// Back on the devices tab, above another task's activity: the bar opens the alarm tab.
		Context app = RuntimeEnvironment.getApplication();
		// A single running task is given, with this activity on top, because the shadowed
		// ActivityManager otherwise reports the task list it was last given rather than a real
		// one.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(main, DeviceMainActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		// Marking the activity as not the task root is set together with the task list before the
		// key press, so the back handling sees both states at once.
		shadowOf(main).setIsTaskRoot(false);
		// onKeyDown is called directly, so only the key-down handling runs and no key-up follows.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("com.fennolor.central.x7.mobile.AlarmPageActivity",
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}
}
