/*
 * Checks two request-and-reply paths through StandInHost. It pairs a simulated audio device,
 * starts DeviceControl and waits until the device is ready. It then records notifications from
 * both DeviceControl and CtSoundCoreManager. A battery level set on the device must come back to
 * the manager as an RFCOMM input event, and a control's audio level must reach DeviceControl's
 * callback.
 */
package com.fennolor.standin;

import static org.junit.Assert.assertEquals;

import com.fennolor.lib.soundcoreMgr.CtSoundCoreManager;
import com.fennolor.logic.device.DeviceControl;
import com.fennolor.logic.device.GetAudioLevelCallback;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManagerCallbackWrapper;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManagerEvents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BatteryAndAudioLevelTest {
    @Test
    public void batteryLevelAndAudioLevelReachTheirCallbacks() {
        StandInHost host = StandInHost.install();
        SimulatedAudioDevice device = host.pairBluetoothDevice();
        DeviceControl control = host.startDeviceControl();
        StandInHost.await("device ready", control::isDeviceReady);
        List<Object> fromControl = StandInHost.record(control);
        List<Object> fromManager = StandInHost.record(CtSoundCoreManager.instance());

        // Set before the request, so the reply carries 37.
        device.setBatteryLevel(37);
        CtSoundCoreManager.instance().getBatteryLevel();
        // Picks the input-stream notification whose first parameter reads "39"; the level is
        // expected in its third parameter.
        CtBluetoothDeviceManagerCallbackWrapper battery = StandInHost.awaitNotification(fromManager,
                CtBluetoothDeviceManagerCallbackWrapper.class,
                w -> w.getEvent() == CtBluetoothDeviceManagerEvents.DEVICE_RFCOMM_INPUTSTREAM
                        && "39".equals(w.getParam(0).toString()));
        assertEquals("37", battery.getParam(2).toString());

        // control 1 is the device's microphone, at level 70
        control.getAudioLevel((byte) 1);
        // Waits for the callback for control index 1 among all recorded DeviceControl
        // notifications.
        GetAudioLevelCallback level = StandInHost.awaitNotification(fromControl, GetAudioLevelCallback.class,
                cb -> cb.index() == 1);
        assertEquals(70, level.level());
    }
}
