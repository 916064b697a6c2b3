/*
 * Float32ToInt16 clamps the value to ±1 and rounds it onto ±32767. Int16ToFloat32 divides back and
 * lifts -32768 to -1.0.
 */
package com.fennolor.lib.spkeqcalibrator.engine;

/**
 * Converts between float samples with full scale 1.0 and 16-bit PCM samples.
 */
public class FloatingFixedValueConvertor {
	private static final float kInt16Scale = 32767.0f;

	private FloatingFixedValueConvertor() {}

	public static short Float32ToInt16( float value ) {
		float clamped = Utils.Min( 1.0f, Utils.Max( -1.0f, value ) );
		// Example: 0.5 gives 16384, because 16383.5 rounds up.
		return (short) Math.round( clamped * kInt16Scale );
	}

	public static float Int16ToFloat32( short value ) {
		return Utils.Max( -1.0f, value / kInt16Scale );
	}
}
