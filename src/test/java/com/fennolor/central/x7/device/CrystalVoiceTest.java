/*
 * Drives the CrystalVoice model of a fresh session: it sets noise reduction, smart volume level
 * and voice focus angle, asks for the settings back, and waits for each update through a recording
 * listener. The angle is expected back in the screen's units, 40.
 */
package com.fennolor.central.x7.device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CrystalVoice (microphone effects) as its settings screen uses it. */
@RunWith(RobolectricTestRunner.class)
public class CrystalVoiceTest {
    @Test
    public void settingsMadeThroughTheModelComeBackInTheScreensUnits() {
        CrystalVoice cv = Session.start().crystalVoice();
        Calls calls = new Calls();
        cv.addListener(calls.listener(CrystalVoice.Listener.class));

        cv.setNoiseReductionEnable(true);
        cv.setSmartVolLevel(60);
        // the screen's angle 40 is the device's 60 (20..180)
        cv.setVoiceFocusAngle(40);
        cv.getCrystalVoiceSettings();

        calls.await("updateNoiseReductionEnable[true]");
        calls.await("updateSmartVolLevel[60]");
        calls.await("updateVoiceFocusAngle[40]");
    }
}
