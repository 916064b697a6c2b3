/*
 * Keeps one shared sweep counter that cycles between 0 and 1: instance creates it on first call,
 * increment wraps 1 back to 0, and index 1 is reported as the averaging sweep.
 */
package com.fennolor.lib.spkeqcalibrator.engine;

// tracks the current sweep index
public class CGlobalSweepIndex {
	static final int kMinIdx = 0;
	static final int kMaxIdx = 1;
	
	static CGlobalSweepIndex mThis = null;
	
	private CGlobalSweepIndex() {} // private means "this can only be instantiated here"

	static CGlobalSweepIndex instance() {
		if ( mThis == null )
			mThis = new CGlobalSweepIndex();
		return mThis;
	}

	int mSweepIndex;
	
	public int assign( int nIdx ) {
		// Out-of-range input is clipped to 0 or 1 rather than rejected.
		return (mSweepIndex = Utils.Clip(nIdx, kMinIdx, kMaxIdx));
	}
	
	public int getIndex() {
		return mSweepIndex;
	}
	
	public int increment() {
		if ( ++mSweepIndex > kMaxIdx )
			mSweepIndex = kMinIdx;
		
		return mSweepIndex;
	}
	
	public boolean IsAverageSweep() {
		return (mSweepIndex == kMaxIdx);
	}
}
