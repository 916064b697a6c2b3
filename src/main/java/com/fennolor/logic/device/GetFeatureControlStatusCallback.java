/*
 * Holds one 64-bit status value, fixed at construction and returned unchanged by status().
 */
package com.fennolor.logic.device;

public class GetFeatureControlStatusCallback {
	private long mStatus;

	public GetFeatureControlStatusCallback(final long status) {
		mStatus = status;
	}

	public long status() {
		return mStatus;
	}
}
