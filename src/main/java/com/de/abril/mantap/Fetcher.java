/*
 * start runs fetch once on a new thread; fetch reads the whole body into memory and hands a
 * LoadResult or an error to report, which posts the callback to the main looper.
 */
package com.de.abril.mantap;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Reads a url (http, https or file) on a background thread and reports on the main thread. Error
 * code -1: no connection or read; -3: the server answered an HTTP error status. A cancelled fetch
 * reports nothing.
 */
final class Fetcher {

	interface Callback {
		void onResult(LoadResult result);

		void onError(String message, int code);
	}

	private final String url;
	private final Callback callback;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile because cancel writes it on one thread while the fetch thread and the main thread
	 * read it.
	 */
	private volatile boolean cancelled;

	Fetcher(String url, Callback callback) {
		this.url = url;
		this.callback = callback;
	}

	void start() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				fetch();
			}
		}, "Fetcher").start();
	}

	void cancel() {
		cancelled = true;
	}

	private void fetch() {
		try {
			final URLConnection connection = new URL(url).openConnection();
			if (connection instanceof HttpURLConnection) {
				// Only HTTP connections have a status; file urls go straight to reading.
				final int status = ((HttpURLConnection) connection).getResponseCode();
				if (status >= 400) {
					// For example, status 404 gives a message of HTTP 404 plus the server's reason
					// phrase, with code -3.
					report(null, "HTTP " + status + " " + ((HttpURLConnection) connection).getResponseMessage(), -3);
					return;
				}
			}
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				final byte[] buffer = new byte[8192];
				int count;
				// Stops reading once cancelled; report then drops the partial body.
				while (!cancelled && (count = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, count);
				}
			}
			report(new LoadResult(connection.getContentType(), bytes.toByteArray()), null, 0);
		} catch (IOException e) {
			// Also covers a malformed url, since MalformedURLException is an IOException.
			report(null, e.toString(), -1);
		}
	}

	private void report(final LoadResult result, final String message, final int code) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Checked on the main thread at delivery, so a cancel made there before this
				// runnable runs suppresses the callback.
				if (cancelled) {
					return;
				}
				if (result != null) {
					callback.onResult(result);
				} else {
					callback.onError(message, code);
				}
			}
		});
	}
}
