/*
 * Transport kinds a SoundCore device reports from type(); USB accessories report usb.
 */
package com.fennolor.lib.soundcoreMgr;

enum SoundCoreDeviceType {
	undefined,
	bluetooth,
	usb
}
