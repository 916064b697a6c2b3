/*
 * Tests the resources web logic and its video plugin activity. The start page is built from the
 * redirect settings, with the device name escaped and the locale added, and it loads into the
 * WebView the logic places in the frame. With no active network the offline page loads, but the
 * requested URL is still recorded as the last page. Embedded video links start the player activity
 * instead of loading. The plugin activity loads an ID from a ytv URI and finishes at once when
 * there is none.
 */
package com.fennolor.logic.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.FrameLayout;


import com.fennolor.ossrv.webredirect.CentralWebRedirect;
import com.keyes.youtube.OpenYouTubePlayerActivity;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class CtCentralResourcesAppLogicTest {

    private static final String NO_NETWORK_PAGE = "file:///android_asset/webpage/defaultNoNetwork.html";

    private Application app;
    private CtCentralResourcesAppLogic logic;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        // the pom points CentralWebRedirect at stubs/redirect/settings.xml on this machine
        Field instance = CentralWebRedirect.class.getDeclaredField("s_instance");
        instance.setAccessible(true);
        instance.set(null, null);

        app = RuntimeEnvironment.getApplication();
        logic = new CtCentralResourcesAppLogic(app, "CentralX7");
        logic.setNoNetworkPage(NO_NETWORK_PAGE);
        logic.setLocale("en", "US");
        logic.configureProgressBar(new android.widget.ProgressBar(app));
        FrameLayout frame = new FrameLayout(app);
        logic.setWebFrame(frame);
        // setWebFrame adds the WebView as the frame's first child, and the tests read its loaded
        // URL from there.
        webView = (WebView) frame.getChildAt(0);
    }

    private void setNetwork(boolean connected) {
        // Sets a Wi-Fi NetworkInfo as the active network, with its state, availability and
        // connected flag all matching connected.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, connected, connected);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    @Test
    public void startPageComesFromRedirectXmlAndLoads() {
        setNetwork(true);
        logic.setBluetoothDeviceName("A&B");
        String start = logic.getStartPage();
        // The name "A&B" is encoded as A%26B, and the locale en, US appears as en-US.
        assertEquals("http://localhost:8080/central/resources?bn=A%26B&lang=en-US", start);

        assertTrue(logic.handleUrl(start));
        assertEquals(start, shadowOf(webView).getLastLoadedUrl());
        assertEquals(start, logic.getLastPage());
    }

    @Test
    public void withoutNetworkShowsOfflinePageAndKeepsTheUrl() {
        setNetwork(false);
        String page = "http://localhost:8080/central/resources/page2";
        // handleUrl still returns true and records the requested page, but loads NO_NETWORK_PAGE
        // into the WebView.
        assertTrue(logic.handleUrl(page));
        assertEquals(NO_NETWORK_PAGE, shadowOf(webView).getLastLoadedUrl());
        assertEquals(page, logic.getLastPage());
    }

    @Test
    public void youtubeLinkStartsPlayerWithVideoId() {
        setNetwork(true);
        logic.setOrientationForPlayer(CtCentralResourcesAppLogic.ORIENTATION_LANDSCAPE);
        assertTrue(logic.handleUrl("http://www.youtube.com/embed/abc123"));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(OpenYouTubePlayerActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.parse("ytv://abc123"), started.getData());
        assertEquals(app.getString(R.string.msg_init), started.getStringExtra("com.keyes.video.msg.init"));
        assertEquals(2, started.getIntExtra("BUNDLE_PARAM_ORIENTATION", 0));
        // the page itself stays where it was
        assertNull(shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void pluginActivityPlaysTheIdAndClosesWithoutOne() {
        Intent withId = new Intent(Intent.ACTION_VIEW, Uri.parse("ytv://abc123"));
        YoutubePluginActivity playing = Robolectric.buildActivity(YoutubePluginActivity.class, withId).setup().get();
        // The activity's player WebView has view ID 3 and loads the embed URL built from the ID in
        // the URI.
        WebView player = (WebView) playing.findViewById(3);
        assertEquals("http://www.youtube.com/embed/abc123", shadowOf(player).getLastLoadedUrl());

        // A ytv URI with no ID makes the activity finish during create without adding the player
        // view.
        Intent noId = new Intent(Intent.ACTION_VIEW, Uri.parse("ytv://"));
        ActivityController<YoutubePluginActivity> closing =
                Robolectric.buildActivity(YoutubePluginActivity.class, noId).create();
        assertTrue(closing.get().isFinishing());
        assertNull(closing.get().findViewById(3));
    }

    @Test
    public void pluginActivityClosedWithoutAnIdCanBeDestroyed() {
        Intent noId = new Intent(Intent.ACTION_VIEW, Uri.parse("ytv://"));
        ActivityController<YoutubePluginActivity> closing =
                Robolectric.buildActivity(YoutubePluginActivity.class, noId).create();
        assertTrue(closing.get().isFinishing());
        closing.destroy();
        assertTrue(closing.get().isDestroyed());
    }
}
