/*
 * Checks CtUtilityString's hex and UUID text: byte arrays become uppercase hex, and a UUID becomes
 * 32 lowercase hex digits without dashes that convert back to the same UUID.
 */
package com.fennolor.lib.utility;

import static org.junit.Assert.assertEquals;

import java.util.UUID;

import org.junit.Test;

public class CtUtilityStringTest {

    @Test
    public void hexTextAndUuidRoundTrip() {
        assertEquals("5A00FF", CtUtilityString.hexConvert(new byte[] { 0x5A, 0x00, (byte) 0xFF }));
        // The count argument limits conversion to the first byte, so 0x01 is left out.
        assertEquals("5A", CtUtilityString.hexConvert(new byte[] { 0x5A, 0x01 }, 1));

        UUID uuid = UUID.fromString("01234567-89ab-cdef-fedc-ba9876543210");
        String text = CtUtilityString.fromUUID(uuid);
        assertEquals("0123456789abcdeffedcba9876543210", text);
        assertEquals(uuid, CtUtilityString.toUUID(text));
        assertEquals(new UUID(0, 0), CtUtilityString.toUUID("00000000000000000000000000000000"));
    }
}
