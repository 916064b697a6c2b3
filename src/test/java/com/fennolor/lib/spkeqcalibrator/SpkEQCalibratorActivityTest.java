/*
 * Runs the calibrator screen end to end under Robolectric. A synthetic sweep and a flat microphone
 * calibration are written to external storage, and then the activity is built. A click on the
 * calibrate button starts analysis, and the result is read from the on-screen console once the
 * shared SpkEQCalibrator leaves the analysing state and the main looper has run the queued UI
 * updates.
 */
package com.fennolor.lib.spkeqcalibrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import com.fennolor.lib.spkeqcalibrator.engine.SyntheticSweep;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SpkEQCalibratorActivityTest {

    @Test
    public void calibrateButtonAnalysesTestVector() throws Exception {
        // Written before the activity is built, so the recording is in place when analysis begins.
        SyntheticSweep.writeWav(new File(Environment.getExternalStorageDirectory(),
                "RoomCalibration/test/signals/playrec_testvector0.wav"), SyntheticSweep.samples(1f, false));

        File mic = new File(Environment.getExternalStorageDirectory(), "RoomCalibration/mic_calibration/microphone_robolectric.frd");
        mic.getParentFile().mkdirs();
        // Every value after the frequency is zero on all three lines, so the microphone
        // compensation is flat.
        Files.write(mic.toPath(), "20\t0\t0\n1000\t0\t0\n20000\t0\t0\n".getBytes());

        SpkEQCalibratorActivity activity = Robolectric.buildActivity(SpkEQCalibratorActivity.class).setup().get();
        assertEquals("Central X7", ((TextView) activity.findViewById(R.id.custom_title_left_text)).getText().toString());
        Button button = activity.findViewById(R.id.calibrateBtn);
        TextView console = activity.findViewById(R.id.callbackText);

        button.performClick();
        assertEquals(activity.getString(R.string.calibrate_stop), button.getText().toString());
        SpkEQCalibrator calibrator = SpkEQCalibrator.instance();
        // Polls every 50 ms for at most 600 rounds, about 30 s, while analysis runs off the main
        // thread.
        for (int i = 0; i < 600 && calibrator.getState() == SpkEQCalibrator.SPKEQCALIBRATOR_STATE_ANALYSING; i++)
            Thread.sleep(50);
        // Runs the UI updates posted during analysis before the console and button text are read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(console.getText().toString(), console.getText().toString().contains("Data Ready."));
        // 1033 is the 8-byte header plus one byte plus the 1024-byte block, and CDAB0200 is its
        // first four bytes, matching what SweepAnalysisTest checks.
        assertTrue(console.getText().toString().contains("Compress Coeff Length:1033 data:CDAB0200"));
        assertEquals(activity.getString(R.string.calibrate_start), button.getText().toString());
        // The calibrator is a singleton, so test mode is turned off for the tests that run
        // afterwards.
        calibrator.setTestMode(false);
    }
}
