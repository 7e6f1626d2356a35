/*
 * Shows a playlist's tracks in a list. Tapping one starts a Fetcher on its url, shows progress
 * dialog 3 and arms a timeout, and whichever of the two finishes first ends the other through
 * cancelPendingLookup. A fetched body with a text/ content type gets the no-audio notice; any
 * other body is parsed by PlaylistInfo.read and passed to the info callback. Subclasses supply
 * these callbacks and the track fields, and dialog 2 shows those fields plus any stored error.
 */
package com.de.abril.mantap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

/**
 * What both Audioplayer screens do: list a playlist's tracks and look up the info of a tapped
 * one. Each screen keeps the track fields under its own names and hands in its own callbacks.
 */
abstract class AudioplayerActivity extends Activity {
	/** How long a lookup may take before the track is shown from its playlist entry alone. */
	static final long LOOKUP_TIMEOUT_MILLIS = 10000L;

	/**
	 * Set by the fetch error callbacks and cleared at each new lookup; it is appended to dialog
	 * 2's message.
	 */
	String errorMessage;
	String trackTitle;
	String genre;

	/**
	 * Uses the main looper, so the timeout runs on the same thread as the Fetcher callbacks and
	 * the views.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private Runnable pendingLookup;
	private Fetcher fetcher;
	private ListView trackList;
	private TextView trackInfoText;
	private Button trackInfoButton;
	private ProgressDialog progress;

	abstract Fetcher.Callback newFetchCallback(AudioItem item);

	abstract InfoCallback newInfoCallback(AudioItem item);

	abstract Runnable newLookupTimeout(AudioItem item);

	abstract Runnable newNoAudioNotice();

	/** Title, artist, album, genre and url of the track. */
	abstract String[] trackFields();

	abstract boolean isTrackReady();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		trackList = findViewById(R.id.track_list);
		trackInfoText = findViewById(R.id.track_info_text);
		trackInfoButton = findViewById(R.id.track_info_button);
		trackList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				lookUp((AudioItem) parent.getItemAtPosition(position));
			}
		});
		trackInfoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showDialog(2);
			}
		});
		updateControls();
	}

	@Override
	protected void onDestroy() {
		cancelPendingLookup();
		super.onDestroy();
	}

	final void showTracks(Playlist playlist) {
		trackList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, playlist.tracks));
	}

	final void lookUp(AudioItem item) {
		// Ends any earlier lookup first, so only one fetch and one timeout are live at a time.
		cancelPendingLookup();
		errorMessage = null;
		showDialog(3);
		pendingLookup = newLookupTimeout(item);
		// An error report does not cancel this timeout; after 10 seconds it fires and dialog 2
		// shows with the stored error appended.
		handler.postDelayed(pendingLookup, LOOKUP_TIMEOUT_MILLIS);
		fetcher = new Fetcher(item.url, newFetchCallback(item));
		fetcher.start();
	}

	final void handleLoadResult(AudioItem item, LoadResult result) {
		cancelPendingLookup();
		// A missing content type goes to the parse path, not to the notice.
		if (result.contentType != null && result.contentType.startsWith("text/")) {
			newNoAudioNotice().run();
		} else {
			newInfoCallback(item).onResult(PlaylistInfo.read(result));
		}
	}

	final void cancelPendingLookup() {
		if (pendingLookup != null) {
			handler.removeCallbacks(pendingLookup);
			pendingLookup = null;
		}
		if (fetcher != null) {
			fetcher.cancel();
			fetcher = null;
		}
		// Dismissed but not removed, so a later showDialog(3) reuses the same dialog.
		if (progress != null) {
			progress.dismiss();
		}
	}

	final void updateTrackInfoViews() {
		// Managed dialogs are cached after onCreateDialog, so removing dialog 2 makes the next
		// showDialog(2) build it again with the new fields.
		removeDialog(2);
		trackInfoText.setText(getString(R.string.track_fields, (Object[]) trackFields()));
	}

	final void updateControls() {
		// Both screens keep their ready flag false until a lookup ends, so the info button starts
		// disabled.
		trackInfoButton.setEnabled(isTrackReady());
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info)
					.setMessage(trackInfoMessage())
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}
		if (id == 3) {
			progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			return progress;
		}
		return super.onCreateDialog(id);
	}

	private String trackInfoMessage() {
		final String fields = getString(R.string.track_fields, (Object[]) trackFields());
		return errorMessage == null ? fields : fields + "\n\n" + errorMessage;
	}
}
