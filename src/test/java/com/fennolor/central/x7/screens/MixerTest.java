package com.fennolor.central.x7.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.SeekBar;

import com.fennolor.central.x7.AppLauncher;
import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.FragmentMixerPage;
import com.fennolor.central.x7.R;
import com.fennolor.central.x7.mobile.MixerActivity;
import com.fennolor.lib.soundcoreMgr.stAudioControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Mixer: a source's level and mute reach the device, and the device's level shows. */
@RunWith(RobolectricTestRunner.class)
public class MixerTest {
	/** The stand-in's microphone: audio control 1, one channel, levels 0 to 100 at 70. */
	private static final byte MIC = 1;

	@Test
	@Config(instrumentedPackages = "com.fennolor.central.x7.sandbox.mixerphone")
	public void phoneMixerSetsTheMicrophoneAndShowsTheDevice() {
		FeatureScreens screens = new FeatureScreens(AppLauncher.PHONE, 0);
		MixerActivity mixer = (MixerActivity) screens.phone("Mixer", MixerActivity.class);
		View root = mixer.getWindow().getDecorView();
		SeekBar mic = (SeekBar) FeatureScreens.view(root, R.id.seekBarMicInputLevel);
		FeatureScreens.await("the device's level", () -> mic.getProgress() == 70);

		setLevelAndMute(root, mic);

		// The level changes elsewhere (the main screen's volume); the mixer shows the device's report
		AppServices.instance().deviceServices().hardwareControl().setAudioLevel(MIC, (short) 55, (byte) 1);
		FeatureScreens.readBack(MIC, (byte) 1);
		FeatureScreens.await("the changed level", () -> mic.getProgress() == 55);
	}

	@Test
	@Config(instrumentedPackages = "com.fennolor.central.x7.sandbox.mixertablet")
	public void tabletMixerPaneSetsTheMicrophone() {
		FeatureScreens screens = new FeatureScreens(AppLauncher.TABLET, 0);
		Fragment page = screens.tablet(FeatureScreens.MIXER, FragmentMixerPage.class);
		SeekBar mic = (SeekBar) FeatureScreens.view(page.getView(), R.id.seekBarMicInputLevel);
		FeatureScreens.await("the device's level", () -> mic.getProgress() == 70);
		setLevelAndMute(page.getView(), mic);
	}

	@Test
	@Config(instrumentedPackages = "com.fennolor.central.x7.sandbox.mixerhalfdb")
	public void halfDbControlMapsToFractionalLevelsAndBack() {
		Fragment page = new FeatureScreens(AppLauncher.TABLET, 0).tablet(FeatureScreens.MIXER, FragmentMixerPage.class);
		Object controller = ReflectionHelpers.getField(page, "mMixerController");
		// a microphone in dB from -60 dB to 0 dB in 0.5 dB steps (raw levels are 1/256 dB)
		stAudioControl db = dbControl(controller, (short) 0, (short) (-60 * 256), (short) 128);

		// position 56 is 20*log10(0.56) = -5.04 dB, down to the step: -5.5 dB, which comes back as 56
		short level = ReflectionHelpers.callInstanceMethod(controller, "getVolumeLevelFromSeekBarProgress",
				ClassParameter.from(stAudioControl.class, db), ClassParameter.from(int.class, 56));
		assertEquals(-11 * 128, level);
		assertEquals(56, (int) ReflectionHelpers.<Integer>callInstanceMethod(controller, "getSeekBarProgressFromVolumeLevel",
				ClassParameter.from(stAudioControl.class, db), ClassParameter.from(short.class, level)));
	}

	@Test
	@Config(instrumentedPackages = "com.fennolor.central.x7.sandbox.mixerhalfdb")
	public void narrowDbControlBelowZeroStartsItsSliderAtItsMinimum() {
		Fragment page = new FeatureScreens(AppLauncher.TABLET, 0).tablet(FeatureScreens.MIXER, FragmentMixerPage.class);
		Object controller = ReflectionHelpers.getField(page, "mMixerController");
		// a microphone from -40 dB to -10 dB in 1 dB steps: the slider's low end is a straight ramp up from -40 dB
		stAudioControl db = dbControl(controller, (short) (-10 * 256), (short) (-40 * 256), (short) 256);
		short level = ReflectionHelpers.callInstanceMethod(controller, "getVolumeLevelFromSeekBarProgress",
				ClassParameter.from(stAudioControl.class, db), ClassParameter.from(int.class, 1));
		assertEquals(-37 * 256, level);
	}

	/** A one-channel microphone control in dB with that range, its slider table built by the controller. */
	private static stAudioControl dbControl(Object controller, short max, short min, short step) {
		stAudioControl db = ReflectionHelpers.callConstructor(stAudioControl.class,
				ClassParameter.from(byte.class, (byte) 3), ClassParameter.from(boolean.class, true),
				ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, true),
				ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, true),
				ClassParameter.from(boolean.class, false), ClassParameter.from(byte.class, (byte) 1));
		ReflectionHelpers.callInstanceMethod(db, "setAudioLevelRange", ClassParameter.from(short.class, max),
				ClassParameter.from(short.class, min), ClassParameter.from(short.class, step));
		ReflectionHelpers.callInstanceMethod(controller, "initProgressToDBMapping", ClassParameter.from(stAudioControl.class, db));
		return db;
	}

	/** The user drags the thumb from 70 to 30, then taps mute; the device holds both. */
	private static void setLevelAndMute(View root, SeekBar mic) {
		int left = mic.getPaddingLeft();
		float width = mic.getWidth() - left - mic.getPaddingRight();
		float y = mic.getHeight() / 2f;
		FeatureScreens.drag(mic, left + width * 0.7f, y, left + width * 0.3f, y);
		assertEquals(30, mic.getProgress());
		FeatureScreens.await("level 30 on the device", () -> (Integer) FeatureScreens.readBack(MIC, (byte) 1)[1] == 30);

		View mute = FeatureScreens.view(root, R.id.buttonMic);
		mute.performClick();
		assertTrue(mute.isSelected());
		assertEquals(true, FeatureScreens.readBack(MIC, (byte) 1)[2]);
	}
}
