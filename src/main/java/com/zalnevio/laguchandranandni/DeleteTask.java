package com.zalnevio.laguchandranandni;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on it.
 */
public class DeleteTask extends AsyncTask<String, Void, Boolean> {

	interface DeleteCallback {
		void onResult(boolean deleted);
	}

	private final DeleteCallback callback;

	DeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is deleted. The result is false when the file did not exist or could
		// not be removed.
		return Boolean.valueOf(new File(paths[0]).delete());
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		callback.onResult(deleted.booleanValue());
	}
}
