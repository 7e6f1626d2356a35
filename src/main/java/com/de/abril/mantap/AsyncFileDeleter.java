/*
 * Deletes the given paths off the main thread and reports one combined result to the callback on
 * the main thread.
 */
package com.de.abril.mantap;

import android.os.AsyncTask;

import java.io.File;

class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

	interface DeleteCallback {
		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	AsyncFileDeleter(final DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		boolean success = true;
		for (final String path : paths) {
			// &= does not short-circuit, so every path is still tried after a failure; the result
			// is true only if all deletes succeeded, and no paths gives true.
			success &= new File(path).delete();
		}
		return success;
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		callback.onResult(success);
	}
}
