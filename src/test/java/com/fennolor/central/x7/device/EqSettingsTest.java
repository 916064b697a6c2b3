package com.fennolor.central.x7.device;

import static org.junit.Assert.assertEquals;

import com.fennolor.central.x7.device.EqSettings.EqBand;
import com.fennolor.central.x7.device.EqSettings.PresetType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The 10-band EQ screen: factory presets, a changed band as the custom preset, user presets. */
@RunWith(RobolectricTestRunner.class)
public class EqSettingsTest {
    @Test
    public void copiedPresetChangesAloneWhenItsBandOrNameIsSet() {
        EqPreset original = new EqPreset(3, PresetType.USER, "Mine", 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
        EqPreset copy = new EqPreset(original);
        copy.setPresetBand(EqBand.EqBand3, -4);
        copy.setPresetName("Copy");
        assertEquals(3, original.getPresetBand(EqBand.EqBand3));
        assertEquals("Mine", original.getPresetName());
        assertEquals(-4, copy.getPresetBand(EqBand.EqBand3));
    }

    @Test
    public void presetsSetTheDeviceBandsAndAreMatchedBack() {
        DeviceServices ds = Session.start();
        EqSettings eq = ds.eqSettings();
        Calls calls = new Calls();
        eq.addListener(calls.listener(EqSettings.Listener.class));
        eq.initEqSettings(ds.getActiveDevice().deviceAddress());

        // a factory preset chosen: its bands are shown and are what the device then reports
        eq.setEqPreset(1);
        String factoryBands = bands(calls.last("updateEqBands")[0]);
        calls.forget();
        eq.getCurrentEqBands();
        assertEquals(factoryBands, bands(calls.last("updateEqBands")[0]));
        assertEquals(1, eq.getEqPresetIndex());

        // a band changed by hand: the device has it and the selection becomes Custom
        eq.setEq(EqBand.EqBand3, 5);
        assertEquals(PresetType.CUSTOM, eq.getEqPresetItem(eq.getEqPresetIndex()).m_type);
        eq.getEq(EqBand.EqBand3);
        calls.await("updateEqBand[EqBand3, 5]");

        // saved as a user preset: listed in place of Custom and selected
        eq.addCurrentPreset("Mine");
        int mine = eq.getEqPresetCount() - 1;
        assertEquals("Mine", eq.getEqPresetItem(mine).m_name);
        assertEquals(PresetType.USER, eq.getEqPresetItem(mine).m_type);
        assertEquals(mine, eq.getEqPresetIndex());

        // another preset, then the user preset again; the screen opened anew matches the device's
        // bands back to it
        eq.setEqPreset(0);
        eq.setEqPreset(mine);
        eq.initEqSettings(ds.getActiveDevice().deviceAddress());
        calls.forget();
        eq.getCurrentEqBands();
        calls.last("updateEqBands");
        assertEquals(mine, eq.getEqPresetIndex());
    }

    private static String bands(Object b) {
        EqPresetBands p = (EqPresetBands) b;
        return p.m_preamp + " " + p.m_band0 + " " + p.m_band1 + " " + p.m_band2 + " " + p.m_band3 + " " + p.m_band4
                + " " + p.m_band5 + " " + p.m_band6 + " " + p.m_band7 + " " + p.m_band8 + " " + p.m_band9;
    }
}
