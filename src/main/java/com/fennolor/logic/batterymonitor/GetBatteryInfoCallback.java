package com.fennolor.logic.batterymonitor;

/** 
 *  This class contains battery information of the Connected BT Device
 */
public class GetBatteryInfoCallback
{
	short mLevel;
	boolean mIsLowBattery;
	boolean mIsCharging;
	
	public GetBatteryInfoCallback(short level, boolean isLow, boolean isCharging) {
		mLevel = level;
		mIsLowBattery = isLow;
		mIsCharging = isCharging;
	}
	
	public short level() {
		return mLevel;
	}
	
	public boolean isLowBattery() {
		return mIsLowBattery;
	}
	
	public boolean isCharging() {
		return mIsCharging;
	}
}
