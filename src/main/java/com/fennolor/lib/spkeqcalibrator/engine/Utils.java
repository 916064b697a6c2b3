/*
 * Static helpers: clipping, min and max for ints and floats, the peak absolute value over a range,
 * and conversion between linear gain and dB.
 */
package com.fennolor.lib.spkeqcalibrator.engine;

/**
 * Small numeric helpers shared by the engine.
 */
public class Utils {
	private Utils() {}

	public static int Clip( int v, int lo, int hi ) {
		// Example: Clip(12, 0, 9) gives 9. When lo exceeds hi, the lo test wins for values below
		// lo.
		return v < lo ? lo : (v > hi ? hi : v);
	}

	public static int Max( int a, int b ) {
		return a > b ? a : b;
	}

	public static int Min( int a, int b ) {
		return a < b ? a : b;
	}

	public static float Max( float a, float b ) {
		return a > b ? a : b;
	}

	public static float Min( float a, float b ) {
		return a < b ? a : b;
	}

	// largest absolute sample of the first count samples
	public static float Peak( float[] d, int count ) {
		return Peak( d, 0, count );
	}

	// largest absolute sample of count samples starting at from
	public static float Peak( float[] d, int from, int count ) {
		float peak = 0.0f;
		// Starts at 0, so an empty range gives 0. from + count must stay within the array.
		for ( int i = from; i < from + count; i++ )
			peak = Max( peak, Math.abs(d[i]) );
		return peak;
	}

	public static float GainToDb( float gain ) {
		// A gain of 2 gives about 6.02 dB; a gain of 0 gives negative infinity.
		return (float)(20.0 * Math.log10( gain ));
	}

	public static float DbTogain( float db ) {
		// Inverse of GainToDb: 20 dB gives 10.
		return (float)Math.pow( 10.0, db / 20.0 );
	}
}
