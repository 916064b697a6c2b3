/*
 * Immutable description of room calibration capabilities built from raw byte codes. The
 * constructor maps the coefficient and sweep codes onto enums and stores the counts and support
 * flags unchanged. The getters expose these values, widening bytes to int.
 */
package com.fennolor.lib.soundcoreMgr;

public class stRoomCalibrationInfo {
	public enum CoefficientType {
		Unknown,
		Time_Uncompress,
		Time_Compress,
		Frequency_Uncompress,
		Frequency_Compress,
	}
	
	public enum SweepType {
		Unknown,
		SimuSweep,
		IndividualSweep,
	}
	
	private byte mBounds;
	private CoefficientType mCoefficientType;	
	private byte mNumChannels;
	private byte mNumSubwoofers;
	private SweepType mSweepType;
	private boolean mSupportGetPresetCoefficient;
	private boolean mSupportPresetName;
	
	/**
	 * Any code outside the listed cases, including 0, becomes Unknown instead of failing; for
	 * example coefType 0x03 gives Frequency_Uncompress and coefType 0x07 gives Unknown.
	 */
	public stRoomCalibrationInfo(byte bounds, byte coefType, byte numChannels, byte numSubs, byte sweepType, boolean bSupportGetPresetCoeff, boolean bSupportPresetName){
		mBounds = bounds;
		switch(coefType){
		case 0x01: mCoefficientType = CoefficientType.Time_Uncompress; break;
		case 0x02: mCoefficientType = CoefficientType.Time_Compress; break;
		case 0x03: mCoefficientType = CoefficientType.Frequency_Uncompress; break;
		case 0x04: mCoefficientType = CoefficientType.Frequency_Compress; break;
		default: mCoefficientType = CoefficientType.Unknown; break;
		}
		mNumChannels = numChannels;
		mNumSubwoofers = numSubs;
		
		switch(sweepType){
		case 0x01: mSweepType = SweepType.SimuSweep; break;
		case 0x02: mSweepType = SweepType.IndividualSweep; break;
		default: mSweepType = SweepType.Unknown; break;
		}
		
		mSupportGetPresetCoefficient = bSupportGetPresetCoeff;
		mSupportPresetName = bSupportPresetName;
	}
	
	/**
	 * The byte keeps its sign when widened, so a stored 0xFF returns -1, not 255; getNumChannels
	 * and getNumSubwoofers behave the same way.
	 */
	public int getBounds(){
		return mBounds;
	}
	
	public CoefficientType getCoefficientType(){
		return mCoefficientType;
	}

	public int getNumChannels() {
		return mNumChannels;
	}
	
	public int getNumSubwoofers() {
		return mNumSubwoofers;
	}
	
	public SweepType getSweepType() {
		return mSweepType;
	}
	
	public boolean supportGetCoefficient() {
		return mSupportGetPresetCoefficient;
	}
	
	public boolean supportPresetName() {
		return mSupportPresetName;
	}
}
