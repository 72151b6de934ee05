/*
 * Keeps one cache entry per track uri, creating it on the first write for that uri, while reads
 * fall back to defaults without adding one. Status writes notify the attached listener; progress,
 * path and downloaded-flag writes do not. The map is parcelled field by field, and the same bytes
 * are the on-disk form used by AudioCacheSaver and AudioCacheLoader, so writeToParcel and the
 * Parcel constructor must keep one field order.
 */
package com.zalnevio.laguchandranandni;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: track uri to cache entry. The files sit in one folder on external storage.
 */
public class AudioCacheMap implements CacheStatus, Parcelable {

	// Shared placeholder; the service swaps it for its own map.
	static final AudioCacheMap EMPTY = new AudioCacheMap();

	/**
	 * Keyed by the exact uri string, so uris that differ only in case get separate entries here.
	 */
	private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();

	// Not parcelled; the owner attaches it again.
	private StatusListener listener;

	public AudioCacheMap() {
	}

	/**
	 * Reads the count, then per entry the uri, status name, downloaded as 0 or 1, localPath and
	 * progress, mirroring writeToParcel; a status name with no matching constant makes valueOf
	 * throw IllegalArgumentException.
	 */
	private AudioCacheMap(Parcel in) {
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			String uri = in.readString();
			CacheItem item = new CacheItem();
			item.status = CacheItem.CacheState.valueOf(in.readString());
			item.downloaded = in.readInt() != 0;
			item.localPath = in.readString();
			item.progress = in.readInt();
			items.put(uri, item);
		}
	}

	// The entry for the uri, created when missing.
	private CacheItem entry(String fromUri) {
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = new CacheItem();
			items.put(fromUri, item);
		}
		return item;
	}

	private void notifyStatus(String fromUri, CacheItem.CacheState status) {
		if (listener != null) {
			listener.onStatusChanged(fromUri, status);
		}
	}

	@Override
	public CacheItem getItem(String fromUri) {
		CacheItem item = items.get(fromUri);
		// A missing uri yields a fresh default entry that is not stored, so changes made to it are
		// lost.
		return item != null ? item : CacheItem.empty();
	}

	@Override
	public boolean contains(String fromUri) {
		return items.containsKey(fromUri);
	}

	@Override
	public boolean isDownloaded(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null && item.downloaded;
	}

	@Override
	public CacheItem.CacheState getStatus(String fromUri) {
		CacheItem item = items.get(fromUri);
		return item != null ? item.status : CacheItem.CacheState.NONE;
	}

	@Override
	public String getCacheFolder() {
		// Every file path is built on this folder, so all cached tracks share one directory on
		// external storage.
		return new File(Environment.getExternalStorageDirectory(), "com.zalnevio.laguchandranandni/cache").getPath();
	}

	@Override
	public String getFilePath(String fromUri) {
		return getCacheFolder() + "/" + getFileName(fromUri);
	}

	@Override
	public String getTempPath(String fromUri) {
		// The same .tmp suffix that FileDownloader appends for its partial file.
		return getFilePath(fromUri) + ".tmp";
	}

	// A hash of the whole uri keeps names apart; the last path segment keeps the extension.
	@Override
	public String getFileName(String fromUri) {
		String name = Integer.toHexString(fromUri.hashCode());
		String segment = Uri.parse(fromUri).getLastPathSegment();
		if (segment != null && segment.length() > 0) {
			// For a uri ending in "/my song.mp3" the name is the uri's hash in hex, an underscore
			// and "my_song.mp3"; a uri with no last segment gets the hash alone.
			name = name + "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");
		}
		return name;
	}

	@Override
	public void setListener(StatusListener listener) {
		this.listener = listener;
	}

	@Override
	public void setProgress(String fromUri, int progress) {
		// Progress alone changes silently; setProgressStatus is the call that also notifies.
		entry(fromUri).progress = progress;
	}

	@Override
	public void setProgressStatus(String fromUri, int progress, CacheItem.CacheState status) {
		CacheItem item = entry(fromUri);
		item.progress = progress;
		item.status = status;
		notifyStatus(fromUri, status);
	}

	@Override
	public void setStatus(String fromUri, CacheItem.CacheState status) {
		entry(fromUri).status = status;
		notifyStatus(fromUri, status);
	}

	@Override
	public void setLocalPath(String fromUri, String localPath) {
		entry(fromUri).localPath = localPath;
	}

	@Override
	public void setDownloaded(String fromUri, boolean downloaded) {
		entry(fromUri).downloaded = downloaded;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The count goes first so the reader knows how many records follow; HashMap order is
		// unspecified, so entries may be written in a different order on each save.
		dest.writeInt(items.size());
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			dest.writeString(e.getKey());
			dest.writeString(item.status.name());
			dest.writeInt(item.downloaded ? 1 : 0);
			dest.writeString(item.localPath);
			dest.writeInt(item.progress);
		}
	}

	public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
		@Override
		public AudioCacheMap createFromParcel(Parcel in) {
			return new AudioCacheMap(in);
		}

		@Override
		public AudioCacheMap[] newArray(int size) {
			return new AudioCacheMap[size];
		}
	};
}
