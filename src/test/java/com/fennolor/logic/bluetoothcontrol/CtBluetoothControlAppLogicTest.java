package com.fennolor.logic.bluetoothcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CtBluetoothControlAppLogicTest {

    @Test
    public void scanStartedByThePlatformReachesObserversAsScanStatus() throws Exception {
        // fresh singletons: they outlive a test in the shared sandbox
        ReflectionHelpers.setStaticField(CtBluetoothDeviceManager.class, "s_bluetoothManager", null);
        ReflectionHelpers.setStaticField(CtBluetoothControlAppLogic.class, "s_appLogic", null);
        ReflectionHelpers.setStaticField(CtBluetoothControlAppLogic.class, "m_Handler", null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        CtBluetoothControlAppLogic logic = CtBluetoothControlAppLogic.instance();
        // its event handler comes up on a thread of its own
        for (int i = 0; i < 100 && ReflectionHelpers.getStaticField(CtBluetoothControlAppLogic.class, "m_Handler") == null; i++) {
            Thread.sleep(20);
        }
        logic.init(app);
        BlockingQueue<CtBluetoothAppLogicCallbackWrapper> events = new LinkedBlockingQueue<>();
        logic.addObserver((o, data) -> events.add((CtBluetoothAppLogicCallbackWrapper) data));

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        shadowOf(Looper.getMainLooper()).idle();

        CtBluetoothAppLogicCallbackWrapper w;
        do {
            w = events.poll(5, TimeUnit.SECONDS);
        } while (w != null && w.getEvent() != CtBluetoothAppEvents.UPDATE_BLUETOOTH_SCAN_STATUS);
        assertNotNull(w);
        assertEquals(Boolean.TRUE, w.getParam(0));
    }
}
