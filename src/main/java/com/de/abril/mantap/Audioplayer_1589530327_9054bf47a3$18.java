package com.de.abril.mantap;

final class Audioplayer_1589530327_9054bf47a3$18 implements Runnable {
	final Audioplayer_1589530327_9054bf47a3 owner;
	final AudioItem item;

	Audioplayer_1589530327_9054bf47a3$18(Audioplayer_1589530327_9054bf47a3 activity, AudioItem item) {
		owner = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// The same path as a null-info result, except that updateControls runs before
		// trackInfoAvailable becomes true.
		owner.removeDialog(3);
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
