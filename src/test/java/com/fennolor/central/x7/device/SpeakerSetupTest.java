/*
 * Checks that speaker distances become per-speaker delays and that speaker levels clamp at their
 * limits, through the speaker setup model. The speakers in use are read from the configuration
 * model first, as the setup screen does. Both the position and the level listener record into one
 * Calls. After the level listener is removed, a distance read still reaches the position listener.
 */
package com.fennolor.central.x7.device;

import static org.junit.Assert.assertEquals;

import com.fennolor.central.x7.device.SpkSetupSettings.SPEAKER_TYPE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Speaker setup: distances kept on the device as delays, and levels, at the ends of their ranges. */
@RunWith(RobolectricTestRunner.class)
public class SpeakerSetupTest {
    @Test
    public void distancesAndLevelsGoToTheDeviceAndComeBack() {
        DeviceServices ds = Session.start();
        SpkSetupSettings setup = ds.spkSetupSettings();
        Calls calls = new Calls();
        // as the setup screen does: the speakers in use come from the configuration
        ds.spkConfigurationSettings().addListener(calls.listener(SpkConfigurationSettings.Listener.class));
        ds.spkConfigurationSettings().getSpeakerConfiguration();
        // Blocks until the configuration update has arrived, so the setup calls below work on the
        // speakers it names.
        calls.last("updateSpeakerConfiguration");
        setup.addSpkPositionListener(calls.listener(SpkSetupSettings.SpkPositionListener.class));
        SpkSetupSettings.SpkLevelListener levels = calls.listener(SpkSetupSettings.SpkLevelListener.class);
        setup.addSpkLevelListener(levels);

        // the farthest speaker gets no delay, the nearest the extra travel time: 450 cm / 34.342 cm/ms
        setup.setSpeakerDistance(SPEAKER_TYPE.FRONT_LEFT, SpkSetupSettings.SPEAKER_DISTANCE_MAX);
        setup.setSpeakerDistance(SPEAKER_TYPE.FRONT_RIGHT, SpkSetupSettings.SPEAKER_DISTANCE_MIN);
        assertEquals(0f, setup.currentSpeakerDelay(SPEAKER_TYPE.FRONT_LEFT), 1e-6f);
        // 500 cm minus 50 cm leaves 450 cm, which is 13.1035 ms of travel, reported here in
        // seconds as 0.013103; the 500 and 50 are the distances read back at the end.
        assertEquals(0.013103f, setup.currentSpeakerDelay(SPEAKER_TYPE.FRONT_RIGHT), 1e-6f);

        setup.setSpeakerLevel(SPEAKER_TYPE.FRONT_LEFT, SpkSetupSettings.SPEAKER_LEVEL_MAX);
        // One step past the maximum keeps the level at the 20 asserted below, and one step past
        // the minimum keeps it at -20.
        setup.increaseSpeakerLevel(SPEAKER_TYPE.FRONT_LEFT);
        setup.setSpeakerLevel(SPEAKER_TYPE.FRONT_RIGHT, SpkSetupSettings.SPEAKER_LEVEL_MIN);
        setup.decreaseSpeakerLevel(SPEAKER_TYPE.FRONT_RIGHT);
        assertEquals(20f, setup.currentSpeakerLevel(SPEAKER_TYPE.FRONT_LEFT), 0f);
        assertEquals(-20f, setup.currentSpeakerLevel(SPEAKER_TYPE.FRONT_RIGHT), 0f);

        // the level and position listeners share one observer: dropping the last level listener
        // must leave the position listener attached
        setup.removeSpkLevelListener(levels);
        // Emptying the record means the awaits below can only be met by callbacks that follow this
        // distance read.
        calls.seen.clear();
        setup.getSpeakerDistanceSettings();
        calls.await("updateFrontLeftSpeakerDistance[500.0]");
        calls.await("updateFrontRightSpeakerDistance[50.0]");
    }
}
