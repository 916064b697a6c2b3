/*
 * Checks that start-up stops in the services installer, which returns RESULT_CANCELED, and that
 * the app then ends the process with System.exit(0). This is checked first with no connection
 * service app at all, then with one whose version code is one below
 * ConnectionService.VERSION_CODE. ExitTrap turns the process exit into a SecurityException, so the
 * test survives and can inspect the screens the launcher recorded.
 */
package com.fennolor.central.x7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.fennolor.central.commonUI.ServicesInstallerActivity;
import com.fennolor.standin.ConnectionService;
import com.fennolor.standin.StandInHost;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Start-up refused: the connection service app missing or too old. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	/** Stands in for the process ending: System.exit throws instead. */
	private static class ExitTrap extends SecurityManager {
		@Override
		public void checkExit(int status) {
			// The status is put into the message so the caller can check that exit was asked for
			// with status 0.
			throw new SecurityException("exit " + status);
		}

		/**
		 * Every other permission check is allowed, so installing this manager blocks nothing but
		 * the exit.
		 */
		@Override
		public void checkPermission(Permission perm) {
		}
	}

	private static void assertInstallerRefusesAndAppExits() {
		AppLauncher launcher = new AppLauncher(null);
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new ExitTrap());
		try {
			launcher.launch(null, 5000, null);
			// fail throws an AssertionError, which the RuntimeException catch below does not take,
			// so a launch that ends without exiting fails the test.
			fail("the app went on without the service app");
		} catch (RuntimeException e) {
			Throwable cause = e;
			// The SecurityException may arrive wrapped in other exceptions. This walks the cause
			// chain until it finds one, or reaches the innermost cause, whose message then fails
			// the check.
			while (!(cause instanceof SecurityException) && cause.getCause() != null) {
				cause = cause.getCause();
			}
			assertEquals("exit 0", cause.getMessage());
		} finally {
			// Restored in finally so that a failing check does not leave exits trapped for tests
			// that run later.
			System.setSecurityManager(previous);
		}
		// Two screens are expected, and the installer is the second, at index 1.
		assertEquals(2, launcher.screens().size());
		Activity installer = launcher.screens().get(1);
		assertEquals(ServicesInstallerActivity.class, installer.getClass());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(installer).getResultCode());
	}

	@Test
	public void withoutTheServiceAppOrWithAnOldOneTheInstallerRefusesAndTheAppCloses() {
		assertInstallerRefusesAndAppExits();

		StandInHost.install();
		PackageInfo old = new PackageInfo();
		old.packageName = ConnectionService.PACKAGE_NAME;
		// One below the required version code makes the installed app count as too old, while the
		// package name stays the one the app looks for.
		old.setLongVersionCode(ConnectionService.VERSION_CODE - 1);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(old);
		assertInstallerRefusesAndAppExits();
	}
}
