/*
 * Exercises CtBluetoothDeviceManager against Robolectric's Bluetooth shadows. Bonded devices are
 * set on an enabled adapter, and the manager is initialised with the audio filter. Its observer
 * callbacks go into a queue, and next() takes the first one of the wanted event type. One test
 * checks that a bonded loudspeaker is listed and that an ACL connect with a live A2DP link reports
 * a state change on the same listed object. The other checks that a device with no class stays
 * unlisted until a UUID broadcast names it an audio sink. resetSingletons and bondedDevice are
 * shared with CtBluetoothJobServiceTest.
 */
package com.fennolor.ossrv.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CtBluetoothDeviceManagerTest {

    /** A loudspeaker: major class AUDIO_VIDEO with the RENDER service bit. */
    static final int LOUDSPEAKER_CLASS = BluetoothClass.Service.RENDER | BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER;

    /**
     * Callbacks can come from the manager's list thread, so a thread-safe blocking queue hands
     * them to the test thread.
     */
    private final BlockingQueue<CtBluetoothDeviceManagerCallbackWrapper> events = new LinkedBlockingQueue<>();
    private Application app;
    private BluetoothAdapter adapter;

    /** The singletons outlive a test in the shared sandbox; each test starts from fresh ones. */
    static void resetSingletons() {
        ReflectionHelpers.setStaticField(CtBluetoothDeviceManager.class, "s_bluetoothManager", null);
        ReflectionHelpers.setStaticField(CtBluetoothHeadset.class, "SINGELTON", null);
        ReflectionHelpers.setStaticField(CtBluetoothA2dpHelper.class, "mA2dpProxy", null);
        // Set to the current default adapter rather than null, so the helper uses the adapter that
        // setUp configures.
        ReflectionHelpers.setStaticField(CtBluetoothA2dpHelper.class, "mBluetoothAdapter", BluetoothAdapter.getDefaultAdapter());
        ReflectionHelpers.setStaticField(CtBluetoothJobService.class, "s_BTDevManager", null);
    }

    static BluetoothDevice bondedDevice(BluetoothAdapter adapter, String address, String name, int btClass) {
        // The shadow setters give the adapter's device object a name, a bonded state and a class.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // BluetoothClass has no public constructor taking the raw int, so it is built through
        // reflection.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, btClass)));
        return device;
    }

    @Before
    public void setUp() {
        resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // a target-19 app holding BLUETOOTH gets the split permissions (BLUETOOTH_CONNECT, _SCAN) from the platform
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter starts disabled in the shadow; enabling it lets the manager treat Bluetooth
        // as on.
        shadowOf(adapter).setEnabled(true);
    }

    /**
     * Skips events of other types. Each poll waits up to 5 seconds, so if no wanted event arrives
     * within 5 seconds of the previous one, it returns null rather than blocking.
     */
    private CtBluetoothDeviceManagerCallbackWrapper next(CtBluetoothDeviceManagerEvents wanted) throws InterruptedException {
        CtBluetoothDeviceManagerCallbackWrapper w;
        do {
            w = events.poll(5, TimeUnit.SECONDS);
        } while (w != null && w.getEvent() != wanted);
        return w;
    }

    @Test
    public void listsBondedAudioDeviceAndReportsItsConnection() throws Exception {
        BluetoothDevice speaker = bondedDevice(adapter, "00:11:22:33:44:55", "Speaker", LOUDSPEAKER_CLASS);
        shadowOf(adapter).setBondedDevices(Collections.singleton(speaker));

        CtBluetoothDeviceManager manager = CtBluetoothDeviceManager.instance();
        // holding the manager's monitor keeps its list thread from notifying before the observer is in
        synchronized (manager) {
            manager.init(app, CtBluetoothDeviceManager.FILTER_MASK_AUDIO);
            manager.addObserver((o, data) -> events.add((CtBluetoothDeviceManagerCallbackWrapper) data));
        }

        // Waits for the list that init builds, before the test reads it.
        assertTrue(next(CtBluetoothDeviceManagerEvents.DEVICE_LIST_INITIALIZED) != null);
        // Only the speaker is bonded, and its class passes FILTER_MASK_AUDIO.
        assertEquals(1, manager.getNumBondedBluetoothDevice());
        CtBluetoothDevice listed = manager.getBondedBluetoothDevice(0);
        assertEquals("Speaker", listed.getFriendlyName());
        assertTrue(listed.isAudioDevice());

        // the speaker's media link comes up and the platform reports the ACL connection
        shadowOf(Looper.getMainLooper()).idle(); // profile proxies bind
        // mA2dpProxy is set only once the proxy has bound, hence the idle above. The shadow proxy
        // now reports the speaker's media link as connected when the ACL broadcast is handled.
        shadowOf(CtBluetoothA2dpHelper.mA2dpProxy).addDevice(speaker, BluetoothProfile.STATE_CONNECTED);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker));
        // Delivers the ACL broadcast to the manager's receiver on the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        CtBluetoothDeviceManagerCallbackWrapper changed = next(CtBluetoothDeviceManagerEvents.DEVICE_STATE_CHANGED);
        // assertSame requires that the event carries the listed object itself, not a new wrapper
        // for the same address.
        assertSame(listed, changed.getParam(0));
        assertEquals(CtBluetoothDevice.STATE_CONNECTED, listed.getDeviceState());
    }

    @Test
    public void uuidBroadcastIdentifiesAnUnclassedDeviceAsAudioAndListsIt() throws Exception {
        // An uncategorized class gives the audio filter nothing to match.
        BluetoothDevice box = bondedDevice(adapter, "00:11:22:33:44:88", "Box", BluetoothClass.Device.Major.UNCATEGORIZED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(box));
        CtBluetoothDeviceManager manager = CtBluetoothDeviceManager.instance();
        synchronized (manager) {
            manager.init(app, CtBluetoothDeviceManager.FILTER_MASK_AUDIO);
            manager.addObserver((o, data) -> events.add((CtBluetoothDeviceManagerCallbackWrapper) data));
        }
        next(CtBluetoothDeviceManagerEvents.DEVICE_LIST_INITIALIZED);
        // The list initialised empty, so the device was filtered out.
        assertEquals(0, manager.getNumBondedBluetoothDevice());

        // the platform reports the device's service records: it is an A2DP sink
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_UUID).putExtra(BluetoothDevice.EXTRA_DEVICE, box)
                .putExtra(BluetoothDevice.EXTRA_UUID, new Parcelable[] {CtBluetoothUuidHelper.AudioSink}));
        // Delivers the UUID broadcast, which carries the A2DP sink service record.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, manager.getNumBondedBluetoothDevice());
        CtBluetoothDevice listed = manager.getBondedBluetoothDevice(0);
        // All three flags come from the service record alone, because the device's class says
        // nothing about audio.
        assertTrue(listed.isAudioDevice() && listed.isAudioSink() && listed.isProfileReady());
    }
}
