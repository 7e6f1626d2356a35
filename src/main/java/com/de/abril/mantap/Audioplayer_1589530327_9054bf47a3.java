package com.de.abril.mantap;

import android.content.res.Resources;
import android.os.Bundle;

/**
 * The screen whose playlist is built straight from its own string arrays.
 */
public class Audioplayer_1589530327_9054bf47a3 extends AudioplayerActivity {
	String artistName;
	String albumName;
	String lyrics;
	String trackPath;
	boolean trackInfoAvailable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Resources resources = getResources();
		showTracks(new Playlist.PlaylistBuilder("audioplayer_1589530327", getString(R.string.audioplayer_1589530327_label))
				.withTracks(resources.getStringArray(R.array.audioplayer_1589530327_files),
						resources.getStringArray(R.array.audioplayer_1589530327_titles),
						resources.getStringArray(R.array.audioplayer_1589530327_descriptions),
						resources.getStringArray(R.array.audioplayer_1589530327_types))
				.build());
	}

	@Override
	Fetcher.Callback newFetchCallback(AudioItem item) {
		return new Audioplayer_1589530327_9054bf47a3$16(this, item);
	}

	@Override
	InfoCallback newInfoCallback(AudioItem item) {
		return new Audioplayer_1589530327_9054bf47a3$17(this, item);
	}

	@Override
	Runnable newLookupTimeout(AudioItem item) {
		return new Audioplayer_1589530327_9054bf47a3$18(this, item);
	}

	@Override
	Runnable newNoAudioNotice() {
		return new Audioplayer_1589530327_9054bf47a3$19(this);
	}

	@Override
	String[] trackFields() {
		return new String[] {trackTitle, artistName, albumName, genre, trackPath};
	}

	@Override
	boolean isTrackReady() {
		return trackInfoAvailable;
	}
}
