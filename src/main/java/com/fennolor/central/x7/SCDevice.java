/*
 * Abstract device contract covering connection state, display and broadcast names, and an address.
 */
package com.fennolor.central.x7;

public abstract class SCDevice {
	public abstract boolean isConnected();
	public abstract String displayName();
	public abstract String deviceBroadcastName();
	public abstract String deviceAddress();
}
