/*
 * Checks the analysis level check: a sweep made with 0.2f gives ANALYSIS_ERROR_LEVEL_TOO_LOW, and
 * one made with 8f gives ANALYSIS_ERROR_LEVEL_TOO_HIGH. Every AudioRecord the process opens reads
 * from the Microphone that the source provider returns. States from the process and events from
 * its control go into one list, and the test awaits the expected error in it.
 */
package com.fennolor.logic.roomcalibration;

import com.fennolor.lib.spkeqcalibrator.SpkEQCalibrator;
import com.fennolor.lib.spkeqcalibrator.engine.SyntheticSweep;
import com.fennolor.standin.StandInHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class RoomCalibrationLevelTest {
    /**
     * The calibration code appends to this list while await reads it, so it is a copy-on-write
     * list.
     */
    private final List<Object> mStates = new CopyOnWriteArrayList<>();

    @After
    public void tearDown() {
        // Clears the source so that AudioRecord in later tests does not read this test's
        // Microphone.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void quietOrClippedSweepIsReportedAsLevelError() {
        // no device is needed for the recording and its analysis; the tone commands go nowhere
        CalibrationProcess process = new CalibrationProcess(RuntimeEnvironment.getApplication());
        process.addObserver((o, state) -> mStates.add(state));
        process.getCalibrationControl().addObserver((o, event) -> mStates.add(event));
        process.initialize(0);
        SpkEQCalibrator.instance().setTestMode(false);

        SweepRecording.Microphone[] mic = {new SweepRecording.Microphone(SyntheticSweep.samples(0.2f, false))};
        // The provider hands each new record the current mic[0]. Because mic is an array,
        // replacing its element switches the second run to the louder sweep.
        ShadowAudioRecord.setSourceProvider(record -> {
            mic[0].mRecord = record;
            return mic[0];
        });
        process.performAudioSweep();
        SweepRecording.record(mic[0], mStates, CalibrationState.performAudioSweepCompleted);
        process.performCalibration();
        StandInHost.await("level error", () -> mStates.contains(CalibrationError.ANALYSIS_ERROR_LEVEL_TOO_LOW));

        // Cleared so that the second await cannot match an error left over from the first run.
        mStates.clear();
        mic[0] = new SweepRecording.Microphone(SyntheticSweep.samples(8f, false));
        process.performAudioSweep();
        SweepRecording.record(mic[0], mStates, CalibrationState.performAudioSweepCompleted);
        process.performCalibration();
        StandInHost.await("level error", () -> mStates.contains(CalibrationError.ANALYSIS_ERROR_LEVEL_TOO_HIGH));
    }

}
