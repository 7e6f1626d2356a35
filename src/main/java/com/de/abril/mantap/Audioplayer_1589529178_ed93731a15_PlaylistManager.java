/*
 * Runs playlist jobs one at a time on the IntentService worker thread: loading a playlist from a
 * file, expanding the current playlist with tracks from string-array resources, and saving it to a
 * file. Each step records progress through setStatus, which updates the volatile field and also
 * writes the status name to private shared preferences, so the static readStatus helpers can
 * report it from other components. A loaded or expanded playlist is kept in a static field that
 * getCurrentPlaylist and setCurrentPlaylist expose. Results go out as local broadcasts, and a
 * cancel intent is caught in onStartCommand, before queuing, to flag the running loader or
 * builder.
 */
package com.de.abril.mantap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// This class is used to load, expand and save
// the playlist in the background.

// It broadcasts intents when the playlist has been
// loaded, expanded or saved, or when errors
// occur handling the playlist.

public class Audioplayer_1589529178_ed93731a15_PlaylistManager extends IntentService {

   // constants

   private static final String ACTION_PREFIX = "com.de.abril.mantap.Audioplayer_1589529178_ed93731a15.PlaylistManager";
   /**
    * Extra keys use this shorter prefix, so they do not share the prefix of the action strings.
    */
   private static final String ARG_PREFIX = "com.de.abril.mantap.PlaylistManager";

   private static final String TAG = "Audioplayer_1589529178_ed93731a15_PlaylistManager";

   private static final String STATUS_PREFS_NAME = "com.de.abril.mantap.Audioplayer_1589529178_ed93731a15.PlaylistManager";

   private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
   private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
   private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
   private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";

   private static final String ACTION_PLAYLIST_LOADED =
           ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
   private static final String ACTION_PLAYLIST_NOT_LOADED =
           ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
   private static final String ACTION_PLAYLIST_EXPANDED =
           ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
   private static final String ACTION_PLAYLIST_SAVED =
           ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
   private static final String ACTION_AUDIO_ERROR =
           ACTION_PREFIX + ".broadcast.ERROR";

   private static final String EXTRA_PLAYLIST_ID = ARG_PREFIX + ".extra.PLAYLIST_ID";
   private static final String EXTRA_FILES_RES_ID = ARG_PREFIX + ".extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = ARG_PREFIX + ".extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = ARG_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = ARG_PREFIX + ".extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = ARG_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
   private static final String EXTRA_STATUS = ARG_PREFIX + ".extra.STATUS";
   private static final String EXTRA_FILENAME = ARG_PREFIX + ".extra.FILENAME";
   private static final String EXTRA_MAX_AGE_MILLISECS = ARG_PREFIX + ".extra.MAX_AGE_MILLISECS";

   // state

   private static Playlist currentPlaylist;

   /**
    * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
    * hence volatile; the shown code only ever sets it to true.
    */
   private volatile boolean cancelled;

   /**
    * Holds the latest PlaylistLoader, whether loadPlaylist created it for reading or savePlaylist
    * created it for writing, so cancellation and onDestroy can reach whichever one is active.
    */
   private volatile Playlist.PlaylistLoader loader;

   /**
    * Keeps the builder from the latest expand after its build ends, so later isCancelled checks
    * see that build's state.
    */
   private volatile Playlist.PlaylistBuilder builder;

   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private LocalBroadcastManager broadcasts;


   /*========== creation and initialization methods ==========*/

   public static String getPrefix() {
      // Receivers can match every action this service sends with this value, since each broadcast
      // action is ACTION_PREFIX + ".broadcast." + a name.
      return ACTION_PREFIX + '.';
   }

   static Intent createLoadIntent(Context context, String filename) {
      Intent intent = new Intent(ACTION_LOAD, null,
              context, Audioplayer_1589529178_ed93731a15_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      // A max age of 0 turns off the staleness check in loadPlaylist, which applies only when
      // maxAgeMillis > 0; without this extra, onHandleIntent would use the one-day default.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   public Audioplayer_1589529178_ed93731a15_PlaylistManager() {
      super(TAG);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // Must be set before any onHandleIntent call, since every broadcast in this class goes
      // through it.
      broadcasts = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches a
      // job already running on the worker thread; the intent is still passed to super, so it is
      // also queued and later hits the empty branch in onHandleIntent.
      if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
         cancelled = true;
         if (loader != null)
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
         if (builder != null)
            builder.cancel();
         stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   public void onDestroy() {
      // While status is SAVING, the loader is left alone so a write in progress is not
      // interrupted; otherwise a reading or writing loader is marked cancelled.
      if (status != PlaylistStatus.SAVING)
         if (loader != null)
            if (loader.isReading() || loader.isWriting())
               loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

      if (builder != null)
         if (builder.isRunning() || builder.isPending())
            builder.cancel();

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         final String action = intent.getAction();
         if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so readers see it even when the
            // job fails straight away.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // A null filename gives an error broadcast with no filename extra, because
            // broadcastError adds the extra only when the filename is not null.
            if (filename == null || "".equals(filename)) {
               // bogus filename
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            } else {
               Playlist playlist = loadPlaylist(filename, maxAgeMillis);

               // The result counts only when no cancel has arrived, the loader has not failed, and
               // the last builder was not cancelled; otherwise CANCELLED_LOADING is stored and
               // sent as an error.
               if (!cancelled && (loader == null || !loader.hasFailed())
                       && (builder == null || !builder.isCancelled())) {
                  if (playlist != null) {
                     if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only here and after a successful expand, so
                        // a failed load keeps the earlier playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcasts.sendBroadcast(broadcast);
                     }
                  } else {
                     // A null playlist without failure means loadPlaylist stored a status such as
                     // STALE or NOT_FOUND, and receivers tell the cases apart by the status name.
                     Intent broadcast = new Intent();
                     broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     broadcast.putExtra(EXTRA_STATUS, status.name());
                     broadcast.putExtra(EXTRA_FILENAME, filename);
                     broadcasts.sendBroadcast(broadcast);
                  }
               } else {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
            }
         } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expanding works on the static current playlist, so a load or setCurrentPlaylist must
            // come first.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            } else {
               final String playlistId = playlist.id;

               final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                       titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                       descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                       typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(EXTRA_FILENAME);
               // Saving needs the flag and a filename other than the empty string; a null filename
               // passes this test, and savePlaylist then reports ERROR_SAVING.
               final boolean saveAfterExpanding = !"".equals(filename) &&
                       intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

               // If a cancel already arrived, cancelBuild sends the cancel error and returns null;
               // then builtPlaylist is null and cancelled is true, so none of the branches below
               // sends a second broadcast, unless an earlier expand's builder is still cancelled.
               Playlist builtPlaylist = cancelled ?
                       cancelBuild(playlist) :
                       buildPlaylist(playlist, filesResId, titlesResId, descriptionsResId, typesResId);

               // Checked before the result, so a builder cancelled during the build reports
               // CANCELLED_EXPANDING even if build() returned a playlist.
               if (builder != null && builder.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               } else if (builtPlaylist != null) {
                  setStatus(PlaylistStatus.EXPANDED);
                  // AudioService gets the expanded playlist before the broadcast goes out and
                  // before currentPlaylist is replaced.
                  AudioService.onPlaylistExpanded(builtPlaylist);
                  if (builtPlaylist != null) {
                     Intent broadcast = new Intent();
                     broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                     broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = builtPlaylist;
                     broadcast.putExtra(EXTRA_PLAYLIST_ID, builtPlaylist.id);
                     broadcasts.sendBroadcast(broadcast);
                  }
                  // The save runs on the same worker thread after the expanded broadcast, moving
                  // status on to SAVING, then to SAVED or ERROR_SAVING.
                  if (saveAfterExpanding)
                     savePlaylist(builtPlaylist, filename);
               } else if (!cancelled) {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistId);
               }
            }
         } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // With no current playlist, savePlaylist stores ERROR_SAVING and broadcasts the error.
            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);
         } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
         }
      }
   }

   /**
    * Every error broadcast carries the current status name, so receivers learn which step failed
    * or was cancelled from EXTRA_STATUS.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent broadcast = new Intent();
      broadcast.setAction(ACTION_AUDIO_ERROR);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // status should always be available
      broadcast.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
         broadcast.putExtra(EXTRA_FILENAME, filename);
      if (playlistId != null)
         broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      broadcasts.sendBroadcast(broadcast);
   }

   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      Playlist playlist = null;

      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
         try {
            // now is read before the file, so the time spent reading is left out of the age.
            long now = System.currentTimeMillis();
            loader.read(this, fileName);
            if (!loader.hasFailed() && !loader.isCancelled()) {
               long age = now - loader.timestamp;
               // Both values are milliseconds. With maxAgeMillis 86400000 (one day), a file loaded
               // one day and one millisecond ago is STALE. A negative age, from a loadedAt in the
               // future, is also STALE.
               if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                  setStatus(PlaylistStatus.STALE);
               else {
                  // Only a fresh file is turned into a playlist; a stale one leaves playlist null.
                  playlist = loader.toPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);

                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND and not ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   private Playlist buildPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
      Playlist expandedPlaylist = null;

      Resources res = getResources();
      if (playlist != null && res != null) {
         // The new builder takes the id and name, then copies title, description, author and
         // language, so the expanded playlist keeps the source playlist's metadata.
         builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
         if (builder != null) {
            // The four arrays, read from the resource ids in the intent, are passed to withTracks
            // together.
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(typesResId);
            builder.title = playlist.title;
            builder.description = playlist.description;
            builder.author = playlist.author;
            builder.language = playlist.language;
            expandedPlaylist = builder.withTracks(files, titles, descriptions, types).build();
         }
      }

      return expandedPlaylist;
   }

   private Playlist cancelBuild(Playlist playlist) {
      // reports the cancellation; nothing is built
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, playlist.id);
      return null;
   }

   private void savePlaylist(Playlist playlist, String fileName) {
      if (playlist == null || fileName == null || "".equals(fileName)) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(fileName, null);
      } else {
         setStatus(PlaylistStatus.SAVING);
         // A new loader wraps the playlist for writing and replaces any reading loader, so the
         // checks in onDestroy now apply to this write.
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader != null)
            try {
               loader.write(this, fileName);
               setStatus(PlaylistStatus.SAVED);
               broadcastSaved(fileName);
            } catch (IOException e) {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(fileName, null);
            }
      }
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }


   /*========== status introspection ==========*/

   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // Reads the same private preferences file that storeStatus writes, so any component with a
      // context sees the status last stored by the service.
      SharedPreferences prefs = context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null) {
         if (prefs.contains("STATUS")) {
            // With no stored key the result stays UNKNOWN; otherwise the stored name is turned
            // back into the enum constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
         }
      }
      return status;
   }

   static boolean isExpanding(ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoading(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      // EXPANDING counts as loading here, as it also counts as saving in isSaving.
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSaving(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   private void setStatus(PlaylistStatus status) {
      this.status = status;
      // Every status change is saved under the "STATUS" key that readStatus looks for.
      storeStatus("STATUS", status);
   }

   private void storeStatus(String key, PlaylistStatus status) {
      SharedPreferences prefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, so the status is stored before the worker goes on to
            // the next step or broadcast.
            editor.commit();
         }
      }
   }

   private void broadcastSaved(String filename) {
      Intent broadcast = new Intent();
      broadcast.setAction(ACTION_PLAYLIST_SAVED);
      broadcast.addCategory(Intent.CATEGORY_DEFAULT);
      // Only the filename goes with the saved broadcast; the playlist id is not added.
      broadcast.putExtra(EXTRA_FILENAME, filename);
      broadcasts.sendBroadcast(broadcast);
   }
}
