/*
 * Runs each check against both player screens. A tap points a track at a URL on a local HTTP
 * server, the screen fetches it, and the test then reads the info dialog, toast, button and
 * readiness the screen ends with. The server offers two tagged MP3s, untagged bytes, a 404 and an
 * HTML page, each with a fixed length and content type.
 */
package com.de.abril.mantap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.ListView;

import com.mpatric.mp3agic.ID3v24Tag;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerScreenTest {
	/**
	 * Every test except the last loops over both classes.
	 */
	private static final List<Class<? extends AudioplayerActivity>> SCREENS =
			Arrays.asList(Audioplayer_1589529985_f2bc9ec066.class, Audioplayer_1589530327_9054bf47a3.class);

	private HttpServer server;
	private String base;
	private AudioItem tapped;
	private Dialog progress;

	@Before
	public void serveAudio() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		serve("/tagged.mp3", 200, "audio/mpeg", tagged("The Artist", "The Album", "Jazz"));
		serve("/other.mp3", 200, "audio/mpeg", tagged("Other Artist", "Other Album", "Blues"));
		serve("/untagged.mp3", 200, "audio/mpeg", new byte[512]);
		serve("/missing.mp3", 404, "text/plain", "gone".getBytes());
		serve("/page.html", 200, "text/html", "<html></html>".getBytes());
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	private static byte[] tagged(String artist, String album, String genre) throws Exception {
		final ID3v24Tag tag = new ID3v24Tag();
		tag.setArtist(artist);
		tag.setAlbum(album);
		tag.setGenreDescription(genre);
		// copyOf keeps the tag bytes and pads with zeros to the tag length plus 512, so the body
		// starts with a tag that mp3agic can find.
		return Arrays.copyOf(tag.toBytes(), tag.getLength() + 512);
	}

	private void serve(String path, int status, String type, byte[] body) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** Points the screen's track at the url and taps it; the progress dialog shows. */
	private void tap(AudioplayerActivity screen, int position, String url) {
		final ListView list = screen.findViewById(R.id.track_list);
		tapped = (AudioItem) list.getItemAtPosition(position);
		// The list's own AudioItem is changed, so the screen fetches from the local server and
		// this URL appears in the expected fields.
		tapped.url = url;
		list.performItemClick(null, position, position);
		progress = shadowOf(screen).getDialogById(3);
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
	}

	/**
	 * Uses position 1 unless a test picks another track.
	 */
	private void tap(AudioplayerActivity screen, String url) {
		tap(screen, 1, url);
	}

	private boolean progressClosed() {
		return !progress.isShowing();
	}

	private static AudioplayerActivity open(Class<? extends AudioplayerActivity> screen) {
		return Start.open(screen, screen == Audioplayer_1589529985_f2bc9ec066.class ? 3 : 2);
	}

	/**
	 * The newest dialog must be a showing AlertDialog that is not a progress dialog; its message
	 * is what the screen built for the track.
	 */
	private static String trackInfoDialog() {
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertFalse(dialog instanceof ProgressDialog);
		assertTrue(dialog.isShowing());
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	private String fields(AudioplayerActivity screen, String artist, String album, String genre) {
		// The arguments follow track_fields' order: title, artist, album, genre, url. Tag fields
		// that are absent are passed as empty strings.
		return screen.getString(R.string.track_fields, tapped.title, artist, album, genre, tapped.url);
	}

	/**
	 * The first track is awaited by readiness. The second tap, on position 0, waits for the
	 * progress dialog to close instead, and then the dialog must show the other tag.
	 */
	@Test
	public void taggedTrackShowsItsTagAndEnablesTrackInfo() {
		for (Class<? extends AudioplayerActivity> type : SCREENS) {
			final AudioplayerActivity screen = open(type);
			tap(screen, base + "/tagged.mp3");
			Start.await(screen::isTrackReady);
			assertTrue(progressClosed());
			assertEquals(fields(screen, "The Artist", "The Album", "Jazz"), trackInfoDialog());
			assertTrue(screen.findViewById(R.id.track_info_button).isEnabled());
			ShadowDialog.getLatestDialog().dismiss();
			tap(screen, 0, base + "/other.mp3");
			Start.await(this::progressClosed);
			assertEquals(fields(screen, "Other Artist", "Other Album", "Blues"), trackInfoDialog());
		}
	}

	/**
	 * Bytes with no tag still make the track ready, with blank tag fields.
	 */
	@Test
	public void untaggedTrackShowsTitleAndUrlOnly() {
		for (Class<? extends AudioplayerActivity> type : SCREENS) {
			final AudioplayerActivity screen = open(type);
			tap(screen, base + "/untagged.mp3");
			Start.await(screen::isTrackReady);
			assertEquals(fields(screen, "", "", ""), trackInfoDialog());
		}
	}

	/**
	 * A 404 and a port with no listener both fail the fetch. errorMessage must be set first, and
	 * the info dialog, with the error after a blank line, appears only once the main looper has
	 * advanced by LOOKUP_TIMEOUT_MILLIS.
	 */
	@Test
	public void failedFetchShowsTheTrackWithItsErrorAfterTheTimeout() throws Exception {
		final int closedPort;
		// Binding port 0 and closing it at once gives a loopback port that is likely to refuse
		// connections.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		for (Class<? extends AudioplayerActivity> type : SCREENS) {
			for (String url : new String[] {base + "/missing.mp3", "http://localhost:" + closedPort + "/a.mp3"}) {
				final AudioplayerActivity screen = open(type);
				tap(screen, url);
				Start.await(() -> screen.errorMessage != null);
				assertNotNull(screen.errorMessage);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AudioplayerActivity.LOOKUP_TIMEOUT_MILLIS));
				assertEquals(fields(screen, "", "", "") + "\n\n" + screen.errorMessage, trackInfoDialog());
				assertTrue(progressClosed());
			}
		}
	}

	/**
	 * An HTML reply closes the progress dialog with a toast. Even after the timeout, the button
	 * stays disabled and the track is not ready.
	 */
	@Test
	public void pageInsteadOfAudioShowsAToastAndLeavesTheButton() {
		for (Class<? extends AudioplayerActivity> type : SCREENS) {
			final AudioplayerActivity screen = open(type);
			tap(screen, base + "/page.html");
			Start.await(this::progressClosed);
			assertTrue(progressClosed());
			assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AudioplayerActivity.LOOKUP_TIMEOUT_MILLIS));
			assertFalse(screen.findViewById(R.id.track_info_button).isEnabled());
			assertFalse(screen.isTrackReady());
		}
	}

	/**
	 * The second open must report FRESH as soon as it returns, after the first open has saved the
	 * playlist.
	 */
	@Test
	public void secondStartLoadsThePlaylistSavedByTheFirst() {
		open(Audioplayer_1589529985_f2bc9ec066.class);
		Start.await(() -> Audioplayer_1589529985_f2bc9ec066_PlaylistManager.readStatus(RuntimeEnvironment.getApplication())
				== PlaylistStatus.SAVED);
		open(Audioplayer_1589529985_f2bc9ec066.class);
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1589529985_f2bc9ec066_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
	}
}
