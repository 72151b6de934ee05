package com.zalnevio.laguchandranandni;

/**
 * Formats a time in milliseconds as minutes and seconds, "m:ss".
 */
final class TimeFormatter {

	private TimeFormatter() {
	}

	static String format(int milliseconds) {
		// Truncates, and minutes do not wrap into hours; e.g. 61999 ms gives "1:01".
		int totalSeconds = milliseconds / 1000;
		int minutes = totalSeconds / 60;
		int seconds = totalSeconds % 60;
		return minutes + (seconds < 10 ? ":0" : ":") + seconds;
	}
}
