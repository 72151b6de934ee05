/*
 * Serialises the AUDIO_CACHE map through writeToParcel and writes the marshalled bytes under
 * FILENAME in private mode, replacing any earlier file, then broadcasts SAVED or ERROR with the
 * file name. AudioCacheLoader reads the same bytes back.
 */
package com.zalnevio.laguchandranandni;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AUDIO_CACHE map, as parcel bytes, to the file FILENAME in the app's files directory.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String fileName = intent.getStringExtra("com.zalnevio.laguchandranandni.extra.FILENAME");
		AudioCacheMap map = (AudioCacheMap) intent.getParcelableExtra("com.zalnevio.laguchandranandni.extra.AUDIO_CACHE");
		// ERROR is the default, so a missing map and a failed write both report it; only a
		// finished write switches the result to SAVED.
		String result = "com.zalnevio.laguchandranandni.AudioCacheSaver.broadcast.ERROR";
		if (map != null) {
			Parcel parcel = Parcel.obtain();
			try {
				map.writeToParcel(parcel, 0);
				FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
				try {
					out.write(parcel.marshall());
				} finally {
					out.close();
				}
				result = "com.zalnevio.laguchandranandni.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				// result stays ERROR
			} finally {
				// Recycled after both the write and a failure.
				parcel.recycle();
			}
		}

		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.zalnevio.laguchandranandni.extra.FILENAME", fileName);
		sendBroadcast(broadcast);
	}
}
