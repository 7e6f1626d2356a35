/*
 * Keeps cache items keyed by source URI in an access-ordered LinkedHashMap, so each lookup or put
 * moves an entry to the end and the first entry is the least recently used. When an insert pushes
 * the size past capacity, that first entry is dropped and its file on disk deleted. Setters create
 * missing items through put, while getters return a detached default item. read and write move the
 * whole map to and from a JSON array in the app's private files.
 */
package com.de.abril.mantap;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * URI to CacheItem, least recently used first. Used from the main thread and from the services'
 * worker threads, hence synchronized.
 */
public class AudioCacheMap {

	/**
	 * Capacity 0 means any put is evicted at once: after the insert, size 1 exceeds 0 and the new
	 * entry is also the eldest.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	interface DeleteListener {
		void onDelete(String fromUri, String filePath, boolean deleted);
	}

	/**
	 * Read inside removeEldestEntry at each eviction, so it can be set or replaced after
	 * construction.
	 */
	DeleteListener deleteListener;
	CacheStatusListener statusListener;

	private final LinkedHashMap<String, CacheItem> items;

	AudioCacheMap(final int capacity, final DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		// The third argument true selects access order; get counts as an access, containsKey does
		// not.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
				// Called after every insert; with capacity 3, a fourth put makes size 4 and the
				// eldest entry is evicted.
				if (size() <= capacity) {
					return false;
				}
				final File file = new File(eldest.getValue().path);
				// The entry is removed even when its file is absent; the listener is told only
				// when a file existed.
				if (file.exists()) {
					final boolean deleted = file.delete();
					if (AudioCacheMap.this.deleteListener != null) {
						AudioCacheMap.this.deleteListener.onDelete(eldest.getKey(), file.getPath(), deleted);
					}
				}
				return true;
			}
		};
	}

	/**
	 * The item for fromUri, added when new.
	 */
	private CacheItem put(final String fromUri) {
		// Not synchronized itself; only synchronized methods call it, so the lock is already held.
		CacheItem item = items.get(fromUri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(fromUri, item);
		}
		return item;
	}

	synchronized boolean contains(final String fromUri) {
		return items.containsKey(fromUri);
	}

	synchronized CacheItem getItem(final String fromUri) {
		final CacheItem item = items.get(fromUri);
		// The fallback item is not stored, so an unknown URI reads with the CacheItem defaults and
		// stays absent from the map.
		return item != null ? item : CacheItem.empty();
	}

	String getName(final String fromUri) {
		return new File(getPath(fromUri)).getName();
	}

	String getPath(final String fromUri) {
		return getItem(fromUri).path;
	}

	synchronized void setPath(final String fromUri, final String path) {
		put(fromUri).path = path;
	}

	CacheItem.CacheItemStatus getStatus(final String fromUri) {
		return getItem(fromUri).status;
	}

	synchronized void setStatus(final String fromUri, final CacheItem.CacheItemStatus status) {
		final CacheItem item = put(fromUri);
		// Setting the same status again is a no-op, so the listener sees each transition once.
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(fromUri, status);
			}
		}
	}

	synchronized void setDownloaded(final String fromUri, final boolean downloaded) {
		put(fromUri).downloaded = downloaded;
	}

	boolean isDownloaded(final String fromUri) {
		return getItem(fromUri).downloaded;
	}

	synchronized void setProgress(final String fromUri, final int progress) {
		put(fromUri).progress = progress;
	}

	/**
	 * Synchronized so progress and status change together; the nested synchronized calls re-enter
	 * the same lock.
	 */
	synchronized void update(final String fromUri, final int progress, final CacheItem.CacheItemStatus status) {
		setProgress(fromUri, progress);
		setStatus(fromUri, status);
	}

	/**
	 * Copies other's entries under other's lock, then adds them under this lock, never holding
	 * both at once. The CacheItem objects end up shared by both maps, and the additions can evict
	 * this map's oldest entries.
	 */
	void merge(final AudioCacheMap other) {
		final Map<String, CacheItem> entries;
		synchronized (other) {
			entries = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(entries);
		}
	}

	String getDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
	}

	String generatePath(final String fromUri) {
		// The file name is the URI's last path segment; for example, a URI ending in /songs/a.mp3
		// maps to a.mp3 in the public music directory.
		return new File(getDirectory(), Uri.parse(fromUri).getLastPathSegment()).getAbsolutePath();
	}

	/**
	 * Adds the items stored in the app's file fileName. FileNotFoundException when there is none.
	 */
	void read(final Context context, final String fileName) throws IOException, JSONException {
		// The whole file is read before the lock is taken, so other threads wait only while the
		// items are added.
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = context.openFileInput(fileName)) {
			final byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
		}
		final JSONArray array = new JSONArray(bytes.toString("UTF-8"));
		synchronized (this) {
			for (int i = 0; i < array.length(); i++) {
				final JSONObject object = array.getJSONObject(i);
				final CacheItem item = CacheItem.empty();
				item.path = object.getString("path");
				item.downloaded = object.getBoolean("downloaded");
				// The stored name must match a CacheItemStatus constant exactly, as write produces
				// it.
				item.status = CacheItem.CacheItemStatus.valueOf(object.getString("status"));
				item.progress = object.getInt("progress");
				// If parsing fails partway, the entries added before the malformed one stay in the
				// map.
				items.put(object.getString("uri"), item);
			}
		}
	}

	/**
	 * Stores the items, least recently used first, in the app's file fileName.
	 */
	void write(final Context context, final String fileName) throws IOException, JSONException {
		final JSONArray array = new JSONArray();
		// Iterating entrySet does not count as access, so the least-recently-used order is written
		// as it is; only building the JSON holds the lock, not the file output.
		synchronized (this) {
			for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
				final CacheItem item = entry.getValue();
				array.put(new JSONObject()
						.put("uri", entry.getKey())
						.put("path", item.path)
						.put("downloaded", item.downloaded)
						.put("status", item.status.name())
						.put("progress", item.progress));
			}
		}
		try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			out.write(array.toString().getBytes(StandardCharsets.UTF_8));
		}
	}
}
