/*
 * Turns a recorded sine-sweep test signal into a per-channel frequency response. Open loads the
 * file through CWav and picks one channel. It linearly resamples that channel to the target rate,
 * checks its level, and scales it to a 0.75 peak. It then finds the leading beep by correlation
 * and takes the sweep to begin one beep length later. Analyze measures the peak within each
 * frequency bin into that channel's CFreqResponseProcessor. Results and sweep offsets are kept per
 * channel, so each channel needs its own Open call. FindFront(int) and Integrity read the CWav
 * that the last Open left open.
 */
package com.fennolor.lib.spkeqcalibrator.engine;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
 * Represents frequency response derived from a wav file containing a sine sweep signal.
 *
 */
public class CSweepResponse {
    private static final String TAG = "CSweepResponse";

    public static final int SWEEP_DATA_TYPE_VERIFICATION = 0;

    protected CWav mWav = null;
    /**
     * Per-channel sample index, in the resampled and scaled data, where Open placed the sweep
     * start; index 0 or 1 matches the channel argument.
     */
    protected int[] mSweepStart = new int[2];
    /**
     * One response processor per channel; Open fills only the one for its channel argument.
     */
    protected CFreqResponseProcessor[] mFreqResponse = new CFreqResponseProcessor[2];
    protected int mSampleRate;

    /**
     * Both processors are set to the target rate given here, which is also the rate every
     * recording is resampled to in Open.
     */
    public CSweepResponse(Context context, int sampleRate) {
        mSampleRate = sampleRate;
        for (int i = 0; i < mFreqResponse.length; i++) {
            mFreqResponse[i] = new CFreqResponseProcessor(context);
        }
        mFreqResponse[0].SampleRate(sampleRate);
        mFreqResponse[1].SampleRate(sampleRate);
        mWav = new CWav();
    }


    /**
     * Returns the processor filled by the last Open for this channel; channel must be 0 or 1.
     */
    CFreqResponseProcessor FreqResponseProcessor(int channel) {
        return mFreqResponse[channel];
    }

    /**
     * Clears both channel results; the CWav and mSweepStart are left as they are.
     */
    public void reset() {
        for (int i = 0; i < mFreqResponse.length; i++) {
            mFreqResponse[i].reset();
        }
    }
    /**
     * Open a wav file that contains a sine sweep recording. The signal is scaled to a fixed peak level; if
     * refuseLoSignal is non-zero, a signal whose peak is too low or too high is rejected instead.
     * @param fileName path of a wav file, or of a raw stereo float file
     * @param refuseLoSignal non-zero to reject signals outside the expected level range
     * @param channel channel to analyze (0 or 1)
     * @return 0 on success, a negative error code otherwise
     */
    public int Open(String fileName, int refuseLoSignal, int channel) throws IOException {

        // determine whether or not we need to load raw file.
        if (fileName.contains(".wav") || fileName.contains(".WAV")) {
            mWav.Open(fileName);
        } else { // load raw file instead of wave file.
            mWav.OpenRawFloat(fileName);
        }
        if (mWav == null) {
            return CError.kSweepRespFileError;
        }
        if (!mWav.IsFloat() || mWav.BitsPerSample() != 32) {
            if (mWav.IsFloat() && mWav.BitsPerSample() == 16) {
                return CError.kSweepRespWrongFormat;
            }
        }

        // Stereo files are read through the channel argument; mono files ignore it.
        if (mWav.Channels() != 1 && mWav.Channels() != 2) {
            return CError.kSweepRespWrongFormat;
        }

        int len = (int) mWav.LengthInSamples();

        // if sample rate is different, resample wav and put to float array
        int resample_len = len;
        if (mWav.SampleRate() != mSampleRate) {
            // Example: 96000 samples at 44100 Hz with a 48000 Hz target give (int)(96000 *
            // 1.0884354) = 104489 output samples.
            resample_len = (int) (mWav.LengthInSamples() * ((float) mSampleRate / (float) mWav.SampleRate()));
        }

        if (resample_len == 0) {
            return CError.kSweepRespLength;
        }
        float[] floatData = new float[ resample_len];

        if (mWav.SampleRate() == mSampleRate) {
            if (mWav.Channels() == 1) {
                mWav.ReadSamples(floatData, 0L, resample_len );
            } else {
                mWav.ReadSamples(floatData, 0L, resample_len , channel);
            }
        } else {
            float[] buff = new float[(int) mWav.LengthInSamples()];

            if (mWav.Channels() == 1) {
                mWav.ReadSamples(buff, 0L, mWav.LengthInSamples());
            } else {
                mWav.ReadSamples(buff, 0L, mWav.LengthInSamples(), channel);
            }

            // Example at 44100 Hz to 48000 Hz: the ratio is 0.91875, so output sample 3 falls at
            // source position 2.75625 and becomes buff[2] * 0.24375 + buff[3] * 0.75625.
            float rate_ratio = (float) mWav.SampleRate() / (float) mSampleRate;

            // linear interpolation between neighbouring source samples
            for (int i = 0; i < resample_len; i++) {
                float cur_idx = i * rate_ratio;
                int offset = (int)cur_idx;
                float ratio = cur_idx - offset;

                float v1 = buff[offset];
                // At the last source sample there is no right neighbour, so that sample is held
                // rather than read past the buffer.
                float v2 = (offset + 1 < buff.length) ? buff[offset + 1] : v1;

                floatData[i] = v1 * (1 - ratio) + v2 * ratio;

            }
        }

        CSweepGenerator sweepGen = new CSweepGenerator(mSampleRate);

        // The level is measured by Utils.Peak over 2 * resample_len / 3 samples, not over the
        // whole recording.
        float sig = Utils.Peak(floatData, 2 * resample_len / 3);
        // check if signal is outside the accepted range
        if (refuseLoSignal != 0) {
            if (sig < 0.125f) {
                return CError.kSweepRespLevelTooLow;
            }
            if (sig > 0.95f) {
                return CError.kSweepRespClipped;
            }
        }

        // This check is needed even when refuseLoSignal is zero, because the level ratio below
        // divides by sig.
        if (sig == 0.0f) {
            return CError.kSweepRespLevelTooLow;
        }

        // scale the recording to a peak level of 0.75
        float level_ratio = 0.75f / sig;
        // Example: a measured peak of 0.5 gives level_ratio 1.5, so every sample is multiplied by
        // 1.5.
        for (int i = 0; i < resample_len ; i++) {
            floatData[i] *= level_ratio;
        }

        // the sweep follows directly after the leading beep
        int fitting_start = FindFront(floatData, resample_len) + new CBeepGenerator(mSampleRate).Length() ;

        mSweepStart[channel] = fitting_start;

        // The whole generated sweep must fit after the computed start; otherwise Open returns a
        // length error and the processor is left untouched.
        if ((mSweepStart[channel] + sweepGen.SweepLength()) >= resample_len) {
            return CError.kSweepRespLength;
        }
        Analyze(floatData, mSweepStart[channel], sweepGen, mFreqResponse[channel]);
        mFreqResponse[channel].Normalize();
        return 0;
    }


    /**
     * Utility function to calculate sample offset to a sine sweep signal
     * @param wavBuff float array containing wav data (each channel separately)
     * @param numSamples number of samples in wavData
     * @return index of sample where the leading beep starts
     */
    public int FindFront (float[] wavBuff, int numSamples) {

        // Builds the same beep the beep generator produces at the target rate and returns the
        // offset where it best matches the data. The result is -1 when CorrelateMod finds no
        // positive correlation.
        CBeepGenerator bg = new CBeepGenerator(mSampleRate);
        int beeplen = bg.Length();
        float[] beep = new float[beeplen];
        bg.MakeBeep(beep, beeplen);
        return (int)CorrelateMod(wavBuff, numSamples, beep, beeplen);
    }

    /**
     * Crude correlation of 2 float arrays: a coarse search with a step of 100 samples, followed by a
     * finer search with a step of 10 samples around the coarse peak
     * @param arr1 a float array
     * @param arr1Len length of the first array
     * @param arr2 another float array
     * @param arr2Len length of the second array
     * @return index into the first array where correlation is peak, -1 if none found
     */
    private long CorrelateMod(float[] arr1, long arr1Len, float[] arr2, long arr2Len) {
        // Only the first quarter of arr1 is searched. For example, 480000 samples with a
        // 4800-sample template give len = 115200 start positions.
        long len = (arr1Len / 4) - arr2Len;
        int srCor = 100;
        int zoomPts = 1000;
        int zoomCor = 10;

        float cor = 0.0f;
        int coarseIdx = -1;
        float coarseMax = 0.0f;

        // The coarse pass tests every 100th start position. Only a strictly positive sum can
        // become the maximum, so coarseIdx stays -1 for silent or anti-correlated input.
        for (int i = 0; i < len; i += srCor) {

            cor = 0.0f;

            for (int j = 0; j  < arr2Len; j++) {
                cor += arr1[j + i] * arr2[j];
            }

            if (cor > coarseMax) {
                coarseMax = cor;
                coarseIdx = i;
            }
        }

        // do fine time
        // check boundary
        int fineStart, fineEnd;
        // The fine window spans 1000 positions on either side of the coarse peak, clipped to 0 and
        // len. It is searched in steps of 10, so the returned index is accurate to 10 samples.
        if (coarseIdx > zoomPts) {
            fineStart = coarseIdx - zoomPts;
        } else {
            fineStart = 0;
        }

        if ((coarseIdx + zoomPts) > len) {
            fineEnd = (int)len;
        } else {
            fineEnd = coarseIdx + zoomPts;
        }

        coarseMax = 0.0f;
        int fineIdx = -1;
        for (int i = fineStart; i < fineEnd; i += zoomCor) {
            cor = 0.0f;
            for (int j = 0; j  < arr2Len; j++) {
                cor += arr1[j + i] * arr2[j];
            }


            if (cor > coarseMax) {
                coarseMax = cor;
                fineIdx = i;
            }
        }

        return fineIdx;
    }

    /**
     * Scans the open file in 128-sample blocks of the given channel. It returns the absolute index
     * of the first sample whose magnitude exceeds 0.1, or -1 if none does. Only blocks whose peak
     * passes the threshold are searched sample by sample.
     */
    public int FindFront(int channel) throws IOException {
        int len = 128;
        float[] tmp = new float[len];
        for (long i = 0 ; i < mWav.LengthInSamples() ; i+= len) {
            mWav.ReadSamples(tmp, i, len, channel);
            if (Utils.Peak(tmp, len) > 0.1f) {
                for (int j = 0 ; j < len ; j++) {
                    if (Math.abs(tmp[j]) > 0.1f) {
                        return j + (int)i;
                    }
                }
            }
        }
        return -1;
    }
    /**
     * Utility function to Analyze a floating point buffer containing sample data of a frequency sweep
     * It is assumed starting point of frequency sweep is known.
     * @param sweepData float array containing sample data of frequency sweep (each channel separately)
     * @param sweepStart index to start of frequency sweep in array
     * @param sweepGen generator used to produce frequency sweep
     * @param outputArray Array to store frequency response amplitude in
     */
    public void Analyze(float[] sweepData, int sweepStart, CSweepGenerator sweepGen, CFreqResponse outputArray) {
        // For each bin, the sweep generator maps the bin's low and high frequencies to sample
        // offsets after sweepStart. The peak within that window is stored as the bin gain in dB,
        // and a zero peak is stored as -40 dB.
        int numBins = outputArray.NumBins();
        // a bin without samples keeps the peak of the previous bin
        float peak = 0.0f;
        for (int i = 0; i < numBins; i++) {
            long sampleFrom = sweepGen.SampleNumber(outputArray.BinLowFreq(i));
            long sampleTo = sweepGen.SampleNumber(outputArray.BinHighFreq(i));
            int numSamples = (int) (sampleTo - sampleFrom);
            if (numSamples != 0) {
                peak = Utils.Peak(sweepData, (int) (sweepStart + sampleFrom), numSamples);
            }
            outputArray.SetBinGain(i, peak != 0 ? Utils.GainToDb(peak) : -40.0f);
        }
    }
    
    public void Close() {
        
    }

    /**
     * Writes one line per value, holding the index and the value separated by tabs. Returns -1
     * only when the file cannot be opened.
     */
    int WriteData(String filePath, float[] data, int len) {
        try {
            PrintStream ps = new PrintStream(new FileOutputStream(filePath));
            for (int i = 0; i < len ; i++) {
                ps.format("%d\t%8.4f\t\n", i, data[i]);
            }
            ps.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * Checks the open file for a usable recording: a signal whose peak stays below clipping and
     * that lasts at least as long as beep plus sweep. Returns 1 when usable, 0 otherwise.
     */
    public int Integrity(int channel) throws IOException {

        CSweepGenerator sweepGen = new CSweepGenerator(mSampleRate);
        long beepLen = new CBeepGenerator(mSampleRate).Length();
        long minlen = sweepGen.SweepLength() + beepLen;
        int bufsize = 131072;
        float[] tmp = new float[bufsize];
        long sweepStart = 0, endStart = 0;
        float hiPeak = 0.0f;
        float peak = 0.0f;
        // The file is read in blocks of 131072 samples. sweepStart equal to 0 means no onset has
        // been found yet, so the first sample above 0.1 becomes the onset.
        for (long i = 0 ; i < mWav.LengthInSamples() ; i+= bufsize) {
            mWav.ReadSamples(tmp, i, bufsize, channel);
            peak = Utils.Peak(tmp, bufsize);
            if (sweepStart == 0) {
                if (peak > 0.1f) {
                    for (int j = 0 ; j < bufsize ; j++) {
                        if (Math.abs(tmp[j]) > 0.1f) {
                            sweepStart = i + j;
                            break;
                        }
                    }
                }
            }
            else {
                // signal has ended once a quiet block follows the beep
                if ((peak < 0.1f) && ((i - sweepStart) > beepLen)) {
                    // The end is taken as the end of the first quiet block, so the measured span
                    // is rounded up to a whole block.
                    endStart = i + bufsize;
                    break;
                }
            }
            hiPeak = Utils.Max(peak, hiPeak);
        }
        // hiPeak is the largest block peak seen up to the end block; it must lie between 0.1 and
        // 0.99, and the onset-to-end span must reach minlen.
        if ((hiPeak > 0.1f) && (hiPeak < 0.99f) && (endStart - sweepStart) >= minlen) {
            return 1;
        }
        return 0;
    }

    public int Open(short[] samples, int refuseLoSignal, int channel) throws IOException {
        return 0;
    }

}
