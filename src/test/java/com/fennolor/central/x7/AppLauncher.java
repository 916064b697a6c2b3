/*
 * Drives the app from the launcher intent through the screens it starts, under Robolectric. launch
 * builds StartupActivity and hands over to follow. follow runs the looper in short slices, takes
 * each next started activity, builds it as the new current screen and closes the old one. A start
 * for a result is run to its end in runForResult, and its result is handed back to the caller.
 * mScreens and mStarted grow across calls and are returned as they are. runLooper, await,
 * findShown and visibleTexts are static helpers that tests can also use on their own.
 */
package com.fennolor.central.x7;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Host side of a start, as a launcher and the system would do it under Robolectric: starts
 * StartupActivity, runs each activity the app starts (for a result too, handing the result
 * back), lets the main looper and the app's own threads run, and reports each screen reached.
 */
public class AppLauncher {
	/**
	 * Robolectric qualifier strings for screen(): a 360 by 640 dp portrait phone and a 1280 by 800
	 * dp landscape tablet, both at mdpi.
	 */
	public static final String PHONE = "w360dp-h640dp-normal-port-mdpi";
	public static final String TABLET = "w1280dp-h800dp-xlarge-land-mdpi";

	private final PrintStream mOut;
	/**
	 * Every activity built, in order, including those started for a result.
	 */
	private final List<Activity> mScreens = new ArrayList<Activity>();
	/**
	 * Class names of plain starts and of starts for a result with a negative request code, kept
	 * even when the class is missing from the build.
	 */
	private final List<String> mStarted = new ArrayList<String>();
	/**
	 * Set by launch; follow dereferences it, so launch must run before follow.
	 */
	private ActivityController<? extends Activity> mCurrent;

	/** out: where each screen and its visible texts are printed, or null. */
	public AppLauncher(PrintStream out) {
		mOut = out;
	}

	/** Sets the screen size: PHONE or TABLET. */
	public static void screen(String qualifiers) {
		RuntimeEnvironment.setQualifiers(qualifiers);
	}

	/** Starts the app as the launcher does; returns the screen the app rests on. */
	public Activity launch(Intent extras, long timeoutMillis, Class<?> stopAt) {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(app, StartupActivity.class);
		if (extras != null) {
			launch.putExtras(extras);
		}
		// setup runs create, start, post-create, resume and visible, so the first screen is fully
		// on show before it is reported.
		mCurrent = Robolectric.buildActivity(StartupActivity.class, launch).setup();
		report(mCurrent.get());
		return follow(timeoutMillis, stopAt);
	}

	/**
	 * Runs the app until a screen of class stopAt shows, or until it starts no further screen
	 * within the time; returns the current screen.
	 */
	public Activity follow(long timeoutMillis, Class<?> stopAt) {
		Application app = RuntimeEnvironment.getApplication();
		// The deadline restarts each time a new screen is built, so timeoutMillis bounds the wait
		// for each next start, not the whole run.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (System.currentTimeMillis() < end) {
			runLooper(50);
			Activity current = mCurrent.get();
			// Both queues are drained on each pass, so one start is not picked up again on a later
			// pass.
			ShadowActivity.IntentForResult forResult = shadowOf(current).getNextStartedActivityForResult();
			Intent next = shadowOf(app).getNextStartedActivity(); // the same start, as the app's list holds it
			if (forResult != null) {
				// A non-negative request code means the caller waits for a result: the child is
				// run, its result is delivered, and the current screen stays the same.
				if (forResult.requestCode >= 0) {
					runForResult(current, forResult);
					continue;
				}
				next = forResult.intent;
			}
			if (next != null && next.getComponent() != null) {
				mStarted.add(next.getComponent().getClassName());
			}
			// With no new start the loop keeps polling. It ends early only when a screen other
			// than StartupActivity is finishing; a finishing StartupActivity does not end the
			// loop.
			if (next == null) {
				if (current.isFinishing() && !isStartup(current)) {
					break;
				}
				continue;
			}
			Class<? extends Activity> screen = screenClass(next);
			// A class missing from the build is printed and skipped. The current screen stays, and
			// mStarted still names the class.
			if (screen == null) {
				print("(not in the build: " + next.getComponent() + ")");
				continue;
			}
			ActivityController<? extends Activity> previous = mCurrent;
			// The new screen is built before the old one is closed, so mCurrent never points at a
			// closed screen.
			mCurrent = Robolectric.buildActivity(screen, next).setup();
			close(previous);
			report(mCurrent.get());
			if (stopAt != null && stopAt.isInstance(mCurrent.get())) {
				// A short extra run lets the target screen settle before it is returned.
				runLooper(200);
				break;
			}
			end = System.currentTimeMillis() + timeoutMillis;
		}
		return mCurrent.get();
	}

	/** The class names of all the screens the app asked for, in the build or not. */
	public List<String> started() {
		return mStarted;
	}

	public List<Activity> screens() {
		return mScreens;
	}

	public ActivityController<? extends Activity> current() {
		return mCurrent;
	}

	private boolean isStartup(Activity activity) {
		return activity instanceof StartupActivity;
	}

	private void runForResult(Activity caller, ShadowActivity.IntentForResult forResult) {
		Class<? extends Activity> screen = screenClass(forResult.intent);
		ActivityController<? extends Activity> child = Robolectric.buildActivity(screen, forResult.intent).setup();
		Activity activity = child.get();
		report(activity);
		runLooper(50);
		if (!activity.isFinishing()) {
			// The user answers what the screen asks (its dialog's button), as a person would.
			android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
			// Only a showing AlertDialog is answered, with its positive button. Otherwise the
			// result is read as it stands.
			if (dialog instanceof android.app.AlertDialog && dialog.isShowing()) {
				print("   [dialog] " + visibleTexts(dialog.getWindow().getDecorView()));
				((android.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
				runLooper(50);
			}
		}
		// The result is read after the child had its looper time and any dialog answer, so
		// whatever it set by then is what the caller receives.
		shadowOf(caller).receiveResult(forResult.intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
		// The child is torn down once its result is delivered. It never becomes mCurrent, but it
		// stays in mScreens.
		child.pause().stop().destroy();
	}

	private void close(ActivityController<? extends Activity> controller) {
		Activity activity = controller.get();
		// Pauses and stops a screen that is not yet destroyed, but destroys it only when it is
		// finishing.
		if (!activity.isDestroyed()) {
			controller.pause().stop();
			if (activity.isFinishing()) {
				controller.destroy();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> screenClass(Intent intent) {
		try {
			// Returns null for a class name that cannot be loaded, which follow prints as not in
			// the build.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	/**
	 * Lets the app's own threads and the main looper run for a while. The looper's clock moves as
	 * far as real time did (10 ms at least), so the app's timers and animations keep pace with its
	 * threads however busy the machine is.
	 */
	public static void runLooper(long millis) {
		long end = System.currentTimeMillis() + millis;
		// last starts 10 ms back, so the first slice moves the clock 10 ms.
		long last = System.currentTimeMillis() - 10;
		do {
			long now = System.currentTimeMillis();
			// If a pass took 37 ms of real time, the looper's clock moves 37 ms; a pass of 6 ms
			// still moves it 10 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(10, now - last)));
			last = now;
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				// The interrupt flag is restored and the run ends early, so the caller can still
				// see the interrupt.
				Thread.currentThread().interrupt();
				return;
			}
		} while (System.currentTimeMillis() < end);
	}

	/**
	 * Runs the app until the condition gives a value that is neither null nor false, and returns
	 * it; fails after timeoutMillis.
	 */
	public static <T> T await(String what, long timeoutMillis, Callable<T> condition) {
		long end = System.currentTimeMillis() + timeoutMillis;
		try {
			while (true) {
				T value = condition.call();
				// Any non-null value counts except Boolean false, so a condition can return either
				// a found object or a boolean.
				if (value != null && !Boolean.FALSE.equals(value)) {
					return value;
				}
				// The time is checked only after a try, so the condition is always tried at least
				// once, including once after the last looper run.
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting for " + what);
				}
				runLooper(50);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** The shown view with that id under root, or null. */
	public static View findShown(View root, int id) {
		// Searches depth first, parent before children, and the first shown match wins. Under a
		// hidden view nothing can match, because isShown also requires every ancestor to be
		// visible.
		if (root.getId() == id && root.isShown()) {
			return root;
		}
		if (root instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) root;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = findShown(group.getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private void report(Activity activity) {
		// Every reported screen is kept, even when no output stream was given.
		mScreens.add(activity);
		print("== " + activity.getClass().getName());
		for (String text : visibleTexts(activity.getWindow().getDecorView())) {
			print("   " + text);
		}
	}

	private void print(String line) {
		if (mOut != null) {
			mOut.println(line);
		}
	}

	/** The texts a user sees on the screen, in layout order. */
	public static List<String> visibleTexts(View root) {
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// isShown is false if the view or any ancestor is not visible, so the walk stops at the
		// first hidden view. Empty texts are left out below.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				texts.add(text.toString());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}
}
