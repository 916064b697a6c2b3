/*
 * Wraps a single DeviceEvent so it can be passed on as one callback object.
 */
package com.fennolor.logic.device;

public class DeviceEventCallback {
	private DeviceEvent mEvent;
	public DeviceEventCallback(final DeviceEvent event) {
		mEvent = event;
	}
	
	public DeviceEvent event() {
		return mEvent;
	}
}
