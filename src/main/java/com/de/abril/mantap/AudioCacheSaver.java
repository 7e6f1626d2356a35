/*
 * On the worker thread, writes the map that AudioCacheService has registered under the intent's
 * file name to that private file, and broadcasts SAVED, or ERROR when no map is registered or the
 * write fails.
 */
package com.de.abril.mantap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file. Started with startForegroundService,
 * and stops when its queue is empty.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Every start posts the foreground notification (id 1, channel audio_cache) before the
		// intent is queued, as a service started with startForegroundService must do promptly.
		startForeground(1, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("com.de.abril.mantap.extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.findMap(fileName);
		// Starts as ERROR and changes only after write returns.
		String action = "com.de.abril.mantap.AudioCacheSaver.broadcast.ERROR";
		if (map != null) {
			try {
				map.write(this, fileName);
				action = "com.de.abril.mantap.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException | JSONException e) {
				// Reported as ERROR
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.de.abril.mantap.extra.FILENAME", fileName));
	}
}
