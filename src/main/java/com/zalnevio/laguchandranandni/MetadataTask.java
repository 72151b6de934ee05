package com.zalnevio.laguchandranandni;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * Base of the tasks that look up a track's info in the background.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, Void> {

	public interface Listener {
		void onTrackInfoLoaded(AudioItem info);
	}

	/**
	 * Reads title, artist, album and year from an AssetFileDescriptor or a uri (a String).
	 * Returns null on any failure.
	 */
	static AudioItem readTags(Object source) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
			if (source instanceof AssetFileDescriptor) {
				AssetFileDescriptor afd = (AssetFileDescriptor) source;
				retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				builder.type = AudioItem.AudioItemType.ASSET;
			} else {
				// Any other source type fails this cast, and the ClassCastException caught below
				// gives null.
				String uri = (String) source;
				if (uri.startsWith("http://") || uri.startsWith("https://")) {
					// HTTP(S) uris go through the header-taking overload, here with no headers.
					retriever.setDataSource(uri, new HashMap<String, String>());
				} else {
					retriever.setDataSource(uri);
				}
				builder.uri = uri;
				// Plain file paths are typed REMOTE as well; only descriptors are ASSET.
				builder.type = AudioItem.AudioItemType.REMOTE;
			}
			builder.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			AudioItem item = builder.build();
			item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return item;
		} catch (RuntimeException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				// Runs on every path, failures included, so the retriever is always released.
				retriever.release();
			} catch (IOException e) {
				// Nothing left to free.
			}
		}
	}
}
