package com.fennolor.standin;

import static org.junit.Assert.assertEquals;

import com.fennolor.lib.soundcoreMgr.etParam;
import com.fennolor.logic.device.DeviceControl;
import com.fennolor.logic.device.GetParamCallback;
import com.fennolor.logic.device.SpkProperty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RefusedCommandTest {
    @Test
    public void refusedCommandsReachTheAppAsItHandlesThem() {
        StandInHost host = StandInHost.install();
        SimulatedAudioDevice device = host.pairBluetoothDevice();
        // A model without the parameter range query, and with a read-only crystalizer level
        device.setUnsupported(21);
        // Config 1 sets the read-only access bit, so the device refuses any set request that
        // includes this parameter.
        device.setParamConfig(150, etParam.eParamCrystalizer_Level.ordinal(), 1);
        DeviceControl control = host.startDeviceControl();

        // the refused range query still completes initialization
        StandInHost.await("device ready", control::isDeviceReady);
        assertEquals(DeviceControl.MalcolmParamPermission.READ_ONLY,
                control.getMalcolmParamPermission(etParam.eParamCrystalizer_Level));

        // the refused write leaves the device's value as it was
        List<Object> seen = StandInHost.record(control);
        control.setProperty(SpkProperty.Crystalizer.Level, 0.75f);
        control.getProperty(SpkProperty.Crystalizer.Level);
        GetParamCallback cb = StandInHost.awaitNotification(seen, GetParamCallback.class,
                c -> c.params()[0].property() == SpkProperty.Crystalizer.Level);
        // Expecting 0 rather than 0.75 shows that the refused write did not reach the device's
        // stored value.
        assertEquals(0f, cb.params()[0].floatValue(), 0f);
    }
}
