package com.fennolor.lib.spkeqcalibrator.engine;

/**
 * Describes error codes during calibration sweeps, generations and response tests.
 * 
 */

public class CError {
	/**
	 * Errors share a top nibble by category: 0x8 for sweep generation and 0xC for response tests.
	 */
	public static final int kNoError = (0);

	public static final int kStreamingSweepGenErrDevice			= 0x80000001;
	public static final int kStreamingSweepGenErrStreamCreate	= 0x80000002;
	public static final int kStreamingSweepGenErrPreQueue		= 0x80000003;
	public static final int kStreamingSweepGenErrStreamStart	= 0x80000004;
	public static final int kStreamingSweepGenErrWav			= 0x80000005;

	// when testing the resonse you get back one of these
	public static final int kSweepRespFileError					= 0xc0000001;
	public static final int kSweepRespWrongFormat				= 0xc0000002;
	public static final int kSweepRespLevelTooLow				= 0xc0000003;
	public static final int kSweepRespClipped					= 0xc0000004;
	/**
	 * The codes are not in numeric order: length is 7, memory allocation 5 and test failure 6.
	 */
	public static final int kSweepRespLength					= 0xc0000007; // use this if you get any length issues
	public static final int kSweepRespTestFailed				= 0xc0000006; // use this if the tests fail badly
	public static final int kSweepRespMemAlloc					= 0xc0000005; // out of memory trying to test the sweep

	public static boolean IsGeneratorError(int value){
		// The right shift keeps the sign, so both sides come out negative; comparing them still
		// checks only the top four bits.
		return (value>>28)==(kStreamingSweepGenErrDevice>>28);
	}
	
	public static boolean IsResponseError(int value){
		return (value>>28)==(kSweepRespFileError>>28);
	}

    public static boolean OK(int value) {
        return value == kNoError;
    }
}
