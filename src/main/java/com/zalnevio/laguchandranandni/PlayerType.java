package com.zalnevio.laguchandranandni;

/**
 * How tracks are played.
 */
enum PlayerType {
	/**
	 * The only constant, and the default when no type is stored.
	 */
	STREAM
}
