/*
 * Holds one static equality helper in which two nulls count as equal.
 */
package com.zalnevio.laguchandranandni;

final class ObjectUtils {

	private ObjectUtils() {
	}

	// Null-safe equality.
	static boolean equal(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}
}
