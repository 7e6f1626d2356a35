/*
 * Runs each start intent on the IntentService worker thread: reads the named cache file into a
 * fresh map, registers that map with AudioCacheService only on success, and broadcasts the outcome
 * locally with the file name and the caller's MERGE_AND_DELETE flag echoed back.
 */
package com.de.abril.mantap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the file FILENAME into a new map and registers it under that name.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("com.de.abril.mantap.extra.FILENAME");
		String action;
		try {
			// No delete listener, so an entry evicted while reading still has its file deleted,
			// but nothing is told.
			final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
			map.read(this, fileName);
			AudioCacheService.registerMap(fileName, map);
			action = "com.de.abril.mantap.AudioCacheLoader.broadcast.LOADED";
		} catch (FileNotFoundException e) {
			// This catch must stay before the IOException one, since FileNotFoundException is its
			// subclass; a missing file gets its own broadcast instead of ERROR.
			action = "com.de.abril.mantap.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException | JSONException e) {
			action = "com.de.abril.mantap.AudioCacheLoader.broadcast.ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.de.abril.mantap.extra.FILENAME", fileName)
				.putExtra("com.de.abril.mantap.extra.MERGE_AND_DELETE",
						intent.getBooleanExtra("com.de.abril.mantap.extra.MERGE_AND_DELETE", false)));
	}
}
