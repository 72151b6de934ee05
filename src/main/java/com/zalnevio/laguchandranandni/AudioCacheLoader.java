/*
 * Loads the saved audio cache map from the file named by the FILENAME extra and broadcasts LOADED
 * with the map, or ERROR, both carrying the file name back. The file holds raw Parcel bytes as
 * written by AudioCacheSaver, so read unmarshalls them and rebuilds the map through
 * AudioCacheMap.CREATOR.
 */
package com.zalnevio.laguchandranandni;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from the file FILENAME in the app's files directory and broadcasts it.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String fileName = intent.getStringExtra("com.zalnevio.laguchandranandni.extra.FILENAME");
		AudioCacheMap map = null;
		try {
			// A missing file still ends in LOADED with an empty map, while any other read or parse
			// failure leaves map null.
			map = read(fileName);
		} catch (FileNotFoundException e) {
			// No cache saved yet: start empty
			map = new AudioCacheMap();
		} catch (IOException e) {
			// map stays null: ERROR
		} catch (RuntimeException e) {
			// an unreadable file or a bad file name: ERROR
		}

		Intent broadcast = new Intent();
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.zalnevio.laguchandranandni.extra.FILENAME", fileName);
		// Receivers tell the outcome by the action alone, since ERROR carries no reason.
		if (map != null) {
			broadcast.setAction("com.zalnevio.laguchandranandni.AudioCacheLoader.broadcast.LOADED");
			broadcast.putExtra("com.zalnevio.laguchandranandni.extra.AUDIO_CACHE", map);
		} else {
			broadcast.setAction("com.zalnevio.laguchandranandni.AudioCacheLoader.broadcast.ERROR");
		}
		sendBroadcast(broadcast);
	}

	private AudioCacheMap read(String fileName) throws IOException {
		FileInputStream in = openFileInput(fileName);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			// The whole file is collected in memory before parsing, because unmarshall needs the
			// complete byte array.
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		byte[] data = bytes.toByteArray();
		Parcel parcel = Parcel.obtain();
		try {
			parcel.unmarshall(data, 0, data.length);
			// unmarshall leaves the position at the end of the data, so it is rewound before the
			// map is read.
			parcel.setDataPosition(0);
			return AudioCacheMap.CREATOR.createFromParcel(parcel);
		} finally {
			// The parcel goes back to the pool whether or not the map could be built.
			parcel.recycle();
		}
	}
}
