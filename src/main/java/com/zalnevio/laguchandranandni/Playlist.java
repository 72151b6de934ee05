package com.zalnevio.laguchandranandni;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its selection, play order and modes.
 */
public class Playlist {
	public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

	public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

	public enum PlaylistSource {AUTOMATIC}

	public enum PlaylistTrigger {MANUAL, AUTOMATIC}

	/**
	 * Whether a playlist file can be kept, see hasSavedPlaylist.
	 */
	private static Boolean canSave;

	public String id;
	public String title;
	public String link;
	public String description;
	public String image;
	public String author;
	public String folder;
	public String className;
	public long createdAt;
	public PlaylistSource source;
	public PlaylistBuilder.BuilderState state;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public int selectedIndex;
	public List<AudioItem> items;
	public List<Integer> shuffleOrder;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private Playlist() {
	}

	// Built by PlaylistBuilder.build()
	private Playlist(PlaylistBuilder builder) {
		id = builder.id;
		title = builder.title;
		link = builder.link;
		description = builder.description;
		image = builder.image;
		author = builder.author;
		folder = builder.folder;
		className = builder.className;
		createdAt = builder.createdAt;
		source = builder.source;
		state = builder.state;
		shuffleMode = builder.shuffleMode;
		repeatMode = builder.repeatMode;
		// A null item list becomes an empty one, so size() and shuffle() never see null.
		items = (builder.items != null) ? builder.items : new ArrayList<AudioItem>();
		// -1 marks no selection when empty; getCurrentItem then returns null.
		selectedIndex = items.isEmpty() ? -1 : 0;
		// A play order is made even in SEQUENTIAL mode, so switching to SHUFFLE has one of the
		// right size.
		shuffle();
	}

	/**
	 * Rebuilds the playlist read into a file object.
	 */
	public Playlist(PlaylistFile file, Context context) {
		// The read lists are shared, not copied; file.playlist is null until a read succeeds, and
		// then this throws NullPointerException.
		Playlist saved = file.playlist;
		id = saved.id;
		title = saved.title;
		link = saved.link;
		description = saved.description;
		image = saved.image;
		author = saved.author;
		folder = saved.folder;
		className = saved.className;
		createdAt = saved.createdAt;
		source = saved.source;
		state = saved.state;
		shuffleMode = saved.shuffleMode;
		repeatMode = saved.repeatMode;
		selectedIndex = saved.selectedIndex;
		items = saved.items;
		shuffleOrder = saved.shuffleOrder;
	}

	/**
	 * Whether the context can keep its playlist in a saved file:
	 * its files directory is there (or can be made) and is writable.
	 * The answer is cached until clearCache().
	 */
	public static boolean hasSavedPlaylist(Context context) {
		if(canSave == null) {
			File dir = context.getFilesDir();
			// A false answer is cached as well, until clearCache().
			canSave = (dir != null) && (dir.exists() || dir.mkdirs()) && dir.canWrite();
		}
		return canSave;
	}

	public static void clearCache() {
		// The next hasSavedPlaylist call checks the directory again.
		canSave = null;
	}

	public int size() {
		return items.size();
	}

	// Null when out of range
	public AudioItem getItem(int i) {
		return isValidIndex(i) ? items.get(i) : null;
	}

	public boolean isValidIndex(int i) {
		return (i >= 0) && (i < items.size());
	}

	public int currentIndex() {
		return selectedIndex;
	}

	public void setCurrentIndex(int i) {
		// Not range-checked; an invalid index makes getCurrentItem return null.
		selectedIndex = i;
	}

	public AudioItem getCurrentItem() {
		return getItem(selectedIndex);
	}

	// The track's uri, its cache key
	public String getTrackId(int i) {
		AudioItem item = getItem(i);
		return (item != null) ? item.uri : null;
	}

	public boolean isItemPlaying(int i) {
		// True for the current index in any player state but Stopped.
		return (i == currentIndex()) && (playerState != AudioService.PlaybackState.Stopped);
	}

	// Same list: equal non-null ids
	public boolean matches(Playlist other) {
		// Lists with a null id never match, not even themselves.
		return (other != null) && (id != null) && id.equals(other.id);
	}

	// A new random play order of all indexes
	public void shuffle() {
		List<Integer> order = new ArrayList<>(items.size());
		for(int i = 0; i < items.size(); i++) {
			order.add(i);
		}
		// Orders differ from run to run, since no fixed random source is given.
		Collections.shuffle(order);
		shuffleOrder = order;
	}

	// Selects the track before the current one in play order, wrapping
	public boolean previous() {
		int size = size();
		if(size == 0) {
			return false;
		}
		// A selection missing from the order (indexOf gives -1), or -1 in sequential mode, gives
		// -2 here and so wraps to the last position.
		int position = playPosition() - 1;
		if(position < 0) {
			position = size - 1;
		}
		selectedIndex = indexAt(position);
		return true;
	}

	/**
	 * Selects the next track in play order. MANUAL always moves and wraps;
	 * AUTOMATIC stays on the track for ONE_TRACK, wraps for ALL_TRACKS and
	 * returns false at the end otherwise.
	 */
	public boolean advance(PlaylistTrigger trigger) {
		int size = size();
		if(size == 0) {
			return false;
		}
		boolean automatic = (trigger == PlaylistTrigger.AUTOMATIC);
		// Returns true without moving the selection.
		if(automatic && (repeatMode == RepeatMode.ONE_TRACK)) {
			return true;
		}
		// With no selection found the position is 0, the first track; e.g. size 3 at position 2
		// gives 3, which wraps or stops.
		int position = playPosition() + 1;
		if(position >= size) {
			// Under AUTOMATIC with OFF, or a null repeatMode, the selection stays put at the end.
			if(automatic && (repeatMode != RepeatMode.ALL_TRACKS)) {
				return false;
			}
			position = 0;
		}
		selectedIndex = indexAt(position);
		return true;
	}

	private boolean isShuffled() {
		// An order whose size differs from items falls back to sequential order, so indexAt stays
		// in range; a null shuffleMode also plays sequentially.
		return (shuffleMode == ShuffleMode.SHUFFLE) && (shuffleOrder != null) && (shuffleOrder.size() == items.size());
	}

	// Position of the selected index in play order
	private int playPosition() {
		return isShuffled() ? shuffleOrder.indexOf(selectedIndex) : selectedIndex;
	}

	// The item index at a position in play order
	private int indexAt(int position) {
		return isShuffled() ? shuffleOrder.get(position) : position;
	}


	/**
	 * Builds a playlist from track arrays.
	 */
	public static class PlaylistBuilder {
		public enum BuilderState {PENDING, STARTED, BUILDING, COMPLETE, CANCELLED}

		public String id;
		public String title;
		public String link;
		public String description;
		public String image;
		public String author;
		public String folder;
		public String className;
		public long createdAt;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public List<AudioItem> items;
		public volatile BuilderState state = BuilderState.PENDING;

		// The list of a context is named by its class
		public PlaylistBuilder(Context context) {
			// Uses the context's fully qualified class name as id; the title is null.
			this(context.getClass().getName(), null);
		}

		public PlaylistBuilder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds one track per entry; the four arrays must be the same length,
		 * otherwise no items are added.
		 */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			// Once CANCELLED the state is kept; cancel() may come from another thread, hence the
			// volatile field.
			if(!isCancelled()) {
				state = BuilderState.BUILDING;
			}
			if((files != null) && (titles != null) && (descriptions != null) && (types != null)
				&& (files.length == titles.length)
				&& (files.length == descriptions.length)
				&& (files.length == types.length)) {
				// Replaces the items of an earlier call rather than adding to them; on mismatched
				// arrays the earlier items are kept.
				items = new ArrayList<>(files.length);
				for(int i = 0; i < files.length; i++) {
					// A cancel during the loop keeps the tracks added so far.
					if(isCancelled()) {
						break;
					}
					AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
					itemBuilder.uri = files[i];
					itemBuilder.title = titles[i];
					itemBuilder.description = descriptions[i];
					// A type naming no AudioItemType throws IllegalArgumentException; a null type
					// throws NullPointerException.
					itemBuilder.type = AudioItem.AudioItemType.valueOf(types[i]);
					items.add(itemBuilder.build());
				}
			}
			return this;
		}

		public Playlist build() {
			// 0 means unset; a createdAt given beforehand is kept.
			if(createdAt == 0) {
				createdAt = System.currentTimeMillis();
			}
			if(!isCancelled()) {
				state = BuilderState.COMPLETE;
			}
			// A cancelled builder still yields a playlist, with the tracks it had and state
			// CANCELLED.
			return new Playlist(this);
		}

		public void cancel() {
			state = BuilderState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == BuilderState.CANCELLED;
		}
	}


	/**
	 * A playlist kept as a JSON file in the app's files directory.
	 */
	public static class PlaylistFile {
		public enum FileState {NONE, LOADING, LOADED, SAVING, SAVED, ERROR, CANCELLED}

		public volatile FileState fileState = FileState.NONE;

		// When the file was written
		public long timestamp;

		// The playlist to write, or the one read
		Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return fileState == FileState.CANCELLED;
		}

		/**
		 * Reads the file from the context's files directory.
		 * The state is ERROR when the JSON is bad.
		 *
		 * @throws java.io.FileNotFoundException when there is no such file
		 * @throws IOException when it cannot be read
		 */
		public void read(Context context, String filename) throws IOException {
			fileState = FileState.LOADING;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// If opening or reading throws, fileState stays LOADING and playlist is unchanged.
			InputStream in = context.openFileInput(filename);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while((count = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}

			try {
				// Decoded as UTF-8, the encoding write uses.
				JSONObject json = new JSONObject(new String(bytes.toByteArray(), "UTF-8"));
				Playlist p = new Playlist();
				// A null default keeps absent keys null, since write leaves null values out.
				p.id = json.optString("id", null);
				p.title = json.optString("title", null);
				p.link = json.optString("link", null);
				p.description = json.optString("description", null);
				p.image = json.optString("image", null);
				p.author = json.optString("author", null);
				p.folder = json.optString("folder", null);
				p.className = json.optString("className", null);
				// createdAt, selectedIndex, items, shuffleOrder and timestamp are required; a
				// missing one throws JSONException and sets ERROR.
				p.createdAt = json.getLong("createdAt");
				p.source = optEnum(json, "source", PlaylistSource.class);
				p.state = optEnum(json, "state", PlaylistBuilder.BuilderState.class);
				p.shuffleMode = optEnum(json, "shuffleMode", ShuffleMode.class);
				p.repeatMode = optEnum(json, "repeatMode", RepeatMode.class);
				p.selectedIndex = json.getInt("selectedIndex");

				JSONArray itemArray = json.getJSONArray("items");
				p.items = new ArrayList<>(itemArray.length());
				for(int i = 0; i < itemArray.length(); i++) {
					JSONObject itemJson = itemArray.getJSONObject(i);
					AudioItem item = new AudioItem();
					item.uri = itemJson.optString("uri", null);
					item.title = itemJson.optString("title", null);
					item.description = itemJson.optString("description", null);
					item.artist = itemJson.optString("artist", null);
					item.album = itemJson.optString("album", null);
					item.year = itemJson.optString("year", null);
					item.type = optEnum(itemJson, "type", AudioItem.AudioItemType.class);
					p.items.add(item);
				}

				// A file written with no order holds an empty array here, which never counts as
				// shuffled for a non-empty list.
				JSONArray orderArray = json.getJSONArray("shuffleOrder");
				p.shuffleOrder = new ArrayList<>(orderArray.length());
				for(int i = 0; i < orderArray.length(); i++) {
					p.shuffleOrder.add(orderArray.getInt(i));
				}

				timestamp = json.getLong("timestamp");
				// Set only after every field parsed, so a failed read leaves the previous
				// playlist.
				playlist = p;
				// A cancel during the read wins over LOADED or ERROR.
				if(!isCancelled()) {
					fileState = FileState.LOADED;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if(!isCancelled()) {
					fileState = FileState.ERROR;
				}
			}
		}

		/**
		 * Writes the playlist and the time of writing as one JSON document.
		 */
		public void write(DataOutputStream out) throws IOException {
			// Set before writing, so it changes even when the write then fails.
			timestamp = System.currentTimeMillis();
			try {
				JSONObject json = new JSONObject();
				json.put("timestamp", timestamp);
				// putOpt leaves out null values
				json.putOpt("id", playlist.id);
				json.putOpt("title", playlist.title);
				json.putOpt("link", playlist.link);
				json.putOpt("description", playlist.description);
				json.putOpt("image", playlist.image);
				json.putOpt("author", playlist.author);
				json.putOpt("folder", playlist.folder);
				json.putOpt("className", playlist.className);
				json.put("createdAt", playlist.createdAt);
				// Enums are stored by name(); renaming a constant stops files written before from
				// reading back.
				json.putOpt("source", nameOf(playlist.source));
				json.putOpt("state", nameOf(playlist.state));
				json.putOpt("shuffleMode", nameOf(playlist.shuffleMode));
				json.putOpt("repeatMode", nameOf(playlist.repeatMode));
				json.put("selectedIndex", playlist.selectedIndex);

				JSONArray itemArray = new JSONArray();
				for(AudioItem item : playlist.items) {
					JSONObject itemJson = new JSONObject();
					itemJson.putOpt("uri", item.uri);
					itemJson.putOpt("title", item.title);
					itemJson.putOpt("description", item.description);
					itemJson.putOpt("artist", item.artist);
					itemJson.putOpt("album", item.album);
					itemJson.putOpt("year", item.year);
					itemJson.putOpt("type", nameOf(item.type));
					itemArray.put(itemJson);
				}
				json.put("items", itemArray);

				JSONArray orderArray = new JSONArray();
				// A null order is written as an empty array, because read requires the key.
				if(playlist.shuffleOrder != null) {
					for(Integer index : playlist.shuffleOrder) {
						orderArray.put(index.intValue());
					}
				}
				json.put("shuffleOrder", orderArray);

				// Neither closes out nor changes fileState; both are left to the caller.
				out.write(json.toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}

		private static String nameOf(Enum<?> value) {
			return (value != null) ? value.name() : null;
		}

		/**
		 * An absent key gives null rather than throwing.
		 */
		private static <E extends Enum<E>> E optEnum(JSONObject json, String name, Class<E> type) {
			String value = json.optString(name, null);
			return (value != null) ? Enum.valueOf(type, value) : null;
		}
	}
}
