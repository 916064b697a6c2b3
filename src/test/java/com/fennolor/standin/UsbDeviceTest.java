/*
 * Checks that a device plugged in over USB after DeviceControl has started becomes ready, and that
 * a crystalizer level of 0.5 written through DeviceControl is read back from the device as 0.5.
 */
package com.fennolor.standin;

import static org.junit.Assert.assertEquals;

import com.fennolor.logic.device.DeviceControl;
import com.fennolor.logic.device.GetParamCallback;
import com.fennolor.logic.device.SpkProperty;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsbDeviceTest {
    @Test
    public void deviceOverUsbBecomesReadyAndKeepsWhatIsSet() {
        StandInHost host = StandInHost.install();
        DeviceControl control = host.startDeviceControl();
        // Plugged only after startDeviceControl, so readiness here follows a device that appears
        // after DeviceControl already exists.
        host.plugUsbDevice();
        StandInHost.await("device ready", control::isDeviceReady);
        // Recording starts after readiness, so only notifications caused by the set and get below
        // are recorded and searched.
        List<Object> seen = StandInHost.record(control);

        control.setProperty(SpkProperty.Crystalizer.Level, 0.5f);
        control.getProperty(SpkProperty.Crystalizer.Level);

        GetParamCallback cb = StandInHost.awaitNotification(seen, GetParamCallback.class,
                c -> c.params()[0].property() == SpkProperty.Crystalizer.Level);
        assertEquals(0.5f, cb.params()[0].floatValue(), 0f);
    }
}
