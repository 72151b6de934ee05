/*
 * Handles each intent on the IntentService worker thread. It reads the track, its asset folder and
 * the sound type from the extras, then copies the track's bytes from the app's assets, an http(s)
 * URL or a local file into the public folder for that type. It registers the copy with the media
 * store and makes it the system default of that type. Success sends a RINGTONE_SET broadcast with
 * the type and the uri. Any exception on the way is caught and sent as an ERROR broadcast with its
 * text.
 */
package com.zalnevio.laguchandranandni;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder and makes it the
 * default sound of that type.
 */
public class SetRingtoneService extends IntentService {

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A missing type extra means a ringtone. An int that matches none of the three known types
		// leaves all three flags below false but still uses the Ringtones folder.
		int type = intent.getIntExtra("com.zalnevio.laguchandranandni.SetRingtoneService.RINGTONE_TYPE",
				RingtoneManager.TYPE_RINGTONE);
		try {
			AudioItem item = intent.getParcelableExtra("com.zalnevio.laguchandranandni.SetRingtoneService.AUDIO_ITEM");
			String folder = intent.getStringExtra("com.zalnevio.laguchandranandni.SetRingtoneService.AUDIO_FOLDER");

			// The copy is named after the last segment of the track's uri, and that name's
			// extension also picks the MIME type. A null item throws here and ends in the error
			// broadcast.
			String name = Uri.parse(item.uri).getLastPathSegment();
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, getMimeType(name));
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			Uri uri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// Scoped storage: the media store makes the file in the public folder (it refuses a
				// given path), and the track is written through it.
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, getDirectory(type));
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				// copy closes both streams, so the written bytes are flushed before this uri
				// becomes the default.
				copy(open(item, folder), getContentResolver().openOutputStream(uri));
			} else {
				File dir = Environment.getExternalStoragePublicDirectory(getDirectory(type));
				// If the folder cannot be made, the FileOutputStream below throws and the error
				// broadcast goes out.
				dir.mkdirs();
				File file = new File(dir, name);
				copy(open(item, folder), new FileOutputStream(file));
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(
						MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
				// The insert may give null, and the plain file uri is used instead, so the default
				// is still set and reported.
				if (uri == null) {
					uri = Uri.fromFile(file);
				}
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

			Intent done = new Intent("com.zalnevio.laguchandranandni.SetRingtoneService.RINGTONE_SET");
			done.addCategory(Intent.CATEGORY_DEFAULT);
			done.putExtra("com.zalnevio.laguchandranandni.SetRingtoneService.RINGTONE_TYPE", type);
			done.putExtra("com.zalnevio.laguchandranandni.SetRingtoneService.RINGTONE_URI", uri.toString());
			sendBroadcast(done);
		} catch (Exception e) {
			e.printStackTrace();
			Intent error = new Intent("com.zalnevio.laguchandranandni.SetRingtoneService.ERROR");
			error.addCategory(Intent.CATEGORY_DEFAULT);
			error.putExtra("com.zalnevio.laguchandranandni.SetRingtoneService.ERROR_MESSAGE", e.toString());
			sendBroadcast(error);
		}
	}

	private static String getDirectory(int type) {
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			return Environment.DIRECTORY_NOTIFICATIONS;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			return Environment.DIRECTORY_ALARMS;
		}
		return Environment.DIRECTORY_RINGTONES;
	}

	// Bundled tracks sit in the playlist's asset folder; others are read from their uri.
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// For example, folder songs and uri a.mp3 give songs/a.mp3. A null or empty folder
			// uses the uri alone.
			return getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
		} else if (item.uri.startsWith("http://") || item.uri.startsWith("https://")) {
			return new URL(item.uri).openStream();
		}
		return new FileInputStream(item.uri);
	}

	// Copies one stream into the other, closing both.
	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} finally {
			try {
				// The nested finally still closes the input when closing the output throws.
				out.close();
			} finally {
				in.close();
			}
		}
	}

	// The type known for the file's extension, else "audio/*".
	private static String getMimeType(String name) {
		// For example, track.MP3 gives mp3. A name with no dot makes lastIndexOf return -1, so the
		// whole name is looked up.
		String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		return mimeType != null ? mimeType : "audio/*";
	}
}
