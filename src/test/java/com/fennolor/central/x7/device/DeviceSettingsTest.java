/*
 * Sets four settings-page switches through their models on one session, asks each for its value
 * back, and waits until one shared Calls recorder has seen every update. Each set is followed by
 * its get so that a report comes back from the device. The waits come only after all requests, so
 * the order in which the updates arrive does not matter.
 */
package com.fennolor.central.x7.device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The settings page's device switches: auto standby, auto connect, LED and the input jack. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {
    @Test
    public void switchesSetThroughTheModelsComeBackFromTheDevice() {
        DeviceServices ds = Session.start();
        Calls calls = new Calls();
        ds.autoStandby().addListener(calls.listener(AutoStandby.Listener.class));
        ds.autoConnect().addListener(calls.listener(AutoConnect.Listener.class));
        ds.ledControl().addListener(calls.listener(LEDControl.Listener.class));
        ds.jackSelectorControl().addListener(calls.listener(JackSelectorControl.Listener.class));

        ds.autoStandby().setAutoStandby(false);
        ds.autoStandby().getAutoStandby();
        ds.autoConnect().setAutoConnect(true);
        ds.autoConnect().getAutoConnect();
        ds.ledControl().setLEDControlOnOff(false);
        ds.ledControl().getLEDControlOnOff();
        // The arguments 0, MIC_IN and 20 must come back unchanged and in this order, as the
        // recorded text awaited below shows.
        ds.jackSelectorControl().setJackSelectorConfiguration(0, JackSelectorControl.JACK_SELECTOR_CONFIGURATION.MIC_IN, 20);
        ds.jackSelectorControl().getJackSelectorConfiguration(0);

        calls.await("updateAutoStandbyEnable[false]");
        calls.await("updateAutoConnect[true]");
        calls.await("updateLEDControlOnOff[false]");
        calls.await("updateJackSelectorConfiguration[0, MIC_IN, 20]");
    }
}
