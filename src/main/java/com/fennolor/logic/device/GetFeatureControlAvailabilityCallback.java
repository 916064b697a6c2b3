/*
 * Carries a 64-bit unavailability mask unchanged; the accessor is named status() but returns
 * exactly the mask given to the constructor.
 */
package com.fennolor.logic.device;

/*
 * Container for Get Control Availability callback 
 * 
 */
public class GetFeatureControlAvailabilityCallback {
	private long mUnavailabilityMask;
	
	public GetFeatureControlAvailabilityCallback(final long mask) {
		mUnavailabilityMask = mask;
	}
	
	public long status() {
		return mUnavailabilityMask;
	}
}
