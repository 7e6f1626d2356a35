/*
 * Registers a local receiver for its PlaylistManager's LOADED, NOT_LOADED and EXPANDED broadcasts,
 * then asks that service to load the saved playlist file. On NOT_LOADED, an empty playlist is set
 * as the loaded one and an expand request goes out with this screen's four string-array ids and
 * the save flag, so the next start finds the file. Any other matching broadcast shows the
 * manager's loaded playlist. The nested classes are the per-lookup callbacks; each holds this
 * activity and the tapped item and writes the track fields straight into it.
 */
package com.de.abril.mantap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

/**
 * The screen whose playlist comes through its own PlaylistManager: loaded from its saved file, or,
 * when there is none, expanded from its string arrays and saved for the next start.
 */
public class Audioplayer_1589529985_f2bc9ec066 extends AudioplayerActivity {
	/**
	 * Passed to both the load request and the expand request, so the expanded playlist is saved
	 * under the name the next load reads.
	 */
	static final String PLAYLIST_FILENAME = "audioplayer_1589529985_playlist.json";

	String artist;
	String album;
	String comment;
	String trackUrl;
	/**
	 * False until the first lookup ends by result or timeout; until then the info button stays
	 * disabled.
	 */
	boolean ready;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Audioplayer_1589529985_f2bc9ec066_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				Audioplayer_1589529985_f2bc9ec066_PlaylistManager.setLoadedPlaylist(new Playlist.PlaylistBuilder(
						"audioplayer_1589529985", getString(R.string.audioplayer_1589529985_label)).build());
				startService(new Intent(Audioplayer_1589529985_f2bc9ec066_PlaylistManager.ACTION_EXPAND, null,
						Audioplayer_1589529985_f2bc9ec066.this, Audioplayer_1589529985_f2bc9ec066_PlaylistManager.class)
						.putExtra(Audioplayer_1589529985_f2bc9ec066_PlaylistManager.EXTRA_FILES_RES_ID, R.array.audioplayer_1589529985_files)
						.putExtra(Audioplayer_1589529985_f2bc9ec066_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.audioplayer_1589529985_titles)
						.putExtra(Audioplayer_1589529985_f2bc9ec066_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.audioplayer_1589529985_descriptions)
						.putExtra(Audioplayer_1589529985_f2bc9ec066_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.audioplayer_1589529985_types)
						.putExtra(Audioplayer_1589529985_f2bc9ec066_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME)
						.putExtra(Audioplayer_1589529985_f2bc9ec066_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
			} else {
				// Both LOADED and EXPANDED end here and redraw the list from the manager's current
				// playlist.
				showTracks(Audioplayer_1589529985_f2bc9ec066_PlaylistManager.getLoadedPlaylist());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final IntentFilter filter = new IntentFilter(Audioplayer_1589529985_f2bc9ec066_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audioplayer_1589529985_f2bc9ec066_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audioplayer_1589529985_f2bc9ec066_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before the load request starts, so a fast reply cannot arrive with no
		// receiver in place.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audioplayer_1589529985_f2bc9ec066_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		// Unregistered here so broadcasts sent after the screen closes reach no stale receiver.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	/**
	 * Each lookup gets fresh callback objects bound to the tapped item.
	 */
	@Override
	Fetcher.Callback newFetchCallback(AudioItem item) {
		return new FetchCallback(this, item);
	}

	@Override
	InfoCallback newInfoCallback(AudioItem item) {
		return new TrackInfoCallback(this, item);
	}

	@Override
	Runnable newLookupTimeout(AudioItem item) {
		return new LookupTimeout(this, item);
	}

	@Override
	Runnable newNoAudioNotice() {
		return new NoAudioNotice(this);
	}

	@Override
	String[] trackFields() {
		return new String[] {trackTitle, artist, album, genre, trackUrl};
	}

	@Override
	boolean isTrackReady() {
		return ready;
	}

	/**
	 * Receives Fetcher reports on the main thread, since Fetcher posts them there.
	 */
	static final class FetchCallback implements Fetcher.Callback {
		final Audioplayer_1589529985_f2bc9ec066 owner;
		final AudioItem item;

		FetchCallback(Audioplayer_1589529985_f2bc9ec066 activity, AudioItem audioItem) {
			this.owner = activity;
			this.item = audioItem;
		}

		@Override
		public final void onResult(LoadResult result) {
			// Every result goes to the owner together with the item it was fetched for.
			this.owner.handleLoadResult(this.item, result);
		}

		@Override
		public final void onError(String message, int code) {
			// Only codes -1 and -3 keep the message; other failures are dropped without any change.
			if (code == -3 || code == -1) {
				this.owner.errorMessage = message;
			}

		}
	}

	/**
	 * Completes a lookup whose body was parsed; it also ends the timeout, so the fields are filled
	 * once per lookup.
	 */
	static final class TrackInfoCallback implements InfoCallback {
		final Audioplayer_1589529985_f2bc9ec066 owner;
		final AudioItem item;

		TrackInfoCallback(Audioplayer_1589529985_f2bc9ec066 activity, AudioItem audioItem) {
			this.owner = activity;
			this.item = audioItem;
		}

		@Override
		public final void onResult(PlaylistInfo info) {
			// Dialog 3 is closed before the track fields are filled and dialog 2 is shown.
			this.owner.removeDialog(3);
			// Dialog 3 is already removed; this call stops the timeout and drops the Fetcher.
			this.owner.cancelPendingLookup();
			this.owner.trackTitle = this.item.title;
			// Without info, artist, album and genre become empty strings rather than null, so later
			// readers need no null checks.
			if (info != null) {
				this.owner.artist = info.artist;
				this.owner.album = info.album;
				this.owner.genre = info.genre;
			} else {
				this.owner.artist = "";
				this.owner.album = "";
				this.owner.genre = "";
			}

			this.owner.comment = "";
			this.owner.trackUrl = this.item.url;
			this.owner.updateTrackInfoViews();
			// ready is set before dialog 2 is shown.
			this.owner.ready = true;
			// Enables the info button now that ready is true.
			this.owner.updateControls();
			this.owner.showDialog(2);
		}
	}

	/**
	 * Runs on the main looper 10 seconds after lookUp, unless cancelPendingLookup removed it
	 * first.
	 */
	static final class LookupTimeout implements Runnable {
		final Audioplayer_1589529985_f2bc9ec066 owner;
		final AudioItem item;

		LookupTimeout(Audioplayer_1589529985_f2bc9ec066 activity, AudioItem audioItem) {
			this.owner = activity;
			this.item = audioItem;
		}

		@Override
		public final void run() {
			// Fallback path: the track fields come from the item alone, and every tag field is an empty
			// string.
			this.owner.removeDialog(3);
			// Stops the Fetcher, so a body that arrives later is not reported.
			this.owner.cancelPendingLookup();
			this.owner.updateControls();
			this.owner.trackTitle = this.item.title;
			this.owner.artist = "";
			this.owner.album = "";
			this.owner.genre = "";
			this.owner.comment = "";
			this.owner.trackUrl = this.item.url;
			this.owner.updateTrackInfoViews();
			// ready is still set, so the track can be used without its info.
			this.owner.ready = true;
			// Built fresh because updateTrackInfoViews removed the cached dialog 2; its message
			// includes any error that FetchCallback stored.
			this.owner.showDialog(2);
		}
	}

	/**
	 * handleLoadResult has already cancelled the lookup when this runs, so no timeout follows the
	 * toast.
	 */
	static final class NoAudioNotice implements Runnable {
		final Audioplayer_1589529985_f2bc9ec066 owner;

		NoAudioNotice(Audioplayer_1589529985_f2bc9ec066 activity) {
			this.owner = activity;
		}

		@Override
		public final void run() {
			// Only dialog 3 is closed here; no track fields change and ready is left as it was.
			this.owner.removeDialog(3);
			Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
