/*
 * Runs the LOAD, EXPAND, SAVE and CANCEL intents through both manager subclasses under Robolectric
 * and checks the broadcasts each job sends and the status the manager reports partway through.
 * Each test loops over MS. It calls start to build a fresh service and register rx, then job to
 * run one intent on the test thread and return the broadcasts it collected. The static hook lets a
 * test look at a job, or interrupt it, from inside: A and B fire it at their first array read or
 * file open, and job asserts that it fired.
 */
package com.de.abril.mantap;

import static com.de.abril.mantap.R.array.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.*;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.function.Supplier;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;

/** The four actions, each run against both PlaylistManagers (same extras, own action prefix). */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extras share this one prefix for both managers; only the action strings differ, through p().
	 */
	static final String X = "com.de.abril.mantap.PlaylistManager.extra.";
	/** Run once inside a job: at its first getStringArray, openFileInput or openFileOutput. */
	static Runnable hook;

	static void hook() {
		// Clearing the field before running makes the hook fire once, so a hook that reads again
		// or re-enters the service does not repeat. It also lets job assert null to prove the hook
		// point was reached.
		Runnable h = hook;
		hook = null;
		if (h != null) h.run();
	}

	static Resources hooked(Resources r) {
		// Built on the same assets and configuration, so arrays resolve exactly as before, but
		// each getStringArray fires the hook first.
		return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
			@Override public String[] getStringArray(int id) { hook(); return r.getStringArray(id); }
		};
	}

	/** readStatus, then L, E, S for each true loading, expanding, saving query. */
	static String flags(PlaylistStatus s, boolean l, boolean e, boolean v) {
		// For example, LOADING with only l true gives "LOADING:L", and FRESH with all false gives
		// "FRESH:".
		return s + ":" + (l ? "L" : "") + (e ? "E" : "") + (v ? "S" : "");
	}

	/** A hooked manager; its members whose names differ. */
	interface M {
		String p();
		void handle(Intent i);
		Playlist cur();
		void cur(Playlist p);
		String st();
	}

	static class A extends Audioplayer_1589529178_ed93731a15_PlaylistManager implements M {
		@Override public Resources getResources() { return hooked(super.getResources()); }
		@Override public FileInputStream openFileInput(String n) throws FileNotFoundException { hook(); return super.openFileInput(n); }
		@Override public FileOutputStream openFileOutput(String n, int m) throws FileNotFoundException { hook(); return super.openFileOutput(n, m); }
		public String p() { return "com.de.abril.mantap.Audioplayer_1589529178_ed93731a15.PlaylistManager."; }
		public void handle(Intent i) { onHandleIntent(i); }
		public Playlist cur() { return getCurrentPlaylist(); }
		public void cur(Playlist p) { setCurrentPlaylist(p); }
		public String st() { return flags(readStatus(this), isLoading(this), isExpanding(this), isSaving(this)); }
	}

	static class B extends Audioplayer_1589529985_f2bc9ec066_PlaylistManager implements M {
		@Override public Resources getResources() { return hooked(super.getResources()); }
		@Override public FileInputStream openFileInput(String n) throws FileNotFoundException { hook(); return super.openFileInput(n); }
		@Override public FileOutputStream openFileOutput(String n, int m) throws FileNotFoundException { hook(); return super.openFileOutput(n, m); }
		public String p() { return getActionPrefix(); }
		public void handle(Intent i) { onHandleIntent(i); }
		public Playlist cur() { return getLoadedPlaylist(); }
		public void cur(Playlist p) { setLoadedPlaylist(p); }
		/**
		 * B's queries overlap. The expand test expects "EXPANDING:LES" from both managers, so A's
		 * three separate queries must also all hold during an expand.
		 */
		public String st() { return flags(readStatus(this), isLoadingOrExpanding(this), isExpanding(this), isSavingOrExpanding(this)); }
	}

	static final List<Supplier<M>> MS = List.of(A::new, B::new);

	final Context app = RuntimeEnvironment.getApplication();
	final StringBuilder got = new StringBuilder();
	final BroadcastReceiver rx = new BroadcastReceiver() {
		@Override public void onReceive(Context c, Intent i) {
			// The action with m.p() + "broadcast." cut off leaves the bare name, followed by any
			// STATUS and PLAYLIST_ID values, as in "PLAYLIST_LOADED p1;". m is read when the
			// broadcast arrives, so it always uses the current manager.
			got.append(i.getAction().substring((m.p() + "broadcast.").length()));
			for (String k : List.of("STATUS", "PLAYLIST_ID"))
				if (i.hasExtra(X + k)) got.append(' ').append(i.getStringExtra(X + k));
			got.append(';');
		}
	};
	ServiceController<IntentService> sc;
	M m;

	/** A fresh service, no current playlist; records its broadcasts. */
	void start(Supplier<M> mk) {
		// Unregisters rx and destroys the previous service first, so one test can call start
		// several times; cancel does this four times per manager.
		tearDown();
		sc = ServiceController.of((IntentService) mk.get(), null).create();
		m = (M) sc.get();
		// Clears any playlist left from an earlier run, so each case begins with none.
		m.cur(null);
		IntentFilter f = new IntentFilter();
		// An intent matches only if the filter holds every category it carries, so broadcasts with
		// the default category still reach rx.
		f.addCategory(Intent.CATEGORY_DEFAULT);
		for (String a : "PLAYLIST_LOADED PLAYLIST_NOT_LOADED PLAYLIST_EXPANDED PLAYLIST_SAVED ERROR".split(" "))
			f.addAction(m.p() + "broadcast." + a);
		LocalBroadcastManager.getInstance(app).registerReceiver(rx, f);
	}

	@After public void tearDown() {
		hook = null;
		LocalBroadcastManager.getInstance(app).unregisterReceiver(rx);
		if (sc != null) sc.destroy();
	}

	Intent in(String a, String file) {
		// FILENAME is always set, even to null for CANCEL.
		return new Intent(m.p() + "action." + a).putExtra(X + "FILENAME", file);
	}

	/**
	 * expand takes its titles array separately, so a test can pair these files, descriptions and
	 * types with a titles array from another set.
	 */
	static final int[] ARRAYS = {audioplayer_1589529985_files, audioplayer_1589529985_titles,
			audioplayer_1589529985_descriptions, audioplayer_1589529985_types};

	/** EXPAND of the first array set with these titles, saving to file if given. */
	Intent expand(int titles, String file) {
		return in("EXPAND", file).putExtra(X + "FILES_RES_ID", ARRAYS[0]).putExtra(X + "TITLES_RES_ID", titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", ARRAYS[2]).putExtra(X + "TRACK_TYPES_RES_ID", ARRAYS[3])
				.putExtra(X + "SAVE_AFTER_EXPANDING", file != null);
	}

	/** Runs a job; returns its broadcasts. */
	String job(Intent i) {
		got.setLength(0);
		// handle calls onHandleIntent directly, so the whole job runs here before the looper is
		// idled; idling then delivers the queued local broadcasts.
		m.handle(i);
		shadowOf(Looper.getMainLooper()).idle();
		// Fails if a hook was set but the job never reached an array read or file open.
		assertNull(hook);
		return got.toString();
	}

	void write(String id, String file) throws IOException {
		// Writes a playlist with this id, the name "n" and no tracks, as input for LOAD.
		new Playlist.PlaylistLoader(new Playlist(id, "n")).write(app, file);
	}

	@Test public void load() throws Exception {
		for (Supplier<M> mk : MS) {
			start(mk);
			assertEquals("UNKNOWN:", m.st());
			assertEquals("ERROR ERROR_LOADING;", job(in("LOAD", "")));
			assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND;", job(in("LOAD", "none")));
			write("p1", "f");
			// Fires at openFileInput, midway through the load, so the status must read LOADING.
			hook = () -> assertEquals("LOADING:L", m.st());
			assertEquals("PLAYLIST_LOADED p1;", job(in("LOAD", "f")));
			assertEquals("p1", m.cur().id);
			assertSame(m.cur(), AudioService.playlist);
			assertEquals("FRESH:", m.st());
			Path f = app.getFileStreamPath("f").toPath(); // 1970: older than the default day
			// Parses the saved JSON, sets its timestamp to 0 and writes it back, so the same file
			// now loads as STALE.
			Files.writeString(f, new JSONObject(Files.readString(f)).put("timestamp", 0).toString());
			assertEquals("PLAYLIST_NOT_LOADED STALE;", job(in("LOAD", "f")));
		}
	}

	@Test public void expand() {
		String[][] a = new String[4][];
		// Expected values come straight from the resources, outside the hooked manager.
		for (int k = 0; k < 4; k++) a[k] = app.getResources().getStringArray(ARRAYS[k]);
		for (Supplier<M> mk : MS) {
			start(mk);
			assertEquals("ERROR ERROR_EXPANDING;", job(expand(ARRAYS[1], null)));
			m.cur(new Playlist("p2", "n"));
			// A playlist is now current, so the error carries its id p2.
			assertEquals("ERROR ERROR_EXPANDING p2;", job(expand(audioplayer_1589530327_titles, null)));
			hook = () -> assertEquals("EXPANDING:LES", m.st());
			assertEquals("PLAYLIST_EXPANDED p2;PLAYLIST_SAVED;", job(expand(ARRAYS[1], "e")));
			assertSame(m.cur(), AudioService.playlist);
			m.cur(null);
			// Loads the saved file back to check the expanded tracks in it: each one must join the
			// four arrays' entries at its index.
			assertEquals("PLAYLIST_LOADED p2;", job(in("LOAD", "e")));
			assertEquals(3, m.cur().tracks.size());
			for (int i = 0; i < 3; i++) {
				AudioItem t = m.cur().tracks.get(i);
				assertEquals(a[0][i] + a[1][i] + a[2][i] + a[3][i], t.url + t.title + t.description + t.type);
			}
		}
	}

	@Test public void save() {
		for (Supplier<M> mk : MS) {
			start(mk);
			assertEquals("ERROR ERROR_SAVING;", job(in("SAVE", "s")));
			m.cur(new Playlist("p3", "n"));
			hook = () -> assertEquals("SAVING:S", m.st());
			assertEquals("PLAYLIST_SAVED;", job(in("SAVE", "s")));
			assertEquals("SAVED:", m.st());
		}
	}

	@Test public void cancel() throws IOException {
		// Delivered through onStartCommand with start id 2, as the system would, rather than
		// handled at once; whether it lands before or during the next job depends on when it runs.
		Runnable cancel = () -> ((IntentService) m).onStartCommand(in("CANCEL", null), 0, 2);
		for (Supplier<M> mk : MS) {
			start(mk); // queued: CANCEL before the LOAD is handled
			write("p4", "c");
			cancel.run();
			assertEquals("ERROR CANCELLED_LOADING;", job(in("LOAD", "c")));
			start(mk); // queued: CANCEL before the EXPAND is handled
			m.cur(new Playlist("p5", "n"));
			cancel.run();
			assertEquals("ERROR CANCELLED_EXPANDING p5;", job(expand(ARRAYS[1], null)));
			start(mk); // running: CANCEL from inside the read
			hook = cancel;
			assertEquals("ERROR CANCELLED_LOADING;", job(in("LOAD", "c")));
			// A cancelled load leaves no current playlist.
			assertNull(m.cur());
			start(mk); // running: CANCEL from inside the build
			m.cur(new Playlist("p4", "n"));
			hook = cancel;
			assertEquals("ERROR CANCELLED_EXPANDING p4;", job(expand(ARRAYS[1], null)));
			// A cancelled expand keeps the playlist but adds no tracks.
			assertEquals(0, m.cur().tracks.size());
		}
	}
}
