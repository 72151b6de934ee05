package com.zalnevio.laguchandranandni;

/**
 * Status of a SHOUTcast stream, as read from its 7.html page.
 */
public class StreamMetadata {
	// The shared "no metadata" instance; callers compare against it.
	private static final StreamMetadata EMPTY = new StreamMetadata();

	/**
	 * All fields stay 0 and title null on the shared empty instance; changing it would change
	 * every "no metadata" result.
	 */
	public int online;
	public int currentListeners;
	public int totalListeners;
	public int peakListeners;
	public int maxListeners;
	public int bitrate;
	public String title;

	public static StreamMetadata empty() {
		return EMPTY;
	}

	// The song title, "" when there is none.
	public String getTitle() {
		return title != null ? title : "";
	}
}
