/*
 * Mutable point with public fields; the no-argument constructor leaves both at 0.
 */
package com.fennolor.lib.spkeqcalibrator.engine;

/**
 * One point of a frequency response: frequency in Hz and gain in dB.
 */
public class FRDPair {
	public float freq;
	public float gain;

	public FRDPair() {
	}
}
