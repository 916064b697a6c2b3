/*
 * Produces three chopped square-wave beeps with silence, written into interleaved stereo,
 * split-channel or mono buffers. A single down-counter drives the pattern: each Fill step reads it
 * to pick silence, high or low, and updateState then decrements it or reloads it for the next
 * period until the beep count runs out. Durations scale from a chunk of 128 samples at 48 kHz.
 */
package com.fennolor.lib.spkeqcalibrator.engine;

public class CBeepGenerator {

	// 0 feeds the first channel, 1 the second, 2 both
	protected int side;
	/**
	 * Counts down through one period of mSquareCount + mGapCount samples; values at or above
	 * mSquareCount fall in the silent part.
	 */
	protected int counter = 0;
	/**
	 * Periods still to play; Running turns false when this reaches zero.
	 */
	protected int beeps = 0;
	protected int mSquareCount;
	protected int mGapCount;

	protected static final int kNumofBeeps = 3;
	protected int mChunkSamples;

	/**
	 * At zero the counter is reloaded and beeps decremented, so starting from 3 exactly three
	 * periods are produced; the reload after the last one is never read.
	 */
	protected void updateState() {
		if (counter != 0) {
			counter -= 1; // count down
		}
		else {
			if (beeps != 0) {
				beeps -= 1;
				counter = mSquareCount + mGapCount - 1;
			}
		}
	}

	protected boolean inGap() {
		return (counter >= mSquareCount);
	}

	protected boolean high() {
		// count / (samples / chunk) gives 0,1,2,3,...
		// odd count is high, even count is low
		return ((counter / mChunkSamples) & 1) != 0;
	}

	/**
	 * Creates a generator of square-wave beeps timed for the given sample rate.
	 */
	public CBeepGenerator(int sampleRate) {
		// At 48000 Hz a chunk is 128 samples, so the tone lasts 33*128 = 4224 samples, the gap
		// 12800, and the square flips every 128 samples (a 187.5 Hz cycle); integer division
		// rounds down, e.g. 44100 gives 117.
		mChunkSamples = sampleRate * 128 / 48000;
		mSquareCount = mChunkSamples * 33;
		mGapCount = mChunkSamples * 100;
	}

	public void Start(int selectWhich) {
		side = selectWhich;
		beeps = kNumofBeeps;
		// The counter counts down from the top of the period, so each period starts in its gap:
		// silence then tone, three times.
		counter = mSquareCount + mGapCount - 1;
	}

	public int Length() {
		// Matches MakeBeep, whose first period skips its gap: at 48000 Hz, 3*17024 - 12800 = 38272
		// samples.
		return ((mSquareCount + mGapCount) * kNumofBeeps - mGapCount);
	}

	public int LengthInFile() {
		// Matches Start followed by Fill: three full periods, 51072 samples at 48000 Hz.
		return ((mSquareCount + mGapCount) * kNumofBeeps);
	}

	public boolean Running() {
		return (beeps > 0);
	}

	// fill a buffer with about 0.25 magnitude chopped square waves
	public int Fill(float buf[], int numSamples) {
		int nSamples;
		float magnitude = 0.25f;

		// The buffer must hold 2*numSamples values; the return is frames written, fewer than
		// numSamples once the beeps end.
		for (nSamples = 0; Running() && nSamples < numSamples; nSamples++) {

			float value = inGap() ? 0 : high() ? magnitude : -magnitude;

			// interleaved: one value per channel each frame
			buf[2*nSamples] = (side != 1) ? value : 0;
			buf[2*nSamples+1] = (side != 0) ? value : 0;

			updateState();
		}

		return nSamples;
	}

	public int Fill(short buf[], int numSamples) {
		int nSamples;
		float magnitude = 0.25f;

		for (nSamples = 0; Running() && nSamples < numSamples; nSamples++) {

			// Same pattern as the float version, with each value converted to 16 bits.
			short temp_sample = FloatingFixedValueConvertor.Float32ToInt16( inGap() ? 0
					: high() ? magnitude : -magnitude);

			buf[2*nSamples] = (side != 1) ? temp_sample : 0;
			buf[2*nSamples+1] = (side != 0) ? temp_sample : 0;

			updateState();
		}

		return nSamples;
	}

	/**
	 * Split-channel variant: one value per array per step, so each array needs numSamples entries.
	 */
	public int Fill(float buf_L[], float buf_R[], int numSamples) {
		int nSamples;
		float magnitude = 0.25f;

		for (nSamples = 0; Running() && nSamples < numSamples; nSamples++) {
			float value = inGap() ? 0 : high() ? magnitude : -magnitude;

			buf_L[nSamples] = (side != 1) ? value : 0;
			buf_R[nSamples] = (side != 0) ? value : 0;

			updateState();
		}

		return nSamples;
	}

	public int Fill(short buf_L[], short buf_R[], int numSamples) {
		int nSamples;
		float magnitude = 0.25f;

		for (nSamples = 0; Running() && nSamples < numSamples; nSamples++) {

			short temp_sample = FloatingFixedValueConvertor.Float32ToInt16(inGap() ? 0 :
						high() ? magnitude : -magnitude);

			buf_L[nSamples] = (side != 1) ? temp_sample : 0;
			buf_R[nSamples] = (side != 0) ? temp_sample : 0;

			updateState();
		}

		return nSamples;
	}

	int MakeBeep(float buf[], int numSamples) {
		int nSamples;
		float magnitude = 0.25f;

		// Resets its own state and starts the counter in the tone, so the first period has no
		// leading gap; writes a single mono channel and ignores side.
		beeps = kNumofBeeps;
		counter = mSquareCount - 1;

		for (nSamples = 0; Running() && nSamples < numSamples; nSamples++) {
			buf[nSamples] = inGap() ? 0 :
				high() ? magnitude : -magnitude;
			updateState();
		}

		return nSamples;
	}
}
