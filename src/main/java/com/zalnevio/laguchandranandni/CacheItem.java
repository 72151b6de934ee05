package com.zalnevio.laguchandranandni;

/**
 * One entry of the audio cache: where a track's download stands.
 */
public class CacheItem {

	public enum CacheState {NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED}

	public CacheState status = CacheState.NONE;
	/**
	 * False until it is set.
	 */
	public boolean downloaded;
	/**
	 * An empty string, not null, until a path is set.
	 */
	public String localPath = "";
	public int progress;

	// A fresh entry each time, so a caller cannot change a shared one.
	static CacheItem empty() {
		return new CacheItem();
	}
}
