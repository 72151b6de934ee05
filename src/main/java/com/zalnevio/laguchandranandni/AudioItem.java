/*
 * Holds a track's uri, texts, tags and type as public fields, set directly or through
 * AudioItemBuilder, which fills only uri, title, description and type. Equality compares every
 * field, while isSameTrack compares only the uris, ignoring case. The item is parcelled in field
 * order, with the type sent by name so a null type survives the round trip.
 */
package com.zalnevio.laguchandranandni;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {
	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public AudioItemType type;

	/**
	 * ASSET: a bundled file, REMOTE: a file at an http(s) URL,
	 * LIVE: a SHOUTcast-style stream.
	 */
	public enum AudioItemType {
		ASSET, REMOTE, LIVE;

		public boolean isLive() {
			return this == LIVE;
		}
	}

	public static class AudioItemBuilder {
		public String uri;
		public String title;
		public String description;
		public AudioItemType type;

		public AudioItem build() {
			AudioItem item = new AudioItem();
			item.uri = uri;
			item.title = title;
			item.description = description;
			item.type = type;
			return item;
		}
	}

	public AudioItem() {
	}

	private AudioItem(Parcel in) {
		uri = in.readString();
		title = in.readString();
		description = in.readString();
		artist = in.readString();
		album = in.readString();
		year = in.readString();
		String typeName = in.readString();
		// A null name stands for a null type; any other name must match a constant or valueOf
		// throws.
		type = (typeName != null) ? AudioItemType.valueOf(typeName) : null;
	}

	// An item with no fields set
	public static AudioItem empty() {
		return new AudioItem();
	}

	// The key tracks are compared by, "" for no uri
	public static String keyOf(String uri) {
		return (uri != null) ? uri : "";
	}

	// Both items present with uris of the same key
	public static boolean isSameTrack(AudioItem a, AudioItem b) {
		return (a != null) && (b != null) && (a.uri != null) && (b.uri != null)
			&& keyOf(a.uri).equalsIgnoreCase(keyOf(b.uri));
	}

	public boolean isAsset() {
		return type == AudioItemType.ASSET;
	}

	public boolean isCacheable() {
		// Only REMOTE items are cacheable, so LIVE streams and ASSET files never are.
		return type == AudioItemType.REMOTE;
	}

	public boolean hasUri() {
		// An empty string counts as no uri, as does null.
		return (uri != null) && (uri.length() > 0);
	}

	@Override
	public boolean equals(Object o) {
		if(this == o) {
			return true;
		}
		if(!(o instanceof AudioItem)) {
			return false;
		}
		AudioItem that = (AudioItem) o;
		// Unlike isSameTrack this is case-sensitive and includes the tags, so one track with
		// different tags is not equal.
		return Objects.equals(uri, that.uri) && Objects.equals(title, that.title)
			&& Objects.equals(description, that.description) && Objects.equals(artist, that.artist)
			&& Objects.equals(album, that.album) && Objects.equals(year, that.year)
			&& (type == that.type);
	}

	@Override
	public int hashCode() {
		// Built from the same fields as equals, so equal items hash alike.
		return Objects.hash(uri, title, description, artist, album, year, type);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		// No type is written as a null string, which the Parcel constructor reads back as a null
		// type.
		dest.writeString((type != null) ? type.name() : null);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
