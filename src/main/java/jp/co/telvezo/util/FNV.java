/*
 * Hashes a byte array with 64-bit FNV-1a, using BigInteger so the result is unsigned and never
 * negative; an empty array returns the offset basis unchanged.
 */
package jp.co.telvezo.util;

import java.math.BigInteger;

/**
 * FNV-1a hash (64 bit), the same on the guest and the host.
 */
public class FNV {
    private static final BigInteger OFFSET_BASIS = new BigInteger("cbf29ce484222325", 16);
    private static final BigInteger PRIME = new BigInteger("100000001b3", 16);
    /**
     * The value 2^64 - 1; and-ing with it keeps only the low 64 bits, which mimics unsigned 64-bit
     * overflow after each multiply.
     */
    private static final BigInteger MASK = BigInteger.ONE.shiftLeft(64).subtract(BigInteger.ONE);

    /** Returns the unsigned 64-bit FNV-1a hash of the bytes. */
    public static BigInteger hashFNV1A(byte[] data) {
        BigInteger hash = OFFSET_BASIS;
        for (byte b : data) {
            // b & 0xff turns a negative byte such as -1 into 255 before the XOR, as the unsigned
            // algorithm needs.
            hash = hash.xor(BigInteger.valueOf(b & 0xff)).multiply(PRIME).and(MASK);
        }
        return hash;
    }
}
