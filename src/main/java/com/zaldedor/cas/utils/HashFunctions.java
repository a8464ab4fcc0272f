/*
 * A stateless helper whose one method depends only on the bytes it is given.
 */
package com.zaldedor.cas.utils;

/**
 * Hashes used for device numbers.
 */
public final class HashFunctions {

    private HashFunctions() {
    }

    /**
     * Folds the bytes into a non-negative long: each block of eight bytes, read big-endian, is
     * XORed into the result.
     */
    public static long hashLong(byte[] data) {
        long h = 0;
        for (int i = 0; i < data.length; i++) {
            // Byte i lands in bits 56–63 when i%8 is 0, down to bits 0–7 when i%8 is 7. For
            // example, {1, 2} gives 0x0102000000000000, and a ninth byte XORs into the top byte
            // again.
            h ^= (data[i] & 0xFFL) << (8 * (7 - i % 8));
        }
        return h & Long.MAX_VALUE;
    }
}
