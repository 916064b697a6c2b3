/*
 * Waits for the simulated device to become ready, checks that the app starts without control, then
 * requests control and waits until the device grants it.
 */
package com.fennolor.standin;

import static org.junit.Assert.assertFalse;

import com.fennolor.logic.device.DeviceControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ControlRequestTest {
    @Test
    public void controlRequestIsGrantedByTheDevice() {
        StandInHost host = StandInHost.install();
        host.pairBluetoothDevice();
        DeviceControl control = host.startDeviceControl();
        StandInHost.await("device ready", control::isDeviceReady);
        // Control is not held before it has been requested.
        assertFalse(control.isInControl());

        control.requestControl();
        // The grant arrives asynchronously from the device, so the state is polled.
        StandInHost.await("control granted", control::isInControl);
    }
}
