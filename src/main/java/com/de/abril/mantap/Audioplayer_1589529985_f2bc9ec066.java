package com.de.abril.mantap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The screen whose playlist comes through its own PlaylistManager: loaded from its saved file, or,
 * when there is none, expanded from its string arrays and saved for the next start.
 */
public class Audioplayer_1589529985_f2bc9ec066 extends AudioplayerActivity {
	static final String PLAYLIST_FILENAME = "audioplayer_1589529985_playlist.json";

	String artist;
	String album;
	String comment;
	String trackUrl;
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
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audioplayer_1589529985_f2bc9ec066_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		super.onDestroy();
	}

	@Override
	Fetcher.Callback newFetchCallback(AudioItem item) {
		return new Audioplayer_1589529985_f2bc9ec066$16(this, item);
	}

	@Override
	InfoCallback newInfoCallback(AudioItem item) {
		return new Audioplayer_1589529985_f2bc9ec066$17(this, item);
	}

	@Override
	Runnable newLookupTimeout(AudioItem item) {
		return new Audioplayer_1589529985_f2bc9ec066$18(this, item);
	}

	@Override
	Runnable newNoAudioNotice() {
		return new Audioplayer_1589529985_f2bc9ec066$19(this);
	}

	@Override
	String[] trackFields() {
		return new String[] {trackTitle, artist, album, genre, trackUrl};
	}

	@Override
	boolean isTrackReady() {
		return ready;
	}
}
