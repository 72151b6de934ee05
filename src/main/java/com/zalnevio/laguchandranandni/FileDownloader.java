/*
 * Each non-cancel intent downloads FROM_URI to TO_PATH over HttpURLConnection, broadcasting
 * DOWNLOADING and then DOWNLOADED, CANCELLED or ERROR, each with FROM_URI. Intents run one at a
 * time on the IntentService worker, while a CANCEL is checked in onStartCommand and only flags the
 * download in progress through the two volatile fields. Bytes go to TO_PATH plus .tmp and are
 * renamed onto the target only after a full, uncancelled read.
 */
package com.zalnevio.laguchandranandni;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one file per intent, through a temporary file that is renamed when complete.
 */
public class FileDownloader extends IntentService {

	// The uri being downloaded, and whether a CANCEL for it has come in.
	private volatile String currentUri;
	/**
	 * Volatile because onStartCommand sets it while the worker reads it between buffer reads.
	 */
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// CANCEL is flagged here, since the queued intents only run after the download.
		if ((intent != null) && "com.zalnevio.laguchandranandni.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			String fromUri = intent.getStringExtra("com.zalnevio.laguchandranandni.extra.FROM_URI");
			// A cancel for a uri that is only queued does not match and is dropped, so that
			// download still runs later.
			if (fromUri != null && fromUri.equals(currentUri)) {
				cancelled = true;
			}
		}
		// The CANCEL intent still goes to the queue, where onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if ((intent == null) || "com.zalnevio.laguchandranandni.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// Cancelling is handled in onStartCommand
			return;
		}
		String fromUri = intent.getStringExtra("com.zalnevio.laguchandranandni.extra.FROM_URI");
		String toPath = intent.getStringExtra("com.zalnevio.laguchandranandni.extra.TO_PATH");
		boolean autoplay = intent.getBooleanExtra("com.zalnevio.laguchandranandni.extra.AUTOPLAY", false);
		File target = new File(toPath);
		// Without OVERWRITE an existing target is reported as DOWNLOADED at once, with no network
		// access and no DOWNLOADING broadcast.
		if (!intent.getBooleanExtra("com.zalnevio.laguchandranandni.extra.OVERWRITE", false) && target.exists()) {
			// Already there
			broadcastDownloaded(fromUri, toPath, autoplay);
			return;
		}

		// Cleared first so a flag left over from an earlier download cannot stop this one.
		cancelled = false;
		currentUri = fromUri;
		broadcast("com.zalnevio.laguchandranandni.FileDownloader.broadcast.DOWNLOADING", fromUri, toPath, null);
		File temp = new File(toPath + ".tmp");
		HttpURLConnection connection = null;
		InputStream in = null;
		OutputStream out = null;
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra("com.zalnevio.laguchandranandni.extra.ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			// Only 2xx counts as success; for example a 404 broadcasts ERROR with "HTTP 404 for"
			// and the uri, and the finally block still closes the connection.
			if (code < 200 || code > 299) {
				broadcast("com.zalnevio.laguchandranandni.FileDownloader.broadcast.ERROR", fromUri, null, "HTTP " + code + " for " + fromUri);
				return;
			}
			String type = connection.getContentType();
			if (type != null) {
				// For example "Audio/MPEG; charset=x" becomes "audio/mpeg" before the check, so
				// the refused list must hold lower-case types without parameters.
				int semicolon = type.indexOf(';');
				if (semicolon >= 0) {
					type = type.substring(0, semicolon);
				}
				type = type.trim().toLowerCase(Locale.US);
				ArrayList<String> refused = intent.getStringArrayListExtra("com.zalnevio.laguchandranandni.extra.UNACCEPTABLE_MIME_TYPES");
				if (refused != null && refused.contains(type)) {
					broadcast("com.zalnevio.laguchandranandni.FileDownloader.broadcast.ERROR", fromUri, null, "Unacceptable content type " + type + " for " + fromUri);
					return;
				}
			}

			in = connection.getInputStream();
			out = new FileOutputStream(temp);
			byte[] buffer = new byte[8192];
			int count;
			// The flag is checked before each read, so a cancel stops the copy within one
			// 8192-byte buffer, though a read already blocked still waits for data.
			while (!cancelled && (count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			// Closed before the rename so all bytes are on disk; out is nulled so finally does not
			// close it again.
			out.close();
			out = null;
			if (cancelled) {
				temp.delete();
				broadcast("com.zalnevio.laguchandranandni.FileDownloader.broadcast.CANCELLED", fromUri, null, null);
			} else if (temp.renameTo(target)) {
				broadcastDownloaded(fromUri, toPath, autoplay);
			} else {
				temp.delete();
				broadcast("com.zalnevio.laguchandranandni.FileDownloader.broadcast.ERROR", fromUri, null, "Unable to write " + toPath);
			}
		} catch (IOException e) {
			// Covers connection, response, read and write failures; the message is the exception's
			// text.
			temp.delete();
			broadcast("com.zalnevio.laguchandranandni.FileDownloader.broadcast.ERROR", fromUri, null, e.toString());
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException ignored) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException ignored) {
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
			// Cleared last so a CANCEL that arrives after the download has ended matches nothing.
			currentUri = null;
		}
	}

	/**
	 * Only DOWNLOADED carries AUTOPLAY, echoing the flag the request came with.
	 */
	private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		Intent broadcast = new Intent("com.zalnevio.laguchandranandni.FileDownloader.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.zalnevio.laguchandranandni.extra.FROM_URI", fromUri);
		broadcast.putExtra("com.zalnevio.laguchandranandni.extra.TO_PATH", toPath);
		broadcast.putExtra("com.zalnevio.laguchandranandni.extra.AUTOPLAY", autoplay);
		sendBroadcast(broadcast);
	}

	// TO_PATH and ERROR_MESSAGE go in only when given.
	private void broadcast(String action, String fromUri, String toPath, String errorMessage) {
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.zalnevio.laguchandranandni.extra.FROM_URI", fromUri);
		if (toPath != null) {
			broadcast.putExtra("com.zalnevio.laguchandranandni.extra.TO_PATH", toPath);
		}
		if (errorMessage != null) {
			broadcast.putExtra("com.zalnevio.laguchandranandni.extra.ERROR_MESSAGE", errorMessage);
		}
		sendBroadcast(broadcast);
	}
}
