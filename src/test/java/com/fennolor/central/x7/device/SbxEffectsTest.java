/*
 * Sets surround, bass crossover, dialog and dynamic range values through the XFi and Dolby
 * settings models. It records every listener callback in one Calls, then waits until each value
 * set is reported back by name, with its argument in brackets.
 */
package com.fennolor.central.x7.device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SBX effects and the Dolby dynamic range, as their settings screens use them. */
@RunWith(RobolectricTestRunner.class)
public class SbxEffectsTest {
    @Test
    public void settingsMadeThroughTheModelsReachTheDeviceAndComeBack() {
        DeviceServices ds = Session.start();
        Calls calls = new Calls();
        ds.xfiSettings().addListener(calls.listener(XfiSettings.Listener.class));
        ds.dddSettings().addListener(calls.listener(DDDSettings.Listener.class));

        ds.xfiSettings().setSurroundEnable(true);
        ds.xfiSettings().setSurroundLevel(37);
        ds.xfiSettings().setXBassCrossoverFreq(120);
        ds.xfiSettings().setDialogPlusEnable(false);
        // The two reads are requested only after all the sets, so the awaited updates can carry
        // the values set above.
        ds.xfiSettings().getXfiSettings();
        ds.dddSettings().setDRCRange(DDDSettings.DynamicRange.Night);
        ds.dddSettings().getDDDSettings();

        calls.await("updateSurroundEnable[true]");
        calls.await("updateSurroundLevel[37]");
        calls.await("updateXBassCrossoverFreq[120]");
        calls.await("updateDialogPlusEnable[false]");
        calls.await("updateDynamicRange[Night]");
    }
}
