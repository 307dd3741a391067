package com.fennorix.engine.util;

/**
 * Bit helpers.
 */
public final class Bits {

	private Bits() {
	}

	/**
	 * @return <code>true</code> if all the specified bits are set in the value, <code>false</code> otherwise.
	 */
	public static boolean isSet(int value, int bits) {
		// All bits, not any: isSet(12, 4 | 8) is true, isSet(4, 12) is false. Bits 0 is always
		// true.
		return (value & bits) == bits;
	}
}
