package com.fennolor.logic.device;

import java.util.UUID;

/*
 * Container for data store callback
 *   -UUID given to express data from Non-Contagious Memory Block
 *   -Int given to express data from Contagious Memory Block
 */
public class DataStoreCallback {
	private final int mDataIndex;
	private final UUID mUUIDData;
	private final int mIntData;

	/**
	 * For this form, intData() always returns -1.
	 */
	public DataStoreCallback(final int dataIndex, final UUID uuidData) {
		mDataIndex = dataIndex;
		mUUIDData = uuidData;
		mIntData = -1;	// -1 given to identify Non-Contagious Memory Block
	}
	
	/**
	 * For this form, uuidData() always returns null, so callers can test for null to tell the two
	 * forms apart.
	 */
	public DataStoreCallback(final int dataIndex, final int intData) {
		mDataIndex = dataIndex;
		mUUIDData = null; 	// null given to identify Contagious Memory Block
		mIntData = intData;
	}
	
	public int dataIndex() {
		return mDataIndex;
	}
	
	public UUID uuidData() {
		return mUUIDData;
	}
	
	public int intData() {
		return mIntData;
	}
}
