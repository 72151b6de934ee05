/*
 * Reads a track's tags from the descriptor given to doInBackground, closes that descriptor, and
 * hands the result to the listener unless the task was cancelled.
 */
package com.zalnevio.laguchandranandni;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of a bundled track, given as an AssetFileDescriptor.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
	private final MetadataTask.Listener listener;

	public AssetMetadataTask(MetadataTask.Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(AssetFileDescriptor... params) {
		AudioItem info = readTags(params[0]);
		try {
			// The descriptor is closed here once the tags are read, so a caller must not reuse it;
			// a failed close is only printed.
			params[0].close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (!isCancelled()) {
			listener.onTrackInfoLoaded(info);
		}
		return null;
	}
}
