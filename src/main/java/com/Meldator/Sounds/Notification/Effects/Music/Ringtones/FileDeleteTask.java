/*
 * Deletes a set of paths on AsyncTask's background thread and reports a single yes or no to its
 * callback on the main thread.
 */
package com.Meldator.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread, then tells the callback on the main thread whether
 * all of them were deleted.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	interface DeleteCallback {
		void onDeleteFinished(boolean deleted);
	}

	private final DeleteCallback callback;

	FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			// &= does not stop at the first failure, so every path is tried. A path that is
			// already gone makes the result false.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted) {
		// The Boolean from doInBackground is unboxed here, and callback must not be null.
		callback.onDeleteFinished(deleted);
	}
}
