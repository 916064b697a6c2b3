/*
 * Runs a full room calibration against a paired simulated device. The service is bound and the
 * device awaited until ready, and then a synthetic sweep is fed in through AudioRecord. The
 * recording is analysed, the coefficients are sent, and a second sweep verifies them. Finally the
 * coefficients are read back from the device and compared byte for byte with what was sent. Each
 * step waits on the shared list of states and events.
 */
package com.fennolor.logic.roomcalibration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fennolor.central.x7.MicCalibrationFileManager;
import com.fennolor.central.x7.SBCentralConfig;
import com.fennolor.lib.soundcoreMgr.CtSoundCoreManager;
import com.fennolor.lib.spkeqcalibrator.SpkEQCalibrator;
import com.fennolor.lib.spkeqcalibrator.engine.SyntheticSweep;
import com.fennolor.logic.device.DeviceControl;
import com.fennolor.ossrv.bluetooth.CtBluetoothDeviceManagerCallbackWrapper;
import com.fennolor.ossrv.bluetooth.ServiceAccessor;
import com.fennolor.standin.StandInHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RoomCalibrationTest {

    private final List<Object> mStates = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void calibrationSendsCoefficientsToDeviceAndVerifies() {
        StandInHost host = StandInHost.install();
        host.pairBluetoothDevice();
        // The service connection must be bound before DeviceControl is built, which is why it is
        // awaited first.
        ServiceAccessor.initConnection(host.app);
        StandInHost.await("service bound", () -> ServiceAccessor.getService() != null);
        DeviceControl device = new DeviceControl(host.app, SBCentralConfig.instance());
        StandInHost.await("device ready", device::isDeviceReady);
        SpkEQCalibrator.instance().setTestMode(false);

        SweepRecording.Microphone mic = new SweepRecording.Microphone(SyntheticSweep.samples(1f, false));
        ShadowAudioRecord.setSourceProvider(record -> {
            mic.mRecord = record;
            return mic;
        });

        CalibrationProcess process = new CalibrationProcess(host.app);
        process.addObserver((o, state) -> mStates.add(state));
        process.getCalibrationControl().addObserver((o, event) -> mStates.add(event));
        // The mic calibration data from the file manager is given to the control before
        // initialize.
        process.getCalibrationControl().setMicCalibrationFRDCharBuf(
                MicCalibrationFileManager.instance(host.app).getMicCalFRDCharBuf());
        // Slot 2 is chosen here, and it is read back below with getRoomCalibrationCoefficient(2).
        process.initialize(2);
        StandInHost.await("control ready", () -> mStates.contains(CalibrationState.controlReady));

        process.performAudioSweep();
        SweepRecording.record(mic, mStates, CalibrationState.performAudioSweepCompleted);

        process.performCalibration();
        StandInHost.await("analysis", () -> mStates.contains(CalibrationState.performCalibrationCompleted));
        byte[] sent = process.getCalibrationControl().getAudioSweepCoefficient();
        // The analysis output is fixed at 1033 bytes, and the readback compares against this whole
        // array.
        assertEquals(1033, sent.length);

        process.sendCalibrationSettings();
        StandInHost.await("coefficients sent", () -> mStates.contains(CalibrationState.sendingCalibrationCompleted));

        // Clearing the list and rewinding the mic makes verification record the sweep from its
        // start, with its states listed on their own.
        mStates.clear();
        mic.rewind();
        process.verifyAudioSweep();
        SweepRecording.record(mic, mStates, CalibrationState.calibrationCompleted);
        assertTrue(mStates.indexOf(CalibrationState.verifyingAudioSweepCompleted)
                < mStates.indexOf(CalibrationState.calibrationCompleted));

        // read back what the device holds for the chosen preset (slot 2 is preset 2)
        ByteArrayOutputStream held = new ByteArrayOutputStream();
        // Collects the second parameter of every callback whose first parameter prints as "53",
        // appending the packets in the order they arrive.
        CtSoundCoreManager.instance().addObserver((o, data) -> {
            if (data instanceof CtBluetoothDeviceManagerCallbackWrapper
                    && "53".equals(String.valueOf(((CtBluetoothDeviceManagerCallbackWrapper) data).getParam(0)))) {
                byte[] packet = (byte[]) ((CtBluetoothDeviceManagerCallbackWrapper) data).getParam(1);
                held.write(packet, 0, packet.length);
            }
        });
        CtSoundCoreManager.instance().getRoomCalibrationCoefficient(2);
        // Waits until at least as many bytes as were sent have arrived. The exact comparison then
        // fails on extra bytes as well as on different ones.
        StandInHost.await("coefficients read back", () -> held.size() >= sent.length);
        assertArrayEquals(sent, held.toByteArray());
    }
}
