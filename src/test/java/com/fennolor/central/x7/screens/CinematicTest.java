package com.fennolor.central.x7.screens;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.RadioGroup;

import com.fennolor.central.x7.AppLauncher;
import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.FragmentCinematicPage;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.device.DDDSettings;
import com.fennolor.central.x7.mobile.CinematicActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Cinematic: the dynamic range chosen reaches the device. */
@RunWith(RobolectricTestRunner.class)
public class CinematicTest {

	@Test
	@Config(instrumentedPackages = "com.fennolor.central.x7.sandbox.cinematicphone")
	public void phoneNightRangeReachesTheDevice() {
		FeatureScreens screens = new FeatureScreens(AppLauncher.PHONE, 0);
		View root = screens.phone("Cinematic", CinematicActivity.class).getWindow().getDecorView();
		choose(root, R.id.radioButton_DRC_Night, DDDSettings.DynamicRange.Night);
		// Choosing Full after Night checks that a later choice replaces the earlier one on the
		// device, not only that a first choice arrives.
		choose(root, R.id.radioButton_DRC_Full, DDDSettings.DynamicRange.Full);
	}

	@Test
	@Config(instrumentedPackages = "com.fennolor.central.x7.sandbox.cinematictablet")
	public void tabletNormalRangeReachesTheDevice() {
		FeatureScreens screens = new FeatureScreens(AppLauncher.TABLET, 0);
		View root = screens.tablet(FeatureScreens.CINEMATIC, FragmentCinematicPage.class).getView();
		choose(root, R.id.radioButton_DRC_Normal, DDDSettings.DynamicRange.Normal);
	}

	private static void choose(View root, int button, DDDSettings.DynamicRange range) {
		FeatureScreens.view(root, button).performClick();
		assertEquals(button, ((RadioGroup) FeatureScreens.view(root, R.id.radioGroup_DynamicRange)).getCheckedRadioButtonId());
		// The condition calls deviceRange on every poll, so each check sends a fresh query instead
		// of reusing an older answer.
		FeatureScreens.await(range + " on the device", () -> deviceRange() == range);
	}

	/** The range the device holds, read back through the app's query (the first answer after asking). */
	private static DDDSettings.DynamicRange deviceRange() {
		DDDSettings ddd = AppServices.instance().deviceServices().dddSettings();
		// A one-element array lets the lambda listener store the answer; the slot stays null until
		// the first update arrives.
		DDDSettings.DynamicRange[] seen = new DDDSettings.DynamicRange[1];
		DDDSettings.Listener listener = range -> seen[0] = range;
		// The listener is added before getDDDSettings is sent, so the reply cannot come in
		// unheard.
		ddd.addListener(listener);
		ddd.getDDDSettings();
		FeatureScreens.await("the device's range", () -> seen[0] != null);
		// The listener is removed once an answer is in, so repeated polls do not pile up listeners
		// on the app's shared service.
		ddd.removeListener(listener);
		return seen[0];
	}
}
