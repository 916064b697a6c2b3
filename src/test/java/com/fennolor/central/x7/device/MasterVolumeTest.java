package com.fennolor.central.x7.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main page's master volume slider and mute button on the stand-in's linear master level. */
@RunWith(RobolectricTestRunner.class)
public class MasterVolumeTest {
    @Test
    public void sliderAndMuteReachTheDeviceAndComeBack() {
        DeviceServices ds = Session.start();
        MasterVolumeMute volume = new MasterVolumeMute(ds);
        Calls calls = new Calls();
        volume.addListener(calls.listener(MasterVolumeMute.Listener.class));
        assertTrue(volume.init());
        assertTrue(volume.hasMasterVolume());
        assertTrue(volume.hasMasterMute());

        // On the linear master, a position is returned as given: 73 in, 73 out.
        assertEquals(73, volume.setVolumeProgress(73));
        calls.await("progressBarLevelUpdate[73]");

        // the mute is shown at once; another page's control reads it back from the device
        volume.setMute(true);
        MasterVolumeMute otherPage = new MasterVolumeMute(ds);
        otherPage.addListener(calls.listener(MasterVolumeMute.Listener.class));
        // The second model gets its own init before getMute, just as the first did.
        otherPage.init();
        otherPage.getMute();
        calls.await("masterMuteUpdate[true]");
    }
}
