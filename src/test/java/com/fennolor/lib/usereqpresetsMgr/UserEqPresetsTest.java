/*
 * Walks one user EQ preset through DeviceControl's SQLite-backed calls: add, look up by device and
 * exact band values, update, read back by id, and remove.
 */
package com.fennolor.lib.usereqpresetsMgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fennolor.lib.soundcoreMgr.config.DefaultConfig;
import com.fennolor.logic.device.DeviceControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** User EQ presets stored in SQLite through DeviceControl. */
@RunWith(RobolectricTestRunner.class)
public class UserEqPresetsTest {
    private static final String DEVICE = "USB_VID_0000_PID_30C6";

    @Test
    public void presetIsStoredFoundUpdatedAndRemoved() {
        DeviceControl control = new DeviceControl(RuntimeEnvironment.getApplication(), DefaultConfig.instance());
        int id = control.addUserEqPreset(new CtUserEqPresetItem(DEVICE, "Mine", -2, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10));
        assertTrue(id > 0);

        // The lookup must match all eleven values; changing only the last one from 10 to 9 finds
        // nothing, and another device id finds no preset at all.
        List<CtUserEqPresetItem> found = control.getDeviceUserEqPresetsByEqBands(DEVICE, -2, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
        assertEquals(1, found.size());
        assertEquals(id, found.get(0).getPresetID());
        // getBand9 returns the last of the eleven values.
        assertEquals(10, found.get(0).getBand9());
        assertEquals(0, control.getDeviceUserEqPresetsByEqBands(DEVICE, -2, 1, 2, 3, 4, 5, 6, 7, 8, 9, 9).size());
        assertEquals(0, control.getDeviceUserEqPresets("USB_VID_0000_PID_0001").size());

        // The update by id replaces the name and the values at once, but the read-back only checks
        // the name.
        assertTrue(control.updateUserEqPreset(id, new CtUserEqPresetItem(DEVICE, "Renamed", 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)));
        assertEquals("Renamed", control.getUserEqPreset(id).getPresetName());

        assertTrue(control.removeUserEqPreset(id));
        // The list must be empty after removal, so no other preset for DEVICE may be left in the
        // store.
        assertEquals(0, control.getDeviceUserEqPresets(DEVICE).size());
    }
}
