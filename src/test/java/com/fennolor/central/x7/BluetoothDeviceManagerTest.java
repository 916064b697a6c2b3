/*
 * Checks that AppServices' device manager lists the paired device set up through
 * StandInHost.install and pairBluetoothDevice. It must report Bluetooth as enabled and name that
 * device as the connected media device. It then checks that the scanning status follows the
 * platform's discovery broadcasts. The test sends discovery started and discovery finished itself,
 * and waits for the listener to receive true and then false.
 */
package com.fennolor.central.x7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.fennolor.central.x7.device.Calls;
import com.fennolor.standin.StandInHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device list the Bluetooth screens show, through AppServices.deviceManager(). */
@RunWith(RobolectricTestRunner.class)
public class BluetoothDeviceManagerTest {
    @Test
    public void listsThePairedDeviceAndReportsScanning() {
        StandInHost host = StandInHost.install();
        host.pairBluetoothDevice();
        AppServices.instance().init(host.app);
        BluetoothDeviceManager manager = AppServices.instance().deviceManager();
        // The device list is waited for rather than read at once, and the assertions below rely on
        // it holding exactly one paired device.
        StandInHost.await("paired device listed", () -> manager.numPairedDevices() == 1);

        assertEquals(BluetoothDeviceManager.BluetoothEnableState.Enabled, manager.getBluetoothEnableState());
        BluetoothDevice device = manager.getDevice(0);
        assertEquals(StandInHost.DEVICE_NAME, device.displayName());
        assertTrue(device.isPaired());
        assertEquals(StandInHost.BT_ADDRESS, manager.getPairedDevice(0).deviceAddress());
        assertEquals(StandInHost.BT_ADDRESS, manager.getConnectedMediaDevice().deviceAddress());

        Calls calls = new Calls();
        manager.addListener(calls.listener(BluetoothDeviceManager.Listener.class));
        // the scan itself is the platform's: it reports discovery starting and finishing
        manager.scanDevices();
        // The broadcast is sent only after scanDevices and after the listener is added, so its
        // status change reaches the recorded calls.
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        calls.await("onScanningStatusChanged[true]");
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        calls.await("onScanningStatusChanged[false]");
    }
}
