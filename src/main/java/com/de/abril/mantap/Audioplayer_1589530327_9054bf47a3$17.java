package com.de.abril.mantap;

final class Audioplayer_1589530327_9054bf47a3$17 implements InfoCallback {
	final Audioplayer_1589530327_9054bf47a3 owner;
	final AudioItem item;

	Audioplayer_1589530327_9054bf47a3$17(Audioplayer_1589530327_9054bf47a3 activity, AudioItem item) {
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
		owner.trackInfoAvailable = true;
		owner.updateControls();
		owner.showDialog(2);
	}
}
