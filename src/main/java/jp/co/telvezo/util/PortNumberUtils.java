/*
 * Maps a string key to a port in a range by hashing its bytes with FNV.hashFNV1A and reducing the
 * hash modulo the size of the range.
 */
package jp.co.telvezo.util;

import java.math.BigInteger;

public class PortNumberUtils {

	public static int getPortNumber(String key, int min, int max) {
		if (min <= 0)
			throw new IllegalArgumentException("min must > 0.");
		if (max <= 0)
			throw new IllegalArgumentException("max must > 0.");
		if (min >= 65536)
			throw new IllegalArgumentException("min must < 65536.");
		if (max >= 65536)
			throw new IllegalArgumentException("max must < 65536.");
		if (min >= max)
			throw new IllegalArgumentException("must min > max.");

		// Example: the default range 49152..65535 gives 16384 slots; BigInteger.mod never returns
		// a negative value, so a hash of 16385 maps to 1 + 49152 = 49153.
		BigInteger slots = BigInteger.valueOf((max - min) + 1);
		BigInteger hash = FNV.hashFNV1A(key.getBytes());
		return hash.mod(slots).intValue() + min;
	}

	public static int getPortNumber(String key) {
		return getPortNumber(key, 49152, 65535);
	}

}
