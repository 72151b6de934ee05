package com.zalnevio.laguchandranandni;

/**
 * Reads the tags of a track given by its uri (an http(s) URL or a file path).
 */
public class LocalMetadataTask extends MetadataTask<String> {
	private final MetadataTask.Listener listener;

	public LocalMetadataTask(MetadataTask.Listener listener) {
		this.listener = listener;
	}

	/**
	 * Runs on the AsyncTask worker thread, so the listener is called there too, with null when the
	 * tags could not be read.
	 */
	@Override
	protected Void doInBackground(String... params) {
		AudioItem info = readTags(params[0]);
		// A cancelled task never reports, not even a result that is already read.
		if (!isCancelled()) {
			listener.onTrackInfoLoaded(info);
		}
		return null;
	}
}
