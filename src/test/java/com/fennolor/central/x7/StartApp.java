package com.fennolor.central.x7;

import android.app.Activity;

import java.io.OutputStream;
import java.io.PrintStream;

import com.fennolor.standin.StandInHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command, not a test (its name is outside surefire's test patterns, so the
 * normal test run leaves it out):
 *
 *   mvn -B -q test -Dtest=StartApp [-Dscreen=tablet]
 *
 * Does the host's part: installs the stand-in connection service app, pairs the stand-in device,
 * then starts the app as a launcher does (AppLauncher) and prints each screen it reaches with its
 * visible texts, ending on the device main screen of a phone (default) or a tablet.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		// Any value other than "tablet", in any letter case, or no property at all, gives the
		// phone screen.
		boolean tablet = "tablet".equalsIgnoreCase(System.getProperty("screen", "phone"));
		AppLauncher.screen(tablet ? AppLauncher.TABLET : AppLauncher.PHONE);
		StandInHost host = StandInHost.install();
		host.pairBluetoothDevice();

		// Only the screens are printed: the platform's own debug output is left out.
		PrintStream out = System.out;
		System.setOut(new PrintStream(OutputStream.nullOutputStream()));
		AppLauncher launcher = new AppLauncher(out);
		Class<?> main = tablet ? com.fennolor.central.x7.tablet.DeviceMainActivity.class
				: com.fennolor.central.x7.mobile.DeviceMainActivity.class;
		// The class passed must match the screen kind chosen above, since the phone and tablet
		// main activities are different classes.
		Activity screen = launcher.launch(null, 20000, main);
		// The device main screen as it settles once the device is ready.
		AppLauncher.runLooper(4000);
		out.println("== " + screen.getClass().getName() + " (device ready)");
		for (String text : AppLauncher.visibleTexts(screen.getWindow().getDecorView())) {
			out.println("   " + text);
		}
		// Puts the real System.out back so that later output in the same JVM is not swallowed by
		// the null stream.
		System.setOut(out);
	}
}
