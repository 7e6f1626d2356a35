/*
 * Each start intent carries a source URI and a target path, and onHandleIntent downloads them one
 * at a time. It reports by local broadcast: DOWNLOADING, then PROGRESS per chunk, then DOWNLOADED,
 * CANCELLED or ERROR. A CANCEL intent marks its URI in the shared cancelled set at once in
 * onStartCommand. The running download checks that set between chunks, and queued downloads check
 * it before connecting. send tags every broadcast with the request's FROM_URI and
 * AUDIO_CACHE_FILENAME so receivers can match it.
 */
package com.de.abril.mantap;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one start intent after another on the IntentService worker thread.
 */
public class FileDownloader extends IntentService {

	/**
	 * URIs whose download is to stop, added on the main thread and read on the worker thread. A
	 * URI stays here until its CANCEL intent comes out of the queue, so it also stops the
	 * downloads of that URI queued before the CANCEL.
	 */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * CANCEL is handled here, on the main thread, because onHandleIntent would only reach it
	 * after the download it is meant to stop. The intent is still queued by super, and
	 * onHandleIntent then forgets the URI.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null && "com.de.abril.mantap.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			// CANCEL must carry FROM_URI, because the set is backed by ConcurrentHashMap, which
			// rejects null keys.
			cancelled.add(intent.getStringExtra("com.de.abril.mantap.extra.FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Every intent needs this extra, since contains and remove on this set also reject null.
		final String fromUri = intent.getStringExtra("com.de.abril.mantap.extra.FROM_URI");
		if ("com.de.abril.mantap.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			cancelled.remove(fromUri);
		} else if (cancelled.contains(fromUri)) {
			// Cancelled before it started, so there is no DOWNLOADING broadcast and no connection.
			send(intent, new Intent("com.de.abril.mantap.FileDownloader.broadcast.CANCELLED"));
		} else {
			download(intent, fromUri);
		}
	}

	private void download(final Intent request, final String fromUri) {
		final String toPath = request.getStringExtra("com.de.abril.mantap.extra.TO_PATH");
		final File file = new File(toPath);
		// Sent before connecting, so receivers learn the target path even if the request then
		// fails.
		send(request, new Intent("com.de.abril.mantap.FileDownloader.broadcast.DOWNLOADING")
				.putExtra("com.de.abril.mantap.extra.TO_PATH", toPath));
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			connection.setRequestProperty("Accept", request.getStringExtra("com.de.abril.mantap.extra.ACCEPT_HEADER"));
			final int code = connection.getResponseCode();
			// Checked before the output file is opened, so an HTTP error creates no file.
			if (code >= 400) {
				sendError(request, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			final String type = connection.getContentType();
			final ArrayList<String> unacceptable =
					request.getStringArrayListExtra("com.de.abril.mantap.extra.UNACCEPTABLE_MIME_TYPES");
			// Parameters and case are dropped before matching; for example, Audio/MPEG; charset=x
			// is compared as audio/mpeg, so the list entries must already be lowercase.
			if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				sendError(request, "Unacceptable content type " + type);
				return;
			}
			// -1 when the server sends no length, and that value is passed on as TOTAL_BYTES.
			final long total = connection.getContentLengthLong();
			long progress = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				final byte[] buffer = new byte[8192];
				int count;
				// The read happens before the cancel check, so a chunk read after cancelling is
				// dropped unwritten.
				while ((count = in.read(buffer)) != -1 && !cancelled.contains(fromUri)) {
					out.write(buffer, 0, count);
					progress += count;
					// One broadcast per chunk of at most 8192 bytes; a 20000-byte body gives at
					// least three, with PROGRESS_BYTES ending at 20000.
					send(request, new Intent("com.de.abril.mantap.FileDownloader.broadcast.PROGRESS")
							.putExtra("com.de.abril.mantap.extra.PROGRESS_BYTES", progress)
							.putExtra("com.de.abril.mantap.extra.TOTAL_BYTES", total)
							.putExtra("com.de.abril.mantap.extra.TO_PATH", toPath));
				}
			}
			// Covers a cancel during the loop and deletes the partial file; the URI stays in the
			// set until its CANCEL intent is handled.
			if (cancelled.contains(fromUri)) {
				file.delete();
				send(request, new Intent("com.de.abril.mantap.FileDownloader.broadcast.CANCELLED"));
				return;
			}
			send(request, new Intent("com.de.abril.mantap.FileDownloader.broadcast.DOWNLOADED")
					.putExtra("com.de.abril.mantap.extra.TO_PATH", toPath)
					.putExtra("com.de.abril.mantap.extra.AUTOPLAY",
							request.getBooleanExtra("com.de.abril.mantap.extra.AUTOPLAY", false))
					.putExtra("com.de.abril.mantap.extra.AUTOPLAY_INTENT",
							(PendingIntent)request.getParcelableExtra("com.de.abril.mantap.extra.AUTOPLAY_INTENT")));
		} catch (IOException e) {
			// Removes a partial file; if none was created, delete just returns false.
			file.delete();
			sendError(request, e.toString());
		} finally {
			// connection is null when creating or opening the URL threw.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void sendError(final Intent request, final String message) {
		send(request, new Intent("com.de.abril.mantap.FileDownloader.broadcast.ERROR")
				.putExtra("com.de.abril.mantap.extra.ERROR_MESSAGE", message));
	}

	/**
	 * Adds the category and the extras every broadcast carries.
	 */
	private void send(final Intent request, final Intent broadcast) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.de.abril.mantap.extra.FROM_URI",
						request.getStringExtra("com.de.abril.mantap.extra.FROM_URI"))
				.putExtra("com.de.abril.mantap.extra.AUDIO_CACHE_FILENAME",
						request.getStringExtra("com.de.abril.mantap.extra.AUDIO_CACHE_FILENAME")));
	}
}
