package com.fennolor.standin;

import static org.junit.Assert.assertTrue;

import com.fennolor.central.x7.SBCentralConfig;
import com.fennolor.logic.device.DeviceControl;
import com.fennolor.ossrv.bluetooth.ServiceAccessor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDeviceReadyTest {
    @Test
    public void deviceBecomesReadyOverBluetooth() {
        StandInHost host = StandInHost.install();
        host.pairBluetoothDevice();
        ServiceAccessor.initConnection(host.app);
        StandInHost.await("service bound", () -> ServiceAccessor.getService() != null);
        DeviceControl control = new DeviceControl(host.app, SBCentralConfig.instance());
        StandInHost.await("device ready", control::isDeviceReady);
        assertTrue(control.supportMalcolmEffects());
    }
}
