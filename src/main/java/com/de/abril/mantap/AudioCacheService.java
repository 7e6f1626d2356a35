/*
 * Keeps an in-memory AudioCacheMap for the selected cache file and hands saving, loading,
 * downloading and cross-file updates to the AudioCacheSaver, AudioCacheLoader, FileDownloader and
 * AudioCacheUpdater services, which report back through local broadcasts caught by four inner
 * receivers. Those receivers update the map, restate each outcome as an AudioCache broadcast for
 * the rest of the app, and clear the savingFilename and loadingFilename markers that stop
 * duplicate requests. A static registry maps file names to maps, and startSaver, selectFile and
 * the loader receiver register and look up maps by name there. Each downloadFile call takes a
 * foreground slot through foregroundCount, and the downloader events give it back. When the last
 * slot is released, the service saves the map if it is dirty and leaves the foreground.
 */
package com.de.abril.mantap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheContract {

	/**
	 * Capacity handed to every AudioCacheMap this service creates, whether at construction, in
	 * onCreate or when selecting a file that has no registered map.
	 */
	static int getDefaultCapacity() {
		return 1024;
	}

	/**
	 * Static, so it is shared by every instance of the service and outlives onDestroy. It is
	 * created lazily on the first registerMap call, and until then findMap returns null.
	 */
	private static Map<String, AudioCacheMap> mapsByName;

	/**
	 * A null or empty name is ignored. A null map removes the entry for that name, so
	 * ConcurrentHashMap is never handed a null value.
	 */
	static public void registerMap(final String fileName, final AudioCacheMap map) {
		if (fileName != null && fileName.length() > 0) {
			if (mapsByName == null) {
				mapsByName = new ConcurrentHashMap<>();
			}
			if (mapsByName != null) {
				if (map != null) {
					mapsByName.put(fileName, map);
				} else {
					mapsByName.remove(fileName);
				}
			}
		}
	}

	/**
	 * Returns null when the name is null or empty, when nothing has been registered yet, or when
	 * no map is stored under that name.
	 */
	static public AudioCacheMap findMap(final String fileName) {
		AudioCacheMap map = null;
		if (fileName != null && fileName.length() > 0 && mapsByName != null) {
			map = mapsByName.get(fileName);
		}
		return map;
	}

	/**
	 * Stores a flag under "notfound_" plus the file name in the private "AudioCacheService"
	 * preferences. For "a.cache" the key is "notfound_a.cache". mergeAndDelete reads this flag and
	 * skips files already marked. apply() writes to disk in the background.
	 */
	private static void markNotFound(final Context context, final String fileName) {
		if (fileName != null && fileName.length() > 0) {
			final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Handles the result of a save started by startSaver. A broadcast counts only when its file
	 * name equals savingFilename, so results for an earlier save are dropped. Each accepted
	 * result, whether SAVED, CANCELLED or ERROR, clears savingFilename and then starts any load
	 * waiting in pendingFilename.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.de.abril.mantap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent.getStringExtra("com.de.abril.mantap.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFilename)) {
					// lastSavedTime advances only on SAVED of the current file, so after a
					// cancelled or failed save, or a save of a file no longer current, the cache
					// stays dirty.
					if (fileName.equals(currentFilename)) {
						lastSavedTime = System.currentTimeMillis();
					}
					// Restates the saver's result as an AudioCache SAVED event with the same file
					// name, for components that listen to this service.
					localBroadcast.sendBroadcast(new Intent()
							.setAction("com.de.abril.mantap.AudioCache.broadcast.SAVED")
							.addCategory(Intent.CATEGORY_DEFAULT)
							.putExtra("com.de.abril.mantap.extra.FILENAME", fileName));
					// Must be cleared before anything else, because startSaver refuses a name
					// equal to savingFilename. Leaving it set would block the next save of the
					// same file.
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						// loadFile clears pendingFilename itself when the names match; clearing it
						// again here covers a load that loadFile skipped because that file was
						// already loading.
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.de.abril.mantap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.de.abril.mantap.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFilename)) {
					broadcastCancelled(fileName);
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			} else if ("com.de.abril.mantap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.de.abril.mantap.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFilename)) {
					broadcastError();
					savingFilename = "";
					if (pendingFilename != null && pendingFilename.length() > 0) {
						loadFile(pendingFilename);
						pendingFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader results. A LOADED broadcast flagged MERGE_AND_DELETE comes from a
	 * mergeAndDelete request: the loaded map absorbs the current one and the source file is
	 * removed. A plain LOADED broadcast completes a loadFile call for the current file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.de.abril.mantap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.de.abril.mantap.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					final boolean mergeAndDelete =
							intent.getBooleanExtra("com.de.abril.mantap.extra.MERGE_AND_DELETE", false);
					if (mergeAndDelete) {
						boolean deleted = false;
						// The current file is never merged into itself or deleted by this path.
						// Nothing happens unless the loader left a map registered under the loaded
						// name.
						if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFilename)) {
							final AudioCacheMap map = findMap(fileName);
							if (map != null) {
								if (map != null) {
									map.deleteListener = deleteListener;
									map.statusListener = mapStatusListener;
									if (map != cacheMap && cacheMap != null) {
										// Direction matters: the loaded map takes in the entries
										// of the current map, and the loaded map becomes the
										// current one.
										map.merge(cacheMap);
									}
									cacheMap = map;
									// Registers the merged map under the current file name so
									// later saves and lookups of that name find it rather than the
									// replaced map.
									registerMap(currentFilename, cacheMap);
								}
								// getFileStreamPath resolves the bare name inside the app's
								// private files directory, where the cache files live.
								final File file = getFileStreamPath(fileName);
								final String path = file.getAbsolutePath();
								if (file.exists()) {
									new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
										@Override
										public void onResult(boolean success) {
											// Result is ignored
										}
									}).execute(path);
								}
								// Marks the file as not found and drops its registry entry so that
								// a later mergeAndDelete call with the same name does not load it
								// again.
								markNotFound(AudioCacheService.this, fileName);
								if (fileName != null && fileName.length() > 0) {
									if (mapsByName != null) {
										mapsByName.remove(fileName);
									}
								}
								deleted = true;
							}
						}
						// LOADED is restated only when a merge really happened. lastUpdateTime is
						// bumped so the merged map counts as dirty and the next saveCurrent writes
						// it.
						if (deleted) {
							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					} else {
						// A plain load counts only if its file is still current. selectFile with
						// reset merges the in-memory map into the loaded one. If the loader
						// registered no map, selectFile registers an empty map, and its loadFile
						// call is skipped because loadingFilename still holds this name until the
						// end of this block.
						if (fileName.equals(currentFilename)) {
							selectFile(fileName, true);
							if (fileName.equals(pendingFilename)) {
								pendingFilename = "";
							}
							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFilename = "";
						}
					}
				}
			} else if ("com.de.abril.mantap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.de.abril.mantap.extra.FILENAME");
				// Only the load still in progress is acknowledged. Results for other names are
				// ignored.
				if (fileName != null && fileName.equals(loadingFilename)) {
					broadcastCancelled(fileName);
					loadingFilename = "";
				}
			} else if ("com.de.abril.mantap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String fileName = intent.getStringExtra("com.de.abril.mantap.extra.FILENAME");
				final boolean mergeAndDelete =
						intent.getBooleanExtra("com.de.abril.mantap.extra.MERGE_AND_DELETE", false);
				// For a merge request, a missing file is only recorded so it is not requested
				// again. Only a normal load of the file now loading is reported as an error.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, fileName);
				} else if (fileName != null && fileName.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			} else if ("com.de.abril.mantap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.de.abril.mantap.extra.FILENAME");
				final boolean mergeAndDelete =
						intent.getBooleanExtra("com.de.abril.mantap.extra.MERGE_AND_DELETE", false);
				// Errors in merge requests are dropped without a broadcast. Only the active normal
				// load reports an error.
				if (!mergeAndDelete && fileName != null && fileName.equals(loadingFilename)) {
					broadcastError();
					loadingFilename = "";
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts when a finished
	 * download belongs to a cache file other than the current one. These broadcasts identify the
	 * item by its URI in the KEY extra rather than by a file name.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.de.abril.mantap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

				final String fromUri = intent.getStringExtra("com.de.abril.mantap.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {

					final String path = intent.getStringExtra("com.de.abril.mantap.extra.PATH");

					final boolean autoplay = intent.getBooleanExtra("com.de.abril.mantap.extra.AUTOPLAY", false);
					if (autoplay) {
						// The autoplay PendingIntent travels in the extras copied from the
						// original download. A cancelled PendingIntent throws, and the exception
						// is swallowed so the bookkeeping below still runs.
						final PendingIntent autoplayIntent =
								intent.getParcelableExtra("com.de.abril.mantap.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException cancelled) {
								// No-op
							}
						}
					}

					// A foreground slot is given back only if the URI was still pending, so
					// repeated broadcasts for the same URI release at most one slot.
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, path);
						// The release step used throughout: decrement, clamp at zero, and when no
						// slots remain save the map if dirty and remove the foreground
						// notification. For example, with two downloads pending the count goes
						// from 2 to 1 and the service stays in the foreground.
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCurrent();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(fromUri, path);
					}
				}
			} else if ("com.de.abril.mantap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

				final String fromUri = intent.getStringExtra("com.de.abril.mantap.extra.KEY");
				if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveCurrent();
						stopForeground(true);
					}
				}
			} else if ("com.de.abril.mantap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

				final String fromUri = intent.getStringExtra("com.de.abril.mantap.extra.KEY");
				if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveCurrent();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader events. The AUDIO_CACHE_FILENAME extra holds the cache file that was
	 * current when downloadFile started the download. An event is acted on when that file is still
	 * current or when the current map contains the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			final String action = intent.getAction();
			final String fileName = intent.getStringExtra("com.de.abril.mantap.extra.AUDIO_CACHE_FILENAME");
			final boolean isCurrent = fileName != null && fileName.equals(currentFilename);

			// Trigger event broadcast for item downloading

			if ("com.de.abril.mantap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

				final String fromUri = intent.getStringExtra("com.de.abril.mantap.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// The item moves to DOWNLOADING and is added to the pending set, so the later
					// DOWNLOADED, CANCELLED or ERROR event for it releases a slot.
					if (isCurrent || cacheMap.contains(fromUri)) {
						final String toPath = intent.getStringExtra("com.de.abril.mantap.extra.TO_PATH");
						cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
						addPendingDownload(fromUri);
						localBroadcast.sendBroadcast(new Intent()
								.setAction("com.de.abril.mantap.AudioCache.broadcast.DOWNLOADING")
								.addCategory(Intent.CATEGORY_DEFAULT)
								.putExtra("com.de.abril.mantap.extra.FROM_URI", fromUri)
								.putExtra("com.de.abril.mantap.extra.TO_PATH", toPath));
					}
				}
			}

			// Trigger event broadcast for item downloaded

			if ("com.de.abril.mantap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

				final String fromUri = intent.getStringExtra("com.de.abril.mantap.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cacheMap.contains(fromUri)) {
						final String toPath = intent.getStringExtra("com.de.abril.mantap.extra.TO_PATH");
						// The item is marked as downloaded and its status set to DOWNLOADED before
						// the autoplay intent fires, so whatever the autoplay intent starts sees
						// the item as downloaded.
						cacheMap.setDownloaded(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);
						final boolean autoplay = intent.getBooleanExtra("com.de.abril.mantap.extra.AUTOPLAY", false);
						if (autoplay) {
							final PendingIntent autoplayIntent =
									intent.getParcelableExtra("com.de.abril.mantap.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException cancelled) {
									// No-op
								}
							}
						}
						// isPending must be read before the removal below. Otherwise a download
						// from another cache file would never give back its slot.
						boolean foreground = isCurrent;
						if (!foreground) {
							foreground = isPending(fromUri);
						}
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);
						if (foreground) {
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
					// When the download was started for a cache file other than the current one,
					// AudioCacheUpdater is started as a foreground service to record it in that
					// file. All original extras are copied, plus the file name, KEY and PATH. Its
					// reply comes back to AudioCacheUpdaterReceiver.
					if (!isCurrent) {
						final String path = intent.getStringExtra("com.de.abril.mantap.extra.TO_PATH");
						if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty()
								&& path != null && !path.isEmpty()) {
							final Intent updateIntent = new Intent("com.de.abril.mantap.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("com.de.abril.mantap.extra.AUDIO_CACHE_FILENAME", fileName);
							updateIntent.putExtra("com.de.abril.mantap.extra.KEY", fromUri);
							updateIntent.putExtra("com.de.abril.mantap.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
				// Each branch returns after handling its action. The DOWNLOADING branch does not
				// need to, because its action matches none of the later branches.
				return;
			}

			// Update the notification with the download progress

			if ("com.de.abril.mantap.FileDownloader.broadcast.PROGRESS".equals(action)) {

				final String fromUri = intent.getStringExtra("com.de.abril.mantap.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cacheMap.contains(fromUri)) {
						final long progress = intent.getLongExtra("com.de.abril.mantap.extra.PROGRESS_BYTES", 0);
						final long total = intent.getLongExtra("com.de.abril.mantap.extra.TOTAL_BYTES", 0);
						final String path = intent.getStringExtra("com.de.abril.mantap.extra.TO_PATH");
						// The notification shows only the last path segment:
						// "/files/audio/track.mp3" becomes "track.mp3". Backslashes are tried only
						// when no '/' is found, and a path with neither separator is shown whole.
						String filename = "";
						if (path != null) {
							filename = path;
							int index = filename.lastIndexOf('/');
							if (index < 0) {
								index = filename.lastIndexOf('\\');
							}
							if (index >= 0) {
								filename = filename.substring(index + 1);
							}
						}
						final Notification notification = getNotificationBuilder()
								.setContentText(filename)
								.setProgress((int)total, (int)progress, false)
								.build();
						// Uses the same id that showForeground passes to startForeground, so
						// progress updates the foreground notification in place rather than
						// posting a second one.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
				return;
			}

			// Mark item cancelled and release the foreground slot

			if ("com.de.abril.mantap.FileDownloader.broadcast.CANCELLED".equals(action)) {

				final String fromUri = intent.getStringExtra("com.de.abril.mantap.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cacheMap.contains(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
						// Only a download of the current file, or one still pending, holds a slot,
						// so only those give one back.
						if (isCurrent || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
				}
				return;
			}

			// Trigger event broadcast for item error

			if ("com.de.abril.mantap.FileDownloader.broadcast.ERROR".equals(action)) {

				final String fromUri = intent.getStringExtra("com.de.abril.mantap.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || cacheMap.contains(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
						// A supplied message is broadcast as the FILE extra of an AudioCache ERROR
						// event. Without one, broadcastError sends the generic error with an empty
						// FILE.
						final String message = intent.getStringExtra("com.de.abril.mantap.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							localBroadcast.sendBroadcast(new Intent()
									.setAction("com.de.abril.mantap.AudioCache.broadcast.ERROR")
									.addCategory(Intent.CATEGORY_DEFAULT)
									.putExtra("com.de.abril.mantap.extra.FILE", message));
						} else {
							broadcastError();
						}
						if (isCurrent || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Receives the map's delete results. Success becomes a DELETED broadcast with the URI and
	 * path; failure becomes an ERROR broadcast with a localized message naming the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

		@Override
		public void onDelete(final String fromUri, final String filePath, final boolean deleted) {

			if (deleted) {
				broadcastDeleted(fromUri, filePath);
			} else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};

	/**
	 * Name of the cache file whose map is cacheMap. Empty means no file has been selected yet.
	 */
	private String currentFilename = "";
	/**
	 * File whose save is in progress, or empty when none is. Set to empty in onCreate and compared
	 * by startSaver and the saver receiver.
	 */
	private String savingFilename;
	/**
	 * File whose normal load is in progress, or empty when none is. It blocks duplicate loadFile
	 * calls, and loader results are matched against it.
	 */
	private String loadingFilename;
	/**
	 * A load deferred until the current save finishes. The saver receiver starts it after every
	 * save result.
	 */
	private String pendingFilename = "";

	/**
	 * URIs of downloads in flight. The set is kept null rather than empty: every removal nulls it
	 * once it is empty, and isPending treats null as "not pending".
	 */
	private Set<String> pendingDownloads;

	/**
	 * Time of the last change to the map's contents or status. Together with lastSavedTime it
	 * decides isDirty.
	 */
	private long lastUpdateTime;
	private long lastSavedTime;

	/**
	 * Created when the instance is constructed. onCreate replaces it only if it is null or the
	 * shared EMPTY map, and then attaches the status listener.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private CacheStatusListener statusListener;

	/**
	 * Number of downloadFile calls currently keeping the service in the foreground. It is raised
	 * by showForeground, lowered by each completion path, and clamped at zero.
	 */
	private int foregroundCount;

	/**
	 * Set in onCreate, and used for every broadcast this service sends and for registering its
	 * receivers.
	 */
	LocalBroadcastManager localBroadcast;

	/**
	 * Every status change reported by the current map makes the cache dirty. The change is
	 * broadcast as STATUS_CHANGE with the status name and then forwarded to statusListener if one
	 * is set.
	 */
	private CacheStatusListener mapStatusListener = new CacheStatusListener() {

		@Override
		public void onStatusChanged(final String fileName, final CacheItem.CacheItemStatus status) {
			lastUpdateTime = System.currentTimeMillis();
			localBroadcast.sendBroadcast(new Intent()
					.setAction("com.de.abril.mantap.AudioCache.broadcast.STATUS_CHANGE")
					.addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra("com.de.abril.mantap.extra.STATUS", status.name())
					.putExtra("com.de.abril.mantap.extra.FILE", fileName));
			if (statusListener != null) {
				statusListener.onStatusChanged(fileName, status);
			}
		}
	};

	@Override
	public IBinder onBind(final Intent intent) {
		// Each bind gets a new ServiceBinder wrapping this instance, through which clients call
		// the public methods directly.
		return new ServiceBinder<>(AudioCacheService.this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcast = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// On API 26 and later, notifications need the "audio_cache" channel that
		// getNotificationBuilder uses. It is low importance, hidden on the lock screen, and has no
		// badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel =
					new NotificationChannel("audio_cache",
							getString(R.string.audio_manager_notification_channel),
							NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
		}
		cacheMap.statusListener = mapStatusListener;
		// Each receiver listens only on the local broadcast manager and only for the actions and
		// default category in its filter. The null checks keep each receiver from being registered
		// twice.
		if (fileDownloaderReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.de.abril.mantap.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.de.abril.mantap.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.de.abril.mantap.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.de.abril.mantap.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.de.abril.mantap.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcast.registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		if (saverReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.de.abril.mantap.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.de.abril.mantap.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.de.abril.mantap.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcast.registerReceiver(saverReceiver, filter);
				// Starts the marker at empty rather than null, so that equals comparisons treat
				// the service as idle.
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.de.abril.mantap.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.de.abril.mantap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.de.abril.mantap.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.de.abril.mantap.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcast.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter =
					new IntentFilter("com.de.abril.mantap.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.de.abril.mantap.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.de.abril.mantap.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcast.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are removed before cacheMap is cleared, so no broadcast can reach a handler
		// that would use the null map.
		if (fileDownloaderReceiver != null) {
			localBroadcast.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcast.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcast.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcast.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Must run while cacheMap is still set, since startSaver passes the map to the registry.
		// It does nothing unless the map is dirty.
		saveCurrent();
		// Listeners are detached because the map may live on in the static registry and must not
		// call back into a destroyed service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		// Dispatches start requests by action. For SAVE_CACHE and LOAD_CACHE, a missing or empty
		// FILENAME falls back to the current file. START and SET_ITEM do nothing.
		final String action = intent.getAction();

		if (action.equals("com.de.abril.mantap.AudioCache.action.START")) {
			// Nothing to do on start
		} else if (action.equals("com.de.abril.mantap.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.de.abril.mantap.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
				fileName = currentFilename;
			}
			final boolean onlyIfChanged =
					intent.getBooleanExtra("com.de.abril.mantap.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED, the save is skipped unless lastUpdateTime is later than
			// lastSavedTime.
			if (!onlyIfChanged || isDirty()) {
				saveCache(fileName);
			}
		} else if (action.equals("com.de.abril.mantap.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.de.abril.mantap.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
				fileName = currentFilename;
			}
			loadFile(fileName);
		} else if (action.equals("com.de.abril.mantap.AudioCache.action.SET_ITEM")) {
			// Not handled
		} else if (action.equals("com.de.abril.mantap.AudioCache.action.DOWNLOAD")) {
			final String fromUri =
					intent.getStringExtra("com.de.abril.mantap.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.de.abril.mantap.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.de.abril.mantap.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent =
					intent.getParcelableExtra("com.de.abril.mantap.extra.AUTOPLAY_INTENT");
			downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.de.abril.mantap.AudioCache.action.DELETE")) {
			final String fromUri =
					intent.getStringExtra("com.de.abril.mantap.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}

		// START_NOT_STICKY: if the process is killed, the system does not recreate the service
		// unless new start requests are pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(final Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	/**
	 * Creates the set on first use. Adding a URI that is already pending leaves the set unchanged.
	 */
	private void addPendingDownload(final String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	/**
	 * A single builder is created lazily and reused. downloadFile and the progress handler each
	 * overwrite its content text before building, so the last writer decides what is shown.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * For example, an update at 2000 ms after a save at 1500 ms is dirty. While both times are
	 * still zero, the cache is clean.
	 */
	private boolean isDirty() {
		return lastUpdateTime > lastSavedTime;
	}

	/**
	 * Every call takes one slot and re-posts the foreground notification under the shared download
	 * id.
	 */
	private void showForeground(final Notification notification) {
		foregroundCount++;
		startForeground(R.id.audio_download_notification, notification);
	}

	final void broadcastCancelled(final String fileName) {
		localBroadcast.sendBroadcast(new Intent()
				.setAction("com.de.abril.mantap.AudioCache.broadcast.CANCELLED")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.de.abril.mantap.extra.FILENAME", fileName));
	}

	final void broadcastDeleted(final String fromUri, final String path) {
		localBroadcast.sendBroadcast(new Intent()
				.setAction("com.de.abril.mantap.AudioCache.broadcast.DELETED")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.de.abril.mantap.extra.FROM_URI", fromUri)
				.putExtra("com.de.abril.mantap.extra.TO_PATH", path));
	}

	final void broadcastDownloaded(final String fromUri, final String path) {
		localBroadcast.sendBroadcast(new Intent()
				.setAction("com.de.abril.mantap.AudioCache.broadcast.DOWNLOADED")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.de.abril.mantap.extra.FROM_URI", fromUri)
				.putExtra("com.de.abril.mantap.extra.TO_PATH", path));
	}

	final void broadcastLoaded(final String fileName) {
		localBroadcast.sendBroadcast(new Intent()
				.setAction("com.de.abril.mantap.AudioCache.broadcast.LOADED")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.de.abril.mantap.extra.FILENAME", fileName));
	}

	/**
	 * Sends the generic error with an empty FILE extra. broadcastErrorMessage uses the same action
	 * but carries the URI and a message.
	 */
	final void broadcastError() {
		localBroadcast.sendBroadcast(new Intent()
				.setAction("com.de.abril.mantap.AudioCache.broadcast.ERROR")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.de.abril.mantap.extra.FILE", ""));
	}

	final void broadcastErrorMessage(final String fromUri, final String message) {
		localBroadcast.sendBroadcast(new Intent()
				.setAction("com.de.abril.mantap.AudioCache.broadcast.ERROR")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.de.abril.mantap.extra.ERROR_MESSAGE", message)
				.putExtra("com.de.abril.mantap.extra.FILE", fromUri));
	}

	private void broadcastAlreadyInCache(final String fromUri, final String path) {
		localBroadcast.sendBroadcast(new Intent()
				.setAction("com.de.abril.mantap.AudioCache.broadcast.ALREADY_IN_CACHE")
				.addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra("com.de.abril.mantap.extra.FROM_URI", fromUri)
				.putExtra("com.de.abril.mantap.extra.TO_PATH", path));
	}

	/**
	 * Ignores a request while a save of the same name is in progress. The map is registered under
	 * the name before the saver starts, so that name resolves to this map, and savingFilename is
	 * set so the saver's reply can be matched.
	 */
	private void startSaver(final String fileName, final AudioCacheMap map) {
		if (fileName != null && fileName.length() > 0 && map != null) {
			if (!fileName.equals(savingFilename)) {
				final Intent intent = new Intent(this, AudioCacheSaver.class);
				registerMap(fileName, map);
				intent.putExtra("com.de.abril.mantap.extra.FILENAME", fileName);
				savingFilename = fileName;
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	private void saveCache(final String fileName) {
		startSaver(fileName, cacheMap);
	}

	/**
	 * Makes the map registered under fileName the current one. If there is none, an empty map is
	 * registered in its place and the loader is started to fill it. An existing map gets this
	 * service's listeners, and with reset it absorbs the outgoing map. currentFilename changes in
	 * both cases.
	 */
	private void selectFile(final String fileName, final boolean reset) {

		AudioCacheMap nextMap = findMap(fileName);
		if (nextMap == null) {
			cacheMap = new AudioCacheMap(getDefaultCapacity(), deleteListener);
			cacheMap.statusListener = mapStatusListener;
			registerMap(fileName, cacheMap);
			loadFile(fileName);
		} else {
			nextMap.deleteListener = deleteListener;
			nextMap.statusListener = mapStatusListener;
			if (reset) {
				if (cacheMap != null && nextMap != cacheMap) {
					nextMap.merge(cacheMap);
				}
			}
			cacheMap = nextMap;
		}
		currentFilename = fileName;
	}

	/**
	 * Saves the current file only when it is dirty; called whenever the last foreground slot is
	 * released and from onDestroy.
	 */
	private void saveCurrent() {
		if (isDirty()) {
			startSaver(currentFilename, cacheMap);
		}
	}

	/**
	 * Selecting the file already current does nothing. When no file was current, the map built so
	 * far is merged into the selected file's map. Otherwise the old map is registered and saved
	 * under its own name, and the new file is selected without merging.
	 */
	public final void selectCacheFile(final String fileName) {
		if (fileName.length() > 0) {
			if (cacheMap != null) {
				final String previousFileName = currentFilename;
				if (fileName.equals(previousFileName)) {
					return;
				}
				if (previousFileName == null || previousFileName.length() <= 0) {
					selectFile(fileName, true);
					return;
				} else {
					registerMap(previousFileName, cacheMap);
					saveCache(previousFileName);
				}
			}
			selectFile(fileName, false);
		}
	}

	/**
	 * Asks AudioCacheLoader to load another cache file so it can be merged into the current map
	 * and then deleted. Files flagged as not found and the current file are skipped. The result
	 * arrives as a MERGE_AND_DELETE broadcast in AudioCacheLoaderReceiver.
	 */
	public final void mergeAndDelete(final String fileName) {
		if (fileName.length() > 0) {
			boolean notfound = false;
			if (fileName.length() > 0) {
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if (prefs != null) {
					notfound = prefs.getBoolean("notfound_" + fileName, false);
				}
			}
			if (!notfound && !fileName.equals(currentFilename)) {
				final Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.de.abril.mantap.extra.FILENAME", fileName);
				intent.putExtra("com.de.abril.mantap.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * Answers from the map's downloaded flag for the URI, and returns false once onDestroy has
	 * cleared the map.
	 */
	public final boolean hasCachedItem(final String fromUri) {
		boolean has = false;
		if (cacheMap != null) {
			has = cacheMap.isDownloaded(fromUri);
		}
		return has;
	}

	/**
	 * Answers from cacheMap.contains for the URI, and returns false once onDestroy has cleared the
	 * map.
	 */
	public final boolean isItemDownloaded(final String fromUri) {
		boolean is = false;
		if (cacheMap != null) {
			is = cacheMap.contains(fromUri);
		}
		return is;
	}

	/**
	 * Returns CacheItem.empty() instead of null when there is no map.
	 */
	public final CacheItem getItem(final String fromUri) {
		CacheItem item;
		if (cacheMap != null) {
			item = cacheMap.getItem(fromUri);
		} else {
			item = CacheItem.empty();
		}
		return item;
	}

	public final String getItemName(final String fromUri) {
		String name = "";
		if (cacheMap != null) {
			name = cacheMap.getName(fromUri);
		}
		return name;
	}

	public final String getItemPath(final String fromUri) {
		String path = "";
		if (cacheMap != null) {
			path = cacheMap.getPath(fromUri);
		}
		return path;
	}

	/**
	 * A null or empty name, or the file already loading, is ignored. loadingFilename is set before
	 * the loader starts so its result broadcast can be matched, and a matching deferred
	 * pendingFilename is cleared.
	 */
	final void loadFile(String fileName) {
		if (fileName != null && fileName.length() > 0) {
			if (!fileName.equals(loadingFilename)) {
				final Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.de.abril.mantap.extra.FILENAME", fileName);
				loadingFilename = fileName;
				startService(intent);
				if (fileName.equals(pendingFilename)) {
					pendingFilename = "";
				}
			}
		}
	}

	/**
	 * Returns true at once for a URI already pending, without taking another slot. Otherwise it
	 * takes a foreground slot, then either reports a file already on disk or starts FileDownloader
	 * when the network is available. It returns false when neither happens.
	 */
	public final boolean downloadFile(final String fromUri, final boolean overwrite, final boolean autoplay,
	                            final PendingIntent autoplayIntent) {

		if (isPending(fromUri)) {
			return true;
		}

		final NotificationCompat.Builder builder = getNotificationBuilder();
		builder.setContentText("");
		final Notification notification = builder.build();
		showForeground(notification);

		boolean downloading = false;

		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			// A cached entry counts only if its file still exists. An entry whose file is gone is
			// downloaded again.
			if (!overwrite && cacheMap.isDownloaded(fromUri)) {
				final String path = cacheMap.getPath(fromUri);
				final File file = new File(path);
				if (file.exists()) {
					cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
					broadcastAlreadyInCache(fromUri, path);
					downloading = true;
				}
			}
			if (!downloading) {
				if (NetworkChecker.isAvailable()) {
					cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.QUEUED);
					// Creates the cache directory if needed, generates a fresh target path and
					// stores it in the map before starting the downloader, which receives that
					// stored path.
					final File dir = new File(cacheMap.getDirectory());
					dir.mkdirs();
					final String path = cacheMap.generatePath(fromUri);
					cacheMap.setPath(fromUri, path);
					final Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.de.abril.mantap.extra.FROM_URI", fromUri);
					intent.putExtra("com.de.abril.mantap.extra.TO_PATH", cacheMap.getPath(fromUri));
					intent.putExtra("com.de.abril.mantap.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.de.abril.mantap.extra.AUTOPLAY", autoplay);
					// FileDownloaderReceiver compares this name with currentFilename to decide
					// whether the finished download belongs to the current file.
					intent.putExtra("com.de.abril.mantap.extra.AUDIO_CACHE_FILENAME", currentFilename);
					intent.putExtra("com.de.abril.mantap.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null) {
						intent.putExtra("com.de.abril.mantap.extra.AUTOPLAY_INTENT", autoplayIntent);
					}
					intent.putExtra("com.de.abril.mantap.extra.OVERWRITE", false);
					// The downloader is asked for audio and is told that text/html responses are
					// not acceptable.
					ArrayList<String> types = new ArrayList<>();
					types.add("text/html");
					intent.putStringArrayListExtra("com.de.abril.mantap.extra.UNACCEPTABLE_MIME_TYPES", types);
					startService(intent);
					addPendingDownload(fromUri);
					downloading = true;
				}
			}
		}

		// Only a started download keeps its slot; the downloader's events give that one back.
		if (!isPending(fromUri)) {
			// For example, with no download pending, a cache hit takes the count from 0 to 1 and
			// straight back to 0, so the map is saved if dirty and the notification is removed.
			// With two downloads pending, the count goes 2 to 3 to 2 and the service stays in the
			// foreground.
			foregroundCount--;
			if (foregroundCount <= 0) {
				foregroundCount = 0;
				saveCurrent();
				stopForeground(true);
			}
		}

		return downloading;
	}

	/**
	 * Acts only when the network is available and the item is marked as downloaded; otherwise it
	 * returns false. An empty stored path returns true without changing the item. A missing file
	 * is unmarked at once without a broadcast. An existing file is deleted in the background, and
	 * the callback updates the item and broadcasts.
	 */
	public final boolean deleteCachedFile(final String fromUri) {
		boolean deleting = false;
		if (cacheMap != null && fromUri != null && fromUri.length() > 0 && NetworkChecker.isAvailable()
				&& cacheMap.isDownloaded(fromUri)) {
			final String path = cacheMap.getPath(fromUri);
			if (path == null || path.length() <= 0) {
				deleting = true;
			} else {
				File file = new File(path);
				if (file.exists()) {
					new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
						@Override
						public void onResult(boolean success) {
							// On success the item stays in the map, with its status set to READY
							// and its downloaded flag cleared, so it can be downloaded again.
							if (success) {
								cacheMap.setDownloaded(fromUri, false);
								cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
								broadcastDeleted(fromUri, path);
							} else {
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				} else {
					cacheMap.setDownloaded(fromUri, false);
					cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.READY);
				}
				deleting = true;
			}
		}
		return deleting;
	}

	/**
	 * Shorthand for downloadFile with no overwrite, no autoplay and no autoplay intent.
	 */
	public final boolean download(final String fromUri) {
		return downloadFile(fromUri, false, false, null);
	}

	public final String getCacheDirectory() {
		String path = "";
		if (cacheMap != null) {
			path = cacheMap.getDirectory();
		}
		return path;
	}

	/**
	 * False for a null URI or when nothing is pending.
	 */
	final boolean isPending(final String fromUri) {
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	public final void setItemStatus(final String fromUri, final CacheItem.CacheItemStatus status) {
		if (cacheMap != null) {
			cacheMap.setStatus(fromUri, status);
		}
	}

	public final void setItemDownloaded(final String fromUri, final boolean value) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(fromUri, value);
		}
	}

	/**
	 * A cancel request goes to FileDownloader only for a QUEUED or DOWNLOADING item. Its CANCELLED
	 * broadcast then updates the status and releases the slot in FileDownloaderReceiver.
	 */
	public final void cancelDownload(final String fromUri) {
		if (cacheMap != null) {
			if (fromUri != null && fromUri.length() > 0) {
				CacheItem.CacheItemStatus status = cacheMap.getStatus(fromUri);
				if (status == CacheItem.CacheItemStatus.QUEUED || status == CacheItem.CacheItemStatus.DOWNLOADING) {
					final Intent intent = new Intent("com.de.abril.mantap.FileDownloader.action.CANCEL", null, getApplicationContext(),
							FileDownloader.class);
					intent.putExtra("com.de.abril.mantap.extra.FROM_URI", fromUri);
					intent.putExtra("com.de.abril.mantap.extra.TIMESTAMP", System.currentTimeMillis());
					intent.putExtra("com.de.abril.mantap.extra.AUDIO_CACHE_FILENAME", currentFilename);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Passes the progress straight to the map, and does nothing once onDestroy has cleared it.
	 */
	public final void setItemProgress(final String fromUri, final int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(fromUri, progress);
		}
	}

	/**
	 * Sets progress and status in one map call, and does nothing once onDestroy has cleared the
	 * map.
	 */
	public final void updateItem(final String fromUri, final int progress, final CacheItem.CacheItemStatus status) {
		if (cacheMap != null) {
			cacheMap.update(fromUri, progress, status);
		}
	}
}
