/*
 * Subtracts each byte from 0xFF modulo 256: bytes 1 and 2 give 0xFC, and an empty array gives
 * 0xFF.
 */
package com.fennolor.lib.utility;

public class CtUtilityChecksum {

	public static byte simpleChecksum (byte[] bytes) {
		byte checksum = (byte) 0xFF;
		for (byte b:bytes)
			checksum -= b;
		return checksum;
	}
}
