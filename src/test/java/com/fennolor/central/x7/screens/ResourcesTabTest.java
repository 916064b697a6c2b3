/*
 * Opens the Resources tab from the main screen's resources button on a phone and on a tablet, and
 * checks that its web view loads the start page. The phone test then calls the tab's WebViewClient
 * directly. A link loads in the same view, and Back returns to the start page without leaving the
 * tab. A video link starts a player with the video id, and with no active network a link loads the
 * offline asset page instead. Robolectric shadows supply the task list, the web view's history and
 * the connectivity state.
 */
package com.fennolor.central.x7.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fennolor.central.x7.AppLauncher;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.mobile.ResourcesActivity;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Resources tab, with the redirect setting pointed at stubs/redirect/settings.xml (surefire). */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTabTest {

	/**
	 * The start page's base; the loaded URL carries a query string after it, so it is matched by
	 * prefix.
	 */
	static final String RESOURCES = "http://localhost:8080/central/resources";
	/**
	 * The page loaded in place of a link when there is no active network.
	 */
	static final String OFFLINE = "file:///android_asset/webpage/defaultNoNetwork.html";

	@Test
	@Config(instrumentedPackages = "com.fennolor.central.x7.sandbox.resources")
	public void loadsTheRedirectPageFollowsLinksGoesBackPlaysVideosAndShowsTheOfflinePage() {
		FeatureScreens screens = new FeatureScreens(AppLauncher.PHONE, 0);
		Activity main = screens.launcher.launch(null, 15000, com.fennolor.central.x7.mobile.DeviceMainActivity.class);
		// the system's task list, which the bar reads to remember the devices tab's screen
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(main, main.getClass());
		shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		FeatureScreens.view(main.getWindow().getDecorView(), R.id.resourcesButton).performClick();
		Activity tab = screens.launcher.follow(10000, ResourcesActivity.class);
		assertTrue(tab.getClass().getName(), tab instanceof ResourcesActivity);

		ViewGroup frame = (ViewGroup) tab.findViewById(R.id.web_area_frame);
		// The web view is added to the frame after the tab starts, so it is awaited as the frame's
		// first child.
		WebView web = FeatureScreens.await("web view", () -> frame.getChildCount() > 0 ? (WebView) frame.getChildAt(0) : null);
		FeatureScreens.await("start page", () -> web.getUrl() != null && web.getUrl().startsWith(RESOURCES + "?"));
		String start = web.getUrl();
		// Pushing the start page first gives Back a page to return to.
		shadowOf(web).pushEntryToHistory(start); // the browser engine keeps each page it shows

		// A link opens inside the page; Back returns to the start page and stays in the tab
		WebViewClient client = shadowOf(web).getWebViewClient();
		// true means the client handled the link itself by loading it in this view, as the next
		// assertion checks.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://localhost:8080/central/faq"));
		assertEquals("http://localhost:8080/central/faq", web.getUrl());
		shadowOf(web).pushEntryToHistory(web.getUrl());
		// Drains every activity started so far, so the check after Back sees only what Back itself
		// started.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
		}
		// true from onKeyDown means the tab handled Back itself rather than passing it on.
		assertTrue(tab.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(start, web.getUrl());
		assertFalse(tab.isFinishing());
		assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// A YouTube link starts the player with the video id
		assertTrue(client.shouldOverrideUrlLoading(web, "http://www.youtube.com/embed/abc123"));
		Intent player = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The id after /embed/ becomes the started intent's data under the ytv scheme.
		assertEquals("ytv://abc123", player.getDataString());

		// Without network the offline page shows
		ConnectivityManager cm = (ConnectivityManager) tab.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network is how the shadow reports that there is no connection.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertTrue(client.shouldOverrideUrlLoading(web, "http://localhost:8080/central/videos"));
		// The client still handles the link, but the offline asset loads instead of the link's
		// page.
		assertEquals(OFFLINE, web.getUrl());
	}

	@Test
	@Config(instrumentedPackages = "com.fennolor.central.x7.sandbox.resourcestablet")
	public void tabletBottomBarOpensTheResourcesTab() {
		FeatureScreens screens = new FeatureScreens(AppLauncher.TABLET, 0);
		// Same opening as the phone test, with the tablet main screen and the same faked task list
		// before the tap.
		Activity main = screens.launcher.launch(null, 15000, com.fennolor.central.x7.tablet.DeviceMainActivity.class);
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(main, main.getClass());
		shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		FeatureScreens.view(main.getWindow().getDecorView(), R.id.resourcesButton).performClick();
		Activity tab = screens.launcher.follow(10000, ResourcesActivity.class);
		assertTrue(tab.getClass().getName(), tab instanceof ResourcesActivity);
		ViewGroup frame = (ViewGroup) tab.findViewById(R.id.web_area_frame);
		WebView web = FeatureScreens.await("web view", () -> frame.getChildCount() > 0 ? (WebView) frame.getChildAt(0) : null);
		FeatureScreens.await("start page", () -> web.getUrl() != null && web.getUrl().startsWith(RESOURCES + "?"));
	}
}
