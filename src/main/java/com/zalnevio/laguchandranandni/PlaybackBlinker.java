package com.zalnevio.laguchandranandni;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval while running; the owner posts and removes the tick.
 */
final class PlaybackBlinker {

	/**
	 * Bound to the main looper, so the action always runs on the main thread.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());
	final Runnable tick;
	long interval = 500L; // ms
	boolean running;

	PlaybackBlinker(final Runnable action) {
		tick = new Runnable() {
			@Override
			public void run() {
				action.run();
				// Clearing running ends the chain after the current action; the tick is reposted
				// only while it is set.
				if (running) {
					// Interval is read on each tick, so a change applies from the next repost.
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
