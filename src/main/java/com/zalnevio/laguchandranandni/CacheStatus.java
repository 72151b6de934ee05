package com.zalnevio.laguchandranandni;

/**
 * What the cache map, and the cache service in front of it, answer and record per track uri.
 */
public interface CacheStatus {

	interface StatusListener {
		/**
		 * In AudioCacheMap this fires on status changes only, not on progress, path or downloaded
		 * flag.
		 */
		void onStatusChanged(String fromUri, CacheItem.CacheState status);
	}

	/**
	 * AudioCacheMap never returns null here; unknown uris get an empty item.
	 */
	CacheItem getItem(String fromUri);

	boolean contains(String fromUri);

	boolean isDownloaded(String fromUri);

	CacheItem.CacheState getStatus(String fromUri);

	String getCacheFolder();

	String getFilePath(String fromUri);

	String getTempPath(String fromUri);

	String getFileName(String fromUri);

	void setListener(StatusListener listener);

	void setProgress(String fromUri, int progress);

	void setProgressStatus(String fromUri, int progress, CacheItem.CacheState status);

	void setStatus(String fromUri, CacheItem.CacheState status);

	void setLocalPath(String fromUri, String localPath);

	void setDownloaded(String fromUri, boolean downloaded);
}
