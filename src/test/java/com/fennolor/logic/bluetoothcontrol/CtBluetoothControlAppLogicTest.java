/*
 * Checks that Bluetooth platform broadcasts reach the control logic's observers, and that a newly
 * connected speaker plays the three welcome clips one after another. startLogic resets every
 * static singleton in the chain and grants the Bluetooth permissions. It then enables the shadow
 * adapter, waits for the logic's handler, inits the logic and subscribes to it. Events arrive from
 * another thread, so they are queued, and next waits for one event type.
 */
package com.fennolor.logic.bluetoothcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Looper;

import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManager;
import com.fennolor.ossrv.bluetooth.CtBluetoothHeadset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Collections;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CtBluetoothControlAppLogicTest {

    /**
     * The helper's class is loaded by name, and its static fields are read and written only
     * through ReflectionHelpers.
     */
    private static final Class<?> A2DP_HELPER = ReflectionHelpers.loadClass(
            CtBluetoothControlAppLogicTest.class.getClassLoader(), "com.fennolor.ossrv.bluetooth.CtBluetoothA2dpHelper");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A blocking queue, because the observer is called from the logic's handler thread while the
     * test thread polls.
     */
    private final BlockingQueue<CtBluetoothAppLogicCallbackWrapper> events = new LinkedBlockingQueue<>();

    private CtBluetoothControlAppLogic startLogic() throws InterruptedException {
        // fresh singletons: they outlive a test in the shared sandbox
        ReflectionHelpers.setStaticField(CtBluetoothDeviceManager.class, "s_bluetoothManager", null);
        ReflectionHelpers.setStaticField(CtBluetoothControlAppLogic.class, "s_appLogic", null);
        ReflectionHelpers.setStaticField(CtBluetoothControlAppLogic.class, "m_Handler", null);
        ReflectionHelpers.setStaticField(CtBluetoothHeadset.class, "SINGELTON", null);
        ReflectionHelpers.setStaticField(A2DP_HELPER, "mA2dpProxy", null);
        // Points the helper at this sandbox's default adapter, whose shadow the test has
        // configured.
        ReflectionHelpers.setStaticField(A2DP_HELPER, "mBluetoothAdapter", BluetoothAdapter.getDefaultAdapter());
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        CtBluetoothControlAppLogic logic = CtBluetoothControlAppLogic.instance();
        // its event handler comes up on a thread of its own
        for (int i = 0; i < 100 && ReflectionHelpers.getStaticField(CtBluetoothControlAppLogic.class, "m_Handler") == null; i++) {
            Thread.sleep(20);
        }
        logic.init(app);
        logic.addObserver((o, data) -> events.add((CtBluetoothAppLogicCallbackWrapper) data));
        return logic;
    }

    /**
     * Discards events of any other type. Each poll waits up to 5 s, so the method returns null
     * once 5 s pass with no event at all, but it keeps waiting for as long as other events keep
     * arriving.
     */
    private CtBluetoothAppLogicCallbackWrapper next(CtBluetoothAppEvents wanted) throws InterruptedException {
        CtBluetoothAppLogicCallbackWrapper w;
        do {
            w = events.poll(5, TimeUnit.SECONDS);
        } while (w != null && w.getEvent() != wanted);
        return w;
    }

    @Test
    public void scanStartedByThePlatformReachesObserversAsScanStatus() throws Exception {
        startLogic();

        // The broadcast is delivered when the looper idles, and the resulting scan-status event
        // carries TRUE as its first parameter.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        shadowOf(Looper.getMainLooper()).idle();

        CtBluetoothAppLogicCallbackWrapper w = next(CtBluetoothAppEvents.UPDATE_BLUETOOTH_SCAN_STATUS);
        assertNotNull(w);
        assertEquals(Boolean.TRUE, w.getParam(0));
    }

    @Test
    public void firstConnectionOfASpeakerPlaysTheWelcomeClipsInTurn() throws Exception {
        // The speaker is bonded and given a rendering-service, loudspeaker-device class before
        // startLogic, so the bonded list the logic reads includes it.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice speaker = adapter.getRemoteDevice("00:11:22:33:44:99");
        shadowOf(speaker).setName("Speaker");
        shadowOf(speaker).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(speaker).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, BluetoothClass.Service.RENDER | BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER)));
        shadowOf(adapter).setBondedDevices(Collections.singleton(speaker));
        // Every data source gets a 500 ms media info so that each welcome clip can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));

        CtBluetoothControlAppLogic logic = startLogic();
        logic.setWelcomeMessageState(true);
        logic.setWelcomeAudioFileSetting(app.getString(R.string.welcome_audio_location), "en");
        // Waits up to 2 s for the logic to read the bonded list.
        for (int i = 0; i < 100 && logic.getNumBondedDevice() == 0; i++) {
            Thread.sleep(20); // bonded list read
        }
        shadowOf(Looper.getMainLooper()).idle(); // profile proxies bind

        // the speaker's media link comes up
        BluetoothProfile a2dp = ReflectionHelpers.getStaticField(A2DP_HELPER, "mA2dpProxy");
        shadowOf((BluetoothA2dp) a2dp).addDevice(speaker, BluetoothProfile.STATE_CONNECTED);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(next(CtBluetoothAppEvents.DEVICE_STATE_CHANGED));

        // silence, hello, welcome: each clip opens from the assets and starts when the one before ends
        ShadowMediaPlayer player = shadowOf(logic.m_mediaPlayer);
        // For clip 0, 1 and 2, waits up to 2 s for the player to have started with the play stage
        // at 1, 2 and then 3. It then marks playback complete and calls the completion listener,
        // which starts the next clip. After the third clip the stage returns to 0.
        for (int clip = 0; clip < 3; clip++) {
            for (int i = 0; i < 100 && (player.getState() != ShadowMediaPlayer.State.STARTED
                    || logic.m_welcomeMessagePlayStage != clip + 1); i++) {
                Thread.sleep(20);
            }
            assertEquals("clip " + clip, ShadowMediaPlayer.State.STARTED, player.getState());
            player.setState(ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
            player.invokeCompletionListener();
        }
        assertEquals(0, logic.m_welcomeMessagePlayStage);
    }
}
