package com.fennolor.central.x7.device;

import static org.junit.Assert.assertEquals;

import com.fennolor.central.x7.AppServices;
import com.fennolor.central.x7.SCDevice;
import com.fennolor.lib.soundcoreMgr.stAudioControl;
import com.fennolor.standin.StandInHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The slider mapping of a master volume in dB (the stand-in's is linear): a device whose master
 * runs from -60 dB to 0 dB in 1 dB steps, or in 0.5 dB steps (raw levels are 1/256 dB).
 */
@RunWith(RobolectricTestRunner.class)
public class MasterVolumeDbScaleTest {
    /**
     * Every level sent to the fake's setAudioLevel, in order. Only the last one is ever checked.
     */
    private final List<Short> mWritten = new CopyOnWriteArrayList<Short>();
    /** The master's raw step: 256 is 1 dB. */
    private short mStep = 256;

    @Test
    public void sliderPositionsMapToDbLevelsAndBack() {
        // Nothing else in this test initialises AppServices, so it is done before the model is
        // built.
        AppServices.instance().init(RuntimeEnvironment.getApplication());
        MasterVolumeMute volume = new MasterVolumeMute(new DbDeviceServices());
        Calls calls = new Calls();
        volume.addListener(calls.listener(MasterVolumeMute.Listener.class));
        volume.init();
        // A dB master gets DB_SEEKBAR_RANGE as its slider range, not the device's raw range.
        assertEquals(MasterVolumeMute.DB_SEEKBAR_RANGE, volume.getSeekBarRange());

        // the ends are the device's ends; the middle of the bar is 10*log2(1/2) = -10 dB, a level that
        // positions 50 to 53 share, and the bar snaps to the top one
        assertEquals(100, volume.setVolumeProgress(100));
        // Slider 100 is the top end, 0 dB, which is raw 0.
        awaitWritten((short) 0);
        assertEquals(0, volume.setVolumeProgress(0));
        // Slider 0 is the bottom end, -60 dB, which is raw -60*256 = -15360.
        awaitWritten((short) (-60 * 256));
        // Worked case: 50 gives 10*log2(0.50) = -10 dB. Position 51 gives -9.71, 52 gives -9.43
        // and 53 gives -9.16, and all three round down to -10, while 54 gives -8.89 and rounds to
        // -9. So 53 is the top position for -10 dB and is the one returned.
        assertEquals(53, volume.setVolumeProgress(50));
        awaitWritten((short) (-10 * 256));

        // a level the device reports comes back as the slider position that maps to it
        MasterVolumeMute.HardwareControlListener fromDevice = new MasterVolumeMute.HardwareControlListener(volume);
        // For -20 dB, 10*log2(p/100) = -20 at p = 25. Position 26 gives -19.43, still -20 after
        // rounding down, while 27 gives -18.89, which is -19. So the top position reported is 26.
        fromDevice.updateAudioLevel((byte) 0, (short) (-20 * 256), (byte) 0);
        calls.await("progressBarLevelUpdate[26]");
        // The bottom end, -60 dB, comes back as position 0.
        fromDevice.updateAudioLevel((byte) 0, (short) (-60 * 256), (byte) 0);
        calls.await("progressBarLevelUpdate[0]");
    }

    @Test
    public void halfDbStepsMapToFractionalLevelsAndBack() {
        // A 0.5 dB step is set before the model is built, so getAudioControl reports it. JUnit
        // makes a new test instance for each test method, so the other test keeps 256.
        mStep = 128;
        AppServices.instance().init(RuntimeEnvironment.getApplication());
        MasterVolumeMute volume = new MasterVolumeMute(new DbDeviceServices());
        Calls calls = new Calls();
        volume.addListener(calls.listener(MasterVolumeMute.Listener.class));
        volume.init();

        // position 53 is 10*log2(0.53) = -9.16 dB, down to the 0.5 dB step: -9.5 dB (positions 52 and 53)
        assertEquals(53, volume.setVolumeProgress(53));
        // In 1/256 dB units, -9.5 dB is -19*128 = -2432.
        awaitWritten((short) (-19 * 128));
        // the device's -9.5 dB comes back as that position, not as -9 dB's
        new MasterVolumeMute.HardwareControlListener(volume).updateAudioLevel((byte) 0, (short) (-19 * 128), (byte) 0);
        calls.await("progressBarLevelUpdate[53]");
    }

    private void awaitWritten(short level) {
        // The recorded Short is unboxed against the short level, so numbers are compared, not
        // objects. An empty list keeps the wait going.
        StandInHost.await("level " + level + " in " + mWritten, () -> !mWritten.isEmpty() && mWritten.get(mWritten.size() - 1) == level);
    }

    /** The services of a device whose only audio control is a dB-scale master. */
    private class DbDeviceServices extends DeviceServices {
        /**
         * getAudioLevel does nothing and addListener drops the listener, so no level ever comes
         * back from this fake on its own.
         */
        private final HardwareControl mHardware = new HardwareControl(null) {
            @Override
            public ArrayList<stAudioControl> getAudioControl() {
                // The constructor values are passed exactly as given; the level range is set on
                // the next call.
                stAudioControl master = ReflectionHelpers.callConstructor(stAudioControl.class,
                        ClassParameter.from(byte.class, (byte) 1), ClassParameter.from(boolean.class, true),
                        ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, true),
                        ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, true),
                        ClassParameter.from(boolean.class, false), ClassParameter.from(byte.class, (byte) 2));
                // The range runs from 0 down to -60*256 with step mStep. mStep is read on every
                // call, so whatever value the test set holds.
                ReflectionHelpers.callInstanceMethod(master, "setAudioLevelRange",
                        ClassParameter.from(short.class, (short) 0), ClassParameter.from(short.class, (short) (-60 * 256)),
                        ClassParameter.from(short.class, mStep));
                ArrayList<stAudioControl> list = new ArrayList<stAudioControl>();
                list.add(master);
                return list;
            }

            @Override
            public void addListener(HardwareControl.Listener listener) {}

            @Override
            public boolean isButtonSupported(int button) {
                return false;
            }

            @Override
            public void getAudioLevel(byte index) {}

            @Override
            public void setAudioLevel(byte index, short level) {
                mWritten.add(level);
            }
        };

        DbDeviceServices() {
            super(RuntimeEnvironment.getApplication());
        }

        @Override
        public HardwareControl hardwareControl() {
            // Always the same fake, so writes made through any call land in the same mWritten.
            return mHardware;
        }

        @Override
        public SCDevice getActiveDevice() {
            // The active device always reports itself as connected.
            return new SCDevice() {
                public boolean isConnected() { return true; }
                public String displayName() { return "dB device"; }
                public String deviceBroadcastName() { return "dB device"; }
                public String deviceAddress() { return "00:00:00:00:00:00"; }
            };
        }
    }
}
