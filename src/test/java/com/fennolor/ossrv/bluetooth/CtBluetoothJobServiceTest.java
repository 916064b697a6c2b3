/*
 * Runs CtBluetoothJobService's connect work by hand against a manager that has a bonded
 * loudspeaker and a bonded smartphone. setUp resets the singletons, grants the Bluetooth
 * permissions and bonds both devices. It then initialises the manager under its monitor with a
 * queueing observer, waits for the device list, creates the service and idles so the profile
 * proxies bind. runConnectJob feeds the service the intent a connect request would enqueue. One
 * test expects the speaker, with a live A2DP link, to end connected and be reported to observers;
 * the other expects the phone to fail with a toast and fall back to paired.
 */
package com.fennolor.ossrv.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Robolectric's job scheduler keeps no work items, so each test hands the job service the work
 * that CtBluetoothService.requestConnect enqueues.
 */
@RunWith(RobolectricTestRunner.class)
public class CtBluetoothJobServiceTest {

    /**
     * Filled by the observer from whichever thread notifies, and drained by next() on the test
     * thread.
     */
    private final BlockingQueue<CtBluetoothDeviceManagerCallbackWrapper> events = new LinkedBlockingQueue<>();
    private Application app;
    private BluetoothDevice speaker;
    private BluetoothDevice phone;
    private CtBluetoothDeviceManager manager;
    private CtBluetoothJobService jobService;

    @Before
    public void setUp() throws Exception {
        CtBluetoothDeviceManagerTest.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        speaker = CtBluetoothDeviceManagerTest.bondedDevice(adapter, "00:11:22:33:44:55", "Speaker",
                CtBluetoothDeviceManagerTest.LOUDSPEAKER_CLASS);
        phone = CtBluetoothDeviceManagerTest.bondedDevice(adapter, "00:11:22:33:44:77", "Phone",
                BluetoothClass.Device.PHONE_SMART);
        // Both devices are bonded, so the manager can look either one up, whatever its class.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(speaker, phone)));

        manager = CtBluetoothDeviceManager.instance();
        // Holding the monitor keeps the list thread from notifying before the observer is added.
        synchronized (manager) {
            manager.init(app, CtBluetoothDeviceManager.FILTER_MASK_AUDIO);
            manager.addObserver((o, data) -> events.add((CtBluetoothDeviceManagerCallbackWrapper) data));
        }
        // Device lookups in the tests need the initialised list.
        next(CtBluetoothDeviceManagerEvents.DEVICE_LIST_INITIALIZED);
        // create() runs the service's onCreate, and get() returns the instance whose onHandleWork
        // the tests call.
        jobService = Robolectric.buildService(CtBluetoothJobService.class).create().get();
        shadowOf(Looper.getMainLooper()).idle(); // profile proxies bind
    }

    private CtBluetoothDeviceManagerCallbackWrapper next(CtBluetoothDeviceManagerEvents wanted) throws InterruptedException {
        CtBluetoothDeviceManagerCallbackWrapper w;
        do {
            w = events.poll(5, TimeUnit.SECONDS);
        } while (w != null && w.getEvent() != wanted);
        return w;
    }

    /**
     * Builds the work intent with request extra 1 and the target device, then idles so any
     * main-thread work the job posts runs before the assertions.
     */
    private void runConnectJob(BluetoothDevice device) {
        jobService.onHandleWork(new Intent(app, CtBluetoothJobService.class)
                .putExtra("com.fennolor.ossrv.bluetooth.intent.EXTRA_REQUEST", 1)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectRequestEndsConnectedAndObserversHearIt() throws Exception {
        // FILTER_DEV_MASK_ALL keeps the lookup from being narrowed by device type.
        CtBluetoothDevice device = manager.getBluetoothDeviceByAddress(speaker.getAddress(), CtBluetoothDeviceManager.FILTER_DEV_MASK_ALL);
        // connect() marks the device CONNECTING; the matching job is not run by the scheduler, so
        // the test runs it below.
        device.connect();
        assertEquals(CtBluetoothDevice.STATE_CONNECTING, device.getDeviceState());

        // the speaker accepts the media link
        shadowOf(CtBluetoothA2dpHelper.mA2dpProxy).addDevice(speaker, BluetoothProfile.STATE_CONNECTED);
        // Drops earlier events, so next() finds the change caused by the job and not one from
        // connect().
        events.clear();
        runConnectJob(speaker);

        CtBluetoothDeviceManagerCallbackWrapper changed = next(CtBluetoothDeviceManagerEvents.DEVICE_STATE_CHANGED);
        // The event carries the same device object the test looked up.
        assertSame(device, changed.getParam(0));
        assertEquals(CtBluetoothDevice.STATE_CONNECTED, device.getDeviceState());
    }

    @Test
    public void failedConnectShowsTheFailMessageAndEndsThePendingRequest() {
        // a phone offers no audio profile, so the job gives up at once
        CtBluetoothDevice device = manager.getBluetoothDeviceByAddress(phone.getAddress(), CtBluetoothDeviceManager.FILTER_DEV_MASK_ALL);
        // Puts the phone into the pending connect state that the job then ends.
        device.connect();

        runConnectJob(phone);

        // The message is built from the device's friendly name, set to "Phone" in setUp.
        assertEquals("Could not connect to Phone.", ShadowToast.getTextOfLatestToast());
        // The failed request leaves the device back in the paired state.
        assertEquals(CtBluetoothDevice.STATE_PAIRED, device.getDeviceState());
    }
}
