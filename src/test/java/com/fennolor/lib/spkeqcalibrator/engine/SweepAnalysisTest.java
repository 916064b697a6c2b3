/*
 * Checks the sweep analysis using recordings made by SyntheticSweep. CSweepResponse.Open is called
 * directly to test sweep detection and the level checks, and a full SpkEQCalibrator run is used
 * for the frequency response, the correction and the transfer block. The calibrator is one shared
 * instance, so setUp clears any test mode, mic compensation and mic calibration left behind by
 * other tests, and analyse waits until each run leaves the analysing state.
 */
package com.fennolor.lib.spkeqcalibrator.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.fennolor.lib.spkeqcalibrator.SpkEQCalibrator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.CharBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SweepAnalysisTest {
    private Context mContext;
    private SpkEQCalibrator mCalibrator;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mCalibrator = SpkEQCalibrator.instance();
        mCalibrator.init(mContext);
        mCalibrator.setTestMode(false);
        mCalibrator.setMicCompensationIgnore(false);
        // No mic calibration data is used unless a test supplies its own.
        mCalibrator.setMicCalibrationFRDCharBuf(null);
    }

    /** Runs the calibrator on a recording and waits for it to leave ANALYSING. */
    static void analyse(SpkEQCalibrator calibrator, File recording) throws InterruptedException {
        // Setting the path starts the run. The wait then polls every 50 ms for up to 600 rounds,
        // about 30 s, and afterwards runs the main-looper messages posted in the meantime.
        calibrator.setRecordingFilePath(recording.getAbsolutePath(), 1);
        for (int i = 0; i < 600 && calibrator.getState() == SpkEQCalibrator.SPKEQCALIBRATOR_STATE_ANALYSING; i++)
            Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File recording(String name, float level, boolean tilt) throws Exception {
        return SyntheticSweep.writeWav(new File(mContext.getCacheDir(), name), SyntheticSweep.samples(level, tilt));
    }

    /**
     * Returns the gain of the first pair at or above freq, so the pairs must be in rising
     * frequency order; gainAt(fr, 200) takes the first bin from 200 Hz upward.
     */
    private static float gainAt(FRDPair[] pairs, float freq) {
        for (FRDPair p : pairs)
            if (p.freq >= freq)
                return p.gain;
        throw new AssertionError("no bin at " + freq);
    }

    @Test
    public void flatPathGivesFlatResponseAndTransferBlock() throws Exception {
        File rec = recording("flat.wav", 1f, false);

        CSweepResponse response = new CSweepResponse(mContext, SyntheticSweep.kRate);
        assertEquals(0, response.Open(rec.getAbsolutePath(), 1, 0));
        // The detected start must lie within 10 samples of where SyntheticSweep put it, after the
        // lead-in silence and the beep.
        assertEquals(SyntheticSweep.sweepStart(), response.mSweepStart[0], 10);

        mCalibrator.setParams(60, 300, 0f, -6f, 0f, 0.6f);
        analyse(mCalibrator, rec);
        assertEquals(SpkEQCalibrator.SPKEQCALIBRATOR_STATE_DATA_READY, mCalibrator.getState());

        FRDPair[] fr = mCalibrator.getFreqResponse();
        for (FRDPair p : fr)
            if (p.freq > 100 && p.freq < 15000)
                assertEquals("response at " + p.freq, 0f, p.gain, 1.0f);

        byte[] coef = mCalibrator.getCoefficientsForTransfer();
        // An 8-byte header, one byte, then a 1024-byte block.
        assertEquals(8 + 1 + 1024, coef.length);
        assertArrayEquals(new byte[] {(byte) 0xcd, (byte) 0xab, 2, 0, 0, 0, 0, 4}, Arrays.copyOf(coef, 8));
    }

    @Test
    public void tiltShowsInverseInCorrection() throws Exception {
        mCalibrator.setParams(100, 10000, 0f, -12f, 12f, 0.3f);
        analyse(mCalibrator, recording("tilt.wav", 1f, true));
        assertEquals(SpkEQCalibrator.SPKEQCALIBRATOR_STATE_DATA_READY, mCalibrator.getState());

        FRDPair[] fr = mCalibrator.getFreqResponse();
        // The tilt is -6 dB per decade, and 200 Hz to 5 kHz spans log10(25), about 1.4 decades,
        // which gives about 8.4 dB; 1.5 dB of slack is allowed.
        assertEquals(8.4f, gainAt(fr, 200) - gainAt(fr, 5000), 1.5f);
        FRDPair[] corr = mCalibrator.getCoefficientsFull();
        // The correction must slope the other way, raising 5 kHz by more than 5 dB over 200 Hz.
        assertTrue("correction lifts 5 kHz against 200 Hz", gainAt(corr, 5000) - gainAt(corr, 200) > 5f);
    }

    @Test
    public void quietOrClippedRecordingIsRefused() throws Exception {
        // Level 0.1 keeps the peak at a tenth of full scale; this is refused as too low and leaves
        // the calibrator idle.
        analyse(mCalibrator, recording("quiet.wav", 0.1f, false));
        assertEquals(SpkEQCalibrator.SPKEQCALIBRATOR_STATE_IDLE, mCalibrator.getState());
        assertEquals(SpkEQCalibrator.SPKEQCALIBRATOR_ERROR_LEVEL_TOO_LOW, mCalibrator.getError());

        // Level 8 drives most of the sweep past ±1, where SyntheticSweep clips it; after this
        // refusal there is no frequency response.
        analyse(mCalibrator, recording("clipped.wav", 8f, false));
        assertEquals(SpkEQCalibrator.SPKEQCALIBRATOR_ERROR_LEVEL_TOO_HIGH, mCalibrator.getError());
        assertEquals(null, mCalibrator.getFreqResponse());
    }

    @Test
    public void micCalibrationLineAboveNyquistIsSkipped() throws Exception {
        // The last line, at 100 kHz, lies above the 24 kHz Nyquist limit of a 48 kHz recording,
        // yet the analysis must still reach data ready.
        CharBuffer micCal = CharBuffer.wrap("20\t0.0\n1000\t0.0\n100000\t3.0\n");
        // Marks position 0 so that the buffer can be reset to its start after it has been read.
        micCal.mark();
        mCalibrator.setMicCalibrationFRDCharBuf(micCal);
        analyse(mCalibrator, recording("miccal.wav", 1f, false));
        assertEquals(SpkEQCalibrator.SPKEQCALIBRATOR_STATE_DATA_READY, mCalibrator.getState());
    }

    @Test
    public void silentRecordingIsRefusedInVerifyMode() throws Exception {
        File rec = recording("silent.wav", 0f, false);
        CSweepResponse response = new CSweepResponse(mContext, SyntheticSweep.kRate);
        // The same Open call as the flat test, but with 0 as the second argument; an all-zero
        // recording fails with kSweepRespLevelTooLow.
        assertEquals(CError.kSweepRespLevelTooLow, response.Open(rec.getAbsolutePath(), 0, 0));
    }
}
