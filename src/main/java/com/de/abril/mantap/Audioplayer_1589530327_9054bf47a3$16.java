package com.de.abril.mantap;

final class Audioplayer_1589530327_9054bf47a3$16 implements Fetcher.Callback {
	final Audioplayer_1589530327_9054bf47a3 owner;
	final AudioItem item;

	Audioplayer_1589530327_9054bf47a3$16(Audioplayer_1589530327_9054bf47a3 activity, AudioItem item) {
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
			owner.errorMessage = errMsg;
		}
	}
}
