/*
 * Drives the Remote screen's front panel on a phone and on a tablet, and the back panel on the
 * phone. It checks that button taps and the vertical volume bar reach the device, and that the bar
 * follows the device's level. frontPanel is shared: it waits for the speaker's starting level of
 * 50, taps the microphone button, drags the bar to 60, then sets 20 from the app side. Buttons are
 * read as bits of the Long from FeatureScreens.readBack, bit n-1 for button n.
 */
package com.fennolor.central.x7.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.fennolor.central.widget.VerticalThumbSeekBar;
import com.fennolor.central.x7.AppLauncher;
import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.FragmentRemoteFrontPanelPage;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.mobile.RemoteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Remote: a button press sends the device's button command; the volume bar sends and follows the device level. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
	/** The stand-in's speaker: audio control 0, levels 0 to 100 at 50. */
	private static final byte SPEAKER = 0;
	/** The back panel's transport buttons 10 to 16. */
	private static final int TRANSPORT_BUTTONS = 0x7F << 9;

	@Test
	@Config(instrumentedPackages = "com.fennolor.central.x7.sandbox.remotephone")
	public void phoneRemoteFrontAndBackPanelsDriveTheDevice() {
		FeatureScreens screens = new FeatureScreens(AppLauncher.PHONE, TRANSPORT_BUTTONS);
		RemoteActivity remote = (RemoteActivity) screens.phone("Remote", RemoteActivity.class);
		View root = remote.getWindow().getDecorView();
		frontPanel(root);

		// The back panel is the second page: its play button sends button 10
		((ViewPager) remote.findViewById(R.id.pager)).setCurrentItem(1);
		// The looper runs so the pager shows the second page before its play button is looked up.
		AppLauncher.runLooper(300);
		FeatureScreens.view(root, R.id.bp_play_button).performClick();
		// 0x200 is bit 9, which is button 10.
		FeatureScreens.await("play on the device", () -> ((Long) FeatureScreens.readBack(SPEAKER, (byte) 1)[0] & 0x200L) != 0);
	}

	@Test
	@Config(instrumentedPackages = "com.fennolor.central.x7.sandbox.remotetablet")
	public void tabletRemotePaneDrivesTheDevice() {
		FeatureScreens screens = new FeatureScreens(AppLauncher.TABLET, 0);
		frontPanel(screens.tablet(FeatureScreens.REMOTE, FragmentRemoteFrontPanelPage.class).getView());
	}

	private static void frontPanel(View root) {
		VerticalThumbSeekBar volume = (VerticalThumbSeekBar) FeatureScreens.view(root, R.id.verticalSeekBar2);
		// The bar's position is read from its progress drawable's level, which the checks below
		// compare directly with device levels.
		FeatureScreens.await("the device's level", () -> volume.getProgressDrawable().getLevel() == 50);

		// The microphone button (button 5) turns the device's microphone mute on, and shows it
		View mic = FeatureScreens.view(root, R.id.buttonMic);
		mic.performClick();
		long buttons = (Long) FeatureScreens.readBack(SPEAKER, (byte) 1)[0];
		// 0x10 is bit 4, which is button 5; the hex string of all the bits is the failure message.
		assertTrue(Long.toHexString(buttons), (buttons & 0x10L) != 0);
		FeatureScreens.await("the button lit", mic::isSelected);

		// The bar moved to 60 of 99 sends that level; the bar follows what the device holds
		float x = volume.getWidth() / 2f;
		// The drag starts from the bar's vertical middle.
		float thumb = volume.getHeight() / 2f;
		int thumbHeight = root.getResources().getDrawable(R.drawable.remote_slider_thumb_selector).getIntrinsicHeight();
		float top = volume.getPaddingTop() + thumbHeight / 2f;
		// The thumb's travel is the height minus both paddings and one thumb height. Values fall
		// from top to bottom, so 60 of 99 lies 1 - 60/99, about 0.39 of the travel, below top.
		float available = volume.getHeight() - volume.getPaddingTop() - volume.getPaddingBottom() - thumbHeight;
		FeatureScreens.drag(volume, x, thumb, x, top + available * (1 - 60 / 99f));
		FeatureScreens.await("level 60 on the device", () -> (Integer) FeatureScreens.readBack(SPEAKER, (byte) 1)[1] == 60);
		FeatureScreens.await("the bar at 60", () -> volume.getProgressDrawable().getLevel() == 60);

		// The level is set from the app side, not the bar; readBack then prompts the device's
		// report, which the bar is expected to follow down to 20.
		AppServices.instance().deviceServices().hardwareControl().setAudioLevel(SPEAKER, (short) 20);
		FeatureScreens.readBack(SPEAKER, (byte) 1);
		FeatureScreens.await("the bar at 20", () -> volume.getProgressDrawable().getLevel() == 20);
	}
}
