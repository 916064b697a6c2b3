/*
 * Pairs a simulated device over Bluetooth, starts DeviceControl and waits for the DeviceReady
 * event among its recorded notifications. It then checks that the graphic EQ sub-feature, hardware
 * buttons, speaker configuration and a non-empty audio control list are reported as supported.
 */
package com.fennolor.standin;

import static org.junit.Assert.assertTrue;

import com.fennolor.logic.device.DeviceControl;
import com.fennolor.logic.device.DeviceEvent;
import com.fennolor.logic.device.DeviceEventCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDeviceReadyTest {
    @Test
    public void deviceBecomesReadyOverBluetoothWithTheFeaturesItReports() {
        StandInHost host = StandInHost.install();
        host.pairBluetoothDevice();
        DeviceControl control = host.startDeviceControl();
        List<Object> seen = StandInHost.record(control);

        // Waits for the ready event itself rather than polling isDeviceReady; the flag is asserted
        // afterwards.
        StandInHost.awaitNotification(seen, DeviceEventCallback.class,
                cb -> cb.event() == DeviceEvent.eDeviceEvent_DeviceReady);
        assertTrue(control.isDeviceReady());
        assertTrue(control.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_GRAPHIC_EQ));
        assertTrue(control.supportHardwareButtons());
        assertTrue(control.supportSpeakerConfiguration());
        // At least one audio control must have been reported by the device.
        assertTrue(control.getAudioControl().size() > 0);
    }
}
