/*
 * Builds its playlist synchronously in onCreate from four string arrays and lists it, with no
 * service and no saved file. Lookups go through the base class. The nested classes are the
 * per-lookup callbacks: each holds this activity and the tapped item, writes the track fields into
 * it, and uses trackInfoAvailable as the ready flag.
 */
package com.de.abril.mantap;

import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Toast;

/**
 * The screen whose playlist is built straight from its own string arrays.
 */
public class Audioplayer_1589530327_9054bf47a3 extends AudioplayerActivity {
	String artistName;
	String albumName;
	String lyrics;
	String trackPath;
	/**
	 * False until a lookup first ends by result or timeout, so the info button starts disabled.
	 */
	boolean trackInfoAvailable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Resources resources = getResources();
		// The four arrays are passed to withTracks in the order files, titles, descriptions,
		// types.
		showTracks(new Playlist.PlaylistBuilder("audioplayer_1589530327", getString(R.string.audioplayer_1589530327_label))
				.withTracks(resources.getStringArray(R.array.audioplayer_1589530327_files),
						resources.getStringArray(R.array.audioplayer_1589530327_titles),
						resources.getStringArray(R.array.audioplayer_1589530327_descriptions),
						resources.getStringArray(R.array.audioplayer_1589530327_types))
				.build());
	}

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
		// trackTitle and genre come from the base class; the other three are this screen's own
		// fields.
		return new String[] {trackTitle, artistName, albumName, genre, trackPath};
	}

	@Override
	boolean isTrackReady() {
		return trackInfoAvailable;
	}

	/**
	 * Receives Fetcher reports on the main thread; a successful body goes to the base class with
	 * the item it was fetched for.
	 */
	static final class FetchCallback implements Fetcher.Callback {
		final Audioplayer_1589530327_9054bf47a3 owner;
		final AudioItem item;

		FetchCallback(Audioplayer_1589530327_9054bf47a3 activity, AudioItem item) {
			owner = activity;
			this.item = item;
		}

		@Override
		public final void onResult(LoadResult result) {
			owner.handleLoadResult(item, result);
		}

		@Override
		public final void onError(String errMsg, int errCode) {
			// Only error codes -3 and -1 store the message. All other codes are ignored.
			if (errCode == -3 || errCode == -1) {
				// Kept for dialog 2; the timeout still fires later and shows it.
				owner.errorMessage = errMsg;
			}
		}
	}

	/**
	 * Completes a lookup with parsed info; its cancelPendingLookup stops the timeout, so that path
	 * never runs as well.
	 */
	static final class TrackInfoCallback implements InfoCallback {
		final Audioplayer_1589530327_9054bf47a3 owner;
		final AudioItem item;

		TrackInfoCallback(Audioplayer_1589530327_9054bf47a3 activity, AudioItem item) {
			owner = activity;
			this.item = item;
		}

		@Override
		public final void onResult(PlaylistInfo info) {
			// All track fields are set before updateTrackInfoViews. Null info leaves album, artist and
			// genre empty rather than null.
			owner.removeDialog(3);
			owner.cancelPendingLookup();
			owner.trackTitle = item.title;
			if (info == null) {
				owner.albumName = "";
				owner.artistName = "";
				owner.genre = "";
			} else {
				owner.albumName = info.album;
				owner.artistName = info.artist;
				owner.genre = info.genre;
			}
			owner.lyrics = "";
			owner.trackPath = item.url;
			owner.updateTrackInfoViews();
			// Set after the views are updated and before updateControls, so the button is enabled
			// within this call.
			owner.trackInfoAvailable = true;
			owner.updateControls();
			owner.showDialog(2);
		}
	}

	/**
	 * Posted by lookUp with a 10-second delay, and removed by cancelPendingLookup when a result or
	 * notice comes first.
	 */
	static final class LookupTimeout implements Runnable {
		final Audioplayer_1589530327_9054bf47a3 owner;
		final AudioItem item;

		LookupTimeout(Audioplayer_1589530327_9054bf47a3 activity, AudioItem item) {
			owner = activity;
			this.item = item;
		}

		@Override
		public final void run() {
			// The same path as a null-info result, except that updateControls runs before
			// trackInfoAvailable becomes true.
			owner.removeDialog(3);
			// Drops the Fetcher, so a late body is ignored.
			owner.cancelPendingLookup();
			owner.updateControls();
			owner.trackTitle = item.title;
			owner.albumName = "";
			owner.artistName = "";
			owner.genre = "";
			owner.lyrics = "";
			owner.trackPath = item.url;
			owner.updateTrackInfoViews();
			owner.trackInfoAvailable = true;
			owner.showDialog(2);
		}
	}

	/**
	 * Runs after handleLoadResult has cancelled the lookup, so neither a timeout nor dialog 2
	 * follows the toast.
	 */
	static final class NoAudioNotice implements Runnable {
		final Audioplayer_1589530327_9054bf47a3 owner;

		NoAudioNotice(Audioplayer_1589530327_9054bf47a3 activity) {
			owner = activity;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			// Closes dialog 3 first.
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
