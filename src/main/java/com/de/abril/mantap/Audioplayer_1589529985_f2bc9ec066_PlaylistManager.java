/*
 * Loads a playlist from a file, expands the loaded playlist with tracks read from string-array
 * resources, and saves it back, handling one queued intent at a time on the IntentService worker
 * thread. onHandleIntent dispatches on the intent action, and each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so other components can poll it
 * through the static readStatus helpers. Results and failures go out as local broadcasts carrying
 * the filename, the playlist id or the status name. The current playlist sits in a static field,
 * so EXPAND and SAVE only do useful work after a successful LOAD or a setLoadedPlaylist call.
 * Cancellation arrives through onStartCommand, which runs on the main thread before the intent is
 * queued.
 */
package com.de.abril.mantap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.de.abril.mantap.Playlist.PlaylistBuilder;
import com.de.abril.mantap.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1589529985_f2bc9ec066_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives a single service instance for as long as the process lives. A fresh
     * load or expand replaces it, and it is read by EXPAND, SAVE and getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
     * and expander, while onHandleIntent replaces them on the worker thread.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistBuilder playlistExpander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Kept in step with the STATUS preference by setStatus; broadcastError and the NOT_LOADED
     * broadcast read it for their status extra.
     */
    private volatile PlaylistStatus status;
    /**
     * Set by a CANCEL intent. Once it is true, later LOAD and EXPAND intents handled by this
     * instance end with a cancelled status.
     */
    private volatile boolean cancelled;

    public static final String ACTION_LOAD = "com.de.abril.mantap.Audioplayer_1589529985_f2bc9ec066.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.de.abril.mantap.Audioplayer_1589529985_f2bc9ec066.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.de.abril.mantap.Audioplayer_1589529985_f2bc9ec066.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.de.abril.mantap.Audioplayer_1589529985_f2bc9ec066.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.de.abril.mantap.Audioplayer_1589529985_f2bc9ec066.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.de.abril.mantap.Audioplayer_1589529985_f2bc9ec066.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.de.abril.mantap.Audioplayer_1589529985_f2bc9ec066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.de.abril.mantap.Audioplayer_1589529985_f2bc9ec066.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.de.abril.mantap.Audioplayer_1589529985_f2bc9ec066.PlaylistManager.broadcast.ERROR";
    public static final String EXTRA_PREFIX = "com.de.abril.mantap.PlaylistManager.extra.";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    /**
     * setStatus writes the status name under the key STATUS in this private preferences file, and
     * readStatus reads it from there.
     */
    public static final String PREFS_NAME = "com.de.abril.mantap.Audioplayer_1589529985_f2bc9ec066.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public Audioplayer_1589529985_f2bc9ec066_PlaylistManager() {
        super("Audioplayer_1589529985_f2bc9ec066_PlaylistManager");
        // The string passed to super names the worker thread. The status starts as UNKNOWN until
        // the first intent is handled.
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1589529985_f2bc9ec066_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. This differs from the
        // 24-hour default that onHandleIntent uses when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only on the FRESH path; stale, missing, unreadable, cancelled or failed
     * loads all return null. For example, with a max age of 86,400,000 ms and stored data
     * 90,000,000 ms older than the load start, the status becomes STALE and null is returned. A
     * negative age, meaning a timestamp after the start, is also treated as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMillis) {
        Playlist playlist = null;
        // A new loader on each call lets onDestroy and onStartCommand cancel the read that is
        // running now.
        playlistLoader = new PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // time at which loading started, used to judge the age of the stored data
                long loadingStartTimestamp = System.currentTimeMillis();
                playlistLoader.read(this, filename);
                // On a cancelled or failed read, this method leaves the status as the caller set
                // it and returns null.
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long dataAgeInMillis = loadingStartTimestamp -
                            playlistLoader.timestamp;
                    if (maxAgeInMillis > 0L && (
                            dataAgeInMillis < 0 ||
                            dataAgeInMillis > maxAgeInMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the preference rather than a service field, so it works even when the service is not
     * running. It returns UNKNOWN when no status has been written yet, and valueOf throws
     * IllegalArgumentException if the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            String defaultVal = PlaylistStatus.UNKNOWN.name();
            String statusName = prefs.getString(PREF_STATUS, defaultVal);
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    public static String getActionPrefix() {
        // Cuts ACTION_LOAD just before "action" and keeps the trailing dot, giving
        // "com.de.abril.mantap.Audioplayer_1589529985_f2bc9ec066.PlaylistManager.".
        return ACTION_LOAD.substring(0, ACTION_LOAD.indexOf("action"));
    }

    /**
     * Lets callers supply the playlist that later EXPAND or SAVE intents work on without sending a
     * LOAD first.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty filename or a null playlist fails at once. The error broadcast leaves
        // out the filename extra when the filename is null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // While the status is SAVING, onDestroy leaves the loader alone so a write is not cut
        // short.
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field is assigned before the preference is written, so a broadcastError call right
        // after this reports the new status.
        this.status = status;
        putStatusPref(PREF_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void putStatusPref(String name, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously on the worker thread, so a readStatus call made
                // after setStatus returns sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is always present. The filename and playlist id are added only when
        // they are non-null.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * This and the next two helpers read the stored status. EXPANDING counts as both loading and
     * saving.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.EXPANDING) {
            expanding = true;
        }
        return expanding;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean loading = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING) {
            loading = true;
        }
        return loading;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean saving = false;
        PlaylistStatus status = readStatus(context);
        if (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING) {
            saving = true;
        }
        return saving;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every broadcast in this class goes through it, so
        // the broadcasts stay inside the app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is reading or writing is marked cancelled unless the status is SAVING. A
        // pending or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isReading() || playlistLoader.isWriting())) {
            playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is written before the filename is checked, so even an invalid request passes
            // through LOADING on its way to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With no extra, data older than 86,400,000 ms (24 hours) counts as stale.
            // createLoadIntent sends 0, which disables the check.
            long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60 * 60 * 24); // 24 hours
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
            // The load blocks, so cancellation is checked after it returns. A CANCEL intent, a
            // cancelled loader or a cancelled expander each turn the result into
            // CANCELLED_LOADING.
            if (cancelled ||
                    playlistLoader != null && playlistLoader.isCancelled() ||
                    playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static field is updated before the broadcast goes out, so receivers that
                    // call getLoadedPlaylist see the new playlist.
                    loadedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status extra lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            return;
        }
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Takes a local copy of the static playlist so that it does not change while this
            // intent is being handled.
            final Playlist playlist = loadedPlaylist;
            if (playlist != null) {
                String playlistId = playlist.id;
                // All four resource ids must be supplied. With the default of 0, getStringArray
                // throws Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a non-empty filename. A null filename passes this
                // test, and savePlaylist then reports ERROR_SAVING.
                boolean save = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						playlistExpander = new PlaylistBuilder(
								playlist.id, playlist.name);
						if (playlistExpander != null) {
							String[] files = resources
									.getStringArray(filesResId);
							String[] titles = resources
									.getStringArray(titlesResId);
							String[] descriptions = resources
									.getStringArray(descriptionsResId);
							String[] trackTypes = resources
									.getStringArray(trackTypesResId);
							// The id and name come from the constructor. The url, description,
							// artwork and thumbnail are copied from the loaded playlist, and the
							// tracks come from the four arrays.
							PlaylistBuilder builder = playlistExpander;
							builder.url = playlist.url;
							builder.description = playlist.description;
							builder.artwork = playlist.artwork;
							builder.thumbnail = playlist.thumbnail;
							expandedPlaylist = builder
									.withTracks(files, titles, descriptions,
											trackTypes).build();
						}
					}
				}
                // The main thread can cancel the expander while build runs, so the result is
                // discarded if that happened.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expandedPlaylist != null) {
                    // The order is: set the status to EXPANDED, notify AudioService, replace the
                    // static playlist, then broadcast the id. A save after that moves the status
                    // on through SAVING to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        loadedPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (save) {
                        savePlaylist(expandedPlaylist, filename);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // With no loaded playlist there is nothing to expand, so the error carries neither
                // a filename nor an id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            return;
        }
        if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again itself. Setting it here first marks the save as
            // started before the playlist and filename are read.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = loadedPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
            return;
        }
        // CANCEL intents are still queued by super.onStartCommand and end up here, where nothing
        // more is done.
        if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
