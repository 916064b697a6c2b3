/*
 * Formats bytes as upper-case hex text, two digits per byte, and converts UUIDs to and from 32 hex
 * digits without dashes.
 */
package com.fennolor.lib.utility;

import java.util.UUID;

/**
 * String helpers: hex text of bytes, and UUIDs written as 32 hex digits without dashes.
 */
public class CtUtilityString {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String hexConvert(byte value) {
        // The mask after the shift drops the sign bits that a negative byte brings in: (byte)0xA5
        // shifts to -6, and -6 & 0x0F gives index 10, so the result is "A5".
        return new String(new char[] { HEX_DIGITS[(value >> 4) & 0x0F], HEX_DIGITS[value & 0x0F] });
    }

    public static String hexConvert(byte[] data) {
        return data == null ? "" : hexConvert(data, data.length);
    }

    public static String hexConvert(byte[] data, int len) {
        if (data == null) {
            return "";
        }
        // A len beyond the array is clamped, so hexConvert(data, 100) on 3 bytes gives 6 digits.
        int count = Math.min(len, data.length);
        StringBuilder text = new StringBuilder(count * 2);
        for (int i = 0; i < count; i++) {
            text.append(hexConvert(data[i]));
        }
        return text.toString();
    }

    public static String fromUUID(UUID uuid) {
        return uuid.toString().replace("-", "");
    }

    /**
     * Expects at least 32 hex digits with no dashes, as fromUUID writes them. A shorter string
     * makes substring throw, non-hex text makes parseUnsignedLong throw, and characters past the
     * 32nd are ignored. The unsigned parse accepts halves above Long.MAX_VALUE.
     */
    public static UUID toUUID(String hex) {
        return new UUID(Long.parseUnsignedLong(hex.substring(0, 16), 16),
                        Long.parseUnsignedLong(hex.substring(16, 32), 16));
    }
}
