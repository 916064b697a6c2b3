/*
 * Static byte helpers for decoding replies. unsigned widens a byte without sign extension, and the
 * form methods assemble 16-, 32- and 64-bit values from a buffer offset.
 */
package com.fennolor.lib.soundcoreMgr;

/**
 * Decoding helpers for reply frames, which carry multi-byte values little-endian unless a
 * helper says otherwise.
 */
class Utility {
    private Utility() {
    }

    static int unsigned(byte b) {
        // Masking keeps byte 0xF0 as 240 instead of -16 when it is widened to int.
        return b & 0xFF;
    }

    static int formIntLE(byte[] buf, int offset) {
        return formIntLE(buf[offset], buf[offset + 1], buf[offset + 2], buf[offset + 3]);
    }

    static int formIntLE(byte b0, byte b1, byte b2, byte b3) {
        // Example: bytes 01 02 03 04 give 0x04030201. b3 lands in the sign bit, so 0x80 or above
        // there gives a negative int.
        return unsigned(b0) | (unsigned(b1) << 8) | (unsigned(b2) << 16) | (unsigned(b3) << 24);
    }

    static short formShortLE(byte[] buf, int offset) {
        return formShortLE(buf[offset], buf[offset + 1]);
    }

    static short formShortLE(byte b0, byte b1) {
        // The cast keeps the low 16 bits, so bytes FF FF give -1.
        return (short) (unsigned(b0) | (unsigned(b1) << 8));
    }

    static long formLongLE(byte[] buf, int offset) {
        long v = 0;
        // Walks from the last byte down so that the byte at offset ends up lowest. offset+7 must
        // lie inside the buffer.
        for (int i = 7; i >= 0; i--) {
            v = (v << 8) | unsigned(buf[offset + i]);
        }
        return v;
    }

    /**
     * Byte order is reversed from formLongLE: the byte at offset becomes the most significant.
     */
    static long formLongBE(byte[] buf, int offset) {
        long v = 0;
        for (int i = 0; i < 8; i++) {
            v = (v << 8) | unsigned(buf[offset + i]);
        }
        return v;
    }

    /** True when the bit (a mask value such as 0x10) is set in mask. */
    static boolean isFeatureSupported(int mask, int bit) {
        return (mask & bit) != 0;
    }
}
