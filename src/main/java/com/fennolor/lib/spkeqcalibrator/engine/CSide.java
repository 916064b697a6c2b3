/*
 * Defines the two channel sides, left 0 and right 1, with helpers to clip or check a side against
 * that range.
 */
package com.fennolor.lib.spkeqcalibrator.engine;

public class CSide {
	public static final int kLeft = 0;
	public static final int kRight = 1;
	
	private CSide() {}

	public static int clip( int side ) {
		return Utils.Clip( side, kLeft, kRight );
	}

	public static boolean Valid( int side ) { 
		return kLeft <= side && side <= kRight;
	}
	
	public static int getMax() {
		return kRight;
	}
	
	public static int getMin() {
		return kLeft;
	}

}
