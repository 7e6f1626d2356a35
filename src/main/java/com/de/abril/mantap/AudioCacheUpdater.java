/*
 * Marks one key as downloaded in a named cache file and writes the file back, on the worker
 * thread. The map registered under that name is used when there is one, so the in-memory copy and
 * the file stay in step. Otherwise the file is read into a fresh map, or a new map is started when
 * the file is missing. The outcome goes out as a local broadcast carrying the key.
 */
package com.de.abril.mantap;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one. Started with
 * startForegroundService, and stops when its queue is empty.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Id 2 keeps this notification apart from the id 1 that AudioCacheSaver uses.
		startForeground(2, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Other actions return without any broadcast.
		if (!"com.de.abril.mantap.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		final String fileName = intent.getStringExtra("com.de.abril.mantap.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.de.abril.mantap.extra.KEY");
		final String path = intent.getStringExtra("com.de.abril.mantap.extra.PATH");
		// Created up front as ERROR, so a failure only needs the KEY extra added at the end.
		final Intent result = new Intent("com.de.abril.mantap.AudioCacheUpdater.broadcast.ERROR");
		try {
			AudioCacheMap map = AudioCacheService.findMap(fileName);
			if (map == null) {
				map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
				try {
					map.read(this, fileName);
				} catch (FileNotFoundException e) {
					// A new file is written
				}
			}
			// Status is set last, so a status listener already sees the path and the downloaded
			// flag.
			map.setDownloaded(key, true);
			map.setPath(key, path);
			map.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
			map.write(this, fileName);
			// PATH and the autoplay extras are forwarded only on success.
			result.setAction("com.de.abril.mantap.AudioCacheUpdater.broadcast.SAVED")
					.putExtra("com.de.abril.mantap.extra.PATH", path)
					.putExtra("com.de.abril.mantap.extra.AUTOPLAY",
							intent.getBooleanExtra("com.de.abril.mantap.extra.AUTOPLAY", false))
					.putExtra("com.de.abril.mantap.extra.AUTOPLAY_INTENT",
							(PendingIntent)intent.getParcelableExtra("com.de.abril.mantap.extra.AUTOPLAY_INTENT"));
		} catch (IOException | JSONException e) {
			// Reported as ERROR
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(result
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.de.abril.mantap.extra.KEY", key));
	}
}
