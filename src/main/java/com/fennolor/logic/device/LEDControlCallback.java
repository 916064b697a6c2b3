/*
 * Pairs an LED control selector with an int data value, both final and fixed at construction, so
 * neither can change after the object is built.
 */
package com.fennolor.logic.device;

/*
 * Container for LED control callback
 */
public class LEDControlCallback {
	private final DeviceControl.LED_CONTROL mLEDControl;
	private final int mLEDData;
	
	public LEDControlCallback(final DeviceControl.LED_CONTROL ledControl, final int ledData) {
		mLEDControl = ledControl;
		mLEDData = ledData;
	}
	
	public DeviceControl.LED_CONTROL ledControl() {
		return mLEDControl;
	}
	
	public int ledData() {
		return mLEDData;
	}
}
