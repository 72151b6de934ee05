/*
 * Takes the stream uri as the first parameter and fetches the status page at the same scheme, host
 * and port. It parses the comma-separated body into a StreamMetadata for the listener. A bad URL,
 * a network error, a short body or a non-numeric field each yield the shared
 * StreamMetadata.empty() instead of null.
 */
package com.zalnevio.laguchandranandni;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast stream's status page (7.html) into a StreamMetadata.
 */
public class StreamMetadataTask extends MetadataTask<String> {

	public interface Listener {
		void onMetadataLoaded(StreamMetadata metadata);
	}

	private final Listener listener;

	public StreamMetadataTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Void doInBackground(String... params) {
		StreamMetadata metadata = read(params[0]);
		// This runs in doInBackground, so the listener is called on the worker thread, not the
		// main thread. After cancel it is not called at all.
		if (!isCancelled()) {
			listener.onMetadataLoaded(metadata);
		}
		return null;
	}

	// The page at scheme://host:port/7.html; StreamMetadata.empty() on any failure.
	private static StreamMetadata read(String streamUri) {
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(streamUri);
			URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) page.openConnection();
			// The ten-second limits make a silent server end in the empty result instead of
			// blocking the task.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			// SHOUTcast v1 serves the status page only to browser user agents.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			StringBuilder body = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			try {
				char[] buffer = new char[1024];
				int count;
				while ((count = reader.read(buffer)) != -1) {
					body.append(buffer, 0, count);
				}
			} finally {
				reader.close();
			}
			return parse(body.toString());
		} catch (Exception e) {
			return StreamMetadata.empty();
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	// current,status,peak,max,unique,bitrate,song title (the title may hold commas).
	private static StreamMetadata parse(String html) {
		// Tags are stripped and the text is split at most seven ways, so commas in the title stay
		// in it. For example, 3,1,10,100,7,128,Artist, Song leaves Artist, Song as the title.
		String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return StreamMetadata.empty();
		}
		StreamMetadata metadata = new StreamMetadata();
		try {
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			metadata.online = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.totalListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return StreamMetadata.empty();
		}
		metadata.title = fields[6].trim();
		return metadata;
	}
}
