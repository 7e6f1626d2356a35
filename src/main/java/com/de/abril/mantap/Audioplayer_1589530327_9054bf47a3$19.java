package com.de.abril.mantap;

import android.widget.Toast;

final class Audioplayer_1589530327_9054bf47a3$19 implements Runnable {
	final Audioplayer_1589530327_9054bf47a3 owner;

	Audioplayer_1589530327_9054bf47a3$19(Audioplayer_1589530327_9054bf47a3 activity) {
		owner = activity;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Closes dialog 3 first. The duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
