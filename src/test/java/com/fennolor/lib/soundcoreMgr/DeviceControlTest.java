/*
 * Drives DeviceControl against the shared CtSoundCoreManager singleton with no hardware. setUp
 * puts a RecordingDevice in place as both the device manager's active device and the command
 * thread's target, so every command the manager sends lands in a queue the tests can poll. Replies
 * are built as frames by feed and pushed straight into handleIncomingCommands. DeviceControl
 * reports results to its observer, which setUp routes into mCallbacks so that next can pick them
 * out by type. The manager and its command thread outlive each test, so setUp must reset and
 * rewire them before every test.
 */
package com.fennolor.lib.soundcoreMgr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.fennolor.lib.soundcoreMgr.config.DefaultConfig;
import com.fennolor.logic.device.DeviceControl;
import com.fennolor.logic.device.DeviceEvent;
import com.fennolor.logic.device.DeviceEventCallback;
import com.fennolor.logic.device.EQPresetCallback;
import com.fennolor.logic.device.GetParamCallback;
import com.fennolor.logic.device.SpkProperty;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * DeviceControl joined to CtSoundCoreManager as the app joins them. The device's side is played
 * by the test: a connected device that records the frames sent to it, and reply frames fed to
 * CtSoundCoreManager.handleIncomingCommands.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceControlTest {

    /** A connected device that only records what is sent to it. */
    static class RecordingDevice extends SoundCoreDevice {
        /**
         * Filled from the command thread, so tests wait on it with poll and a timeout instead of
         * reading it at once.
         */
        final BlockingQueue<byte[]> sent = new LinkedBlockingQueue<>();
        RecordingDevice() { super(null); }
        @Override void sendCommand(byte[] command) { sent.add(command); }
        @Override void connect() { }
        @Override void disconnect() { }
        @Override void registerCallback(Object callback) { }
        @Override void unregisterCallback(Object callback) { }
        @Override boolean isConnected() { return true; }
        @Override String getName() { return "recording device"; }
        @Override String getFriendlyName() { return getName(); }
    }

    private DeviceControl mControl;
    private RecordingDevice mDevice;
    /**
     * Every non-null observer notification, in arrival order; next drains it while looking for one
     * callback type.
     */
    private final BlockingQueue<Object> mCallbacks = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        mControl = new DeviceControl(RuntimeEnvironment.getApplication(), DefaultConfig.instance());
        // Null notifications are dropped, so the queue only ever holds callback objects.
        mControl.addObserver((o, data) -> { if (data != null) mCallbacks.add(data); });
        mDevice = new RecordingDevice();
        CtSoundCoreManager mgr = CtSoundCoreManager.instance();
        // The manager is a singleton shared by all tests, so it is reset before the recording
        // device is swapped in.
        mgr.reset();
        // The active device is a private field of the manager's device manager, so it is set by
        // reflection.
        Object deviceManager = field(mgr, "mDeviceManager");
        Field active = deviceManager.getClass().getDeclaredField("mActiveDevice");
        active.setAccessible(true);
        active.set(deviceManager, mDevice);
        ((CommandThread) field(mgr, "mCommandThread")).setDevice(mDevice);
        // a command of an earlier test that the command thread had already taken
        Thread.sleep(100);
        // Cleared after the pause so that each test only sees the frames it caused itself.
        mDevice.sent.clear();
    }

    @Test
    public void initSequenceReachesDeviceReady() throws Exception {
        // Starts the init sequence; every reply below is fed in this order, and the device-ready
        // event is awaited only after all of them, so the assertions see the state built from
        // every reply.
        CtSoundCoreManager.instance().queryFeature();
        feed(5, le(0x02 | 0x10));                          // groups: effects, feature control
        feed(16, le(0x40));                                // effects: graphic EQ
        feed(20, 0, 1, 0, 150, etParam.eParamXBass_Freq_Hz.ordinal(), 1);
        // Range reply: the three bounds follow as 32-bit float bit patterns in little-endian byte
        // order, here -12, 12 and 1.
        feed(21, concat(new int[] {0, 1, 150, etParam.eParamEQ_Band0_Gain.ordinal()},
                le(Float.floatToIntBits(-12f)), le(Float.floatToIntBits(12f)), le(Float.floatToIntBits(1f))));
        feed(57, concat(new int[] {2}, le(0x04), le(0x04)));   // read-write: ANC, needs reset
        feed(57, concat(new int[] {3}, le(0x800)));            // read-only: auto sleep
        feed(57, concat(new int[] {4}, le(0)));                // write-only: none

        // next skips any callbacks of other types that were queued before the ready event.
        DeviceEventCallback ready = next(DeviceEventCallback.class);
        assertEquals(DeviceEvent.eDeviceEvent_DeviceReady, ready.event());
        assertTrue(mControl.isDeviceReady());
        assertTrue(mControl.supportMalcolmSubFeature(DeviceControl.MALCOLM_SUBFEATURE_GRAPHIC_EQ));
        assertEquals(12f, mControl.getMalcolmParamCustomRange(etParam.eParamEQ_Band0_Gain).maxVal, 0f);
        assertEquals(DeviceControl.MalcolmParamPermission.READ_ONLY,
                mControl.getMalcolmParamPermission(etParam.eParamXBass_Freq_Hz));
        // Bit 0x04 appears in both masks of the read-write reply, which gives ANC both READ_WRITE
        // and the reset flag.
        assertTrue(mControl.getFeatureControlRequireReset(stFeatureControl.Feature.ANC));
        assertEquals(stFeatureControl.Permission.READ_WRITE,
                mControl.getFeatureControlPermission(stFeatureControl.Feature.ANC));
        assertEquals(stFeatureControl.Permission.READ_ONLY,
                mControl.getFeatureControlPermission(stFeatureControl.Feature.AUTO_SLEEP));
        // SIREN's bit is in none of the three permission replies, so it counts as unsupported.
        assertFalse(mControl.isFeatureControlSupported(stFeatureControl.Feature.SIREN));
    }

    @Test
    public void parameterGetReturnsDeviceValueAsProperty() throws Exception {
        int id = etParam.eParamXBass_Freq_Hz.ordinal();
        // The request goes out through the command thread, so the frame is collected with a wait
        // of up to 5 s.
        mControl.getProperty(SpkProperty.XBass.Freq);
        byte[] sent = mDevice.sent.poll(5, TimeUnit.SECONDS);
        // The last byte is the enum ordinal, so reordering etParam changes the bytes that are
        // expected on the wire.
        assertArrayEquals(new byte[] {3, 0x5A, 17, 3, 1, (byte) 150, (byte) id}, sent);

        // The value travels as float bits and is read back through intValue, so 120f must come out
        // as exactly 120.
        feed(17, concat(new int[] {1, 0, 150, id}, le(Float.floatToIntBits(120f))));
        GetParamCallback.ParamData data = next(GetParamCallback.class).params()[0];
        assertSame(SpkProperty.XBass.Freq, data.property());
        assertEquals(120, data.intValue());
    }

    @Test
    public void factoryEqPresetIsRecognisedFromDeviceValues() throws Exception {
        // Index 8 is Rock in the factory list, and the preset callback must report that same
        // index.
        String[] names = mControl.eqNames();
        assertEquals("Rock", names[8]);
        float[] rock = mControl.getFactoryEqPreset(8).value;
        // Reply header: the value count, then 0. Each value then follows as 150, a parameter id
        // and its float bits, with ids counting up from eParamEQ_Preamp_Gain.
        int[] reply = {rock.length, 0};
        for (int i = 0; i < rock.length; i++) {
            reply = concat(reply, new int[] {150, etParam.eParamEQ_Preamp_Gain.ordinal() + i},
                    le(Float.floatToIntBits(rock[i])));
        }
        feed(17, reply);
        // Matching every value of preset 8 both fires the callback and stores 8 as the current
        // preset.
        assertEquals(8, next(EQPresetCallback.class).preset());
        assertEquals(8, mControl.getEqPreset());
    }

    @Test
    public void voiceFxPresetOutsideTheListIsRefused() throws Exception {
        int count = mControl.fxNames().length;
        // count is one past the last index, so no frame may appear within 300 ms.
        mControl.setFxPreset(count);
        assertNull(mDevice.sent.poll(300, TimeUnit.MILLISECONDS));
        mControl.setFxPreset(count - 1);
        // Byte 2 of a sent frame is the command byte, as in the get request above; here it must be
        // 18.
        assertEquals(18, mDevice.sent.poll(5, TimeUnit.SECONDS)[2]);
        assertEquals(count - 1, mControl.getFxPreset());
    }

    // ---- helpers ----

    private <T> T next(Class<T> type) throws InterruptedException {
        // Waits up to 5 s in all, polling in 100 ms steps; callbacks of other types are taken off
        // the queue and dropped.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Object o = mCallbacks.poll(100, TimeUnit.MILLISECONDS);
            if (type.isInstance(o)) {
                return type.cast(o);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Frame layout: 0x5A, the command, the payload length, then each payload value cut to its low
     * byte. The length byte keeps only the low 8 bits, so payloads must stay under 256 values. For
     * example, feed(16, le(0x40)) gives 5A 10 04 40 00 00 00.
     */
    private static void feed(int command, int... payload) {
        byte[] frame = new byte[payload.length + 3];
        frame[0] = 0x5A;
        frame[1] = (byte) command;
        frame[2] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            frame[i + 3] = (byte) payload[i];
        }
        CtSoundCoreManager.instance().handleIncomingCommands(frame, frame.length);
    }

    /**
     * Splits v into four bytes, lowest first; le(0x800) is {0x00, 0x08, 0x00, 0x00}. The shifts
     * and masks keep every byte in 0..255, even for negative values such as the float bits of
     * -12f.
     */
    private static int[] le(int v) {
        return new int[] {v & 0xFF, (v >> 8) & 0xFF, (v >> 16) & 0xFF, (v >>> 24) & 0xFF};
    }

    /**
     * Joins the arrays end to end in argument order, after first summing their lengths to size the
     * result.
     */
    private static int[] concat(int[]... parts) {
        int n = 0;
        for (int[] p : parts) n += p.length;
        int[] out = new int[n];
        int i = 0;
        for (int[] p : parts) for (int v : p) out[i++] = v;
        return out;
    }

    /**
     * Reads a private field declared on the target's own class; getDeclaredField does not find
     * inherited fields.
     */
    private static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }
}
